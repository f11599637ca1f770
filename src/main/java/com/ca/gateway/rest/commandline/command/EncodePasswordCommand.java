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
	
	private static final GMUOption passwordOption = new GMUOption("", fromXorChars(toXorChars("\013p\0243`\024c\003")), true ,fromXorChars(toXorChars("+p\0243`\024c\003`c\0241\002.t\024u\002{7\013c\010-g\017t\003`q\024cG7\177\036\177G,r\035eG/b\017"))) {
		static final long serialVersionUID = 8017899682873238119L;
		private static final String argName = decodeString(prepareChars("|LR3Rc_E")); 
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
	private static final String label = fromXorChars(toXorChars("+p\0243`\024c\003"));
	private static final String[] messages = new String[5];
	
  static{
	  messages[0] = fromXorChars(toXorChars(".E!m/"));
	  messages[1] = fromXorChars(toXorChars(">\177\023%e[e\017%7\013p\0243`\024c\003`c\0241\002.t\024u\002z"));
	  messages[2] = fromXorChars(toXorChars(">c\025/e[f\025)c\022\177\000`c\023tG0e\024|\0274-["));
	  messages[3] = fromXorChars(toXorChars(">c\025/e[c\002!s\022\177\000`c\023tG0v\010b\020/e\037+G"));
	  messages[4] = fromXorChars(toXorChars("\036\177\004/s\036A\0063d\014~\025$"));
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
		return messages[4];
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
				out.println(messages[1]);
				try {
					baos.writeTo(System.out);
					baos.reset();
				} catch (IOException e) {
					throw new IllegalArgumentException(messages[2]+ e.getMessage());
				}
				Console console = System.console();					
                    if (console != null) {
                    	final char[] entered = console.readPassword();
                    	this.password = entered == null ? null : new String(entered);
                    } else {
                    	try {
            				password = reader.readLine();
            			} catch (IOException e) {
            				throw new IllegalArgumentException(messages[3]+ e.getMessage());
            			}
            		}
				if (password == null) {
					throw new IllegalArgumentException("No password was entered");
				}
			}
		
	}
	
	@Override
	protected void run() throws Exception {
		out.println(TokenCrypto.encrypt(password.getBytes(messages[0])));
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
