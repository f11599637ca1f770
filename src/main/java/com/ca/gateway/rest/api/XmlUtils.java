/*
 * Parses a stream into a DOM document.
 */
package com.ca.gateway.rest.api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * XML parsing helpers.
 */
public class XmlUtils {
    public static Document getDocument(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed by Template, which reads getLocalName; that returns null for elements from a
        // parser that is not namespace-aware.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }
}
