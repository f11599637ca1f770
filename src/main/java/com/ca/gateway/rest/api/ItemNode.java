/*
 * In-memory tree of named, typed items. The constructor adds each node to its parent's child list,
 * so a tree is built just by creating nodes from the top down. Nodes can be found by id with a
 * depth-first search, or by a path of names below the root.
 */
package com.ca.gateway.rest.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A node of the gateway's tree of folders, services and policies.
 */
public class ItemNode {
    private final String id;
    private final String name;
    private final String type;
    private final ItemNode parent;
    private final List<ItemNode> childItems = new ArrayList<>();

    public ItemNode(String id, String name, String type, ItemNode parent) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.parent = parent;
        if (parent != null) {
            // Registering here keeps children in creation order. Because parent is final, a node
            // cannot be moved later.
            parent.childItems.add(this);
        }
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
    public List<ItemNode> getChildItems() { return childItems; }

    public boolean isLeaf() {
        return childItems.isEmpty();
    }

    /** The names from below the root down to this node. */
    public String[] getNodePath() {
        List<String> path = new ArrayList<>();
        // The root's name is left out because the loop stops at the node with no parent. For root
        // > A > B, node B gives [A, B].
        for (ItemNode n = this; n.parent != null; n = n.parent) {
            path.add(0, n.name);
        }
        return path.toArray(new String[0]);
    }

    /** The nodes of the type that stand at the path below the root. */
    public static List<ItemNode> findNodeByPath(ItemNode root, String[] path, String type) {
        // Sibling names can repeat, so each level keeps every match. Path [A, B] collects every
        // child named B of every child named A, and an empty path returns just the root.
        List<ItemNode> level = new ArrayList<>(Arrays.asList(root));
        for (String element : path) {
            List<ItemNode> next = new ArrayList<>();
            for (ItemNode n : level) {
                for (ItemNode c : n.childItems) {
                    if (c.name.equals(element)) next.add(c);
                }
            }
            level = next;
        }
        // A null type keeps all matches. Otherwise nodes whose type differs are dropped after the
        // walk.
        level.removeIf(n -> type != null && !type.equals(n.type));
        return level;
    }

    public static ItemNode getNodeById(ItemNode root, String id) {
        // Depth-first, and the first match wins. Each node's id must be non-null, or equals
        // throws.
        if (root.id.equals(id)) return root;
        for (ItemNode c : root.childItems) {
            ItemNode found = getNodeById(c, id);
            if (found != null) return found;
        }
        return null;
    }
}
