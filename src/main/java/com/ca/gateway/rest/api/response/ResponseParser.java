package com.ca.gateway.rest.api.response;

import com.ca.gateway.rest.api.XmlUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads the detail of the gateway's error body.
 */
public class ResponseParser {
    public String parseErrorDetail(Response response) {
        if (!response.hasEntity()) {
            return null;
        }
        response.bufferEntity();
        return parseErrorDetail(response.readEntity(String.class));
    }

    /** The text of the error body's Detail element, or the body itself when it has none. */
    public String parseErrorDetail(String body) {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            Document doc = XmlUtils.getDocument(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            NodeList details = doc.getElementsByTagNameNS("*", "Detail");
            return details.getLength() > 0 ? details.item(0).getTextContent().trim() : null;
        } catch (Exception e) {
            return body.trim();
        }
    }
}
