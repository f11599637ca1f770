package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;

import java.util.List;

/**
 * Sets the mapping actions of a bundle.
 */
public class ManageMappingsCommand extends Command {
    public ManageMappingsCommand(APIApplication application) {
    }

    @Override
    public String getCommandLineName() {
        return "manageMappings";
    }

    @Override
    protected void init() {
    }

    @Override
    protected void run() {
        throw new UnsupportedOperationException("manageMappings is not implemented yet");
    }

    /** Each override mapping replaces the action, properties and target of the mapping with its type and source id. */
    public static void overrideMappings(List<MappingType> mappings, MappingsType overrides) {
        for (MappingType override : overrides.getMapping()) {
            for (MappingType mapping : mappings) {
                if (mapping.getType().equals(override.getType()) && mapping.getSrcId().equals(override.getSrcId())) {
                    mapping.setAction(override.getAction());
                    mapping.setFailOnNew(override.getFailOnNew());
                    mapping.setFailOnExisting(override.getFailOnExisting());
                    if (override.getTargetId() != null) {
                        mapping.setTargetId(override.getTargetId());
                    }
                }
            }
        }
    }
}
