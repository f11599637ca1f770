/*
 * Shared JAXB base for managed objects: an id attribute and an optional Properties wrapper of
 * key/value Property elements. Folders, services, policies and users inherit it.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlValue;

import java.util.List;

/**
 * Base of the gateway's managed objects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ManagedObjectType {
    @XmlAttribute
    protected String id;
    /**
     * Because of the wrapper, a null list writes no Properties element at all.
     */
    @XmlElementWrapper(name = "Properties")
    @XmlElement(name = "Property")
    protected List<Property> properties;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /** An item property: its key and value. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Property {
        @XmlAttribute
        protected String key;
        /**
         * The element's text is the value and the key is an attribute, as in <Property
         * key="k">v</Property>.
         */
        @XmlValue
        protected String value;
    }
}
