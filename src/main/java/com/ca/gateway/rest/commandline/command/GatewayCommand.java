/*
 * Turns the shared connection options into a ClientConfig and hands each subclass a client built
 * from it. getOptions registers the options, init reads them into the config, and run asks the
 * application's client factory for a client from that config, so init must run before run.
 * Subclasses add their own work through run(client) and can reuse getPassword for other secret
 * options.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * A command that talks to a gateway: the connection options, and the client built from them.
 */
public abstract class GatewayCommand extends Command {
    private static final GMUOption hostOption = new GMUOption("", "host", true, "Host name of the gateway");
    private static final GMUOption portOption = new GMUOption("", "port", true, "Port of the gateway (default 8443)");
    private static final GMUOption userOption = new GMUOption("", "username", true, "User name for the gateway");
    private static final GMUOption passwordOption = new GMUOption("", "password", true,
            "Password for the gateway, as an encodePassword token");
    private static final GMUOption plaintextPasswordOption = new GMUOption("", "plaintextPassword", true,
            "Password for the gateway, as plain text");
    private static final GMUOption trustCertificateOption = new GMUOption("trustCertificate",
            "Trust the gateway's own certificate");
    private static final GMUOption trustHostnameOption = new GMUOption("trustHostname",
            "Trust the gateway's host name whatever its certificate names");

    private final APIApplication application;
    /**
     * Filled by init and read by run; each command instance has its own config.
     */
    private final ClientConfig config = new ClientConfig();

    protected GatewayCommand(APIApplication application) {
        this.application = application;
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        for (Option option : new Option[]{hostOption, portOption, userOption, passwordOption, plaintextPasswordOption,
                trustCertificateOption, trustHostnameOption}) {
            options.addOption(option);
        }
        return options;
    }

    @Override
    protected void init() {
        config.host = getOptionValue(hostOption);
        if (config.host == null) {
            throw new IllegalArgumentException("The host option is required");
        }
        Integer port = getIntegerValue(portOption);
        // getIntegerValue gives null when the option is absent, which selects 8443.
        config.port = port == null ? 8443 : port;
        config.userName = getOptionValue(userOption);
        // No default: with neither password option given, the config's password is null.
        config.password = getPassword(passwordOption, plaintextPasswordOption, null);
        config.trustCertificate = hasOption(trustCertificateOption);
        config.trustHostname = hasOption(trustHostnameOption);
    }

    /** The value of the encoded option opened with TokenCrypto, else the plain option's value, else the default. */
    protected String getPassword(Option encodedOption, Option plainOption, String defaultValue) {
        String encoded = getOptionValue(encodedOption);
        // The encoded option wins whenever it is given, even if the plain option is also set.
        if (encoded != null) {
            try {
                return new String(TokenCrypto.decrypt(encoded), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A decryption failure becomes an IllegalArgumentException that keeps the cause
                // and its message, the same exception type init uses for a missing host.
                throw new IllegalArgumentException("Invalid encoded password: " + e.getMessage(), e);
            }
        }
        // Reached only without an encoded value: the plain value, else defaultValue, which may be
        // null.
        return getOptionValue(plainOption, defaultValue);
    }

    @Override
    protected void run() throws Exception {
        // A new client is built on each call from the config as init left it.
        run(application.getRESTManClientFactory().buildRESTMANClient(config));
    }

    protected abstract void run(RESTManClient client) throws Exception;
}
