package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

/** The folders resource. */
public class FolderEntityResource extends ApiEntityResource {
    public static final String itemType = "FOLDER";
    public static final String rootFolderID = "0000000000000000ffffffffffffec76";

    public FolderEntityResource(RESTManClient client) {
        super(client, itemType, "folders");
    }

    @Override
    protected String nameOf(ManagedObjectType object) {
        return ((FolderType) object).getName();
    }

    /** The tree of folders, services and policies below the root. */
    public ItemNode getPaletteTree(String rootId, String highlightId, boolean recursive) {
        throw new UnsupportedOperationException("the palette tree is not built yet");
    }
}
