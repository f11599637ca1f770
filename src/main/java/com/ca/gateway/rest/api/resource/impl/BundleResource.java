package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;

import javax.ws.rs.core.Response;

/** The bundle resource: export and import of bundles. */
public class BundleResource {
    private final RESTManClient client;

    public BundleResource(RESTManClient client) {
        this.client = client;
    }

    public BundleImportResult importBundle(Bundle bundle, boolean overwrite, boolean activate, String rootFolder,
                                           String passphrase) throws IOException {
        throw new UnsupportedOperationException("bundle import is not implemented yet");
    }

    /** The outcome of an import. */
    public static class BundleImportResult {
        public Response.StatusType status;
        public String responseStr;
        public ItemReferenceType mappingReference;
    }
}
