/*
 * JAXB model of an item reference as it appears in lists and bundles. The Name, Id and Type
 * elements are written in that order, followed by a Resource element whose content is the managed
 * object itself.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** An item of a list or bundle: its id, name, type and the object itself. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemReferenceType", propOrder = {"name", "id", "type", "resource"})
public class ItemReferenceType {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "Id")
    protected String id;
    @XmlElement(name = "Type")
    protected String type;
    @XmlElement(name = "Resource")
    protected Resource resource;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }

    /** Holds the item's managed object. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Resource {
        /**
         * With lax = true, an element known to the JAXB context, such as Folder or Service, is
         * unmarshalled into its model class. Elements declared in ObjectFactory come back wrapped
         * in a JAXBElement, and unknown elements stay DOM elements.
         */
        @XmlAnyElement(lax = true)
        protected Object content;

        public Object getContent() { return content; }
        public void setContent(Object content) { this.content = content; }
    }
}
