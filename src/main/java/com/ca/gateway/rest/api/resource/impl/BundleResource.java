package com.ca.gateway.rest.api.resource.impl;

import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.DependencyListMO;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

/** The bundle resource: export and import of bundles. */
public class BundleResource {
    private final RESTManClient client;

    public BundleResource(RESTManClient client) {
        this.client = client;
    }

    /** Exports the items that the parameters choose (all=true, or folder, service and policy ids). */
    public Bundle exportBundle(String parameters, String passphrase) {
        Response response = client.send("GET", client.target("bundle", parameters), null, passphrase, true);
        return ManagedObjectUtils.unmarshal(Bundle.class, new StreamSource(new StringReader(response.readEntity(String.class))));
    }

    /** The dependencies of each item that the parameters choose. */
    public DependencyListMO exportDependencies(String parameters) {
        return ManagedObjectUtils.unmarshal(DependencyListMO.class,
                new StreamSource(new StringReader(client.get("bundle/dependencies", parameters).readEntity(String.class))));
    }

    /**
     * Imports the bundle. Overwrite turns the mappings that would use an existing item into updates; activate false
     * only checks the bundle; rootFolder is the folder id that the bundle's root folder maps to.
     */
    public BundleImportResult importBundle(Bundle bundle, boolean overwrite, boolean activate, String rootFolder,
                                           String passphrase) throws IOException {
        for (MappingType mapping : bundle.getMappings().getMapping()) {
            if (overwrite && "NewOrExisting".equals(mapping.getAction()) && mapping.getTargetId() == null) {
                mapping.setAction("NewOrUpdate");
            }
            if (rootFolder != null && FolderEntityResource.itemType.equals(mapping.getType())
                    && FolderEntityResource.rootFolderID.equals(mapping.getSrcId())) {
                mapping.setTargetId(rootFolder);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            ManagedObjectUtils.printXML(ManagedObjectUtils.objectFactory.createBundle(bundle), body);
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
        Response response = client.send("PUT", client.target("bundle").queryParam("test", !activate),
                body.toString("UTF-8"), passphrase, false);
        BundleImportResult result = new BundleImportResult();
        result.status = response.getStatusInfo();
        result.responseStr = response.readEntity(String.class);
        try {
            Object item = ManagedObjectUtils.unmarshal(new StreamSource(new StringReader(result.responseStr)));
            if (item instanceof JAXBElement && ((JAXBElement<?>) item).getValue() instanceof ItemReferenceType) {
                result.mappingReference = (ItemReferenceType) ((JAXBElement<?>) item).getValue();
            }
        } catch (IllegalArgumentException e) {
            result.mappingReference = null;
        }
        return result;
    }

    /** The outcome of an import. */
    public static class BundleImportResult {
        public Response.StatusType status;
        public String responseStr;
        public ItemReferenceType mappingReference;
    }
}
