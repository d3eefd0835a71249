package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection delegate for the child elements of a node that share
 * one name.
 */
final class SequenceGroup extends XmlSourceCollection {
    SequenceGroup(Node node, String name, ElementType type) {
        this(node, name, type, false);
    }

    SequenceGroup(Node node, String name, ElementType type, boolean nullable) {
        super(node, type);
        this.deferred = nullable;
        this.name = name;

        if (!this.deferred) {
            collectChildren();
            initItems(this.getSize());
        }
    }

    public final int getSize() {
        return this.nodes.size();
    }

    // -----------------------------------------------------------------
    // Contextual Methods for finding sibling (parse + generate)

    /**
     * Return the Context corresponding to the repeated item at
     * index, creating and caching it on first access.
     */
    public final Referent getReferent(int index) {
        if (index < 0) {
            throw new RimuError(2753, 1,
                    (new StringBuffer()).append("Invalid Index ").append(index).append(" (too low) in ").append(
                            this.type.name).toString());
        }
        if (index >= this.getSize()) {
            throw new RimuError(2754, 1,
                    (new StringBuffer()).append("Invalid Index ").append(index).append(" (too high) in ").append(
                            this.type.name).toString());
        }
        if (this.items.get(index) == null) {
            Node node = (Node) this.nodes.get(index);
            if (this.type.occurrence == 3) {
                this.items.set(index, new AttributeMapper(node, this.type));
            } else {
                this.items.set(index, new ElementMapper(node, this.type));
            }
        }
        return ((NodeSource) this.items.get(index)).asReferent();
    }

    /**
     * Collect the given node and the directly following siblings
     * with the same name.
     *
     * @param match Flag to indicate if the search succeeded or not
     * @param root  First node of the group
     * @return Node following the last item of the group
     */
    public final Node findNext(BooleanFlag match, Node root) {
        if (useNodes) {
            match.flag = true;
            if (this.nodes.size() == 0) return null;
            return ((Node) (this.nodes.get(this.nodes.size() - 1)));
        }
        match.flag = false;
        if (!deferred) {
            match.flag = true;
            return null;
        }
        useNodes = true;
        if (root == null) {
            match.flag = true;
            return root;
        }
        // Loop through siblings to find the matching nodes
        this.nodes.add(root);
        Node nextSibling = nextSibling(root);
        while ((nextSibling != null) && (this.name.compareTo(nextSibling.getNodeName()) == 0)) {
            this.nodes.add(nextSibling);
            nextSibling = nextSibling(nextSibling);
        }
        initItems(this.nodes.size());
        match.flag = true;
        return nextSibling;
    }

    protected final void collectChildren() {
        try {
            if (DomUtil.isElement(this.node)) {
                Element element = (Element) this.node;
                NodeList tagList = element.getElementsByTagName(this.name);
                int tagCount = tagList.getLength();
                for (int tag = 0; tag < tagCount; tag++) {
                    Node child = tagList.item(tag);
                    if (child.getParentNode() == this.node) {
                        this.nodes.add(child);
                    }
                }
            }
        } catch (Throwable somethingUnspecified) {
            // Failures while collecting children are ignored
        }
    }

    // -----------------------------------------------------------------
    // True if the children are collected by findNext instead of the constructor
    protected boolean deferred;
}
