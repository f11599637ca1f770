/*
 * Checks on a small document that detemplatize fills placeholders whose keys the properties hold,
 * in attributes and text alike, and returns how many it filled, while checkTemplateReferences
 * lists those left.
 */
package com.ca.gateway.rest.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class TemplateTest {
    @Test
    void detemplatizeFillsKnownKeysAndReportsTheRest() throws Exception {
        Document doc = XmlUtils.getDocument(new ByteArrayInputStream(
                "<a x='${host}'><b>${name}-${missing}</b></a>".getBytes(StandardCharsets.UTF_8)));
        Properties values = new Properties();
        values.setProperty("host", "example.test");
        values.setProperty("name", "svc");
        // Two are filled, host and name; ${missing} has no property, so it isn't counted and stays
        // in the text.
        assertEquals(2, Template.detemplatize(doc, values));
        assertEquals("example.test", doc.getDocumentElement().getAttribute("x"));
        assertEquals("svc-${missing}", doc.getDocumentElement().getTextContent());
        assertEquals(Collections.singletonList("${missing}"), Template.checkTemplateReferences(doc));
    }
}
