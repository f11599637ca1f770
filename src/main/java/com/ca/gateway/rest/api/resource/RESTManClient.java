/*
 * Holds one resource per model class and one lazily built JAX-RS client that they share. Resources
 * are registered in a fixed order in the constructor and can be looked up by model class or by
 * item type name. Each call targets a path below /restman/1.0 on the configured host and port and
 * sends XML with basic authentication. An error status throws RestmanResponseException unless the
 * caller asks otherwise.
 */
package com.ca.gateway.rest.api.resource;

import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.PolicyType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.UserType;
import com.ca.gateway.rest.api.resource.impl.BundleResource;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;
import com.ca.gateway.rest.api.resource.impl.PolicyEntityResource;
import com.ca.gateway.rest.api.resource.impl.ServiceEntityResource;
import com.ca.gateway.rest.api.resource.impl.UserEntityResource;
import com.ca.gateway.rest.api.response.RestmanResponseException;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Client of the gateway's REST management API: a JAX-RS client over HTTPS with basic authentication.
 */
public class RESTManClient {
    private final ClientConfig config;
    /**
     * LinkedHashMap keeps registration order, which fixes both the order of item types returned
     * and the order of the type-name search.
     */
    private final Map<Class<?>, ApiEntityResource> byClass = new LinkedHashMap<>();
    /**
     * Null until the first target call, so a client that never makes a request never builds one.
     */
    private Client client;

    public RESTManClient(ClientConfig config) {
        this.config = config;
        // Each resource is keyed by the model class whose items it serves.
        byClass.put(FolderType.class, new FolderEntityResource(this));
        byClass.put(ServiceType.class, new ServiceEntityResource(this));
        byClass.put(PolicyType.class, new PolicyEntityResource(this));
        byClass.put(UserType.class, new UserEntityResource(this));
    }

    public ApiEntityResource getApiEntityResource(Class<?> type) {
        return byClass.get(type);
    }

    /** The resource of the item type, or null when the type is unknown. */
    public ApiEntityResource getApiEntityResourceFromTypeName(String typeName) {
        for (ApiEntityResource resource : byClass.values()) {
            // An exact, case-sensitive match, which is why Template upper-cases element names
            // before calling this.
            if (resource.getItemType().equals(typeName)) return resource;
        }
        return null;
    }

    public List<String> getApiEntityResourcesItemTypes() {
        List<String> types = new ArrayList<>();
        byClass.values().forEach(r -> types.add(r.getItemType()));
        return types;
    }

    public <T> T getApiResource(Class<T> type) {
        // Only BundleResource is known, and a new one is made on every call. Any other class
        // throws IllegalArgumentException with its name.
        if (type == BundleResource.class) return type.cast(new BundleResource(this));
        throw new IllegalArgumentException(type.getName());
    }

    /** The target of a path below the management API's root. */
    public WebTarget target(String path) {
        // Built once. Changes made to the config afterwards do not reach the existing client.
        if (client == null) {
            ClientBuilder builder = ClientBuilder.newBuilder();
            if (config.trustCertificate) {
                builder.sslContext(trustAllContext());
            }
            if (config.trustHostname) {
                builder.hostnameVerifier((host, session) -> true);
            }
            // Basic authentication is then attached to every request made through this client.
            client = builder.build().register(HttpAuthenticationFeature.basic(config.userName, config.password));
        }
        return client.target("https://" + config.host + ":" + config.port + "/restman/1.0").path(path);
    }

    private static SSLContext trustAllContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a call; an error status throws RestmanResponseException. */
    public Response send(String method, WebTarget target, String body) {
        // Defaults to no passphrase and throwing on an error status.
        return send(method, target, body, null, true);
    }

    /** Sends a call with the encryption passphrase, if any, in its header. */
    public Response send(String method, WebTarget target, String body, String passphrase, boolean throwOnError) {
        // A null passphrase sends no X-Encryption-Passphrase header, because header(name, null)
        // removes it. A null body sends no entity.
        Response response = target.request(MediaType.APPLICATION_XML).header("X-Encryption-Passphrase", passphrase)
                .method(method, body == null ? null : Entity.entity(body, MediaType.APPLICATION_XML));
        // Any status of 400 or above counts as an error.
        if (throwOnError && response.getStatus() >= 400) {
            // Buffering keeps the body readable after the exception leaves, so the exception's
            // handler can still read the error text.
            response.bufferEntity();
            throw new RestmanResponseException(response);
        }
        return response;
    }

    public Response get(String path, String parameters) {
        // A plain GET with the parameters as its query.
        return send("GET", target(path, parameters), null);
    }

    /** The target of the path with the parameters (name=value&amp;...) as its query. */
    public WebTarget target(String path, String parameters) {
        WebTarget target = target(path);
        if (parameters != null) {
            for (String pair : parameters.split("&")) {
                // Splits on the first = only, so a=b=c gives name a and value b=c, and a pair
                // without = gets an empty value. "name=x&type=y" adds two query parameters.
                String[] nv = pair.split("=", 2);
                target = target.queryParam(nv[0], nv.length > 1 ? nv[1] : "");
            }
        }
        return target;
    }
}
