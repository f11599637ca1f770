/*
 * Turns three options into one request: init reads --method (GET when absent), the required --path
 * and the optional --body file, and run sends them through the client and prints the answer's
 * entity as a string.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.client.WebTarget;

import org.apache.commons.cli.Options;

/**
 * Sends one raw call to the management API and prints the response body.
 */
public class RestmanCommand extends GatewayCommand {
    private static final GMUOption methodOption = new GMUOption("", "method", true, "HTTP method (default GET)");
    private static final GMUOption pathOption = new GMUOption("", "path", true, "Resource path below the API root, with its query if any");
    private static final GMUOption bodyOption = new GMUOption("", "body", true, "File holding the request body");

    private String method;
    private String path;
    private String bodyFile;

    public RestmanCommand(APIApplication application) {
        super(application);
    }

    @Override
    public String getCommandLineName() {
        return "restman";
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        options.addOption(methodOption);
        options.addOption(pathOption);
        options.addOption(bodyOption);
        return options;
    }

    @Override
    protected void init() {
        super.init();
        // The method is upper-cased, so "delete" and "DELETE" give the same request.
        method = getOptionValue(methodOption, "GET").toUpperCase();
        path = getOptionValue(pathOption);
        if (path == null) {
            // Without a path there is nothing to call, so init stops here rather than failing
            // later in run.
            throw new IllegalArgumentException("The path option is required");
        }
        bodyFile = getOptionValue(bodyOption);
    }

    @Override
    protected void run(RESTManClient client) throws Exception {
        // The body file is read whole as UTF-8; with no --body, send gets null as the body.
        String body = bodyFile == null ? null : new String(Files.readAllBytes(Paths.get(bodyFile)), "UTF-8");
        // Limit 2 splits at the first '?' only: "policies?name=Audit" gives "policies" and
        // "name=Audit", any later '?' stays in the query, and with no '?' the query passed on is
        // null.
        String[] pathAndQuery = path.split("\\?", 2);
        WebTarget target = client.target(pathAndQuery[0], pathAndQuery.length > 1 ? pathAndQuery[1] : null);
        out.println(client.send(method, target, body).readEntity(String.class));
    }
}
