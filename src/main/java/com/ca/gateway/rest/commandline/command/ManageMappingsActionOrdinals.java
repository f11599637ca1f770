/*
 * Gives each ManageMappingsAction constant a fixed case number, with NEW through DELETE_OR_IGNORE
 * mapped to 1 through 9. The numbers sit in an array indexed by the constant's ordinal and are
 * filled once, when the class initializes. Any slot left unassigned stays 0, a number none of
 * these constants is given.
 */
package com.ca.gateway.rest.commandline.command;

/** Switch table from the ManageMappingsAction enum constants to the case numbers used in switch statements. */
class ManageMappingsActionOrdinals {

    /** Maps the ordinals of {@code ManageMappingsAction} to switch case numbers. */
    static final int[] ordinalMap = new int[ManageMappingsAction.values().length];

    static {
        // Each assignment has its own try, so a constant missing from the enum at run time raises
        // NoSuchFieldError, leaves only its slot at 0, and lets the remaining assignments and
        // class initialization go on.
        try {
            ordinalMap[ManageMappingsAction.NEW.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.UPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.EXISTING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.FORCE_NEW.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.DELETE.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.IGNORE.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.NEW_OR_EXISTING.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.NEW_OR_UPDATE.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ManageMappingsAction.DELETE_OR_IGNORE.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {}
    }
}
