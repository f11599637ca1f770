/*
 * Base for the management API's per-type resources: each subclass supplies its item type, its URL
 * path below the API root and how to read an object's name. Listing sends a GET through the shared
 * client and parses the body into an item list. objectToItem wraps a model object in an item
 * reference for a bundle, and Template asks each resource which elements hold values to turn into
 * placeholders.
 */
package com.ca.gateway.rest.api.resource;

import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ItemsListReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ManagedObjectUtils;

import java.io.StringReader;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * The management API's resource of one item type.
 */
public abstract class ApiEntityResource {
    /**
     * Shared with subclasses for their own calls and the source of the connection settings.
     */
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
        // A null parameters string sends no query. An error status throws RestmanResponseException
        // in the client before any parsing.
        return toList(client.get(path, parameters));
    }

    protected static ItemsListReferenceType toList(Response response) {
        // Reads the whole body as a string and binds it to the list type whatever its root name
        // is.
        return ManagedObjectUtils.unmarshal(ItemsListReferenceType.class,
                new StreamSource(new StringReader(response.readEntity(String.class))));
    }

    /** The elements of this type's items that hold environment-specific values, which template replaces. */
    public List<String> getTemplateElements() {
        // Default for every type that does not override it: only Property values become
        // placeholders.
        return List.of("Property");
    }

    /** The item that holds the object. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ItemReferenceType objectToItem(ManagedObjectType object) {
        ItemReferenceType item = new ItemReferenceType();
        item.setId(object.getId());
        // The subclass reads the name from the type's own detail element.
        item.setName(nameOf(object));
        item.setType(itemType);
        ItemReferenceType.Resource resource = new ItemReferenceType.Resource();
        // Builds the element name from the item type, so FOLDER gives Folder and the object is
        // written as Folder in the gateway namespace.
        String element = itemType.charAt(0) + itemType.substring(1).toLowerCase();
        // A raw JAXBElement is used because the object's class is known only at runtime.
        resource.setContent(new JAXBElement(new QName("urn:gateway-management", element), object.getClass(), object));
        item.setResource(resource);
        return item;
    }

    protected abstract String nameOf(ManagedObjectType object);
}
