/*
 * Defines two options common to every command: one naming a properties file that loadArgProperties
 * reads, and one whose value getLoggingPropertiesFile returns. The constructor parses the raw
 * arguments against just these two options with PermissiveParser, so these values can be read
 * before any command parses its own options. addDefaultOptions puts the same two Option instances
 * into each command's Options, which Command.getOptions does. The logging value is resolved
 * through Command.resolveOptionValue, so a command-line value wins over one from the loaded
 * properties.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.commandline.PermissiveParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for working with the default options.
 */
public class DefaultOptionsUtils {

    private static final GMUOption LOGGING_PROPERTIES_OPTION = new GMUOption(fromXorChars(toXorChars("\032\004u\032\000\031\033w8\006\037\016a")),
            fromXorChars(toXorChars(":\004u-\033\030\0142)\035\030\015{-\007\004\012f#\035\030Kt#\036\023Kf%R\003\030wj\033\030\030f/\023\022K},R\002\003wj\026\023\015s?\036\002"))) {
        // Each anonymous subclass declares its own serialization id.
        static final long serialVersionUID = -5442978583678176319L;

        {
            // Takes exactly one argument, shown in help under the name below.
            setArgs(1);
            setArgName(argName);
        }

        // A static of the anonymous class, so it is set when that class initializes, before the
        // instance block above runs even though it appears later in the source.
        private static final String argName = fromLogArgChars(toLogArgChars(":\017Q\020"));

        // Decodes the argument name constant of this option.
        private static char[] toLogArgChars(String s) {
            // Only a one-character input is altered, by XOR of its first character; longer input
            // is returned as is.
            final char[] cs = s.toCharArray();
            if (cs.length < 2) cs[0] ^= 0x39;
            return cs;
        }

        private static String fromLogArgChars(char[] cs) {
            char[] chars = cs;
            final int max = chars.length;
            // Each character is XORed with a key picked by position modulo 5; position 3 gives 3 %
            // 5 = 3 and uses 117.
            for (int tpc = 0; tpc < max; tpc++) {
                chars[tpc] = (char) (((tpc % 5) != 0) ? chars[tpc] : (chars[tpc] ^ 92));
                chars[tpc] = (char) (((tpc % 5) != 1) ? chars[tpc] : (chars[tpc] ^ 102));
                chars[tpc] = (char) (((tpc % 5) != 2) ? chars[tpc] : (chars[tpc] ^ 61));
                chars[tpc] = (char) (((tpc % 5) != 3) ? chars[tpc] : (chars[tpc] ^ 117));
                chars[tpc] = (char) (((tpc % 5) != 4) ? chars[tpc] : (chars[tpc] ^ 57));
            }
            return new String(chars).intern();
        }
    };

    private static final GMUOption PROPERTIES_FILE_OPTION = new GMUOption("", fromXorChars(toXorChars("\027\031u\014\033\032\016")), true,
            fromXorChars(toXorChars("&\031}:\027\004\037{/\001V\015{&\027V\037z+\006V\030g:\002\032\002w9R\031\033f#\035\030Kd+\036\003\016a"))) {
        static final long serialVersionUID = -7650438302968236619L;

        {
            // Sets only the argument name here; the remaining argument settings come from the
            // constructor arguments.
            setArgName(argName);
        }

        // Same ordering as above: the anonymous class's static initialization fills this before
        // the instance block uses it.
        private static final String argName = fromFileArgChars(toFileArgChars("GE%*"));

        // Decodes the argument name constant of this option.
        private static char[] toFileArgChars(String s) {
            final char[] cs = s.toCharArray();
            if (cs.length < 2) cs[0] ^= 0x57;
            return cs;
        }

        // Same positional five-key XOR scheme with this class's own keys; position 5 wraps to 5 %
        // 5 = 0 and uses 33.
        private static String fromFileArgChars(char[] cs) {
            char[] chars = cs;
            final int max = chars.length;
            for (int tpc = 0; tpc < max; tpc++) {
                chars[tpc] = (char) (((tpc % 5) != 0) ? chars[tpc] : (chars[tpc] ^ 33));
                chars[tpc] = (char) (((tpc % 5) != 1) ? chars[tpc] : (chars[tpc] ^ 44));
                chars[tpc] = (char) (((tpc % 5) != 2) ? chars[tpc] : (chars[tpc] ^ 73));
                chars[tpc] = (char) (((tpc % 5) != 3) ? chars[tpc] : (chars[tpc] ^ 79));
                chars[tpc] = (char) (((tpc % 5) != 4) ? chars[tpc] : (chars[tpc] ^ 87));
            }
            return new String(chars).intern();
        }
    };

    /**
     * Holds only the two default options, parsed from the full argument array.
     */
    @NotNull private final CommandLine commandLine;

    public DefaultOptionsUtils(@NotNull final String[] args) throws ParseException {
        final Options options = new Options();
        options.addOption(PROPERTIES_FILE_OPTION);
        options.addOption(LOGGING_PROPERTIES_OPTION);
        // A ParseException from this parse reaches the caller, since the constructor declares it.
        commandLine = new PermissiveParser().parse(options, args);
    }

    /**
     * Load the contents of the specified properties file.
     *
     * @return the properties object.
     */
    @NotNull
    public Properties loadArgProperties() throws IOException {
        // Stays empty when the option is absent; an IOException from opening or reading the file
        // propagates, and try-with-resources closes the stream either way.
        final Properties props = new Properties();
        if (commandLine.hasOption(PROPERTIES_FILE_OPTION.getLongOpt())) {
            final String propertiesFile = commandLine.getOptionValue(PROPERTIES_FILE_OPTION.getLongOpt()).trim();
            if (propertiesFile != null) {
                try (final FileInputStream fin = new FileInputStream(propertiesFile)) {
                    props.load(fin);
                }
            }
        }
        return props;
    }

    /**
     * Get the value of the logging properties file option.
     *
     * @param properties the properties given in the argument properties file.
     * @return the option value
     */
    @Nullable public String getLoggingPropertiesFile(@NotNull Properties properties) {
        // A value on the command line takes precedence over a key of the same long name in the
        // given properties; null when neither has it.
        return Command.resolveOptionValue(commandLine, properties, LOGGING_PROPERTIES_OPTION, null);
    }

    /**
     * Add the default (common to all commands) options to the {@link Options} object.
     *
     * @param options the options collection to add to.
     */
    public static void addDefaultOptions(@NotNull final Options options) {
        // Adds the same shared static instances, so every command's Options holds identical
        // objects for these two options.
        options.addOption(PROPERTIES_FILE_OPTION);
        options.addOption(LOGGING_PROPERTIES_OPTION);
    }

    // Decodes the string constants of this class.
    private static char[] toXorChars(String s) {
        // Alters the first character only for a one-character input.
        final char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0] ^= 114;
        return cs;
    }

    private static String fromXorChars(char[] cs) {
        char[] chars = cs;
        final int max = chars.length;
        for (int tpc = 0; tpc < max; tpc++) {
            // Five position-based XOR keys applied in turn; only the line matching the index
            // modulo 5 changes the character.
            chars[tpc] = (char) (((tpc % 5) != 0) ? chars[tpc] : (chars[tpc] ^ 118));
            chars[tpc] = (char) (((tpc % 5) != 1) ? chars[tpc] : (chars[tpc] ^ 107));
            chars[tpc] = (char) (((tpc % 5) != 2) ? chars[tpc] : (chars[tpc] ^ 18));
            chars[tpc] = (char) (((tpc % 5) != 3) ? chars[tpc] : (chars[tpc] ^ 74));
            chars[tpc] = (char) (((tpc % 5) != 4) ? chars[tpc] : (chars[tpc] ^ 114));
        }
        return new String(chars).intern();
    }
}
