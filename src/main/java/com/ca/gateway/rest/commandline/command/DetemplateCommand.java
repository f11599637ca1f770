/*
 * Loads a Properties file, parses one XML file or the XML files found in two subfolders of a
 * target directory, and replaces templated strings in each parsed document through
 * Template.detemplatize. init must run before run, because init fills the target and properties
 * paths from the parsed options. run parses and detemplatizes every document in memory before
 * writing any of them, so a parse failure leaves all files on disk untouched. Unless the no-check
 * flag is given, references found in the processed documents are printed before the files are
 * overwritten and a total replacement count is reported.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.api.FileUtils;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.Template;
import com.ca.gateway.rest.api.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.apache.commons.cli.Options;
import org.w3c.dom.Document;

/**
 * Replaces templated strings in XML files with values from a Properties file.
 */
public class DetemplateCommand extends Command {
	/**
	 * Used only by reportReferences, which logs the full reference list at info level.
	 */
	private static final Logger logger = Logger.getLogger(DetemplateCommand.class.getName());
	/**
	 * Set by init from the required target option and passed to Paths.get in run, so it must not
	 * stay null.
	 */
	private String targetPath = null;
	private String propertiesPath = null;
	/**
	 * False only when the no-check flag was present on the command line.
	 */
	private boolean checkReferences;

	/**
	 * GMUOption turns the empty short name into null, so this option has only a long name and
	 * takes an argument; the instance initializer sets its argument name from a static string
	 * built by the two helpers below.
	 */
	private final GMUOption targetOption = new GMUOption("", strings[17], true, strings[21]) {
		static final long serialVersionUID = 1555064237830447823L;
		private static final String argName = decodeString(prepareChars("e\003gL"));

		{setArgName(argName);}

		// Turns the text into a char array; a one-character input gets an extra XOR with a fixed
		// value before decodeString runs.
		private static char[] prepareChars(String msg) {
			char[] buf = (msg).toCharArray();
			if (buf.length < 2) {
				buf[0] ^= (char) 70;
			}
			return buf;
		}

		// XORs each char with a five-char key, cycling every five positions, and interns the
		// result.
		private static String decodeString(char[] buf) {
			for (int i = 0, size = buf.length; i < size; i++) {
				buf[i] ^= (char) ("\u0015b\u0013$F".charAt(i % 5));
			}
			return new String(buf).intern();
		}
	};

	/**
	 * Same pattern as targetOption: long name only, takes an argument, argument name built by its
	 * own helper pair.
	 */
	private final GMUOption propertiesOption = new GMUOption("", strings[20], true, strings[16]) {
		static final long serialVersionUID = -5982357213962346815L;
		private static final String argName = decodeString(prepareChars("T49A"));

		{setArgName(argName);}

		private static char[] prepareChars(String msg) {
			char[] buf = (msg).toCharArray();
			if (buf.length < 2) {
				buf[0] ^= (char) 124;
			}
			return buf;
		}

		private static String decodeString(char[] buf) {
			for (int i = 0, size = buf.length; i < size; i++) {
				buf[i] ^= (char) ("2]U$|".charAt(i % 5));
			}
			return new String(buf).intern();
		}
	};

	/**
	 * Flag with no argument; its presence turns checkReferences off.
	 */
	private final GMUOption noCheckOption = new GMUOption(strings[19], strings[18]);

	@Override
	public String getCommandLineName() {
		return strings[4];
	}

	@Override
	protected Options getOptions() {
		// Adds this command's three options to the base set so the parser recognizes them.
		Options options = super.getOptions();
		options.addOption(targetOption);
		options.addOption(propertiesOption);
		options.addOption(noCheckOption);
		return options;
	}

	/**
	 * Both paths are required; a missing option throws IllegalArgumentException with its own
	 * message, and the catch blocks pass it on unchanged.
	 */
	@Override
	protected void init() {
		try {
			if (hasOption(targetOption)) {
				targetPath = getOptionValue(targetOption);
			} else {
				throw new IllegalArgumentException(strings[22]);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			if (hasOption(propertiesOption)) {
				propertiesPath = getOptionValue(propertiesOption);
			} else {
				throw new IllegalArgumentException(strings[23]);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		try {
			checkReferences = !hasOption(noCheckOption); /* If specified, don't check references */
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}


	@Override
	public void run() throws Exception {

		/* Load properties */
		Properties properties = new Properties();
		Path propertiesFilePath = Paths.get(propertiesPath);
		// try-with-resources closes the stream; an IOException is wrapped with the path and cause
		// message.
		try (final InputStream propertiesIS = Files.newInputStream(propertiesFilePath)) {
			properties.load(propertiesIS);
		} catch (IOException e) {
			throw new RuntimeException(strings[10] + propertiesPath + strings[8] + e.getMessage(), e);
		}

		/* Detemplate the xml documents */
		List<Path> pathsToProcess = new ArrayList<>();
		final Path target = Paths.get(targetPath);
		// For a directory, files are gathered from two subfolders resolved against it, each with
		// its own filter passed to FileUtils; any other path is treated as one XML file.
		if (Files.isDirectory(target)) {
			final Path folderPath = target.resolve(strings[11]);
			final Path policyPath = target.resolve(strings[14]);
			pathsToProcess.addAll(FileUtils.getAllPathsFromFolder(folderPath, strings[12]));
			pathsToProcess.addAll(FileUtils.getAllPathsFromFolder(policyPath, strings[9]));
		} else {
			pathsToProcess.add(target);
		}

		/* De-templatizing */

		int totalDetemplatized = 0;
		// Keyed by path, so documents are written back to the exact files they came from; HashMap
		// order means write order is unspecified.
		Map<Path, Document> documents = new HashMap<>();

		for (Path path : pathsToProcess) {
			try (final InputStream xmlIS = Files.newInputStream(path)) {
				final Document doc = XmlUtils.getDocument(xmlIS);
				// Sums the per-document counts, e.g. documents returning 3 and 2 give 5.
				totalDetemplatized += Template.detemplatize(doc, properties);
				documents.put(path, doc);
			} catch (Exception e) {
				throw new RuntimeException(strings[7] + path + strings[5] + e.getMessage(), e);
			}
		}

		/* Check processed xml for possible conflicting references */
		if (checkReferences) {
			// The boolean result is not used, so reported references do not stop the write that
			// follows.
			reportReferences(documents.values());
		}
		writeDocuments(documents);
		out.println(strings[13] + totalDetemplatized + strings[6]);
		out.println(strings[15]);
	}

	/**
	 * Overwrites each source file; finally closes the stream even when printXML fails, and the
	 * first failure aborts the remaining files while earlier ones stay written.
	 */
	private void writeDocuments(Map<Path, Document> documents) {
		for (Path path : documents.keySet()) {
			OutputStream os = null;
			try {
				os = Files.newOutputStream(path);
				ManagedObjectUtils.printXML(documents.get(path), os);
			} catch (IOException | TransformerException e) {
				throw new RuntimeException(strings[0] + path + strings[1] + e.getMessage(), e);
			} finally {
				FileUtils.closeQuietly(os);
			}
		}
	}

	/**
	 * Checks for references after detemplatizing the given documents.
	 * @param values the detemplatized documents
	 * @return true if any references were found and reported
	 * @throws Exception 
	 */
	private boolean reportReferences(Collection<Document> values) throws Exception {
		// Gathers references from all documents first; with none it returns false and prints
		// nothing.
		List<String> references = new ArrayList<>();
		for (Document document : values) {
			references.addAll(Template.checkTemplateReferences(document));
		}
		if (references.isEmpty()) {
			/* False, no conflicting references */
			return false;
		} else {
			out.println(strings[2]);
			for (String reference : references) {
				out.println(reference);
			}
			logger.info(strings[3] + Arrays.toString(references.toArray()));
			/* True, there are conflicting references */
			return true;
		}
	}

	/**
	 * Built once at class initialization by toXorChars then fromXorChars; the option fields and
	 * methods refer to entries by index, so reordering entries changes which text each use gets.
	 */
	private static final String[] strings = new String[]{
	    fromXorChars(toXorChars("?e9@\014Z`9F\012\023y,\017\030\023{.\017")), fromXorChars(toXorChars("@7")),
	    fromXorChars(toXorChars("*{*L\033\022x'K\033\010dkC\033\034ckX\027\016\177$Z\012ZvkY\037\026b.\025")),
	    fromXorChars(toXorChars("*{*L\033\022x'K\033\010dkC\033\034cq\017")),
	    fromXorChars(toXorChars("\036r?J\023\012{*[\033")), fromXorChars(toXorChars("@7")), fromXorChars(toXorChars("Za*C\013\037dk_\013\0167)N\035\021")),
	    fromXorChars(toXorChars("?e9@\014Zs.[\033\027g'N\012\023m\"A\031Zq\"C\033Z")), fromXorChars(toXorChars("@7")), fromXorChars(toXorChars("To&C")),
	    fromXorChars(toXorChars("?e9@\014Ze.N\032\023y,\017\016\010x;J\014\016~.\\^\034~'J^")), fromXorChars(toXorChars("\011r9Y\027\031r8")),
	    fromXorChars(toXorChars("To&C")), fromXorChars(toXorChars(">r?J\023\012{*[\027\000r/\025^")), fromXorChars(toXorChars("\012x'F\035\023r8")),
	    fromXorChars(toXorChars(">x%JP")),
	    fromXorChars(toXorChars("*e$_\033\010c\"J\015Zq\"C\033Z`\"[\026Zc#J^\014v'Z\033\0117?@^\012b?\017\034\033t ")),
	    fromXorChars(toXorChars("\030b%K\022\037")),
	    fromXorChars(toXorChars(">x%\010\012Ze._\021\010ck_\022\033t.G\021\026s.]\015Z{.I\012Z`\"[\026\025b?\017\037Za*C\013\037")),
	    fromXorChars(toXorChars("\024x\010G\033\031|")), fromXorChars(toXorChars("\012e$_\033\010c\"J\015")),
	    fromXorChars(toXorChars("8b%K\022\0377-F\022\0377$]^>^\031j=.X\031v^\037o;@\014\0167?@^\036r?J\023\012{*[\027\000rk\007\035\022v%H\033\0367\"A^\012{*L\033S")),
	    fromXorChars(toXorChars(".\177.\017\034\017y/C\033Zx;[\027\025ykF\015Ze.^\013\023e.K")),
	    fromXorChars(toXorChars(".\177.\017\016\010x;J\014\016~.\\^\025g?F\021\0247\"\\^\010r:Z\027\010r/"))
	  };

	/**
	 * Single-char inputs get an extra XOR with 126; longer ones pass through unchanged.
	 */
	private static char[] toXorChars(String msg) {
		char[] buf = (msg).toCharArray();
		if (buf.length < 2) {
			buf[0] ^= (char) 126;
		}
		return buf;
	}

	/**
	 * XORs each char with a key that repeats every five positions and interns the resulting
	 * string.
	 */
	private static String fromXorChars(char[] buf) {
		for (int i = 0, size = buf.length; i < size; i++) {
			buf[i] ^= (char) ("z\u0017K/~".charAt(i % 5));
		}
		return new String(buf).intern();
	}
}
