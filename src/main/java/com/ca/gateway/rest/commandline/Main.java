/*
 * Entry point for the REST management command line. It requires a command name, parses the shared
 * options and loads argument properties. It then configures java.util.logging from either a given
 * file or a bundled resource, looks up the first argument in CommandRegistry and runs that command
 * with the remaining arguments. Each failure prints to standard error and exits with status 1, and
 * only a successful runCommand exits with 0. All message strings are decoded at class load by the
 * XOR helpers at the bottom.
 */
package com.ca.gateway.rest.commandline;

import com.ca.gateway.rest.commandline.command.Command;
import com.ca.gateway.rest.commandline.command.CommandRegistry;
import com.ca.gateway.rest.commandline.command.DefaultOptionsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.cli.ParseException;
import org.jetbrains.annotations.Nullable;

/**
 * Command line utility for REST Management operations.
 */
public class Main {

	private static Logger log = Logger.getLogger(Main.class.toString());

	private static final String banner = xorDecode(toXorCharsKey("3wu\034)\025o!\024?\032wf\0343\021xuY=\033{l\0300\0206m\0200\021"));
	
	/**
	 * custom return codes
	 */
	private static final int 
	EXIT_SUCCESS = 0x0,
	EXIT_FAILURE = 0x1;
	
	/**
	 * static message strings
	 */
	private static final String[] messages = new String[] {
			xorDecode(toXorCharsKey("\001e`\036;N6f\016=\030\177!E=\033{l\0300\020(!\"1\004bh\0260\007K:Y=\033{l\0300\020e;")),	//0
			xorDecode(toXorCharsKey("1ds\026,Tf`\013-\035xfY?\006qt\024;\032brC~")),		//1
			xorDecode(toXorCharsKey("!xj\0271\003x!\0321\031{`\027:N6")),	//2
			xorDecode(toXorCharsKey("1ds\026,Tzn\030:\035xfY?\006qt\024;\032b!\011,\033fd\013*\035srC~")),		//3
			xorDecode(toXorCharsKey("1ds\026,Tun\0278\035qt\0137\032q!\0251\023qh\0279N6")),	//4
			xorDecode(toXorCharsKey(":y!\0321\031{`\027:Tqh\017;\032")),		//5
			xorDecode(toXorCharsKey("7yl\024?\032r!\037?\035zd\035dT")),		//6
			xorDecode(toXorCharsKey("[zn\0369\035xfW.\006yq\034,\000\177d\012")),										//7
	};

	/**
	 * default entry point
	 * @param args - command-line arguments
	 */
	public static void main(String[] args) {
		// verify argument presence
		if ( args.length < 1 ) {
			// Logging is set up from the bundled resource even with no arguments, so the info
			// message below is handled by that configuration. Setup errors are swallowed here
			// because the process exits right after.
			try {
				configureLogging(null);
			} catch (ParseException | IOException | NullPointerException x) {}
			log.log(Level.INFO, messages[5]);
			printCommands();
			System.exit( EXIT_FAILURE );
		}

		DefaultOptionsUtils argUtil = null;

		// process generic arguments
		try {
			// Parses the whole argument array, including the command name, for the generic
			// options.
			argUtil = new DefaultOptionsUtils(args);
		} catch (ParseException e) {
			System.err.println(messages[1] + e.getMessage());
			System.exit( EXIT_FAILURE );
		}
		
		Properties properties = null;
		
		// any action is disabled if we fail to parse out these arguments
		try {
			// These properties feed both the logging file lookup and the command's init.
			properties = argUtil.loadArgProperties();
		} catch (IOException e) {
			System.err.println(messages[3] + e.getMessage());
			System.exit( EXIT_FAILURE );
		}
		
		// set up default (initial) logging
		try {
			configureLogging(argUtil.getLoggingPropertiesFile(properties));
		} catch (ParseException | IOException | NullPointerException x) {
			System.err.println(messages[4] + x.getMessage());
			System.exit( EXIT_FAILURE );
		}

		// process the command name from args (first param), minus any possible options
		String[] commandArgs = new String[args.length-1];
		// Drops the command name, so args {cmd, -x, 1} become commandArgs {-x, 1}.
		System.arraycopy(args, 1, commandArgs, 0, args.length-1);
		Command command = CommandRegistry.getCommand(args[0]);
		if ( command != null ) {
			try {
				// When init returns false, nothing runs and control falls through to the final
				// exit with status 1.
				if ( command.init(commandArgs, properties) ) {
					System.exit( command.runCommand() ? EXIT_SUCCESS : EXIT_FAILURE );
				}
			} catch ( Exception x ) {
				System.err.println( messages[6] + x.getMessage());
				System.exit( EXIT_FAILURE );
			}
		} else {
			// unknown command
			System.err.println(messages[2] + args[0]);
			printCommands();
			System.exit(EXIT_FAILURE);
		}
		// Reached only when a known command's init returned false.
		System.exit(EXIT_FAILURE);
	}
	

	/**
	 * initialize the logging config
	 * @param propertiesFilename filename from command lines arguments
	 * @throws ParseException
	 * @throws IOException
	 * @throws NullPointerException
	 */
	static void configureLogging(@Nullable String propertiesFilename) throws ParseException, IOException {
		// A null filename selects the classpath resource instead of a file. Callers catch
		// NullPointerException next to the declared exceptions.
		InputStream inputStream;
		if(propertiesFilename != null){
			inputStream = new FileInputStream(new File(propertiesFilename));
		} else{
			inputStream = Main.class.getResourceAsStream(messages[7]);
		}
		// Try-with-resources on the existing variable closes the stream after readConfiguration,
		// whichever source it came from.
		try (inputStream) {
			LogManager.getLogManager().readConfiguration(inputStream);
		}
	}

	/**
	 * Prints the header message and then the command-line name of every registered command, all to
	 * standard error.
	 */
	private static void printCommands() {
		System.err.println(messages[0]);
		for ( Command command : CommandRegistry.getCommands() ) {
			System.err.println(command.getCommandLineName());			
		}
	}
	
	/**
	 * Returns the chars unchanged unless the string has fewer than two chars, in which case the
	 * single char is first XORed with a constant.
	 */
	private static char[] toXorCharsKey(String encodableString) {
		char[] item = encodableString.toCharArray();
		if (item.length<2) {
			item[0] = (char) (item[0] ^ 0x5e);
		}
		return item;
	}

	private static String xorDecode(char[] item) {
		final char[] xor = new char[] {0x74, 0x16, 0x01, 0x79, 0x5e};
		int l = item.length;
		for(int i=0; i<l; i++) {
			item[i] = (char) (item[i] ^ xor[i % xor.length]);
		}
		return (new String(item)).intern();
	}
}
