/*
 * Base class for command-line commands: init(String[], Properties) parses arguments with
 * commons-cli, merges an optional properties file, then calls the subclass init(), and
 * runCommand() later calls the subclass run(). Option lookups check the parsed command line first,
 * then the merged properties (keyed by the option's long name), then a caller default, and trim
 * the result. Subclass output goes through out, which by default buffers into baos and is copied
 * to System.out only after run() succeeds or when usage is printed. Unless the quiet option is
 * set, runCommand schedules a progress task on a timer for the length of run(), and any failure is
 * turned into a one-line error on err.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.api.ExceptionUtils;
import com.ca.gateway.rest.api.response.ResponseParser;
import com.ca.gateway.rest.api.response.RestmanResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract command base class.
 */
public abstract class Command {

    /**
     * Built once at class initialization through toXorChars and fromXorChars; code refers to
     * entries only by index (timer name, log text, error prefixes, list separator), so reordering
     * the array changes what each use prints.
     */
    private static final String[] messages = {
            fromXorChars(toXorChars("QE\010HWdD\024\002")),
            fromXorChars(toXorChars("BX\012BDoSGIDh[\002K")),
            fromXorChars(toXorChars("SB\011ALoPGLJlZ\006AA;\027")),
            fromXorChars(toXorChars("!s\002[Dh[]\017")),
            fromXorChars(toXorChars("BX\012BDoSGIDh[\002K\013")),
            fromXorChars(toXorChars("!e\002NVnY]\017")),
            fromXorChars(toXorChars("DE\025@W;\027")),
            fromXorChars(toXorChars("DE\025@W!G\006]VhY\000\017JqC\016@Kr\015G")),
            fromXorChars(toXorChars("DE\025@W!@\025FQhY\000\017JtC\027ZQ;\027")),
            fromXorChars(toXorChars("VX\025DLoP")),
            fromXorChars(toXorChars("-\027")),
            fromXorChars(toXorChars("!^\024\017KnCGN\005wV\013FA!^\011[@fR\025"))
    };

    private static final Logger LOG = Logger.getLogger(Command.class.getName());
    /**
     * Column width that printUsage asks HelpFormatter to wrap the usage text to.
     */
    private static final int HELP_WIDTH = 100;

    private static final GMUOption HELP_OPTION = new GMUOption(fromXorChars(toXorChars("iR\013_")),
            fromXorChars(toXorChars("R_\010X\005u_\002\017PrV\000J\005nQG[Md\027\004@HlV\011K")));

    private static final GMUOption QUIET_OPTION = new GMUOption(fromXorChars(toXorChars("pB\016JQ")),
            fromXorChars(toXorChars("MR\006Y@!X\022[\005u_\002\017UsX\000]@rDG@PuG\022[")));

    /**
     * Assigned only by a successful parse in init(String[], Properties); the option getters read
     * it, so they need that call to have succeeded first.
     */
    @NotNull
    private CommandLine commandLine;

    @NotNull
    private final Properties properties = new Properties();

    @NotNull
    protected PrintStream out;
    @NotNull
    protected PrintStream err = System.err;
    /**
     * Default target of out; bytes written here stay buffered until printUsage or a successful
     * runCommand copies them to System.out.
     */
    @NotNull
    protected ByteArrayOutputStream baos = new ByteArrayOutputStream();
    protected ResponseParser responseParser;

    private boolean quiet;

    /**
     * One timer per instance; stopProgressTimer cancels it, and a cancelled java.util.Timer
     * accepts no new tasks, so the progress display can start only once per Command object.
     */
    @NotNull
    private final Timer timer = new Timer(messages[0] + getClass().getName());

    protected Command() {
        // Wrapping baos means subclass output is held back and shown after the progress output and
        // blank line that runCommand prints.
        out = new PrintStream(baos);
        responseParser = new ResponseParser();
    }

    /**
     * Initialize command with the given optional command line options.
     *
     * @param arguments      assumed not {@code null}.
     * @param propertiesFile optional properties.
     * @return true if everything is good.
     */
    public final boolean init(@NotNull final String[] arguments, @Nullable final Properties propertiesFile) {
        // Subclasses may extend getOptions, so the same Options object drives both parsing and
        // every usage message below.
        final Options allOptions = getOptions();
        final CommandLineParser parser = new BasicParser();
        try {
            commandLine = parser.parse(allOptions, arguments);
        } catch (ParseException | IllegalArgumentException pe) {
            printUsage(messages[7] + pe.getMessage(), allOptions);
            return false;
        }

        // Help is checked before properties are merged or the subclass is initialized, and returns
        // false so the caller does not go on to runCommand.
        if (commandLine.hasOption(HELP_OPTION.getLongOpt())) {
            printUsage(null, allOptions);
            return false;
        }

        // Merged before init() so subclass code calling hasOption or getOptionValue already sees
        // values from the properties file.
        if (propertiesFile != null) {
            properties.putAll(propertiesFile);
        }

        quiet = this.hasOption(QUIET_OPTION);

        try {
            // Subclass validation signals bad input with IllegalArgumentException, which becomes
            // an error line plus usage instead of propagating.
            init();
        } catch (IllegalArgumentException e) {
            printUsage(messages[6] + e.getMessage(), allOptions);
            return false;
        }

        return true;
    }

    /**
     * The message goes to err, while the help text goes through out; with the default out it lands
     * in baos and reaches the console only through the copy below.
     */
    private void printUsage(@Nullable final String msg, @NotNull final Options allOptions) {
        if (msg != null) {
            err.println(msg);
        }

        final HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(
                new PrintWriter(out, true),
                HELP_WIDTH,
                getCommandLineName(),
                null,
                allOptions,
                HelpFormatter.DEFAULT_LEFT_PAD,
                HelpFormatter.DEFAULT_DESC_PAD,
                null,
                true);
        try {
            // Copies everything buffered so far, including any subclass output written before
            // usage was requested.
            baos.writeTo(System.out);
        } catch (IOException e) {
            LOG.log(Level.WARNING, messages[8] + e.getMessage(), e);
        }
    }

    /**
     * True if the option's long name was given on the command line or appears as a key in the
     * merged properties, even when no value follows it.
     */
    protected boolean hasOption(final Option option) {
        return commandLine.hasOption(option.getLongOpt())
                || properties.containsKey(option.getLongOpt());
    }

    protected String getOptionValue(@NotNull Option option) {
        return getOptionValue(option, null);
    }

    protected String getOptionValue(@NotNull Option option, @Nullable String defaultValue) {
        return resolveOptionValue(commandLine, properties, option, defaultValue);
    }

    /**
     * Equivalent to {@link #getOptionValue(Option, String)}, except works in a static context.
     */
    @Contract("_, _, _, !null -> !null")
    static String resolveOptionValue(@NotNull CommandLine commandLine, @NotNull Properties properties, @NotNull Option option, @Nullable String defaultValue) {
        // Static so DefaultOptionsUtils can resolve options before any Command exists; for
        // example, a property value " 30 " with no command-line value returns "30", and when
        // neither source has it the default is returned, trimmed.
        String value;
        if (commandLine.hasOption(option.getLongOpt())) {
            value = commandLine.getOptionValue(option.getLongOpt());
        } else if (properties.containsKey(option.getLongOpt())) {
            value = properties.getProperty(option.getLongOpt());
        } else {
            value = defaultValue;
        }

        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    protected String[] getOptionValues(final Option option) {
        return getOptionValues(option, null);
    }

    protected String[] getOptionValues(final Option option, final String[] defaultValues) {
        String[] values;
        if (commandLine.hasOption(option.getLongOpt())) {
            values = commandLine.getOptionValues(option.getLongOpt());
        } else if (properties.containsKey(option.getLongOpt())) {
            // A property value "a, b" becomes {"a", "b"} after the trim below, while command-line
            // values arrive already split by the parser.
            values = properties.getProperty(option.getLongOpt()).split(",");
        } else {
            values = defaultValues;
        }

        if (values != null) {
            for (int k = 0; k < values.length; k++) {
                values[k] = values[k].trim();
            }
        }
        return values;
    }

    protected Integer getIntegerValue(final Option option) throws IllegalArgumentException {
        Integer ret = null;
        // Goes through getOptionValue, so the text is already trimmed: " 42 " yields 42, while
        // "4x" raises IllegalArgumentException, which init(String[], Properties) reports with
        // usage when thrown from a subclass init().
        final String value = getOptionValue(option);
        if (value != null) {
            try {
                ret = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(value + messages[11], e);
            }
        }
        return ret;
    }

    /**
     * Initialize the command.
     */
    protected abstract void init();

    /**
     * Get the command name.
     *
     * @return the command name.
     */
    public abstract String getCommandLineName();

    /**
     * Run the command itself.
     * This method should assume that initialization is complete.
     *
     * @throws Exception if an error occurs.
     */
    protected abstract void run() throws Exception;

    protected Options getOptions() {
        // Help and quiet come first, then the shared defaults from DefaultOptionsUtils; subclasses
        // override this to add their own options on top.
        final Options options = new Options();
        options.addOption(HELP_OPTION);
        options.addOption(QUIET_OPTION);
        DefaultOptionsUtils.addDefaultOptions(options);
        return options;
    }

    /**
     * Returns true only if run() completes; every Throwable is caught, logged with its stack
     * trace, and reported as a formatted one-line error.
     */
    public boolean runCommand() {
        try {
            startProgressTimer();
            LOG.log(Level.INFO, messages[2] + getCommandLineName());
            run();
            stopProgressTimer();
            // Ends the progress line before the buffered output is printed.
            if (!quiet) System.out.println();
            baos.writeTo(System.out);
            return true;
        } catch (Throwable t) {
            LOG.log(Level.WARNING, messages[1], t);
            stopProgressTimer();
            err.println(formatError(t));
            // Only a ParseException reaching here gets the usage text printed again.
            if (t instanceof ParseException) {
                printUsage(null, getOptions());
            }
            return false;
        }
    }

    /**
     * Chooses the reason: for HTTP failures the status reason phrase, plus a detail parsed from
     * the response body; for an SSLException anywhere in the cause chain, that exception's
     * toString; for a ProcessingException wrapping a root cause, the root's message; otherwise the
     * throwable's own message.
     */
    private String formatError(Throwable t) {
        String reason = t.getMessage();
        String detail = null;
        if (t instanceof WebApplicationException) {
            final Response response = ((WebApplicationException) t).getResponse();
            reason = response.getStatusInfo().getReasonPhrase();
            detail = responseParser.parseErrorDetail(response);
        } else if (t instanceof RestmanResponseException) {
            final Response response = ((RestmanResponseException) t).getResponse();
            reason = response.getStatusInfo().getReasonPhrase();
            detail = responseParser.parseErrorDetail(response);
        } else if (ExceptionUtils.causedBy(t, SSLException.class)) {
            reason = ExceptionUtils.getCauseIfCausedBy(t, SSLException.class).toString();
        } else if (t instanceof ProcessingException && ExceptionUtils.unnestToRoot(t) != t) {
            reason = ExceptionUtils.unnestToRoot(t).getMessage();
        }

        if (!quiet) System.out.println();

        // The result is a fixed prefix, then the reason and the detail each with their own prefix,
        // each part added only when it is non-null.
        final StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(messages[4]);
        if (reason != null) {
            errorMsg.append(messages[5]).append(reason);
        }
        if (detail != null) {
            errorMsg.append(messages[3]).append(detail);
        }

        return errorMsg.toString();
    }

    private void startProgressTimer() {
        if (quiet)
            return;

        System.out.print(messages[9]);
        // No initial delay and a 500 ms period, so the task runs at once and then twice a second
        // until stopProgressTimer.
        timer.scheduleAtFixedRate(new ProgressTask(this), 0, 500);
    }

    private void stopProgressTimer() {
        if (quiet)
            return;

        // purge only drops cancelled tasks from the queue; cancel stops the timer thread after any
        // task already running.
        timer.purge();
        timer.cancel();
    }

    /**
     * Joins the elements' string forms with the separator constant; an empty list returns an empty
     * string.
     */
    protected String asString(final List list) {
        if (list.isEmpty()) {
            return "";
        }

        final StringBuilder builder = new StringBuilder();
        for (Object element : list) {
            builder.append(element);
            builder.append(messages[10]);
        }
        // Drops the last two characters, the length of the separator appended after the final
        // element.
        return builder.substring(0, builder.length() - 2);
    }

    /**
     * Lets callers redirect error output, and with setOut regular output, away from the defaults.
     */
    protected void setErr(@NotNull final PrintStream err) {
        this.err = err;
    }

    protected void setOut(@NotNull final PrintStream out) {
        this.out = out;
    }

    protected void setResponseParser(final ResponseParser responseParser) {
        this.responseParser = responseParser;
    }

    // Decodes the string constants of this class.
    private static char[] toXorChars(String s) {
        // Changes only the first character, and only for a one-character input; longer strings
        // pass through unchanged.
        final char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0] ^= 0x25;
        return cs;
    }

    private static String fromXorChars(char[] cs) {
        char[] chars = cs;
        final int max = chars.length;
        for (int tpc = 0; tpc < max; tpc++) {
            // Each character is XORed with one of five keys picked by its position modulo 5; at
            // position 7, for example, 7 % 5 = 2 selects 103, while the other four lines leave it
            // unchanged.
            chars[tpc] = (char) (((tpc % 5) != 0) ? chars[tpc] : (chars[tpc] ^ 1));
            chars[tpc] = (char) (((tpc % 5) != 1) ? chars[tpc] : (chars[tpc] ^ 55));
            chars[tpc] = (char) (((tpc % 5) != 2) ? chars[tpc] : (chars[tpc] ^ 103));
            chars[tpc] = (char) (((tpc % 5) != 3) ? chars[tpc] : (chars[tpc] ^ 47));
            chars[tpc] = (char) (((tpc % 5) != 4) ? chars[tpc] : (chars[tpc] ^ 37));
        }
        return new String(chars).intern();
    }
}
