/*
 * Policy resource bound to the policies path under the POLICY item type, with names read from the
 * policy detail.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.PolicyType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

/** The policy resource. */
public class PolicyEntityResource extends ApiEntityResource {
    public static final String itemType = "POLICY";

    public PolicyEntityResource(RESTManClient client) {
        super(client, itemType, "policies");
    }

    @Override
    protected String nameOf(ManagedObjectType object) {
        // Assumes the object is a PolicyType; other types throw ClassCastException.
        return ((PolicyType) object).getPolicyDetail().getName();
    }
}
