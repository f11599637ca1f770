/*
 * Reads the mappings of an exported bundle, picks those matching an optional item type and source
 * id, sets one chosen action on each and writes the picked ones as a standalone mappings document.
 * init checks and stores the options, run reads, filters, sets and writes, and setAction turns an
 * action constant into the gateway's action string and fail flags. overrideMappings is a separate
 * static helper that merges such a mappings document into a list of mappings.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Options;

/**
 * Sets the mapping actions of a bundle and writes them as a mappings file for migrateIn's mappings option.
 */
public class ManageMappingsCommand extends Command {
    private static final GMUOption bundleOption = new GMUOption("", "bundle", true, "Bundle file or DIRECTORY export to read the mappings of");
    private static final GMUOption typeOption = new GMUOption("", "type", true, "Pick the mappings of this item type only");
    private static final GMUOption srcIdOption = new GMUOption("", "srcId", true, "Pick the mapping of this source id only");
    private static final GMUOption actionOption = new GMUOption("", "action", true, "Action to set: " + Arrays.toString(ManageMappingsAction.values()));
    private static final GMUOption outputOption = new GMUOption("", "output", true, "Mappings file to write");

    private String bundlePath;
    private String type;
    private String srcId;
    private ManageMappingsAction action;
    private String outputPath;

    public ManageMappingsCommand(APIApplication application) {
    }

    @Override
    public String getCommandLineName() {
        return "manageMappings";
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        for (GMUOption option : new GMUOption[]{bundleOption, typeOption, srcIdOption, actionOption, outputOption}) {
            options.addOption(option);
        }
        return options;
    }

    @Override
    protected void init() {
        bundlePath = getOptionValue(bundleOption);
        outputPath = getOptionValue(outputOption);
        String actionName = getOptionValue(actionOption);
        if (bundlePath == null || outputPath == null || actionName == null) {
            throw new IllegalArgumentException("The bundle, action and output options are required");
        }
        try {
            // Case-insensitive: "new_or_update" becomes NEW_OR_UPDATE, while "new-or-update" is
            // rejected below.
            action = ManageMappingsAction.valueOf(actionName.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown action: " + actionName);
        }
        type = getOptionValue(typeOption);
        srcId = getOptionValue(srcIdOption);
    }

    @Override
    protected void run() throws Exception {
        Path path = Paths.get(bundlePath);
        List<MappingType> mappings;
        // A directory export holds its mappings in mappings.xml, read as a bare mappings list; any
        // other path is read as a whole bundle and its mappings taken.
        try (InputStream in = Files.newInputStream(Files.isDirectory(path) ? path.resolve("mappings.xml") : path)) {
            mappings = Files.isDirectory(path)
                    ? ManagedObjectUtils.unmarshal(MappingsType.class, new StreamSource(in)).getMapping()
                    : ManagedObjectUtils.unmarshal(Bundle.class, new StreamSource(in)).getMappings().getMapping();
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read the bundle " + bundlePath + ": " + e, e);
        }
        MappingsType picked = new MappingsType();
        for (MappingType mapping : mappings) {
            // A missing type or srcId matches every mapping; type compares ignoring case, srcId
            // exactly. Example: type folder with no srcId picks every FOLDER mapping, changed in
            // place.
            if ((type == null || type.equalsIgnoreCase(mapping.getType())) && (srcId == null || srcId.equals(mapping.getSrcId()))) {
                setAction(mapping, action);
                picked.getMapping().add(mapping);
            }
        }
        try (OutputStream os = Files.newOutputStream(Paths.get(outputPath))) {
            // Only the picked mappings are written; newOutputStream creates the file or truncates
            // an existing one.
            ManagedObjectUtils.printXML(picked, os);
        }
        out.println(picked.getMapping().size() + " mappings set to " + action + " in " + outputPath);
    }

    /** Sets the gateway's mapping action, with the fail-on-new or fail-on-existing property where it needs one. */
    static void setAction(MappingType mapping, ManageMappingsAction action) {
        // Both flags are cleared first so a flag from the bundle never survives into the new
        // action.
        mapping.setFailOnNew(null);
        mapping.setFailOnExisting(null);
        // The case number is the entry of ordinalMap at the action's ordinal; a number with no
        // case leaves the action unchanged with both flags cleared.
        switch (ManageMappingsActionOrdinals.ordinalMap[action.ordinal()]) {
            // Cases 1 and 3 share NewOrExisting with opposite fail flags and case 7 sets it with
            // neither; cases 2 and 8, and 5 and 9, pair the same way around failOnNew.
            case 1:
                mapping.setAction("NewOrExisting");
                mapping.setFailOnExisting(true);
                break;
            case 2:
                mapping.setAction("NewOrUpdate");
                mapping.setFailOnNew(true);
                break;
            case 3:
                mapping.setAction("NewOrExisting");
                mapping.setFailOnNew(true);
                break;
            case 4:
                mapping.setAction("AlwaysCreateNew");
                break;
            case 5:
                mapping.setAction("Delete");
                mapping.setFailOnNew(true);
                break;
            case 6:
                mapping.setAction("Ignore");
                break;
            case 7:
                mapping.setAction("NewOrExisting");
                break;
            case 8:
                mapping.setAction("NewOrUpdate");
                break;
            case 9:
                mapping.setAction("Delete");
                break;
        }
    }

    /** Each override mapping replaces the action, properties and target of the mapping with its type and source id. */
    public static void overrideMappings(List<MappingType> mappings, MappingsType overrides) {
        // Each override updates every mapping sharing its type and source id, so among repeated
        // overrides for one key the last wins. Both strings must be non-null on each mapping, or
        // equals throws.
        for (MappingType override : overrides.getMapping()) {
            for (MappingType mapping : mappings) {
                if (mapping.getType().equals(override.getType()) && mapping.getSrcId().equals(override.getSrcId())) {
                    mapping.setAction(override.getAction());
                    // Fail flags are copied even when null, clearing the mapping's own; the target
                    // id changes only when the override names one. Example: an override with
                    // action Ignore and no target keeps the mapping's target T and sets Ignore
                    // with both flags null.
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
