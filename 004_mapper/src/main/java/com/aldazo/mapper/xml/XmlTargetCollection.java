package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract base class for collections of output elements. Each
 * index corresponds to a unique Context, created on demand
 * together with its Xml element.
 */
abstract class XmlTargetCollection extends NodeCollection implements NodeSource, XmlCollection {
    /** Integer offset of this collection within its parent */
    protected int position;

    /**
     * Handle value-to-referent mapping by caching all values using
     * a parallel list
     */
    protected ArrayList items = new ArrayList();

    /**
     * Namespace URI used when creating elements for
     * this collection
     */
    protected StringBuffer namespace = null;

    /** This is the parent of the collection */
    protected XmlCollection parent;

    /** Represents fact that collection is optional */
    protected boolean optional = false;
    protected ElementType schema;

    XmlTargetCollection(Node node, ElementType type, StringBuffer namespace) {
        super(node);
        this.schema = type;
        this.namespace = namespace;
    }

    // --------------------------------------------------------------------------
    // ElementCollectionInterface Methods

    public final Referent asReferent() {
        return this;
    }

    public final int getSize() {
        return this.items.size();
    }

    public final String getEncodedValue() {
        try {
            CharArrayWriter stream = new CharArrayWriter();
            OutputFormat options = new OutputFormat();
            options.setOmitDocumentType(true);
            options.setOmitXMLDeclaration(true);
            BaseMarkupSerializer serializer = new XMLSerializer(stream, options);
            Iterator walker = this.items.iterator();
            while (walker.hasNext()) {
                NodeSource child = (NodeSource) walker.next();
                if (child != null) {
                    try {
                        serializer.serialize((Element)child.getFirstNode());
                    } catch (ClassCastException classFail) {
                        // Do nothing
                    }
                }
            }

            return stream.toString();
        } catch (IOException exc) {
            return "";
        }
    }
    // --------------------------------------------------------------------------
    // ElementCollectionInterface Methods

    public final int getSupportedOperations() {
        return 0;
    }

    public final void clear() {
        throw new RimuError(3999,
                "Unexpected call to XMLTargetCollectionImpl.clear()", 1);
    }

    public final Referent append() {
        throw new RimuError(3999,
                "Unexpected call to XMLTargetCollectionImpl.append()", 1);
    }

    public final void removeAt(int index) {
        throw new RimuError(3999,
                "Unexpected call to XMLTargetCollectionImpl.removeAt()", 1);
    }

    public final Referent lookupReferent(Moniker name) {
        // Default does nothing
        return null;
    }

    public final Node getFirstNode() {
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            if (this.items.get(i) != null) {
                return ((NodeSource)this.items.get(i)).getFirstNode();
            }
        }
        return null;
    }

    public final Node nodeFrom(int index, BooleanFlag match) {
        for (int i = index; i < this.items.size(); i++) {
            NodeSource target = (NodeSource)this.items.get(i);
            if (target != null) {
                Node result = target.getFirstNode();
                if (result != null) {
                    match.flag = (i == index);
                    return result;
                }
            }
        }
        match.flag = false;
        return null;
    }

    public final void reset() {
        int nodesize = this.items.size();
        for (int i = 0; i < nodesize; i++) {
            XmlCollection target = (XmlCollection)this.items.get(i);
            if (target != null) {
                target.reset();
            }
        }
    }

    // ----------------------------------------------------------------
    // PARENT INTERFACE

    public final void setParent(XmlCollection parent, int index) {
        this.parent = parent;
        this.position = index;
    }

    public final XmlCollection getParent() {
        return this.parent;
    }

    public final long getPosition() {
        return this.position;
    }

    public final void setOptional(boolean optional) {
        this.optional = optional;
    }

    public final boolean isOptional() {
        return this.optional;
    }

    // -----------------------------------------------------------------
    /**
     * Creates an element in this collection's namespace under
     * <code>beforeNode</code>, inserted before <code>afterNode</code>
     * or appended if that is null.
     */
    public final Node createElement2(String name, Node beforeNode, Node afterNode) {
        Document doc = beforeNode.getOwnerDocument();
        Element pattern = doc.createElementNS(this.namespace.toString(), name);
        return (afterNode == null) ? beforeNode.appendChild(pattern)
                : beforeNode.insertBefore(pattern, afterNode);
    }

    public final void initItems(int size) {
        this.items.ensureCapacity(size);
        for (int i = this.items.size(); i < size; i++) {
            this.items.add(null);
        }
    }

    public final void clearItems() {

        for (int i = 0; i < this.items.size(); i++) {
            this.items.set(i, null);
        }
    }

    public final int getIndex(String name) {
        return this.schema.indexOf2(name);
    }


    // -----------------------------------------------------------------
    // Abstract method

    /**
     * Force specialised child classes to implement the referentAt
     * method
     * <p/>
     * MODE
     * Both parsing and generating (node created if necessary)
     *
     * @return A Context object referencing the item at <code>idx</code>.
     */
    public abstract Referent referentAt(int idx);
}
