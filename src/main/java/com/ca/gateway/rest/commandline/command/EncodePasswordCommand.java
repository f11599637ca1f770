package com.ca.gateway.rest.commandline.command;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.cli.Options;

public class EncodePasswordCommand extends Command {

	private final BufferedReader reader;
	private String password;
	
	private static final GMUOption passwordOption = new GMUOption("", fromXorChars(toXorChars("")), true ,fromXorChars(toXorChars(""))) {
		static final long serialVersionUID = 8017899682873238119L;
		private static final String argName = decodeString(prepareChars("")); 
		{
			setArgName(argName);
			setOptionalArg(true);
		}

		private static char[] prepareChars(String msg) {
			char[] buf = (msg).toCharArray();
			if (buf.length < 2) {
				buf[0] ^= (char) 37;
			}
			return buf;
		}

		private static String decodeString(char[] buf) {
			for (int i = 0, size = buf.length; i < size; i++) {
				buf[i] ^= (char) ("\u000c-!@%".charAt(i % 5));
			}
			return new String(buf).intern();
		}
	};
	private static final String label = fromXorChars(toXorChars(""));
	private static final String[] messages2;
	
  static{
	  String [] messages = new String[5];
	  messages[0] = fromXorChars(toXorChars(""));
	  messages[1] = fromXorChars(toXorChars(""));
	  messages[2] = fromXorChars(toXorChars(""));
	  messages[3] = fromXorChars(toXorChars(""));
	  messages[4] = fromXorChars(toXorChars(""));
	  messages2 = messages;
  }
  
	/**
	 * Creates an instance of {@link EncodePasswordCommand} that reads a password from System.in
	 */
	public EncodePasswordCommand() {
		this(System.in);
	}

	/**
	 * Creates an instance of {@link EncodePasswordCommand} that reads a password from the provided {@link InputStream}
	 * @param in The {@link InputStream} used to read the password.
	 */
	public EncodePasswordCommand(InputStream in) {
		this.reader = new BufferedReader(new InputStreamReader(in));
	}

	@Override
	public String getCommandLineName() {
		return messages2[4];
	}

	@Override
	protected Options getOptions() {
		Options options = super.getOptions();
		options.addOption(passwordOption);
		return options;
	}

	@Override
	protected void init() {
		String passwordOptionValue = getOptionValue(passwordOption);
			if (passwordOptionValue != null) {
				this.password = passwordOptionValue;
			} else {
				out.println(messages2[1]);
				try {
					baos.writeTo(System.out);
					baos.reset();
				} catch (IOException e) {
					throw new IllegalArgumentException(messages2[2]+ e.getMessage());
				}
				Console console = System.console();					
                    if (console != null) {
                    	this.password = new String(console.readPassword());
                    } else {
                    	try {
            				password = reader.readLine();
            			} catch (IOException e) {
            				throw new IllegalArgumentException(messages2[3]+ e.getMessage());
            			}
            		}
			}
		
	}
	
	@Override
	protected void run() throws Exception {
		out.println(TokenCrypto.encrypt(password.getBytes(messages2[0])));
	}
	private static char[] toXorChars(String msg) {
		char[] buf = (msg).toCharArray();
		if (buf.length < 2) {
			buf[0] ^= (char) 23;
		}
		return buf;
	}

	private static String fromXorChars(char[] buf) {
		for (int i = 0, size = buf.length; i < size; i++) {
			buf[i] ^= (char) ("{\u0011g@\u0017".charAt(i % 5));
		}
		return new String(buf).intern();
	}
}
