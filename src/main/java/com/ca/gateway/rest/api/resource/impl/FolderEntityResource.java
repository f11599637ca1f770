/*
 * Lists gateway folders and builds a tree of folders, services and policies below a chosen folder.
 * getPaletteTree gathers every folder plus the services and policies the shared client lists, then
 * addChildren attaches each item to the node whose id equals the item's parent folder id. folderOf
 * reads that parent id from the item's embedded resource and is static so other classes can place
 * items too.
 */
package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.PolicyType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/** The folders resource. */
public class FolderEntityResource extends ApiEntityResource {
    public static final String itemType = "FOLDER";
    /**
     * Source id that importBundle matches in folder mappings to send the bundle's root folder to a
     * chosen target folder.
     */
    public static final String rootFolderID = "0000000000000000ffffffffffffec76";

    public FolderEntityResource(RESTManClient client) {
        super(client, itemType, "folders");
    }

    @Override
    protected String nameOf(ManagedObjectType object) {
        return ((FolderType) object).getName();
    }

    /** The tree of folders, services and policies below the root; only the root's children unless recursive. */
    public ItemNode getPaletteTree(String rootId, String highlightId, boolean recursive) {
        // Without recursion the server is asked only for services and policies directly in rootId;
        // folders are always listed in full, so the root can be found and its subfolders still
        // become children.
        String parameters = recursive ? null : "folderId=" + rootId;
        List<ItemReferenceType> items = new ArrayList<>(listItems(null).getItem());
        ItemReferenceType root = items.stream().filter(i -> i.getId().equals(rootId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No folder with id " + rootId));
        items.addAll(client.getApiEntityResource(ServiceType.class).listItems(parameters).getItem());
        items.addAll(client.getApiEntityResource(PolicyType.class).listItems(parameters).getItem());
        ItemNode tree = new ItemNode(rootId, root.getName(), itemType, null);
        addChildren(tree, items, recursive);
        return tree;
    }

    private static void addChildren(ItemNode node, List<ItemReferenceType> items, boolean recursive) {
        for (ItemReferenceType item : items) {
            if (node.getId().equals(folderOf(item))) {
                ItemNode child = new ItemNode(item.getId(), item.getName(), item.getType(), node);
                // Only folders are descended into, and only when recursive, so a non-recursive
                // tree stops at the root's direct children.
                if (recursive && itemType.equals(item.getType())) addChildren(child, items, true);
            }
        }
    }

    /** The id of the folder that holds the item. */
    public static String folderOf(ItemReferenceType item) {
        // The item must hold a folder, service or policy; anything else reaches the PolicyType
        // cast and throws ClassCastException.
        Object object = ((JAXBElement<?>) item.getResource().getContent()).getValue();
        if (object instanceof FolderType) return ((FolderType) object).getFolderId();
        if (object instanceof ServiceType) return ((ServiceType) object).getServiceDetail().getFolderId();
        return ((PolicyType) object).getPolicyDetail().getFolderId();
    }
}
