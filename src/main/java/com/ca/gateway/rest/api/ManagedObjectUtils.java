/*
 * Converts between the JAXB model and XML through one JAXB context, built once when the class
 * loads. The context knows the ObjectFactory declarations and the three root types that the
 * factory does not cover. Reading takes any Source and turns JAXB failures into
 * IllegalArgumentException. Writing marshals into a fresh namespace-aware DOM, which printXML
 * re-indents and sends to a stream.
 */
package com.ca.gateway.rest.api;

import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the managed objects as XML.
 */
public class ManagedObjectUtils {
    /**
     * Public so callers can wrap model objects in the JAXBElements needed to marshal types that
     * have no root element.
     */
    public static final ObjectFactory objectFactory = new ObjectFactory();
    private static final JAXBContext context;

    static {
        try {
            // Classes reachable from these are bound too. A model class that none of them
            // reference is unknown to both unmarshalling and marshalling.
            context = JAXBContext.newInstance(ObjectFactory.class, ItemsListReferenceType.class, MappingsType.class,
                    DependencyListMO.class);
        } catch (JAXBException e) {
            // A failure here fails class initialisation, so every later use of the class throws.
            throw new IllegalStateException(e);
        }
    }

    public static <T> T unmarshal(Class<T> type, Source source) {
        try {
            // Declared-type unmarshalling binds the root to type whatever its element name, and
            // getValue unwraps the JAXBElement. A new Unmarshaller is created per call because
            // Unmarshallers are not thread-safe, while the context is.
            return context.createUnmarshaller().unmarshal(source, type).getValue();
        } catch (JAXBException e) {
            // Some JAXB errors carry only a linked exception, so its text is used when the message
            // is null.
            throw new IllegalArgumentException(e.getMessage() == null ? String.valueOf(e.getLinkedException()) : e.getMessage(), e);
        }
    }

    /** The element of the source: a JAXBElement, or a root-element object. */
    public static Object unmarshal(Source source) {
        try {
            // Without a declared type, the result depends on the root element: a root-element
            // class is returned directly, and an ObjectFactory declaration yields a JAXBElement.
            return context.createUnmarshaller().unmarshal(source);
        } catch (JAXBException e) {
            throw new IllegalArgumentException(e.getMessage() == null ? String.valueOf(e.getLinkedException()) : e.getMessage(), e);
        }
    }

    public static Document write(Object element) throws JAXBException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        // Marshalling to a Node needs a root, so element must be a JAXBElement or an instance of
        // an @XmlRootElement class.
        context.createMarshaller().marshal(element, doc);
        return doc;
    }

    /** Prints a JAXBElement or a root-element object. */
    public static void printXML(Object element, OutputStream out) throws TransformerException {
        try {
            printXML(write(element), out);
        } catch (JAXBException | ParserConfigurationException e) {
            throw new TransformerException(e);
        }
    }

    public static void printXML(Node document, OutputStream out) throws TransformerException {
        try {
            // Selects whitespace-only text nodes whose parent has element children, which is the
            // old indentation. Removing them first stops the indenting transformer from stacking
            // new indentation on top of it.
            NodeList indents = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(".//text()[normalize-space()=''][../*]", document, XPathConstants.NODESET);
            for (int i = 0; i < indents.getLength(); i++) {
                indents.item(i).getParentNode().removeChild(indents.item(i));
            }
        } catch (XPathExpressionException e) {
            throw new TransformerException(e);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Whitespace-only text inside leaf elements is kept, because the XPath only matched text
        // beside child elements.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(out));
    }
}
