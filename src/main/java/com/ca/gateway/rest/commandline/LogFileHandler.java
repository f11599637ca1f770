/*
 * Supplies a java.util.logging FileHandler with a fixed target. The directory comes from a system
 * property, or the empty string when it is unset, which leaves a name relative to the working
 * directory, and a constant file name is resolved under it.
 */
package com.ca.gateway.rest.commandline;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.FileHandler;

/**
 * Fixed log file name handler.
 */
public class LogFileHandler extends FileHandler {
	/**
	 * Index 0 is the system property name and index 1 is the file name. Both are decoded once,
	 * when the class is initialized.
	 */
	private static final String[] logPathParts = new String[] {
		xorDecode(toXorChars("iSD \030xIS")),
		xorDecode(toXorChars("{WB>_2LN5"))
	};
	
	public LogFileHandler() throws IOException, SecurityException {
		super(Paths.get(System.getProperty(logPathParts[0], "")).resolve(logPathParts[1]).toString());
	}

	private static char[] toXorChars(String encodableString) {
		char[] item = encodableString.toCharArray();
		if (item.length<2) {
			item[0] = (char) (item[0] ^ 0x36);
		}
		return item;
	}
	
	/**
	 * XORs each char with a five-entry key chosen by index modulo 5, so index 6 uses key[1], and
	 * interns the result.
	 */
	private static String xorDecode(char[] item) {
		final char[] xor = new char[] {0x1c, 0x20, 0x21, 0x52, 0x36};
		int l = item.length;
		for(int i=0; i<l; i++) {
			item[i] = (char) (item[i] ^ xor[i % xor.length]);
		}
		return (new String(item)).intern();
	}

}
