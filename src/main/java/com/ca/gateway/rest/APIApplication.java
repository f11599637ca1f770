package com.ca.gateway.rest;

/**
 * Entry point of the REST management client library: hands out the client factory.
 */
public class APIApplication {
    private final RESTManClientFactory factory = new RESTManClientFactory();

    public RESTManClientFactory getRESTManClientFactory() {
        return factory;
    }
}
