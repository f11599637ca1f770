/*
 * Imports a gateway bundle into a server through a RESTManClient, from either a single bundle XML
 * file or a folder holding a mappings file and services and policies subfolders. init must run
 * before run, because it copies the parsed command-line options into the instance fields that
 * every later step reads; input and output paths are mandatory. run resolves an optional target
 * folder path to an id, loads the bundle, and applies properties substitution, mapping overrides
 * and, in folder mode, a dependency-closure filter. It then stops if template references remain,
 * points folder mappings at the target folder and imports the bundle. The returned mapping
 * reference is written to the output path, and any outcome other than HTTP 200 with a mapping
 * reference ends in an IllegalArgumentException.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.DependencyListMO;
import com.ca.gateway.rest.api.DependencyMO;
import com.ca.gateway.rest.api.FileUtils;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemNode;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingType;
import com.ca.gateway.rest.api.MappingsType;
import com.ca.gateway.rest.api.PolicyType;
import com.ca.gateway.rest.api.ServiceType;
import com.ca.gateway.rest.api.Template;
import com.ca.gateway.rest.api.XmlUtils;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.BundleResource;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;
import com.ca.gateway.rest.api.resource.impl.PolicyEntityResource;
import com.ca.gateway.rest.api.resource.impl.ServiceEntityResource;
import com.ca.gateway.rest.api.response.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Options;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * GMU command that imports a bundle, optionally limited to one item and its dependencies.
 */
public class MigrateInCommand extends MigrateCommand {
    private final static Logger LOG = Logger.getLogger(MigrateInCommand.class.getName());
    /**
     * Serves as the empty short name of the input, validate and output options, and as the
     * target-folder value that selects the root folder without a server lookup.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Mandatory; init throws before any other option is read when the input option is absent.
     */
    private String bundlePath;
    /**
     * File name resolved against the services subfolder; it is read only when the bundle path is a
     * directory, so it has no effect on single-file imports.
     */
    private String dependencyFile;
    /**
     * Boxed, but always set by init from option presence; it selects between paired message
     * variants and is passed through to the import call.
     */
    private Boolean overwriteExisting;
    /**
     * Passed to the import as its negation, so the flag turns the last import argument to false.
     */
    private Boolean validateOnly;
    /**
     * Passed unchanged to the import call, null when the option is absent.
     */
    private String rootFolder;
    private String mappingsPath;
    private String propertiesPath;
    /**
     * Mandatory; the import's mapping reference is written here, replacing any existing file.
     */
    private String outputPath;
    /**
     * Inverted from the no-template-check option, so checking is on unless that flag is given.
     */
    private boolean templateCheckEnabled;
    /**
     * Three states: null leaves mappings untouched, the empty string means the root folder, and
     * any other value is looked up as a folder path on the server.
     */
    private String targetFolderPath;

    /**
     * Input option; its argument name is produced once by the decoding helpers in this anonymous
     * subclass and applied in the instance initializer.
     */
    private GMUOption inputOpt = new GMUOption(EMPTY_STRING, messages[33], true, messages[32]){
        static final long serialVersionUID = -8472632868383322113L;
        private static final String argName = decodeString(toXorChars("=\022\004-"));
        {
            setArgName(argName);
        }

        // Turns the string into a char array, and for a one-character string XORs that character
        // with an extra constant before decodeString applies the key table.
        private static char[] toXorChars(String str) {
            final char[] xorChars = str.toCharArray();
            if (xorChars.length < 2) {
                xorChars[0] ^= 0x49;
            }
            return xorChars;
        }

        // XORs each character in place with keys[i % 5], so the key repeats every five characters,
        // e.g. character 7 uses keys[2]; the interned result lets equal decoded strings share one
        // instance.
        private static String decodeString(char[] xorChars) {
            final int[] keys = {77, 115, 112, 69, 73};
            for (int i = 0; i < xorChars.length; i++) {
                xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
            }
            return new String(xorChars).intern();
        }
    };
    /**
     * Dependency option: same decoding scheme with its own key table; setArgs(1) makes it take
     * exactly one value, the file name of the root item.
     */
    private GMUOption dependencyOpt = new GMUOption( messages[34], messages[19]) {
        static final long serialVersionUID = -720879603464205920L;
        private static final String argName = decodeString(toXorChars("m\"]\027"));
        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] toXorChars(String str) {
            final char[] xorChars = str.toCharArray();
            if (xorChars.length < 2) {
                xorChars[0] ^= 0x61;
            }
            return xorChars;
        }

        private static String decodeString(char[] xorChars) {
            final int[] keys = {11, 75, 49, 114, 97};
            for (int i = 0; i < xorChars.length; i++) {
                xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
            }
            return new String(xorChars).intern();
        }
    };
    /**
     * Mappings option taking one value, the path of a mappings document whose entries override the
     * bundle's own mappings.
     */
    private GMUOption mappingsOpt =  new GMUOption( messages[37], messages[29]) {
        static final long serialVersionUID = 7018250802593777428L;
        private static final String argName = decodeString(toXorChars("F\011i+"));
        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] toXorChars(String str) {
            final char[] xorChars = str.toCharArray();
            if (xorChars.length < 2) {
                xorChars[0] ^= 0x13;
            }
            return xorChars;
        }

        private static String decodeString(char[] xorChars) {
            final int[] keys = {32, 96, 5, 78, 19};
            for (int i = 0; i < xorChars.length; i++) {
                xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
            }
            return new String(xorChars).intern();
        }
    };
    /**
     * Properties option taking one value; when set, bundle XML is detemplatized with these
     * properties before it is unmarshalled.
     */
    private GMUOption propertiesOpt =  new GMUOption( messages[38], messages[27]) {
        static final long serialVersionUID = -1328790635340922598L;
        private static final String argName = decodeString(toXorChars("-\005b}"));

        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] toXorChars(String str) {
            final char[] xorChars = str.toCharArray();
            if (xorChars.length < 2) {
                xorChars[0] ^= 0x2e;
            }
            return xorChars;
        }

        private static String decodeString(char[] xorChars) {
            final int[] keys = {75, 108, 14, 24, 46};
            for (int i = 0; i < xorChars.length; i++) {
                xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
            }
            return new String(xorChars).intern();
        }
    };
    /**
     * Plain flag: its presence alone sets overwriteExisting.
     */
    private GMUOption overwriteOpt = new GMUOption( messages[35], messages[24]);

    /**
     * Root-folder option taking one value, forwarded unchanged to the bundle import.
     */
    private GMUOption rootFolderOpt = new GMUOption( messages[22], messages[21]) {
        static final long serialVersionUID = -7278173936395546957L;
        private static final String argName = decodeString(toXorChars(")8"));

        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] toXorChars(String str) {
            final char[] xorChars = str.toCharArray();
            if (xorChars.length < 2) {
                xorChars[0] ^= 0x54;
            }
            return xorChars;
        }

        private static String decodeString(char[] xorChars) {
            final int[] keys = {64, 92, 13, 92, 84};
            for (int i = 0; i < xorChars.length; i++) {
                xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
            }
            return new String(xorChars).intern();
        }
    };

    /**
     * Validate flag with an empty short name; its presence sets validateOnly.
     */
    private GMUOption validateOpt = new GMUOption( EMPTY_STRING, messages[20], true, messages[25]);

    /**
     * Output option; it is checked for presence in init, and a missing value raises an
     * IllegalArgumentException.
     */
    private GMUOption outputOpt = new GMUOption( EMPTY_STRING, messages[30], true, messages[23]) {
        static final long serialVersionUID = 958964971307719496L;
        private static final String argName = decodeString(toXorChars("E-k\024"));

        {
            setArgName(argName);
        }

        private static char[] toXorChars(String str) {
            final char[] xorChars = str.toCharArray();
            if (xorChars.length < 2) {
                xorChars[0] ^= 0x14;
            }
            return xorChars;
        }

        private static String decodeString(char[] xorChars) {
            final int[] keys = {35, 68, 7, 113, 20};
            for (int i = 0; i < xorChars.length; i++) {
                xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
            }
            return new String(xorChars).intern();
        }
    };

    /**
     * Presence disables the template-reference check in run.
     */
    private GMUOption noTemplateCheckOpt =  new GMUOption( messages[26], messages[36]);

    /**
     * Target folder option taking one path; resolved against the server's folder tree in
     * resolveTargetFolderId.
     */
    private GMUOption targetFolderOpt =  new GMUOption( messages[31], messages[28]) {
        static final long serialVersionUID = -3674052418890336952L;
        private static final String argName = decodeString(toXorChars("eN\023,"));
        {
            setArgs(1);
            setArgName(argName);
        }

        private static char[] toXorChars(String str) {
            final char[] xorChars = str.toCharArray();
            if (xorChars.length < 2) {
                xorChars[0] ^= 1;
            }
            return xorChars;
        }

        private static String decodeString(char[] xorChars) {
            final int[] keys = {21, 47, 103, 68, 1};
            for (int i = 0; i < xorChars.length; i++) {
                xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
            }
            return new String(xorChars).intern();
        }
    };

    @Override
    public String getCommandLineName() {
        // Returns the first entry of the decoded message table as the command's name.
        return messages[0];
    }

    public MigrateInCommand(APIApplication application) {
        // All connection and output state lives in MigrateCommand; this constructor adds none of
        // its own.
        super(application);
    }

    @Override
    protected Options getOptions() {
        // Starts from the parent's option set, so inherited options stay available, and adds this
        // command's options, including the two inherited passphrase options.
        final Options options = super.getOptions();

        options.addOption(inputOpt);
        options.addOption(dependencyOpt);
        options.addOption(overwriteOpt);
        options.addOption(rootFolderOpt);
        options.addOption(validateOpt);
        options.addOption(mappingsOpt);
        options.addOption(propertiesOpt);
        options.addOption(outputOpt);
        options.addOption(noTemplateCheckOpt);
        options.addOption(encryptionPassphraseOpt);
        options.addOption(plaintextEncryptionPassphraseOpt);
        options.addOption(targetFolderOpt);
        return options;
    }

    @Override
    protected void init(){
        // Runs the parent's init first so inherited state, such as the output stream and
        // passphrase options, is ready before this command reads its own options.
        super.init();

        if(hasOption(inputOpt)) {
            bundlePath = getOptionValue(inputOpt);
        } else {
            throw new IllegalArgumentException(messages[67]);
        }

        // Unset value options come back as null here, and later steps treat null as 'feature not
        // requested'.
        dependencyFile = getOptionValue(dependencyOpt);
        overwriteExisting =hasOption(overwriteOpt);
        validateOnly = hasOption(validateOpt);
        rootFolder = getOptionValue(rootFolderOpt);
        mappingsPath = getOptionValue(mappingsOpt);
        propertiesPath = getOptionValue(propertiesOpt);
        templateCheckEnabled = !hasOption(noTemplateCheckOpt);

        if(hasOption(outputOpt)) {
            outputPath = getOptionValue(outputOpt);
        } else {
            throw new IllegalArgumentException(messages[66]);
        }

        // Reads the passphrase from either the encoded or the plaintext option, with null as the
        // default; only a non-null value replaces the inherited encryptionPassphrase, which is
        // stored Base64-encoded.
        final String passphrase = getPassword(encryptionPassphraseOpt, plaintextEncryptionPassphraseOpt, null);
        if (passphrase != null) {
            encryptionPassphrase = encodeBase64(passphrase);
        }

        targetFolderPath = getOptionValue(targetFolderOpt);
    }

    @Override
    public void run(final RESTManClient client) throws Exception {

        // Resolved before the bundle is loaded, so an unknown or ambiguous folder path fails
        // before any bundle file is read.
        final String targetFolderId = resolveTargetFolderId(client);

        final Bundle bundle = loadBundle(client);

        // The check is skipped entirely when disabled; when it finds references the import is
        // never sent, and the message variant depends on overwriteExisting.
        if (templateCheckEnabled && reportTemplateReferences(bundle)) {
            String warnMsg = overwriteExisting ? messages[6] : messages[10];
            LOG.warning(warnMsg);
            throw new IllegalArgumentException(warnMsg);
        }

        // Must happen before the import so the changed target ids are sent with the bundle.
        retargetMappings(targetFolderId, bundle);

        final BundleResource.BundleImportResult result = importBundle(bundle, client);

        // The mapping reference is written even when the status is not 200; only the combination
        // of a reference and status 200 returns normally.
        if(result.mappingReference != null) {
            writeItemXml(result.mappingReference);
            if(result.status.getStatusCode() == 200) {
                out.println(overwriteExisting ? messages[7] : messages[12]);
                return;
            }
        } else {
            // Without a mapping reference, control falls through to the exception below even when
            // the status was 200.
            LOG.warning(messages[9]);
            this.out.println(messages[14]);
        }

        // Reached only on failure; the reason phrase and error detail are appended only for a
        // non-200 status, so a 200 without a reference yields the bare message.
        final StringBuilder message = new StringBuilder(overwriteExisting ? messages[13] : messages[11]);

        if (result.status.getStatusCode() != 200) {
            message.append(messages[8]).append(result.status.getReasonPhrase());
            // parseErrorDetail may return null, in which case only the reason phrase is reported.
            final String errDetail = new ResponseParser().parseErrorDetail(result.responseStr);
            if (errDetail != null) {
                message.append(' ').append(errDetail);
            }
        }
        final String msgStr = message.toString();
        LOG.warning(msgStr);
        throw new IllegalArgumentException(msgStr);
    }

    /**
     * Rewrites the target of folder mappings in place. It targets the root folder's mapping and
     * any folder mapping whose source id is not among the bundle's references. Example: references
     * contain folders A and B, and mappings exist for root, A and C; root and C get folderId,
     * while A keeps its target.
     */
    private void retargetMappings(String folderId, final Bundle bundle){

        // Null means no target folder was requested, so the bundle is left exactly as loaded.
        if(folderId == null) return;

        List<ItemReferenceType> items = bundle.getReferences().getItem();

        // Used only for membership tests by id; duplicate ids collapse to the last item.
        Map<String,ItemReferenceType> itemTypeMap = new HashMap<>();

        for(ItemReferenceType item: items){
            itemTypeMap.put(item.getId(), item);
        }

        for(MappingType mapping: bundle.getMappings().getMapping()){

                final String srcId = mapping.getSrcId();

                // Non-folder mappings, such as services and policies, are never retargeted.
                if(!mapping.getType().equals(FolderEntityResource.itemType)){
                    continue;
                }
                //Only the root folder and folders missing from the references are mapped to the target folder
                if(!srcId.equals(FolderEntityResource.rootFolderID) && itemTypeMap.containsKey(srcId)){
                    continue;
                }

                LOG.log(Level.FINE, messages[39] + srcId + messages[40] + folderId );
                mapping.setTargetId(folderId);
        }
    }

    /**
     * Returns null when no target path was given, the root folder id for an empty path, and
     * otherwise the id of the single folder matching the path in the server's folder tree.
     */
    private String resolveTargetFolderId(final RESTManClient client) {
        String folderId = null;

        if(targetFolderPath != null && targetFolderPath.equals(EMPTY_STRING)) {
            folderId = FolderEntityResource.rootFolderID;
        } else if(targetFolderPath != null)  {
            final FolderEntityResource folderEntityResource = (FolderEntityResource) client.getApiEntityResource(FolderType.class);

            // Fetches the full folder tree starting at the root so the path can be matched
            // locally.
            final ItemNode folders = folderEntityResource.getPaletteTree(FolderEntityResource.rootFolderID, null, true);

            final List<ItemNode> targetFolders = ItemNode.findNodeByPath(folders,
                    PathUtils.getPathElements(targetFolderPath), messages[1]);

            // Exactly one match is required: none raises an IllegalArgumentException naming the
            // path, and more raises a RuntimeException giving the match count.
            if(targetFolders.size()!= 1){
                if(targetFolders.size()<1) {
                    throw new IllegalArgumentException(messages[2] + targetFolderPath);
                }
                throw new RuntimeException(messages[3] + targetFolders.size());
            }

            final ItemNode target = targetFolders.get(0);
            folderId = target.getId();
        }
        return folderId;
    }

    /**
     * Marshals the bundle back to XML and scans it for template references; any found are printed
     * one per line under a header and logged, and true is returned so run can abort.
     */
    private boolean reportTemplateReferences(final Bundle bundle) throws Exception {
        final List<String> templateReferences = Template.checkTemplateReferences(
                ManagedObjectUtils.write(ManagedObjectUtils.objectFactory.createBundle(bundle)));
        if (!templateReferences.isEmpty()) {
            out.println((overwriteExisting ? messages[18] : messages[16]) + messages[17]);
            for (final String ref : templateReferences) {
                out.println(ref);
            }
            LOG.warning(messages[15] + Arrays.toString(templateReferences.toArray()));
            return true;
        }
        return false;
    }

    /**
     * Wraps the mapping reference as an item element and writes it to outputPath, creating or
     * truncating the file; transform and I/O failures become a RuntimeException, and the stream is
     * closed in the finally block either way.
     */
    private void writeItemXml(@NotNull final ItemReferenceType itemReferenceType) {
        final JAXBElement<?> item = ManagedObjectUtils.objectFactory.createItem(itemReferenceType);

        OutputStream outputStream = null;
        try {
            outputStream = Files.newOutputStream(Paths.get(outputPath));
            ManagedObjectUtils.printXML(item, outputStream);
            out.println(messages[41] + outputPath);
        } catch (TransformerException | IOException e) {
            throw new RuntimeException(messages[42] + e.getMessage(), e);
        } finally {
            FileUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Chooses folder or single-file loading by whether bundlePath is a directory; any failure in
     * folder loading is rewrapped with the bundle path.
     */
    private Bundle loadBundle(final RESTManClient client) {
        final Path filePath = Paths.get(bundlePath);
        if (Files.isDirectory(filePath)) {
            try {
                return loadBundleFromFolder(filePath, client);
            } catch (Exception e) {
                throw new RuntimeException(messages[45] + bundlePath + messages[48] + e.getMessage(), e);
            }
        } else {
            try {
                final Bundle bundle;
                // With properties, the bundle is parsed to a DOM, detemplatized and then
                // unmarshalled from that DOM; without them it is unmarshalled straight from the
                // file.
                if (propertiesPath != null) {
                    try (InputStream propInputStream = Files.newInputStream(Paths.get(propertiesPath))) {
                        final Properties properties = new Properties();
                        properties.load(propInputStream);
                        try {
                            final Document doc = XmlUtils.getDocument(Files.newInputStream(filePath));
                            Template.detemplatize(doc, properties);
                            bundle = ManagedObjectUtils.unmarshal(Bundle.class, new DOMSource(doc));
                        } catch (IOException e) {
                            // This RuntimeException is itself caught by the catch (Exception) of
                            // the enclosing try below and wrapped a second time.
                            throw new RuntimeException(messages[43] + bundlePath + messages[50] + e.getMessage(), e);
                        }
                    } catch (IOException e) {
                        // Reached when the properties file cannot be opened or loaded.
                        throw new RuntimeException(messages[49] + e.getMessage(), e);
                    } catch (Exception e) {
                        // Catches detemplatize and unmarshal failures, and also the rewrapped read
                        // failure from the inner try.
                        throw new RuntimeException(messages[47] + e.getMessage(), e);
                    }
                } else {
                    bundle = ManagedObjectUtils.unmarshal(Bundle.class, new StreamSource(Files.newInputStream(filePath)));
                }
                // Mapping overrides are applied after either loading path, directly to the
                // bundle's own mapping list.
                if (mappingsPath != null) {
                    final MappingsType overrideMappings = ManagedObjectUtils.unmarshal(
                            MappingsType.class, new StreamSource(Files.newInputStream(Paths.get(mappingsPath))));
                    ManageMappingsCommand.overrideMappings(bundle.getMappings().getMapping(), overrideMappings);
                }
                return bundle;
            } catch (IOException e) {
                // Covers opening the bundle file without properties and opening the mappings
                // override file.
                throw new RuntimeException(messages[44] + bundlePath + messages[46] + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a bundle from a folder layout. It reads the mappings document, collects item
     * references from the services and policies subfolders and, when a dependency file is named,
     * keeps only the root item, its parent folder and its transitive dependencies. Mapping
     * overrides are applied before that filter.
     */
    private Bundle loadBundleFromFolder(final Path bundlePath, RESTManClient client) throws Exception {

        final Bundle bundle = ManagedObjectUtils.objectFactory.createBundle();
        final Path mappingPath = bundlePath.resolve(messages[56]);
        final MappingsType mappings = ManagedObjectUtils.unmarshal(MappingsType.class, new StreamSource(Files.newInputStream(mappingPath)));

        final Path servicesPath = bundlePath.resolve(messages[60]);
        final Path policiesPath = bundlePath.resolve(messages[59]);

        List<ItemReferenceType> itemRefList = new ArrayList<>();

        // With properties, every item file is detemplatized before unmarshalling; the plain branch
        // below uses loadItemsFromFolder, which skips a missing subfolder instead.
        if (propertiesPath != null) {
            final Properties properties = new Properties();
            try (InputStream propInputStream = Files.newInputStream(Paths.get(propertiesPath))) {
                properties.load(propInputStream);
            }
            catch(IOException e) {
                throw new RuntimeException(messages[64] + e.getMessage(), e);
            }

            final List<Path> itemPaths;
            try {
                itemPaths = FileUtils.getAllPathsFromFolder(servicesPath, messages[62]);
                itemPaths.addAll(FileUtils.getAllPathsFromFolder(policiesPath, messages[53]));
            } catch(FileSystemException e) {
                // The file that caused the failure is logged with the exception at INFO, and the
                // rethrown exception carries only the file name, not the cause.
                LOG.log (Level.INFO, messages[54] + e.getFile(), e);
                throw new RuntimeException(messages[61]+ e.getFile());
            }
            for (final Path itemPath : itemPaths) {
                final Document doc = XmlUtils.getDocument(Files.newInputStream(itemPath));
                try {
                    Template.detemplatize(doc, properties);
                } catch (Exception e) {
                    throw new RuntimeException(messages[58] + itemPath + messages[57] + e.getMessage(), e);
                }
                final JAXBElement<?> item = (JAXBElement<?>) ManagedObjectUtils.unmarshal(new DOMSource(doc));
                final ItemReferenceType itemRef = toItemReference(item, client);
                // A null here means the file did not hold a managed object, and the whole load
                // stops, naming that file.
                if (itemRef == null) {
                    throw new RuntimeException(messages[63] + itemPath);
                }
                itemRefList.add(itemRef);
            }
        } else {
            itemRefList.addAll(loadItemsFromFolder(servicesPath, client));
            itemRefList.addAll(loadItemsFromFolder(policiesPath, client));
        }

        List<String> itemNames = new ArrayList<>();

        // Item keys are the item type string followed by the id; e.g. type T and id 42 give "T42".
        // The same form is used for mappings (type plus source id) and for dependency entries.
        if(dependencyFile != null) {
            final Path itemDependencyPath = bundlePath.resolve(messages[65]);
            DependencyListMO dlmo = ManagedObjectUtils.unmarshal(DependencyListMO.class, new StreamSource(Files.newInputStream(itemDependencyPath)));

            // The root item file is looked up under the services subfolder, not under the bundle
            // folder itself.
            final Path root = servicesPath.resolve(dependencyFile);
            if(!Files.exists(root)){
                throw new IllegalArgumentException(messages[55] + root);
            }

            // Adds the root item's containing folder key to itemNames and returns the root item's
            // own key.
            final String rootKey = resolveItemKey(root, itemNames);

            collectDependencies(rootKey, dlmo, itemNames);
        }

        // itemNames stays empty only when no dependency file was given, so without one every item
        // and mapping is kept; with one it always holds at least the root key.
        if(!itemNames.isEmpty()) {
            itemRefList = itemRefList.stream().filter(i -> itemNames.contains(i.getType() + i.getId())).collect(Collectors.toList());
        }

        final Bundle.References references = ManagedObjectUtils.objectFactory.createBundleReferences();
        references.getItem().addAll(itemRefList);
        bundle.setReferences(references);

        List<MappingType> mappingList = mappings.getMapping();

        // Overrides are applied to the full list first, so overrides for items that the dependency
        // filter later drops are removed along with those mappings.
        if (mappingsPath!= null){

            final MappingsType overrideMappings = ManagedObjectUtils.unmarshal(MappingsType.class,
                    new StreamSource(Files.newInputStream(Paths.get(mappingsPath))));

            ManageMappingsCommand.overrideMappings(mappingList, overrideMappings);
        }

        if(!itemNames.isEmpty()){
            mappingList = mappingList.stream().filter(i -> itemNames.contains(i.getType() + i.getSrcId())).collect(Collectors.toList());
        }

        final Bundle.Mappings bundleMappings = ManagedObjectUtils.objectFactory.createBundleMappings();
        bundleMappings.getMapping().addAll(mappingList);

        bundle.setMappings(bundleMappings);
        return bundle;
    }

    /**
     * Indexes every dependency entry by its type-plus-id key to its direct dependency list, or to
     * null when it has none, and then walks the graph from the root, adding each reachable key to
     * filter.
     */
    private void collectDependencies(String rootNode, DependencyListMO dlmo, List<String> filter){

        Map<String, List<DependencyMO>> dependencies = new HashMap<>();

        for(DependencyMO dmo: dlmo.getDependencies().getDependency()) {
            String key = dmo.getType() + dmo.getId();
            // If the same key appears twice, the later entry's list replaces the earlier one.
            dependencies.put(key, (dmo.getDependencies() == null)? null: dmo.getDependencies().getDependency());
        }


        filter.add(rootNode);
        addDependencies (dependencies, filter, rootNode);
    }

    /**
     * Depth-first walk: filter doubles as the visited set, so each key is added once and cycles
     * end. Example: A depends on B and B depends on A; A is added first, then B, and A is already
     * present, so the walk stops. Nodes missing from the map, or mapped to null, end that branch.
     */
    private void addDependencies(Map<String, List<DependencyMO>> dependencies, List<String> filter, String node){
        List<DependencyMO> dependencyList = dependencies.get(node);

        if(dependencyList == null) return;

        for(DependencyMO d: dependencyList){
            //Check for circular dependency
            if(!filter.contains(d.getType() + d.getId())) {
                filter.add (d.getType() + d.getId() );
                addDependencies (dependencies, filter, d.getType() + d.getId ());
            }
        }
    }

    /**
     * Unmarshals the root item and adds the key of its containing folder to filter, so that
     * folder's reference and mapping are kept. It returns the item's own key for a folder, service
     * or policy; any other payload type raises a RuntimeException naming the path.
     */
    private String resolveItemKey(Path itemPath, List<String> filter) throws IOException {

        final Object item = ManagedObjectUtils.unmarshal(new StreamSource(Files.newInputStream(itemPath)));
        final JAXBElement<?> itemEl = (JAXBElement<?>) item;

        if(itemEl.getValue() instanceof FolderType){
            // For a folder, getFolderId is the parent folder and getId is the folder itself, so
            // both end up kept.
            filter.add(FolderEntityResource.itemType + ((FolderType) itemEl.getValue()).getFolderId());
            return FolderEntityResource.itemType + ((FolderType)itemEl.getValue()).getId();
        }
        if(itemEl.getValue() instanceof ServiceType){
            filter.add(FolderEntityResource.itemType + ((ServiceType) itemEl.getValue()).getServiceDetail().getFolderId());
            return ServiceEntityResource.itemType + ((ServiceType) itemEl.getValue()).getId();
        }

        if(itemEl.getValue() instanceof PolicyType){
            filter.add(FolderEntityResource.itemType + ((PolicyType) itemEl.getValue()).getPolicyDetail().getFolderId());
            return PolicyEntityResource.itemType + ((PolicyType) itemEl.getValue()).getId();
        }

        throw new RuntimeException(messages[5] + item.getClass() + messages[4] +itemPath.toString());
    }

    /**
     * Returns an empty list when the path is not a directory, so a bundle may lack either
     * subfolder; every file the helper returns must hold a managed object, or loading fails naming
     * that file.
     */
    private List<ItemReferenceType> loadItemsFromFolder(Path itemPath, RESTManClient client) throws IOException {
        List<ItemReferenceType> itemReferenceTypes = new ArrayList<>();

        if (!Files.isDirectory(itemPath)) return itemReferenceTypes;

        final List<Path> paths = FileUtils.getAllPathsFromFolder(itemPath, messages[51]);

        for (final Path path: paths) {

            final JAXBElement<?> item = (JAXBElement<?>) ManagedObjectUtils.unmarshal(new StreamSource(Files.newInputStream(path)));
            final ItemReferenceType itemRef = toItemReference(item, client);

            if (itemRef == null) {
                throw new RuntimeException(messages[52] + path);
            }

            itemReferenceTypes.add(itemRef);
        }
        return itemReferenceTypes;
    }

    /**
     * Picks the entity resource registered for the item's runtime class and lets it build the item
     * reference; returns null for anything that is not a ManagedObjectType, and every caller turns
     * that null into an error.
     */
    private ItemReferenceType toItemReference(final JAXBElement<?> wrappedItem, final RESTManClient client) {

        if (wrappedItem.getValue() instanceof ManagedObjectType) {
            final ManagedObjectType item = ((ManagedObjectType) wrappedItem.getValue());
            return client.getApiEntityResource(item.getClass()).objectToItem(item);
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static <I> List<I> filterList(List<I> items, Transformer<Boolean,? super I> filter ){
        List<I> filteredList = new ArrayList<>();

        for(I item: items) {
            if (filter.call(item)) {
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    /**
     * Forwards the bundle with overwriteExisting, the negation of validateOnly, the raw
     * root-folder option and encryptionPassphrase, which holds either the Base64 value set in init
     * or the inherited value.
     */
    private BundleResource.BundleImportResult importBundle(final Bundle bundle, final RESTManClient client) throws IOException {
        final BundleResource bundleResource = client.getApiResource(BundleResource.class);

        return bundleResource.importBundle(
                bundle,
                overwriteExisting,
                !validateOnly,
                rootFolder,
                encryptionPassphrase);
    }

    /**
     * Decoded once during class initialization, which completes before any instance exists, so the
     * option fields can read entries while each instance is built; each inline comment gives the
     * entry's index.
     */
    private static final String[] messages = {
            /*messages[0]*/ decodeString(toXorChars("N$j?5W(D#")),
            /*messages[1]*/ decodeString(toXorChars("e\002A\011\021q")),
            /*messages[2]*/ decodeString(toXorChars("m\"-+;O)h?tE\"x#0\003,ym$B9ewt")),
            /*messages[3]*/ decodeString(toXorChars("n\"\177(tW%l#tL#hm2L!i(&\003+b8:Gml9tW%hm B?j( \003=l9<\031m")),
            /*messages[4]*/ decodeString(toXorChars("\003$cm2J!hm")),
            /*messages[5]*/ decodeString(toXorChars("v#f#;T#-$ F -9-S(-")),
            /*messages[6]*/ decodeString(toXorChars("w%hm6V#i!1\003%b!0Pmy(9S!l91\003=a,7F%b!0F?~vtM\"y%=M*-:5Pmx=0B9h)")),
            /*messages[7]*/ decodeString(toXorChars("a8c)8Fmd $L?y(0\030mh5=P9d#3\003$y(9Pmx=0B9h)z")),
            /*messages[8]*/ decodeString(toXorChars("\031m")),
            /*messages[9]*/ decodeString(toXorChars("m\"- 5S=d#3\003?h>!O9~m&F9x?:F)")),
            /*messages[10]*/ decodeString(toXorChars("w%hm6V#i!1\003%b!0Pmy(9S!l91\003=a,7F%b!0F?~vtM\"y%=M*-:5Pmd $L?y(0")),
            /*messages[11]*/ decodeString(toXorChars("j }\"&Wmk,=O(i")),
            /*messages[12]*/ decodeString(toXorChars("a8c)8Fmd $L?y(0\015")),
            /*messages[13]*/ decodeString(toXorChars("j }\"&Wmz$ Kmb;1Q:\177$ Fmk,=O(i")),
            /*messages[14]*/ decodeString(toXorChars("m\"- 5S=d#3\003?h>!O9~m#F?hm&F9x?:F)#")),
            /*messages[15]*/ decodeString(toXorChars("w(`=8B9hm$O,n(<L!i(&Pmk\"!M)7m")),
            /*messages[16]*/ decodeString(toXorChars("j }\"&Wm\177(2V>h)n\003")),
            /*messages[17]*/ decodeString(toXorChars("W%hm6V#i!1\003%b!0Pmy%1P(-91N=a, Fm}!5@(e\"8G(\177>n")),
            /*messages[18]*/ decodeString(toXorChars("v=i, Fm\177(2V>h)n\003")),
            /*messages[19]*/ decodeString(toXorChars("bmk$8Fmx#0F?->1Q;d.1Pb-\"2\003,-\011\035q\010N\031\033q\024-(,S\"\1779n\003$`=;Q9-\":O4-9<B9-$ F -,:Gmd9'\003)h=1M)h#7J(~")),
            /*messages[20]*/ decodeString(toXorChars("U,a$0B9h")),
            /*messages[21]*/ decodeString(toXorChars("j)-\"2\0039e(tD,y(#B4-+;O)h?tW%l9tW%hm6V#i!1\004>-?;L9-+;O)h?tN,}>tW\"")),
            /*messages[22]*/ decodeString(toXorChars("Q\"b9\022L!i(&")),
            /*messages[23]*/ decodeString(toXorChars("e$a(tW\"-:&J9hm K(- 5S=d#3\003?h>!O9~m L")),
            /*messages[24]*/ decodeString(toXorChars("v=i, Fmh5=P9d#3\003$y(9Pmd#'W(l)tL+-8'J#jm K(`")),
            /*messages[25]*/ decodeString(toXorChars("l#a4t@%h.?\0039e(tA8c)8Fv-.<B#j(tM\"y%=M*-\":\0039e(tD,y(#B4-e B&h>tBm{,8V(!m1\015*#m Q8hd")),
            /*messages[26]*/ decodeString(toXorChars("M\"Y(9S!l91`%h.?")),
            /*messages[27]*/ decodeString(toXorChars("s?b=1Q9d('\003+d!1\003:e\"'Fm{,8V(~m2J!am5\0039h $O,y(0\003/x#0O(")),
            /*messages[28]*/ decodeString(toXorChars("s,y%tL+-9<Fmj, F:l4tE\"a)1Qmy\"tJ }\"&Wmd# Lm%(9S9tm2L?-9<Fm\177\";Wd")),
            /*messages[29]*/ decodeString(toXorChars("n,}==M*~m2J!hm#K\"~(tB.y$;M>-\"\"F?\177$0Fmy%1\003/x#0O(*>")),
            /*messages[30]*/ decodeString(toXorChars("Q(~88W>")),
            /*messages[31]*/ decodeString(toXorChars("W,\177*1W\013b!0F?")),
            /*messages[32]*/ decodeString(toXorChars("a8c)8Fmk$8Fmb?tg\004_\010\027w\002_\024tF5}\"&Wmy\"tJ }\"&W")),
            /*messages[33]*/ decodeString(toXorChars("A8c)8F")),
            /*messages[34]*/ decodeString(toXorChars("G(}(:G(c.-")),
            /*messages[35]*/ decodeString(toXorChars("L;h?#Q$y(")),
            /*messages[36]*/ decodeString(toXorChars("j }\"&Wmh;1Mmz%1Mmy%1\003/x#0O(-> J!am<L!i>tW(`=8B9hm$O,n(<L!i(&P")),
            /*messages[37]*/ decodeString(toXorChars("N,}==M*~")),
            /*messages[38]*/ decodeString(toXorChars("S?b=1Q9d('")),
            /*messages[39]*/ decodeString(toXorChars("n,}==M*-+;O)h?t")),
            /*messages[40]*/ decodeString(toXorChars("\0039bm B?j( \003+b!0F?-")),
            /*messages[41]*/ decodeString(toXorChars("n,}==M*-?1P8a9'\003:\177$ W(cm Lm")),
            /*messages[42]*/ decodeString(toXorChars("f?\177\"&\003:\177$ J#jm9B=}$:Dm\177('V!y>n\003")),
            /*messages[43]*/ decodeString(toXorChars("f?\177\"&\003?h,0J#jm6V#i!1\003")),
            /*messages[44]*/ decodeString(toXorChars("f?\177\"&\003?h,0J#jm6V#i!1\003")),
            /*messages[45]*/ decodeString(toXorChars("f?\177\"&\003!b,0J#jm6V#i!1\003+b!0F?-")),
            /*messages[46]*/ decodeString(toXorChars("\031m")),
            /*messages[47]*/ decodeString(toXorChars("f?\177\"&\003)h91N=a, J7d#3\003/x#0O(7m")),
            /*messages[48]*/ decodeString(toXorChars("\031m")),
            /*messages[49]*/ decodeString(toXorChars("f?\177\"&\003?h,0J#jm$Q\"}(&W$h>tE$a(n\003")),
            /*messages[50]*/ decodeString(toXorChars("\031m")),
            /*messages[51]*/ decodeString(toXorChars("\0155`!")),
            /*messages[52]*/ decodeString(toXorChars("m\"ym5Mmd91Nmk$8Fw-")),
            /*messages[53]*/ decodeString(toXorChars("\0155`!")),
            /*messages[54]*/ decodeString(toXorChars("e\"a)1Qmc\" \003+b8:Gw-")),
            /*messages[55]*/ decodeString(toXorChars("g(}(:G(c.-\003+d!1\003#b9tE\"x#0\031m")),
            /*messages[56]*/ decodeString(toXorChars("N,}==M*~c,N!")),
            /*messages[57]*/ decodeString(toXorChars("\031m")),
            /*messages[58]*/ decodeString(toXorChars("f?\177\"&\003)h91N=a, J7d#3\003$y(9\003+b?t")),
            /*messages[59]*/ decodeString(toXorChars("S\"a$7J(~")),
            /*messages[60]*/ decodeString(toXorChars("P(\177;=@(~")),
            /*messages[61]*/ decodeString(toXorChars("e\"a)1Qmc\" \003+b8:Gw-")),
            /*messages[62]*/ decodeString(toXorChars("\0155`!")),
            /*messages[63]*/ decodeString(toXorChars("m\"ym5Mmd91Nmk$8Fw-")),
            /*messages[64]*/ decodeString(toXorChars("f?\177\"&\003?h,0J#jm$Q\"}(&W$h>tE$a(n\003")),
            /*messages[65]*/ decodeString(toXorChars("G(}(:G(c.=F>#59O")),
            /*messages[66]*/ decodeString(toXorChars("w%hm&F>x! Pmb= J\"cm=Pm\177(%V$\177(0")),
            /*messages[67]*/ decodeString(toXorChars("w%hm6V#i!1\003\"}9=L#-$'\003?h<!J?h)"))
    };

    // Reverses the XOR encoding of the string constants above
    private static char[] toXorChars(String str){
        // A one-character input gets an extra XOR with a constant here before the key pass in
        // decodeString.
        final char[] xorChars = str.toCharArray();
        if (xorChars.length < 2) {
            xorChars[0] ^= 0x54;
        }
        return xorChars;
    }

    private static String decodeString(char[] xorChars){
        // The key table repeats every five characters, e.g. character 6 uses keys[1].
        final int[] keys = {35, 77, 13, 77, 84};
        for (int i = 0; i < xorChars.length; i++) {
            xorChars[i] = (char) (xorChars[i] ^ keys[i % 5]);
        }
        // Interning makes each decoded constant share a single String instance.
        return new String(xorChars).intern();
    }
}
