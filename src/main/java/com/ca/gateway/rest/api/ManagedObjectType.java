package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base of the gateway's managed objects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ManagedObjectType {
    @XmlAttribute
    protected String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
