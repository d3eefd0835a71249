package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.util.ArrayList;

abstract class AbstractNodeMapper extends XmlNodeContext implements NodeSource, NodeCursor {
    /** Whether we've parsed all our children or not */
    protected boolean complete;

    /** The structural information for this mapper */
    protected ElementType structure;

    /** The Referents of our children */
    protected ArrayList childReferents;

    /** The XML nodes of our children */
    protected org.w3c.dom.Node[] children;

    /** A blank mapper */
    AbstractNodeMapper() {
        complete = false;
        childReferents = new ArrayList();
    }

    /** Creates a new NodeMapper */
    AbstractNodeMapper(org.w3c.dom.Node node, ElementType structure) {
        super(node);
        complete = false;
        this.structure = structure;
        childReferents = new ArrayList();
    }

    /** Gets our node */
    public final org.w3c.dom.Node getFirstNode() {
        return super.node;
    }

    /** Returns this source as a Referent */
    public final Referent asReferent() {
        return this;
    }

    /** Gets our Monikers */
    public final MonikerEnum getMonikers() {
        return new MonikerIterator(structure);
    }

    /** Finds the next node from this source */
    public abstract org.w3c.dom.Node findNext(BooleanFlag ok, org.w3c.dom.Node node);

    /** Gets a child's node */
    public final org.w3c.dom.Node childAt(int index) {
        if (index < 0) {
            throw new RimuError(2756, "Invalid Index (too low) when getting source node");
        }

        if (complete) {
            if (index >= children.length) {
                throw new RimuError(2757, "Invalid Index (too high) when getting source node");
            }

            return children[index];
        }

        if (index >= childReferents.size()) {
            throw new RimuError(2758, "InvalidIndex (too high) when getting source node");
        }

        if (childReferents.get(index) != null) {
            return ((NodeSource) childReferents.get(index)).getFirstNode();
        }

        return null;
    }

    /** Gets the next sibling of the node */
    public final org.w3c.dom.Node nextSibling(org.w3c.dom.Node node) {
        return nextMatching(node.getNextSibling(), true);
    }

    /** Gets the first element (or, if asked for, non-blank text node) from the specified node and its siblings */
    public final org.w3c.dom.Node nextMatching(org.w3c.dom.Node node, boolean parseWhitespace) {
        for (; ((node != null) &&
                (
                !(node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) &&
                !((node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) &&
                (parseWhitespace && (node.getNodeValue().trim().length() != 0)))
                ));
                node = node.getNextSibling()) {
        }

        return node;
    }

    /** Skips the nodes with the given name */
    public final org.w3c.dom.Node nextNamed(org.w3c.dom.Node node, String name) {
        for (; ((node != null) &&
                (node.getNodeName().compareTo(name) == 0));
                node = nextSibling(node)) {
            //empty
        }

        return node;
    }

    /** Initializes enough room so we can map all our children */
    public final void initItems(int size) {
        childReferents.ensureCapacity(size);

        for (int index = childReferents.size(); index < size; index++) {
            childReferents.add(null);
        }
    }

    /** Clears all our mapped items */
    public final void clearItems() {
        for (int index = 0; index < childReferents.size(); index++) {
            childReferents.set(index, null);
        }
    }

    /** Gets the index of the child with the specified name */
    public final int getIndex(String name) {
        return structure.indexOf2(name);
    }
}
