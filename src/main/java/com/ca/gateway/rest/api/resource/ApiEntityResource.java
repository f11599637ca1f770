package com.ca.gateway.rest.api.resource;

import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;

/**
 * The management API's resource of one item type.
 */
public abstract class ApiEntityResource {
    protected final RESTManClient client;
    private final String itemType;
    private final String path;

    protected ApiEntityResource(RESTManClient client, String itemType, String path) {
        this.client = client;
        this.itemType = itemType;
        this.path = path;
    }

    public String getItemType() {
        return itemType;
    }

    /** Lists the items; the parameters (name=value&amp;...) are passed on as the query. */
    public ItemsListReferenceType listItems(String parameters) {
        return client.get(path, parameters).readEntity(ItemsListReferenceType.class);
    }

    /** The item that holds the object. */
    public ItemReferenceType objectToItem(ManagedObjectType object) {
        ItemReferenceType item = new ItemReferenceType();
        item.setId(object.getId());
        item.setName(nameOf(object));
        item.setType(itemType);
        ItemReferenceType.Resource resource = new ItemReferenceType.Resource();
        resource.setContent(object);
        item.setResource(resource);
        return item;
    }

    protected abstract String nameOf(ManagedObjectType object);
}
