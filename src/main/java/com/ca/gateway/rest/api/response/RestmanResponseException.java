package com.ca.gateway.rest.api.response;

import javax.ws.rs.core.Response;

/**
 * Thrown by the client when the gateway answers with an error status.
 */
public class RestmanResponseException extends RuntimeException {
    private final transient Response response;

    public RestmanResponseException(Response response) {
        super(response.getStatusInfo().getReasonPhrase());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
