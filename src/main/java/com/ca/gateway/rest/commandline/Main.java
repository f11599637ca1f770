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

	private static final String banner = xorDecode(toXorCharsKey(""));
	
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
			xorDecode(toXorCharsKey("")),	//0
			xorDecode(toXorCharsKey("")),		//1
			xorDecode(toXorCharsKey("")),	//2
			xorDecode(toXorCharsKey("")),		//3
			xorDecode(toXorCharsKey("")),	//4
			xorDecode(toXorCharsKey("")),		//5
			xorDecode(toXorCharsKey("")),		//6
			xorDecode(toXorCharsKey("")),										//7
	};

	/**
	 * default entry point
	 * @param args - command-line arguments
	 */
	public static void main(String[] args) {
		// verify argument presence
		if ( args.length < 1 ) {
			try {
				configureLogging((String)null);
			} catch (ParseException | IOException | NullPointerException x) {}
			log.log(Level.INFO, messages[5]);
			printCommands();
			System.exit( EXIT_FAILURE );
		}

		DefaultOptionsUtils argUtil = null;

		// process generic arguments
		try {
			argUtil = new DefaultOptionsUtils(args);
		} catch (ParseException e) {
			System.err.println(messages[1] + e.getMessage());
			System.exit( EXIT_FAILURE );
		}
		
		Properties properties = null;
		
		// any action is disabled if we fail to parse out these arguments
		try {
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
		System.arraycopy(args, 1, commandArgs, 0, args.length-1);
		Command command = CommandRegistry.getCommand(args[0]);
		if ( command != null ) {
			try {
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
		InputStream inputStream;
		if(propertiesFilename != null){
			inputStream = new FileInputStream(new File(propertiesFilename));
		} else{
			inputStream = Main.class.getResourceAsStream(messages[7]);
		}
		LogManager.getLogManager().readConfiguration(inputStream);
	}

	private static void printCommands() {
		System.err.println(messages[0]);
		for ( Command command : CommandRegistry.getCommands() ) {
			System.err.println(command.getCommandLineName());			
		}
	}
	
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
