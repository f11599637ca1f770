package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.resource.RESTManClient;

/**
 * Exports a bundle from the gateway.
 */
public class MigrateOutCommand extends MigrateCommand {
    /** How the bundle is written. */
    public enum OutputFormat { SINGLEFILE, DIRECTORY }

    public MigrateOutCommand(APIApplication application) {
        super(application);
    }

    @Override
    public String getCommandLineName() {
        return "migrateOut";
    }

    @Override
    protected void run(RESTManClient client) {
        throw new UnsupportedOperationException("migrateOut is not implemented yet");
    }
}
