package com.ca.gateway.rest.api;

/**
 * Connection settings of a REST management client.
 */
public class ClientConfig {
    public String host;
    public int port;
    public String userName;
    public String password;
    public boolean trustCertificate;
    public boolean trustHostname;

    /** Settings of a client that never connects. */
    public static ClientConfig getNoConnectionConfig() {
        return new ClientConfig();
    }
}
