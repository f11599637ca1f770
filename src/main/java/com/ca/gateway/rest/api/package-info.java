/**
 * Puts every bound element of the package, qualified, in the gateway namespace.
 */
@XmlSchema(namespace = "urn:gateway-management", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ca.gateway.rest.api;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
