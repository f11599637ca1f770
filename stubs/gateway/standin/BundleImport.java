/*
 * Walks the bundle's Mapping elements in document order, copying each into an Item result that the
 * client reads back as the mapping report. A failing mapping gets an errorType attribute and a
 * Detail child, and any failure turns the answer from 200 to 409. The resources are indexed by
 * element name plus id, so apply can match a mapping's type and srcId to its object. The ids map
 * carries each applied source id to its target id, and put uses it to rewrite folderId attributes
 * and policy texts, so a folder's mapping has to come before those of its contents.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the gateway stand-in (stubs/gateway): imports a bundle, mapping by mapping, into a copy of the
 * stand-in's data, which takes the place of the data only when no mapping failed and the call is no test.
 */
class BundleImport {
    private static final Map<String, String> ELEMENTS = Map.of("FOLDER", "Folder", "SERVICE", "Service",
            "POLICY", "Policy", "USER", "User");

    private final Document working;
    private final Element bundle;
    private final boolean test;
    /** Source id to target id of the mappings applied so far. */
    private final Map<String, String> ids = new HashMap<>();

    BundleImport(Document store, Element bundle, boolean test) throws Exception {
        this.working = GatewayStandIn.newDocument(null);
        working.appendChild(working.importNode(store.getDocumentElement(), true));
        this.bundle = bundle;
        this.test = test;
    }

    /** A mapping that can't be applied. */
    static class Failure extends Exception {
        final String type;

        Failure(String type, String detail) {
            super(detail);
            this.type = type;
        }
    }

    GatewayStandIn.Answer run(GatewayStandIn gateway) throws Exception {
        Map<String, Element> objects = new HashMap<>();
        NodeList items = bundle.getElementsByTagNameNS(GatewayStandIn.NS, "Resource");
        for (int i = 0; i < items.getLength(); i++) {
            Element object = firstElement((Element) items.item(i));
            objects.put(object.getLocalName() + object.getAttribute("id"), object);
        }
        Document result = GatewayStandIn.newDocument("Item");
        GatewayStandIn.append(result.getDocumentElement(), "Name", "Bundle mappings");
        GatewayStandIn.append(result.getDocumentElement(), "Type", "BUNDLE");
        Element results = GatewayStandIn.append(GatewayStandIn.append(result.getDocumentElement(), "Resource", null),
                "Mappings", null);
        boolean failed = false;
        NodeList mappings = bundle.getElementsByTagNameNS(GatewayStandIn.NS, "Mapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            Element mapping = (Element) result.importNode(mappings.item(i), true);
            results.appendChild(mapping);
            try {
                apply(mapping, objects);
            } catch (Failure f) {
                failed = true;
                mapping.setAttribute("errorType", f.type);
                GatewayStandIn.append(mapping, "Detail", f.getMessage());
            }
        }
        if (!failed && !test) gateway.replaceStore(working);
        return new GatewayStandIn.Answer(failed ? 409 : 200, result);
    }

    private void apply(Element mapping, Map<String, Element> objects) throws Failure {
        String type = mapping.getAttribute("type");
        String element = ELEMENTS.get(type);
        if (element == null) throw new Failure("InvalidMapping", "Unknown type " + type);
        String srcId = mapping.getAttribute("srcId");
        String targetId = mapping.hasAttribute("targetId") ? mapping.getAttribute("targetId") : srcId;
        String action = mapping.getAttribute("action");
        boolean failOnNew = "true".equals(mapping.getAttribute("failOnNew"));
        boolean failOnExisting = "true".equals(mapping.getAttribute("failOnExisting"));
        Element existing = GatewayStandIn.find(working, element, targetId);
        Element object = objects.get(element + srcId);
        String taken;
        if (existing != null && failOnExisting && !action.equals("Ignore")) {
            throw new Failure("TargetExists", type + " " + targetId + " exists on the gateway");
        } else if (existing == null && failOnNew && !action.equals("Ignore")) {
            throw new Failure("TargetNotFound", type + " " + targetId + " is not on the gateway");
        } else if (action.equals("Ignore") || (action.equals("Delete") && existing == null)) {
            taken = "Ignored";
        } else if (action.equals("Delete")) {
            working.getDocumentElement().removeChild(existing);
            taken = "Deleted";
        } else if (action.equals("AlwaysCreateNew")) {
            targetId = UUID.randomUUID().toString().replace("-", "");
            put(object, type, srcId, targetId, null);
            taken = "CreatedNew";
        } else if (action.equals("NewOrExisting") || action.equals("NewOrUpdate")) {
            boolean update = action.equals("NewOrUpdate") && object != null;
            if (existing == null || update) put(object, type, srcId, targetId, existing);
            taken = existing == null ? "CreatedNew" : update ? "UpdatedExisting" : "UsedExisting";
        } else {
            throw new Failure("InvalidMapping", "Unknown action " + action);
        }
        ids.put(srcId, targetId);
        mapping.setAttribute("targetId", targetId);
        mapping.setAttribute("actionTaken", taken);
    }

    /** Puts a copy of the bundle's object, with the target id and the folder its folder mapping points at. */
    private void put(Element object, String type, String srcId, String targetId, Element existing) throws Failure {
        if (object == null) throw new Failure("InvalidMapping", "The bundle holds no " + type + " " + srcId);
        Element copy = (Element) working.importNode(object, true);
        copy.setAttribute("id", targetId);
        Element holder = GatewayStandIn.holder(copy, "folderId");
        if (holder != null) {
            String folderId = ids.getOrDefault(holder.getAttribute("folderId"), holder.getAttribute("folderId"));
            holder.setAttribute("folderId", folderId);
            if (GatewayStandIn.find(working, "Folder", folderId) == null) {
                throw new Failure("FolderNotFound", "No folder " + folderId + " for " + type + " " + srcId);
            }
        }
        NodeList texts = copy.getElementsByTagNameNS(GatewayStandIn.NS, "PolicyText");
        for (int i = 0; i < texts.getLength(); i++) {
            String text = texts.item(i).getTextContent();
            for (Map.Entry<String, String> id : ids.entrySet()) text = text.replace(id.getKey(), id.getValue());
            texts.item(i).setTextContent(text);
        }
        if (existing == null) working.getDocumentElement().appendChild(copy);
        else working.getDocumentElement().replaceChild(copy, existing);
    }

    private static Element firstElement(Element parent) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }
}
