/*
 * Serves the REST calls from one in-memory Document, the store, and handle is synchronized, so
 * requests run one at a time against it. Each request is authenticated, its path split below
 * /restman/1.0/ and routed by first segment, segment count and method. Answer is thrown as well as
 * returned, so any 401, 404 or other error ends a request early and is still written back as XML.
 * Listing keeps the items where every query parameter matches the name or the first holder of that
 * attribute. Export orders folders, then policies, then services, shallower ones first, and a
 * bundle import replaces the store through replaceStore.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the gateway's REST management API; the real gateway can't be had here.
 * Serves HTTPS (a self-signed certificate made by keytool at its start) with basic authentication against the
 * users of its data file that have a password, keeps every change in memory, and answers below /restman/1.0/:
 * folders, services, policies, users (list with query parameters, get, put, post, delete),
 * identityProviders/{id}/users, bundle (GET exports, PUT imports) and bundle/dependencies.
 * Start: java -cp target/gateway standin.GatewayStandIn PORT [DATA_FILE]
 */
public class GatewayStandIn {
    static final String NS = "urn:gateway-management";
    static final String ROOT = "0000000000000000ffffffffffffec76";
    private static final Map<String, String> ELEMENTS = Map.of("folders", "Folder", "services", "Service",
            "policies", "Policy", "users", "User");
    private static final Map<String, String> TYPES = Map.of("Folder", "FOLDER", "Service", "SERVICE",
            "Policy", "POLICY", "User", "USER");

    private Document store;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/gateway/data.xml"));
        System.out.println("Gateway stand-in listening on https://localhost:" + args[0] + "/restman/1.0/");
    }

    public static HttpsServer start(int port, Path data) throws Exception {
        GatewayStandIn gateway = new GatewayStandIn();
        gateway.store = parse(Files.newInputStream(data));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/restman/1.0/", gateway::handle);
        server.start();
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        Path keystore = Files.createTempDirectory("standin").resolve("keystore.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "365",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** An answer: status and body. */
    static class Answer extends Exception {
        final int status;
        final Node body;

        Answer(int status, Node body) {
            this.status = status;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange exchange) {
        Answer answer;
        try {
            authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            String[] path = exchange.getRequestURI().getPath().substring("/restman/1.0/".length()).split("/");
            answer = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestBody().readAllBytes());
        } catch (Answer a) {
            answer = a;
        } catch (Exception e) {
            answer = error(400, "InvalidRequest", String.valueOf(e.getMessage()));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (answer.body != null) {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer.body), new StreamResult(bytes));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(answer.status, bytes.size() == 0 ? -1 : bytes.size());
            bytes.writeTo(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void authenticate(String header) throws Answer {
        if (header != null && header.startsWith("Basic ")) {
            String[] userPassword = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            for (Element user : items("User")) {
                if (name(user).equals(userPassword[0]) && user.hasAttribute("password")
                        && user.getAttribute("password").equals(userPassword.length > 1 ? userPassword[1] : "")) {
                    return;
                }
            }
        }
        throw error(401, "Unauthorized", "Authentication failed: wrong user name or password");
    }

    private Answer route(String method, String[] path, Map<String, List<String>> query, byte[] body) throws Exception {
        String element = ELEMENTS.get(path[0]);
        if (element != null && path.length == 1 && method.equals("GET")) {
            return new Answer(200, list(items(element), query));
        } else if (element != null && path.length == 1 && method.equals("POST")) {
            return new Answer(201, put(element, UUID.randomUUID().toString().replace("-", ""), body));
        } else if (element != null && path.length == 2 && method.equals("GET")) {
            return new Answer(200, copy(find(element, path[1])));
        } else if (element != null && path.length == 2 && method.equals("PUT")) {
            return new Answer(200, put(element, path[1], body));
        } else if (element != null && path.length == 2 && method.equals("DELETE")) {
            store.getDocumentElement().removeChild(find(element, path[1]));
            return new Answer(204, null);
        } else if (path[0].equals("identityProviders") && path.length == 3 && path[2].equals("users")) {
            find("IdentityProvider", path[1]);
            query.computeIfAbsent("providerId", k -> new ArrayList<>()).add(path[1]);
            return new Answer(200, list(items("User"), query));
        } else if (path[0].equals("bundle") && path.length == 1 && method.equals("GET")) {
            return new Answer(200, export(query));
        } else if (path[0].equals("bundle") && path.length == 2 && path[1].equals("dependencies")) {
            return new Answer(200, dependencies(query));
        } else if (path[0].equals("bundle") && path.length == 1 && method.equals("PUT")) {
            return new BundleImport(store, parse(new java.io.ByteArrayInputStream(body)).getDocumentElement(),
                    query.containsKey("test") && query.get("test").contains("true")).run(this);
        }
        throw error(404, "ResourceNotFound", "No such resource: " + method + " " + String.join("/", path));
    }

    void replaceStore(Document working) {
        store = working;
    }

    private Document put(String element, String id, byte[] body) throws Exception {
        Element item = (Element) store.importNode(parse(new java.io.ByteArrayInputStream(body)).getDocumentElement(), true);
        if (!item.getLocalName().equals(element)) throw error(400, "InvalidResource", "Expected a " + element + " element");
        item.setAttribute("id", id);
        Element old = find(store, element, id);
        if (old == null) store.getDocumentElement().appendChild(item);
        else store.getDocumentElement().replaceChild(item, old);
        return copy(item);
    }

    // ---- lists

    private Document list(List<Element> items, Map<String, List<String>> query) throws Exception {
        Document doc = newDocument("List");
        for (Element item : items) {
            boolean match = true;
            for (Map.Entry<String, List<String>> parameter : query.entrySet()) {
                String value = parameter.getKey().equals("name") ? name(item) : attribute(item, parameter.getKey());
                match &= parameter.getValue().contains(value);
            }
            if (match) doc.getDocumentElement().appendChild(item(doc, item));
        }
        return doc;
    }

    static Element item(Document doc, Element object) {
        Element item = doc.createElementNS(NS, "Item");
        append(item, "Name", name(object));
        append(item, "Id", object.getAttribute("id"));
        append(item, "Type", TYPES.get(object.getLocalName()));
        Element resource = append(item, "Resource", null);
        Element content = (Element) doc.importNode(object, true);
        content.removeAttribute("password");
        resource.appendChild(content);
        return item;
    }

    // ---- export

    /** The chosen items (all=true, or folder, service and policy ids), the policies they name and their folders. */
    private Set<Element> chosen(Map<String, List<String>> query) throws Answer {
        Set<Element> chosen = new LinkedHashSet<>();
        if (query.containsKey("all")) {
            for (String element : new String[]{"Folder", "Policy", "Service"}) chosen.addAll(items(element));
        }
        for (String element : new String[]{"Folder", "Service", "Policy"}) {
            for (String id : query.getOrDefault(element.toLowerCase(), List.of())) {
                Element item = find(element, id);
                chosen.add(item);
                if (element.equals("Folder")) chosen.addAll(contents(item.getAttribute("id")));
            }
        }
        for (Element item : new ArrayList<>(chosen)) addPolicies(item, chosen);
        for (Element item : new ArrayList<>(chosen)) {
            for (Element folder = folder(item); folder != null; folder = folder(folder)) chosen.add(folder);
        }
        List<Element> ordered = new ArrayList<>(chosen);
        ordered.sort((a, b) -> rank(a) - rank(b));
        return new LinkedHashSet<>(ordered);
    }

    private int rank(Element item) {
        int depth = 0;
        for (Element folder = folder(item); folder != null; folder = folder(folder)) depth++;
        return (item.getLocalName().equals("Folder") ? 0 : item.getLocalName().equals("Policy") ? 1000 : 2000) + depth;
    }

    private List<Element> contents(String folderId) {
        List<Element> contents = new ArrayList<>();
        for (String element : new String[]{"Folder", "Service", "Policy"}) {
            for (Element item : items(element)) {
                if (folderId.equals(attribute(item, "folderId"))) {
                    contents.add(item);
                    if (element.equals("Folder")) contents.addAll(contents(item.getAttribute("id")));
                }
            }
        }
        return contents;
    }

    /** The policies whose ids the item's policy text names. */
    private List<Element> policies(Element item) {
        List<Element> policies = new ArrayList<>();
        String text = text(item, "PolicyText");
        for (Element policy : items("Policy")) {
            if (text != null && text.contains(policy.getAttribute("id"))) policies.add(policy);
        }
        return policies;
    }

    private void addPolicies(Element item, Set<Element> chosen) {
        for (Element policy : policies(item)) {
            if (chosen.add(policy)) addPolicies(policy, chosen);
        }
    }

    private Element folder(Element item) {
        String folderId = attribute(item, "folderId");
        return folderId == null ? null : find(store, "Folder", folderId);
    }

    private Document export(Map<String, List<String>> query) throws Exception {
        Document doc = newDocument("Bundle");
        Element references = append(doc.getDocumentElement(), "References", null);
        Element mappings = append(doc.getDocumentElement(), "Mappings", null);
        for (Element item : chosen(query)) {
            references.appendChild(item(doc, item));
            Element mapping = append(mappings, "Mapping", null);
            mapping.setAttribute("type", TYPES.get(item.getLocalName()));
            mapping.setAttribute("srcId", item.getAttribute("id"));
            mapping.setAttribute("action", "NewOrExisting");
            if (item.getAttribute("id").equals(ROOT)) mapping.setAttribute("failOnNew", "true");
        }
        return doc;
    }

    private Document dependencies(Map<String, List<String>> query) throws Exception {
        Document doc = newDocument("DependencyList");
        Element list = append(doc.getDocumentElement(), "Dependencies", null);
        Set<Element> chosen = chosen(query);
        for (Element item : chosen) {
            Element dependency = dependency(list, item);
            List<Element> on = item.getLocalName().equals("Folder") ? new ArrayList<>() : policies(item);
            if (item.getLocalName().equals("Folder")) {
                for (Element content : contents(item.getAttribute("id"))) {
                    if (chosen.contains(content) && item.getAttribute("id").equals(attribute(content, "folderId"))) on.add(content);
                }
            }
            if (!on.isEmpty()) {
                Element dependencies = append(dependency, "Dependencies", null);
                for (Element d : on) dependency(dependencies, d);
            }
        }
        return doc;
    }

    private static Element dependency(Element parent, Element item) {
        Element dependency = append(parent, "Dependency", null);
        append(dependency, "Id", item.getAttribute("id"));
        append(dependency, "Type", TYPES.get(item.getLocalName()));
        return dependency;
    }

    // ---- data helpers

    List<Element> items(String element) {
        return items(store, element);
    }

    static List<Element> items(Document doc, String element) {
        List<Element> items = new ArrayList<>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getLocalName().equals(element)) items.add((Element) n);
        }
        return items;
    }

    private Element find(String element, String id) throws Answer {
        Element item = find(store, element, id);
        if (item == null) throw error(404, "ResourceNotFound", "No " + element + " with id " + id);
        return item;
    }

    static Element find(Document doc, String element, String id) {
        for (Element item : items(doc, element)) {
            if (item.getAttribute("id").equals(id)) return item;
        }
        return null;
    }

    /** The item's name: its first Name or Login element. */
    static String name(Element item) {
        String name = text(item, "Name");
        return name != null ? name : text(item, "Login");
    }

    static String text(Element item, String element) {
        NodeList nodes = item.getElementsByTagNameNS(NS, element);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** The attribute of the item or of the first descendant that has it. */
    static String attribute(Element item, String name) {
        Element holder = holder(item, name);
        return holder == null ? null : holder.getAttribute(name);
    }

    /** The item, or its first descendant, that has the attribute. */
    static Element holder(Element item, String name) {
        if (item.hasAttribute(name)) return item;
        NodeList nodes = item.getElementsByTagNameNS(NS, "*");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (((Element) nodes.item(i)).hasAttribute(name)) return (Element) nodes.item(i);
        }
        return null;
    }

    static Element append(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElementNS(NS, name);
        if (text != null) child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }

    private static Document copy(Element item) throws Exception {
        Document doc = newDocument(null);
        Element content = (Element) doc.importNode(item, true);
        content.removeAttribute("password");
        doc.appendChild(content);
        return doc;
    }

    static Document newDocument(String root) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        if (root != null) doc.appendChild(doc.createElementNS(NS, root));
        return doc;
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (in) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    static Answer error(int status, String type, String detail) {
        try {
            Document doc = newDocument("Error");
            append(doc.getDocumentElement(), "Type", type);
            append(doc.getDocumentElement(), "Detail", detail);
            return new Answer(status, doc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] nv = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
