/*
 * JAXB model of a folder: the base id and properties, plus a folderId attribute and a Name
 * element.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A folder. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FolderType")
public class FolderType extends ManagedObjectType {
    /**
     * The id of the folder that holds this one, written as an attribute rather than an element.
     */
    @XmlAttribute
    protected String folderId;
    @XmlElement(name = "Name")
    protected String name;

    public String getFolderId() { return folderId; }
    public void setFolderId(String folderId) { this.folderId = folderId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
