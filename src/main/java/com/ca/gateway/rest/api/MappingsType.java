/*
 * JAXB root for a standalone Mappings document: a list of Mapping entries outside a bundle.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A mappings file. */
@XmlRootElement(name = "Mappings")
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingsType {
    @XmlElement(name = "Mapping")
    protected List<MappingType> mapping;

    public List<MappingType> getMapping() {
        // The list is created lazily, so callers can add to it and an empty document yields an
        // empty list.
        if (mapping == null) mapping = new ArrayList<>();
        return mapping;
    }
}
