/*
 * JAXB model of a bundle document. The root holds an optional References list of item references
 * and an optional Mappings list. Both are read and written field by field in the gateway
 * namespace.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A bundle: the items and how each maps onto the gateway. */
@XmlRootElement(name = "Bundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bundle {
    /**
     * Null when the XML has no References element. Only getItem on a present References object
     * guarantees a list.
     */
    @XmlElement(name = "References")
    protected References references;
    @XmlElement(name = "Mappings")
    protected Mappings mappings;

    public References getReferences() { return references; }
    public void setReferences(References references) { this.references = references; }
    public Mappings getMappings() { return mappings; }
    public void setMappings(Mappings mappings) { this.mappings = mappings; }

    /** The bundle's items. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class References {
        @XmlElement(name = "Item")
        protected List<ItemReferenceType> item;

        public List<ItemReferenceType> getItem() {
            // A missing list becomes an empty one on first access. The returned list is the field
            // itself, so items added to it are marshalled with the bundle.
            if (item == null) item = new ArrayList<>();
            return item;
        }
    }

    /** The bundle's mappings. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Mappings {
        @XmlElement(name = "Mapping")
        protected List<MappingType> mapping;

        public List<MappingType> getMapping() {
            // Mappings use the same lazy creation, so callers can add to the returned list without
            // a null check.
            if (mapping == null) mapping = new ArrayList<>();
            return mapping;
        }
    }
}
