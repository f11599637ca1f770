package com.ca.gateway.rest.api;

import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Replaces the environment-specific values of bundles by placeholders, and back.
 */
public class Template {
    public static Map<String, Properties> templatizeBundle(Document doc, RESTManClient client) {
        throw new UnsupportedOperationException("template is not implemented yet");
    }

    public static Map<String, Properties> templatizeFiles(Collection<Document> docs, RESTManClient client) {
        throw new UnsupportedOperationException("template is not implemented yet");
    }

    public static int detemplatize(Document doc, Properties properties) {
        throw new UnsupportedOperationException("detemplate is not implemented yet");
    }

    public static List<String> checkTemplateReferences(Document doc) {
        throw new UnsupportedOperationException("template references are not checked yet");
    }
}
