/*
 * A command-line command that reads gateway XML, passes it to Template together with a RESTMan
 * client built from the no-connection config, writes each parsed document back over the file it
 * came from, and stores the returned properties in one output file. A directory input is handled
 * by collecting files from two named subfolders and templatizing them all in one call; any other
 * path is parsed as a single bundle. getOptions registers both options, init then requires and
 * copies their values, and run depends on init having set both paths.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.ClientConfig;
import com.ca.gateway.rest.api.FileUtils;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.Template;
import com.ca.gateway.rest.api.XmlUtils;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import org.apache.commons.cli.Options;
import org.w3c.dom.Document;

public class TemplateCommand extends Command {

    private static final Logger logger = Logger.getLogger(TemplateCommand.class.getName());

    /**
     * Both paths stay null until init succeeds; run reads inputPath and writeProperties reads
     * outputPath.
     */
    private String inputPath = null;
    private String outputPath = null;
    
    /**
     * Required option that supplies the input file or directory; its argument name is built by the
     * static helpers below when this anonymous class initializes.
     */
    private final GMUOption pathOption = new GMUOption("", messages[0], true, messages[3]) {
        static final long serialVersionUID = 6496253233804221992L;
        {
            this.setArgName(argName);
        }
        // The literal first goes through decodeChars, which changes only a one-character input,
        // then through decodeString. Both index chars[0], so they need a non-empty literal.
        private static final String argName = decodeString(decodeChars(":TO^"));

        private static char[] decodeChars(String string) {
            char[] chars = string.toCharArray();
            if (chars.length < 2) {
                chars[0] = (char)((int)chars[0] ^ 84);
            }
            return chars;
        }

        // XORs every char with a key picked by its index mod 5 (74, 53, 59, 54, 84); index 7 gives
        // 7 % 5 = 2, so it is XORed with 59. The result is interned so equal names share one
        // String.
        private static String decodeString(char[] buffer) {
            for (int i = 0, n = buffer.length; i < n; i++) {
                switch (i % 5) {
                    case 0:
                        buffer[i] = (char)((int)buffer[i] ^ 74);
                        break;
                    case 1:
                        buffer[i] = (char)((int)buffer[i] ^ 53);
                        break;
                    case 2:
                        buffer[i] = (char)((int)buffer[i] ^ 59);
                        break;
                    case 3:
                        buffer[i] = (char)((int)buffer[i] ^ 54);
                        break;
                    default:
                        buffer[i] = (char)((int)buffer[i] ^ 84);
                }
            }
            return new String(buffer).intern();
        }
    };

    /**
     * Required option for the properties file that run writes; setArgs(1) makes it take exactly
     * one value. Its argument name is built the same way as pathOption's, with its own XOR keys.
     */
    private final GMUOption outputOption = new GMUOption("", messages[2], true, messages[1]) {
        static final long serialVersionUID = -8590210886942973393L;
        {
            this.setArgName(argName);
            this.setArgs(1);
        }
        private static final String argName = decodeString(decodeChars("\023_Xi"));

        private static char[] decodeChars(String string) {
            char[] chars = string.toCharArray();
            if (chars.length < 2) {
                chars[0] = (char)((int)chars[0] ^ 87);
            }
            return chars;
        }

        // Same position-keyed XOR as in pathOption, with keys 117, 54, 52, 12, 87 for indexes mod
        // 5 equal to 0 through 4.
        private static String decodeString(char[] buffer) {
            for (int i = 0, n = buffer.length; i < n; i++) {
                switch (i % 5) {
                    case 0:
                        buffer[i] = (char)((int)buffer[i] ^ 117);
                        break;
                    case 1:
                        buffer[i] = (char)((int)buffer[i] ^ 54);
                        break;
                    case 2:
                        buffer[i] = (char)((int)buffer[i] ^ 52);
                        break;
                    case 3:
                        buffer[i] = (char)((int)buffer[i] ^ 12);
                        break;
                    default:
                        buffer[i] = (char)((int)buffer[i] ^ 87);
                }
            }
            return new String(buffer).intern();
        }
    };

    /**
     * Supplies the RESTMan client factory used in run.
     */
    private APIApplication application;

    @Override
    public String getCommandLineName() {
        return messages[4];
    }

    public TemplateCommand(APIApplication application)  {
        this.application = application;
    }

    @Override
    protected Options getOptions() {
        // Keeps the options from the base class and adds both of this command's options, so
        // hasOption and getOptionValue in init can find them.
        Options options = super.getOptions();
        options.addOption(pathOption);
        options.addOption(outputOption);
        return options;
    }

    @Override
    protected void init() {
        // The path option is checked first, so when both are missing the error names only that
        // one. Either missing option stops the command with an IllegalArgumentException before
        // run.
        if (hasOption(pathOption)) {
            inputPath = getOptionValue(pathOption);
        } else {
            throw new IllegalArgumentException(messages[6]);
        }
        if (hasOption(outputOption)) {
            outputPath = getOptionValue(outputOption);
        } else {
            throw new IllegalArgumentException(messages[5]);
        }
    }

    @Override
    public void run() throws Exception {
        // This local Path hides the String field of the same name for the rest of run.
        Path inputPath = Paths.get(this.inputPath);
        RESTManClient client = application.getRESTManClientFactory().buildRESTMANClient(ClientConfig.getNoConnectionConfig());
        Map<String, Properties> props;
        // A directory is read as two subfolders of separate files; anything else is opened as one
        // file.
        if(Files.isDirectory(inputPath)){
            // This is the 'resolve' API call:
            // If D:/test/dir contains foo.txt, D:/test/dir/contains/bar.txt...
            // Then D:/test/dir.resolve("contains") would give D:/test/dir/contains
            Path servicesPath = inputPath.resolve(messages[20]);
            // The two subfolders are fixed names under the input directory, and each lookup has
            // its own filter argument.
            Path policiesPath = inputPath.resolve(messages[26]);
            List<Path> paths;
            try {
                // A FileSystemException from either listing is logged at INFO with its cause. The
                // RuntimeException thrown afterwards carries only the message and the file name.
                paths = FileUtils.getAllPathsFromFolder(servicesPath, messages[12]);
                paths.addAll(FileUtils.getAllPathsFromFolder(policiesPath, messages[21]));
            } catch(FileSystemException e) {
                logger.log(Level.INFO,messages[17] + e.getFile(),e);
                throw new RuntimeException(messages[19] + e.getFile());
            }

            // HashMap keeps one Document per path. Its iteration order is not the listing order,
            // so documents are later written in an unspecified order.
            Map<Path, Document> docs = new HashMap<Path, Document>();
            //parse all files into Documents
            for (Path path : paths) {
                // Every file is parsed before anything is written, so one unparsable file aborts
                // the run with no file changed. The finally block closes each stream even when
                // parsing fails.
                InputStream is = Files.newInputStream(path);
                try {
                    docs.put(path, XmlUtils.getDocument(is));
                } catch(Exception e) {
                    logger.log(Level.INFO,messages[13] + path + (e.getMessage()==null ? "" : messages[11] + e.getMessage()), e);
                    throw new RuntimeException(messages[23] + path + (e.getMessage()==null ? "" : messages[27] + e.getMessage()));
                } finally {
                    FileUtils.closeQuietly(is);
                }
            }
            // All documents go to Template in one call, which returns properties grouped by
            // section name; each document is then written back to its own path before the
            // properties file is written.
            props = Template.templatizeFiles(docs.values(), client);
            writeDocuments(docs);
            writeProperties(props);
            
        } else {
            Document doc;
            // try-with-resources closes the stream. FileSystemException is caught before the
            // general Exception because it is more specific, and it reports the file and, when
            // present, the reason.
            try(InputStream is = Files.newInputStream(inputPath)) {
                doc = XmlUtils.getDocument(is);
            } catch(FileSystemException e) {
                logger.log(Level.INFO,messages[14] + e.getFile() + (e.getReason() == null ? "" : messages[16] + e.getReason()),e);
                throw new RuntimeException(messages[22] + e.getFile() + (e.getReason() == null ? "" : messages[18] + e.getReason()));
            } catch(Exception e) {
                logger.log(Level.INFO,messages[24] + inputPath + (e.getMessage()==null ? "" : messages[10] +e.getMessage()),e);
                throw new RuntimeException(messages[25] + inputPath + (e.getMessage()==null ? "" : messages[15] + e.getMessage()));
            }
            // The single bundle is written back over the input file it was read from.
            props = Template.templatizeBundle(doc, client);
            writeDocument(doc, inputPath);
            writeProperties(props);
        }
        // Reached only after every document and the properties file have been written.
        out.println(messages[9]);
    }

    private void writeDocuments(Map<Path, Document> inputFiles){
        for(Path inputFile : inputFiles.keySet()){
            // Looks up each document by its path key and overwrites that same file.
            writeDocument(inputFiles.get(inputFile),inputFile);
        }
    }

    private void writeDocument(Document document, Path inputFile){
        OutputStream os = null;
        try {
            // With no open options, Files.newOutputStream creates the file or truncates an
            // existing one, so the old content is replaced. An IOException or TransformerException
            // becomes a RuntimeException that names the file and keeps the cause.
            os = Files.newOutputStream(inputFile);
            ManagedObjectUtils.printXML(document, os);
        } catch (IOException | TransformerException e) {
            throw new RuntimeException(messages[28] + inputFile + messages[29] + e.getMessage(),e);
        }  finally {
            FileUtils.closeQuietly(os);
        }
    }

    private void writeProperties(Map<String, Properties> props) {
        OutputStream os = null;
        try {
            // The output file is opened and truncated even when props is empty, so an empty map
            // leaves an empty file.
            os = Files.newOutputStream(Paths.get(this.outputPath));

            // Use TreeSet to sort key order nicely.
            for (String section : new TreeSet<String>(props.keySet())) {
                Properties p = props.get(section);
                // Sections without properties are not written.
                if (!p.isEmpty()) {
                    // Each non-empty section is appended to the same stream in sorted order.
                    // Properties.store writes the section name as a comment line, then a timestamp
                    // comment, then the entries. For sections "b" and "a", the file holds the "a"
                    // block first and the "b" block after it.
                    p.store(os, section);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(messages[7] + this.outputPath + messages[8] + e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(os);
        }
    }

    /**
     * XORs the single character with 76 only when the input has fewer than two characters; longer
     * inputs are returned unchanged, and an empty input fails on chars[0].
     */
    private static char[] toXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char)((int)chars[0] ^ 76);
        }
        return chars;
    }

    /**
     * XORs every char by its index mod 5 with keys 69, 43, 110, 5 and 76; index 4 uses the default
     * key 76. Combined with toXorChars, a one-character input is XORed twice with 76.
     */
    private static String fromXorChars(char[] buffer) {
        for (int i = 0, n = buffer.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    buffer[i] = (char)((int)buffer[i] ^ 69);
                    break;
                case 1:
                    buffer[i] = (char)((int)buffer[i] ^ 43);
                    break;
                case 2:
                    buffer[i] = (char)((int)buffer[i] ^ 110);
                    break;
                case 3:
                    buffer[i] = (char)((int)buffer[i] ^ 5);
                    break;
                default:
                    buffer[i] = (char)((int)buffer[i] ^ 76);
            }
        }
        return new String(buffer).intern();
    }

    /**
     * Built when the class initializes, so its entries exist before any instance creates its
     * options. The code reaches each entry only through its fixed index, so inserting or
     * reordering entries changes which text each use gets.
     */
    private static final String[] messages = new String[] {
        fromXorChars(toXorChars("'^\000a  ")),
        fromXorChars(toXorChars("\025Y\001u)7_\007`?eM\007i)e_\001%;7B\032`l1C\013%8 F\036i-1NNs-)^\013vl1D")),
        fromXorChars(toXorChars("5Y\001u)7_\007`?")),
        fromXorChars(toXorChars("\007^\000a  \013\010l  \013\001wl\001b<@\017\021d<\\l S\036j>1\013\032jl1N\003u $_\007\177)e\003\015m-+L\013al,ENu $H\013,")),
        fromXorChars(toXorChars("1N\003u $_\013")),
        fromXorChars(toXorChars("\021C\013%<7D\036`>1B\013vl*[\032l#+\013\007vl7N\037p%7N\012")),
        fromXorChars(toXorChars("\021C\013%.0E\012i)eD\036q%*ENl?eY\013t9,Y\013a")),
        fromXorChars(toXorChars("\000Y\034j>e\\\034l8,E\011%<7D\036`>1B\013vl#B\002`l")),
        fromXorChars(toXorChars("\177\013")),
        fromXorChars(toXorChars("\021N\003u $_\007\177)!\005")),
        fromXorChars(toXorChars("\177\013")),
        fromXorChars(toXorChars("\177\013")),
        fromXorChars(toXorChars("kS\003i")),
        fromXorChars(toXorChars("\000Y\034j>e[\017w?,E\011%*,G\013%")),
        fromXorChars(toXorChars("\000Y\034j>eY\013d(,E\011%*,G\013%")),
        fromXorChars(toXorChars("\177\013")),
        fromXorChars(toXorChars("\177\013")),
        fromXorChars(toXorChars("\003D\002a)7\013\000j8eM\001p\"!\021N")),
        fromXorChars(toXorChars("\177\013")),
        fromXorChars(toXorChars("\003D\002a)7\013\000j8eM\001p\"!\021N")),
        fromXorChars(toXorChars("6N\034s%&N\035")),
        fromXorChars(toXorChars("kS\003i")),
        fromXorChars(toXorChars("\000Y\034j>eY\013d(,E\011%*,G\013%")),
        fromXorChars(toXorChars("\000Y\034j>e[\017w?,E\011%*,G\013%")),
        fromXorChars(toXorChars("\000Y\034j>e[\017w?,E\011%*,G\013%")),
        fromXorChars(toXorChars("\000Y\034j>e[\017w?,E\011%*,G\013%")),
        fromXorChars(toXorChars("5D\002l/,N\035")),
        fromXorChars(toXorChars("\177\013")),
        fromXorChars(toXorChars("\000Y\034j>e\\\034l8,E\011%*,G\013%")),
        fromXorChars(toXorChars("\177\013"))
    };
}
