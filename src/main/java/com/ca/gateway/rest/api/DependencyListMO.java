/*
 * JAXB model of a dependency list. The root wraps a Dependencies element, and each of its
 * Dependency entries can hold its own nested Dependencies, which gives a tree of any depth.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The dependencies file of a DIRECTORY export. */
@XmlRootElement(name = "DependencyList")
@XmlAccessorType(XmlAccessType.FIELD)
public class DependencyListMO {
    @XmlElement(name = "Dependencies") protected Dependencies dependencies;

    public Dependencies getDependencies() { return dependencies; }
    public void setDependencies(Dependencies dependencies) { this.dependencies = dependencies; }

    /** A list of dependencies. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Dependencies {
        @XmlElement(name = "Dependency") protected List<DependencyMO> dependency;

        public List<DependencyMO> getDependency() {
            // The list is created lazily, so a Dependencies element with no Dependency children
            // still yields an empty list that can be written to.
            if (dependency == null) dependency = new ArrayList<>();
            return dependency;
        }
    }
}
