/*
 * Read-only collection over XML source nodes that addresses children in one of two ways. When
 * useNodes is true it reads DOM nodes directly from nodes; otherwise it goes through NodeSource
 * entries in items. initItems sizes items with null slots, which childAt and getFirstNode skip,
 * and getIndex maps a child name to its slot through the element type. Sibling helpers walk DOM
 * siblings and skip blank text. clear, append and removeAt always throw RimuError 3999.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class XmlSourceCollection extends NodeCollection implements NodeSource, NodeCursor {

    protected String name;

    protected ElementType type;

    protected boolean useNodes = false;

    protected ArrayList nodes = new ArrayList ();

    protected ArrayList items = new ArrayList ();

    XmlSourceCollection (Node n, ElementType t) {
	super (n);
	type = t;
    }

    public final Referent asReferent () {
	return this;
    }

    public abstract Node findNext (BooleanFlag flag, Node node);

    public final String getName () {
	return name;
    }

    /**
     * Serializes each node in nodes as XML, without a document type or declaration, and
     * concatenates them in list order. Nodes that are not Elements are skipped through the caught
     * cast, and an IOException yields "".
     */
    public final String getEncodedValue () {
	try {
	    Iterator it = nodes.iterator ();
	    CharArrayWriter w = new CharArrayWriter ();
	    OutputFormat output = new OutputFormat ();
	    output.setOmitDocumentType (true);
	    output.setOmitXMLDeclaration (true);
	    BaseMarkupSerializer s = new XMLSerializer (w, output);

	    while (it.hasNext ()) {
		try {
		    s.serialize ((Element) it.next ());
		} catch (ClassCastException e) { }
	    }

	    return w.toString ();

	} catch (IOException e) {
	    return "";
	}
    }

    public final int getSupportedOperations () {
	return 0;
    }

    public final void clear () {
	throw new RimuError (3999, "Unexpected call to XMLSourceCollectionImpl.clear()", 1);
    }

    public final Referent append () {
	throw new RimuError (3999, "Unexpected call to XMLSourceCollectionImpl.append()", 1);
    }

    public final void removeAt (int n) {
	throw new RimuError (3999, "Unexpected call to XMLSourceCollectionImpl.removeAt()", 1);
    }

    public int getSize () {
	return 0;
    }

    public final Node childAt (int num) {
	if (num < 0) throw new RimuError (2756, "Invalid Index (too low) when getting source node");

	if (useNodes) {
	    if (num >= nodes.size ()) throw new RimuError (2757, "Invalid Index (too high) when getting source node");
	    return (Node) nodes.get (num);

	} else {
	    if (num >= items.size ())
		throw new RimuError (2758, "InvalidIndex (too high) when getting source node");

	    // A slot that initItems left null gives null rather than an error.
	    if (items.get (num) != null) {
		return ((NodeSource) items.get (num)).getFirstNode ();
	    }
	}

	return null;
    }

    public final Node nextSibling (Node first) {
	return nextMatching (first.getNextSibling (), true);
    }

    public final Node nextMatching (Node first, boolean acceptText) {
	short t;

	for (Node node = first; node != null; node = node.getNextSibling ()) {
	    t = node.getNodeType ();
	    // A text node counts only when acceptText is set and its value is not all whitespace, so
	    // indentation between elements is skipped.
	    if (t == Node.ELEMENT_NODE || (t == Node.TEXT_NODE && acceptText && node.getNodeValue ().trim ().length () != 0)) {
		return node;
	    }
	}

	return null;
    }

    public final Node getFirstNode () {
	int len = items.size ();

	for (int i = 0; i < len; ++i) {
	    if (items.get (i) != null) {
		return ((NodeSource) items.get (i)).getFirstNode ();
	    }
	}

	return null;
    }

    public final Node nextNamed (Node first, String name) {

	Node node = first;
	// Skips the run of following siblings that share the given name and returns the first node
	// with a different name, or null. For siblings a, a, b with name "a", starting at the first a
	// gives b.
	while (node != null && node.getNodeName ().compareTo (name) == 0) {
	    node = nextSibling (node);
	}

	return node;
    }

    public final void initItems (int size) {
	// Fills every slot with null so callers can set and get by index up to size - 1.
	items = new ArrayList (size);

	for (int i = 0; i < size; ++i) {
	    items.add (null);
	}
    }

    public final void clearItems () {
	// Keeps the list size and only nulls the slots.
	for (int i = 0; i < items.size (); ++i) {
	    items.set (i, null);
	}
    }

    public final int getIndex (String name) {
	// Returns -1 when there is no element type, just as for an unknown name.
	if (type == null) return -1;
	return type.indexOf2 (name);
    }
}
