/*
 * Commons CLI parser that handles options present in the configured Options through the normal
 * BasicParser path. Any other option is logged at FINEST instead of causing a parse failure. This
 * lets a command accept arguments meant for other option sets.
 */
package com.ca.gateway.rest.commandline;

import java.util.ListIterator;
import java.util.logging.Logger;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.ParseException;

/**
 * A customization of CLI's BasicParser intended to simply ignore unknown arguments. 
 */
public class PermissiveParser extends BasicParser {

    private static final Logger log = Logger.getLogger(PermissiveParser.class.getName());

    /**
     * Prefix for the FINEST log line that names an ignored option.
     */
    private static final String unknownOptionPrefix = xorDecode(toXorChars("8\177w7\023\030v~x\024\037sw7\026\0378v(\025\030wwbA"));
    		
    @Override
    protected void processOption(final String arg, final ListIterator iter ) throws ParseException {
    	// A known option goes through the base implementation, and a ParseException from it, such
    	// as a missing argument value, still propagates. An unknown option skips the return and is
    	// only logged.
    	try {
	        if (getOptions().hasOption(arg)) {
	            super.processOption(arg, iter);
	            return;
	        }
        } catch (ParseException pe) {
        	throw pe;	// option was known
        }
        // the option was not known, but we ignore it
        log.finest(unknownOptionPrefix + arg);
    }

	private static char[] toXorChars(String encodableString) {
		char[] item = encodableString.toCharArray();
		if (item.length<2) {
			item[0] = (char) (item[0] ^ 0x61);
		}
		return item;
	}
	
	/**
	 * XORs each char with a five-entry key cycled by index modulo 5 and interns the decoded
	 * string.
	 */
	private static String xorDecode(char[] item) {
		final char[] xor = new char[] {0x71, 0x18, 0x19, 0x58, 0x61};
		int l = item.length;
		for(int i=0; i<l; i++) {
			item[i] = (char) (item[i] ^ xor[i % xor.length]);
		}
		return (new String(item)).intern();
	}
}
