/*
 * JAXB model of a service: the base id and properties, a ServiceDetail element holding the name,
 * folder id and URL pattern, and a PolicyText element.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A service with its detail. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceType")
public class ServiceType extends ManagedObjectType {
    /**
     * Null when the XML has no ServiceDetail element.
     */
    @XmlElement(name = "ServiceDetail")
    protected ServiceDetail serviceDetail;
    @XmlElement(name = "PolicyText")
    protected String policyText;

    public ServiceDetail getServiceDetail() { return serviceDetail; }
    public void setServiceDetail(ServiceDetail detail) { this.serviceDetail = detail; }

    /** The service's name and folder. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ServiceDetail {
        /**
         * The folder id is an attribute of ServiceDetail, while Name and UrlPattern are child
         * elements written in that order.
         */
        @XmlAttribute
        protected String folderId;
        @XmlElement(name = "Name")
        protected String name;
        @XmlElement(name = "UrlPattern")
        protected String urlPattern;

        public String getFolderId() { return folderId; }
        public void setFolderId(String folderId) { this.folderId = folderId; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
}
