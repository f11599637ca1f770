/*
 * Service resource bound to the services path under the SERVICE item type, with its own template
 * elements and names read from the service detail.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.List;

/** The service resource. */
public class ServiceEntityResource extends ApiEntityResource {
    public static final String itemType = "SERVICE";

    public ServiceEntityResource(RESTManClient client) {
        super(client, itemType, "services");
    }

    @Override
    public List<String> getTemplateElements() {
        // List.of gives a fixed, unmodifiable list of the two element names.
        return List.of("UrlPattern", "Property");
    }

    @Override
    protected String nameOf(ManagedObjectType object) {
        return ((ServiceType) object).getServiceDetail().getName();
    }
}
