package com.ca.gateway.rest.commandline.command;

/** Switch table from the MigrateOutCommand.OutputFormat enum constants to the case numbers used in switch
 * statements. */
class OutputFormatOrdinals {

    /** Maps the ordinals of {@code MigrateOutCommand.OutputFormat} to switch case numbers. */
    static final int[] ordinalMap = new int[MigrateOutCommand.OutputFormat.values().length];

    static {
        try {
            ordinalMap[MigrateOutCommand.OutputFormat.SINGLEFILE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[MigrateOutCommand.OutputFormat.DIRECTORY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
    }
}
