/*
 * Turns bundle XML into a template and back. templatize walks each document, finds elements whose
 * upper-cased local name is a resource item type and that carry an id, and replaces the text of
 * that resource's template elements with ${key} placeholders, recording the original values per
 * item. detemplatize later puts values from properties back into every text node and attribute,
 * and checkTemplateReferences lists what is left. One key set is shared across the documents of a
 * call, so keys stay unique among them.
 */
package com.ca.gateway.rest.api;

import com.ca.gateway.rest.api.resource.ApiEntityResource;
import com.ca.gateway.rest.api.resource.RESTManClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replaces the environment-specific values of bundles by placeholders (${key}), and back.
 */
public class Template {
    /**
     * Matches ${...} holding at least one character other than a closing brace, with group 1 as
     * the key. So "${a.b}" gives "a.b", and "${}" does not match.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /** Replaces the environment-specific values of the bundle's items by placeholders; the values by section. */
    public static Map<String, Properties> templatizeBundle(Document doc, RESTManClient client) {
        return templatizeFiles(Collections.singletonList(doc), client);
    }

    /** Replaces the environment-specific values of the items by placeholders; the values, one section per item. */
    public static Map<String, Properties> templatizeFiles(Collection<Document> docs, RESTManClient client) {
        // Insertion order keeps sections in the order the items were met.
        Map<String, Properties> sections = new LinkedHashMap<>();
        Set<String> keys = new HashSet<>();
        for (Document doc : docs) {
            templatize(doc.getDocumentElement(), client, sections, keys);
        }
        return sections;
    }

    private static void templatize(Element element, RESTManClient client, Map<String, Properties> sections, Set<String> keys) {
        // Element names map to item types by upper-casing. The document must be namespace-aware,
        // or getLocalName is null and this throws.
        ApiEntityResource resource = client.getApiEntityResourceFromTypeName(element.getLocalName().toUpperCase());
        // Elements that are not items are only searched for nested items. Once an item is found it
        // is not searched further, so items inside it are not templatized on their own.
        if (resource == null || !element.hasAttribute("id")) {
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) templatize((Element) n, client, sections, keys);
            }
            return;
        }
        NodeList names = element.getElementsByTagNameNS("*", "Name");
        // The first Name element anywhere below the item names the section, falling back to the
        // id. A Service whose ServiceDetail has Name Orders gets the section "Service Orders".
        String name = names.getLength() > 0 ? names.item(0).getTextContent() : element.getAttribute("id");
        // Items with the same element name and name share one section.
        Properties section = sections.computeIfAbsent(element.getLocalName() + " " + name, k -> new Properties());
        for (String valueElement : resource.getTemplateElements()) {
            NodeList values = element.getElementsByTagNameNS("*", valueElement);
            for (int i = 0; i < values.getLength(); i++) {
                Element value = (Element) values.item(i);
                // Values that already hold a placeholder are skipped, so templatizing twice leaves
                // existing placeholders as they are.
                if (PLACEHOLDER.matcher(value.getTextContent()).find()) continue;
                // The key is the name stripped of non-alphanumerics, then the key attribute or the
                // element name. A Property key="url" on Orders API gives OrdersAPI.url.
                String base = name.replaceAll("[^A-Za-z0-9]", "") + "." + (value.hasAttribute("key") ? value.getAttribute("key") : valueElement);
                String key = base;
                // keys.add fails on a repeat, so a second OrdersAPI.url becomes OrdersAPI.url.2
                // and a third becomes OrdersAPI.url.3, across every document of the call.
                for (int n = 2; !keys.add(key); n++) key = base + "." + n;
                section.setProperty(key, value.getTextContent());
                // setTextContent replaces all children of the value element with a single text
                // node.
                value.setTextContent("${" + key + "}");
            }
        }
    }

    /** Puts the values of the properties back in place of their placeholders; returns how many were replaced. */
    public static int detemplatize(Document doc, Properties properties) {
        int count = 0;
        // Attributes are included, so placeholders in attribute values are replaced too.
        for (Node node : textNodes(doc)) {
            Matcher m = PLACEHOLDER.matcher(node.getNodeValue());
            StringBuffer value = new StringBuffer();
            while (m.find()) {
                String replacement = properties.getProperty(m.group(1));
                if (replacement != null) count++;
                // Unknown keys keep their placeholder text, and quoteReplacement stops a $ or \ in
                // a value being read as a group reference. With a=1 and b unset, "${a}-${b}"
                // becomes "1-${b}" and count rises by one.
                m.appendReplacement(value, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
            }
            m.appendTail(value);
            node.setNodeValue(value.toString());
        }
        return count;
    }

    /** The placeholders still left in the document. */
    public static List<String> checkTemplateReferences(Document doc) {
        List<String> references = new ArrayList<>();
        for (Node node : textNodes(doc)) {
            Matcher m = PLACEHOLDER.matcher(node.getNodeValue());
            while (m.find()) references.add(m.group());
        }
        // Each occurrence adds one entry holding the full ${key} text, so duplicates are kept.
        return references;
    }

    private static List<Node> textNodes(Node node) {
        List<Node> nodes = new ArrayList<>();
        // Elements contribute only through their attributes and their descendants. getAttributes
        // is null for nodes that are not elements, and the loop condition allows for that.
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) nodes.add(node);
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) nodes.add((Attr) attributes.item(i));
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) nodes.addAll(textNodes(children.item(i)));
        return nodes;
    }
}
