package com.ca.gateway.rest.api.resource;

import com.ca.gateway.rest.api.ItemsListReferenceType;

/** A resource whose items can be listed by identity provider. */
public interface IdentityProviderFilterableLister {
    ItemsListReferenceType listItems(String filter, String parameters);
}
