package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;

import java.util.Collection;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores registered commands.
 */
public class CommandRegistry {

    private static final TreeMap<String, Command> commands = new TreeMap<>();
    private static final APIApplication application = new APIApplication();

    static {
        final BrowseCommand browseCommand = new BrowseCommand(application);
        commands.put(browseCommand.getCommandLineName(), browseCommand);

        final MigrateOutCommand migrateOutCommand = new MigrateOutCommand(application);
        commands.put(migrateOutCommand.getCommandLineName(), migrateOutCommand);

        final MigrateInCommand migrateInCommand = new MigrateInCommand(application);
        commands.put(migrateInCommand.getCommandLineName(), migrateInCommand);

        final ListCommand listCommand = new ListCommand(application);
        commands.put(listCommand.getCommandLineName(), listCommand);

        final ManageMappingsCommand manageMappingsCommand = new ManageMappingsCommand(application);
        commands.put(manageMappingsCommand.getCommandLineName(), manageMappingsCommand);

        final RestmanCommand restmanCommand = new RestmanCommand(application);
        commands.put(restmanCommand.getCommandLineName(), restmanCommand);

        final EncodePasswordCommand encodePasswordCommand = new EncodePasswordCommand();
        commands.put(encodePasswordCommand.getCommandLineName(), encodePasswordCommand);

        final TemplateCommand templateCommand = new TemplateCommand(application);
        commands.put(templateCommand.getCommandLineName(), templateCommand);

        final DetemplateCommand detemplateCommand = new DetemplateCommand();
        commands.put(detemplateCommand.getCommandLineName(), detemplateCommand);
    }

    /**
     * Get all registered commands.
     *
     * @return the command collection.
     */
    @NotNull
    public static Collection<Command> getCommands() {
        return commands.values();
    }

    /**
     * Check if the specified command name is registered.
     *
     * @param commandName the command name to check.
     * @return true if the command name is registered
     */
    public static boolean isCommandRegistered(@NotNull final String commandName) {
        return commands.containsKey(commandName);
    }

    /**
     * Get the command with the specified name.
     *
     * @param commandName the name of the command to retrieve.
     * @return the command object. Returns {@code null} if the command name is not registered.
     */
    @Nullable
    public static Command getCommand(@NotNull final String commandName) {
        return commands.get(commandName);
    }
}
