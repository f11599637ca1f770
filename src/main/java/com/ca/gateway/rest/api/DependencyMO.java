/*
 * One node of the dependency tree: an item's Id and Type elements plus its own Dependencies. It
 * reuses the list type of the dependency file, so the nesting recurses.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** One item and what it depends on. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DependencyMO {
    @XmlElement(name = "Id") protected String id;
    @XmlElement(name = "Type") protected String type;
    /**
     * Null when the XML has no Dependencies element. On a present one, getDependency never returns
     * null.
     */
    @XmlElement(name = "Dependencies") protected DependencyListMO.Dependencies dependencies;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public DependencyListMO.Dependencies getDependencies() { return dependencies; }
    public void setDependencies(DependencyListMO.Dependencies dependencies) { this.dependencies = dependencies; }
}
