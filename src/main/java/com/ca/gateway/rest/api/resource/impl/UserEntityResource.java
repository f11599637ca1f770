package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.UserType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.IdentityProviderFilterableLister;
import com.ca.gateway.rest.api.resource.RESTManClient;

/** The users resource; its users can be listed by identity provider. */
public class UserEntityResource extends ApiEntityResource implements IdentityProviderFilterableLister {
    public static final String itemType = "USER";

    public UserEntityResource(RESTManClient client) {
        super(client, itemType, "users");
    }

    @Override
    protected String nameOf(ManagedObjectType object) {
        return ((UserType) object).getLogin();
    }

    /** The users of the identity provider whose id the filter names. */
    @Override
    public ItemsListReferenceType listItems(String filter, String parameters) {
        return toList(client.get("identityProviders/" + filter + "/users", parameters));
    }
}
