package com.ca.gateway.rest;

import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.resource.RESTManClient;

/**
 * Builds REST management clients.
 */
public class RESTManClientFactory {
    /** A client that makes no connection: its resources name the item types. */
    public RESTManClient buildRESTMANClient() {
        return buildRESTMANClient(ClientConfig.getNoConnectionConfig());
    }

    public RESTManClient buildRESTMANClient(ClientConfig config) {
        return new RESTManClient(config);
    }
}
