/*
 * Exports items from the gateway and writes them as one bundle file or as a directory tree. init
 * turns the selection options into the export query, checks the destination and format and encodes
 * any passphrase; run fetches the bundle through BundleResource and picks the writer. The
 * directory form adds a mappings file, a dependencies file from a second request with the same
 * query, and one file per item under services or policies, nested by folder names.
 */
package com.ca.gateway.rest.commandline.command;

import com.ca.gateway.rest.APIApplication;
import com.ca.gateway.rest.api.Bundle;
import com.ca.gateway.rest.api.DependencyListMO;
import com.ca.gateway.rest.api.FolderType;
import com.ca.gateway.rest.api.ItemReferenceType;
import com.ca.gateway.rest.api.ManagedObjectUtils;
import com.ca.gateway.rest.api.MappingsType;
import com.ca.gateway.rest.api.resource.RESTManClient;
import com.ca.gateway.rest.api.resource.impl.BundleResource;
import com.ca.gateway.rest.api.resource.impl.FolderEntityResource;
import com.ca.gateway.rest.api.resource.impl.PolicyEntityResource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.transform.TransformerException;

import org.apache.commons.cli.Options;

/**
 * Exports a bundle from the gateway, as one file or as a directory that migrateIn, template and detemplate read.
 */
public class MigrateOutCommand extends MigrateCommand {
    /** How the bundle is written. */
    public enum OutputFormat { SINGLEFILE, DIRECTORY }

    private static final GMUOption allOption = new GMUOption("all", "Export the whole gateway");
    private static final GMUOption folderOption = new GMUOption("", "folder", true, "Id of a folder to export, with its contents (repeatable)");
    private static final GMUOption serviceOption = new GMUOption("", "service", true, "Id of a service to export (repeatable)");
    private static final GMUOption policyOption = new GMUOption("", "policy", true, "Id of a policy to export (repeatable)");
    private static final GMUOption destOption = new GMUOption("", "dest", true, "File or directory to write the bundle to");
    private static final GMUOption formatOption = new GMUOption("", "format", true, "SINGLEFILE (default) or DIRECTORY");

    private String parameters;
    private String dest;
    private OutputFormat format;

    public MigrateOutCommand(APIApplication application) {
        super(application);
    }

    @Override
    public String getCommandLineName() {
        return "migrateOut";
    }

    @Override
    protected Options getOptions() {
        Options options = super.getOptions();
        options.addOption(allOption);
        options.addOption(folderOption);
        options.addOption(serviceOption);
        options.addOption(policyOption);
        options.addOption(destOption);
        options.addOption(formatOption);
        options.addOption(encryptionPassphraseOpt);
        options.addOption(plaintextEncryptionPassphraseOpt);
        return options;
    }

    @Override
    protected void init() {
        // Inherited option handling runs first; the checks below only add to it.
        super.init();
        StringBuilder query = new StringBuilder(hasOption(allOption) ? "all=true" : "");
        for (GMUOption option : new GMUOption[]{folderOption, serviceOption, policyOption}) {
            for (String id : getOptionValues(option, new String[0])) {
                // Each id adds a pair keyed by the option's long name, joined by &. Example: all,
                // folder F and policy P give all=true&folder=F&policy=P.
                query.append(query.length() == 0 ? "" : "&").append(option.getLongOpt()).append('=').append(id);
            }
        }
        if (query.length() == 0) {
            throw new IllegalArgumentException("Name what to export: all, or folder, service or policy ids");
        }
        parameters = query.toString();
        dest = getOptionValue(destOption);
        if (dest == null) {
            throw new IllegalArgumentException("The dest option is required");
        }
        try {
            // An absent option means SINGLEFILE; the given name is upper-cased, so directory also
            // works.
            format = OutputFormat.valueOf(getOptionValue(formatOption, OutputFormat.SINGLEFILE.name()).toUpperCase());
        } catch (IllegalArgumentException e) {
            // Reached only for a given, unknown name, so the message shows that value.
            throw new IllegalArgumentException("Unknown format: " + getOptionValue(formatOption));
        }
        final String passphrase = getPassword(encryptionPassphraseOpt, plaintextEncryptionPassphraseOpt, null);
        if (passphrase != null) {
            // The passphrase is sent Base64-encoded; without either passphrase option the field is
            // left as it was.
            encryptionPassphrase = encodeBase64(passphrase);
        }
    }

    @Override
    protected void run(RESTManClient client) throws Exception {
        BundleResource bundleResource = client.getApiResource(BundleResource.class);
        Bundle bundle = bundleResource.exportBundle(parameters, encryptionPassphrase);
        Path path = Paths.get(dest);
        try {
            // ordinalMap turns the format's ordinal into the case number: case 1 writes the whole
            // bundle as one bundle element, case 2 the directory layout.
            switch (OutputFormatOrdinals.ordinalMap[format.ordinal()]) {
                case 1:
                    write(ManagedObjectUtils.objectFactory.createBundle(bundle), path);
                    break;
                case 2:
                    // The directory form makes a second request, for the dependencies of the same
                    // selection.
                    writeDirectory(bundle, bundleResource.exportDependencies(parameters), path);
                    break;
            }
        } catch (IOException | TransformerException e) {
            // Write failures are wrapped with the destination; other exceptions from
            // writeDirectory pass through unchanged.
            throw new RuntimeException("Can't write the bundle to " + dest + ": " + e, e);
        }
        // The count is the bundle's references, whichever format was written.
        out.println("Exported " + bundle.getReferences().getItem().size() + " items to " + dest);
    }

    /** The mappings file, services/ (folders and services) and policies/, each item under its folder's path. */
    private void writeDirectory(Bundle bundle, DependencyListMO dependencies, Path dir) throws Exception {
        // Folders in the bundle, keyed by id, used to rebuild each item's folder path.
        Map<String, FolderType> folders = new HashMap<>();
        for (ItemReferenceType item : bundle.getReferences().getItem()) {
            Object object = ((JAXBElement<?>) item.getResource().getContent()).getValue();
            if (object instanceof FolderType) folders.put(item.getId(), (FolderType) object);
        }
        Files.createDirectories(dir);
        MappingsType mappings = new MappingsType();
        mappings.getMapping().addAll(bundle.getMappings().getMapping());
        write(mappings, dir.resolve("mappings.xml"));
        write(dependencies, dir.resolve("dependencies.xml"));
        for (ItemReferenceType item : bundle.getReferences().getItem()) {
            String folderPath = "";
            // Walks up from the item's folder, prepending each name, and stops at a folder with no
            // parent id or one not in the bundle; the parentless folder's own name is left out.
            // Example: policy P in B, B in A, A in R with no parent: B gives B/, A gives A/B/, R
            // stops, so the file is policies/A/B/P.xml.
            for (FolderType f = folders.get(FolderEntityResource.folderOf(item)); f != null && f.getFolderId() != null;
                 f = folders.get(f.getFolderId())) {
                folderPath = f.getName() + "/" + folderPath;
            }
            // Anything not a policy, folders included, goes under services; an empty folderPath
            // resolves to that base directory itself.
            Path folder = dir.resolve(PolicyEntityResource.itemType.equals(item.getType()) ? "policies" : "services").resolve(folderPath);
            Files.createDirectories(folder);
            Path file = folder.resolve(item.getName() + ".xml");
            // When the name is taken, by a same-named item or a file already on disk, the item id
            // is appended, as in P-id.xml.
            write(item.getResource().getContent(), Files.exists(file) ? folder.resolve(item.getName() + "-" + item.getId() + ".xml") : file);
        }
    }

    private static void write(Object element, Path path) throws Exception {
        // newOutputStream creates or truncates the file, so an existing file is overwritten.
        try (OutputStream out = Files.newOutputStream(path)) {
            ManagedObjectUtils.printXML(element, out);
        }
    }
}
