/*
 * JAXB model of a user: the base fields plus a providerId attribute and a Login element.
 */
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A user of an identity provider. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserType")
public class UserType extends ManagedObjectType {
    @XmlAttribute
    protected String providerId;
    /**
     * Users have no Name element, so Template names a user's section by its id.
     */
    @XmlElement(name = "Login")
    protected String login;

    public String getLogin() { return login; }
}
