package com.ca.gateway.rest.commandline.command;

/** The mapping actions that manageMappings sets. */
public enum ManageMappingsAction {
    NEW, UPDATE, EXISTING, FORCE_NEW, DELETE, IGNORE, NEW_OR_EXISTING, NEW_OR_UPDATE, DELETE_OR_IGNORE
}
