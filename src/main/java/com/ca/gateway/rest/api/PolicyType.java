/*
 * JAXB model of a policy: the base id and properties, a PolicyDetail element holding the policy's
 * name and folder id, and a PolicyText element.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A policy with its detail. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PolicyType")
public class PolicyType extends ManagedObjectType {
    /**
     * Null when the XML has no PolicyDetail element, so reading the name needs a null check first.
     */
    @XmlElement(name = "PolicyDetail")
    protected PolicyDetail policyDetail;
    @XmlElement(name = "PolicyText")
    protected String policyText;

    public PolicyDetail getPolicyDetail() { return policyDetail; }
    public void setPolicyDetail(PolicyDetail detail) { this.policyDetail = detail; }

    /** The policy's name and folder. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PolicyDetail {
        /**
         * The folder id is an attribute of PolicyDetail, while the name is its child element.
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
}
