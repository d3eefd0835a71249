/*
 * Contract shared by XML collections for resolving members by name or index, locating DOM nodes by
 * position, linking to a parent collection and creating elements.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;

import org.w3c.dom.Node;

/**
 * Basic operations that must be supported by collections of
 * Xml elements and fields.
 */
public interface XmlCollection {
    abstract public Referent lookupReferent(Moniker name);

    abstract public Referent referentAt(int index);

    /**
     * Returns a node for a position and reports through the flag whether one matched.
     */
    abstract public Node nodeFrom(int i, BooleanFlag match);

    abstract public void reset();

    abstract public void setParent(XmlCollection xmlCollectionImpl, int i);

    abstract public XmlCollection getParent();

    abstract public long getPosition();

    abstract public void setOptional(boolean z);

    abstract public boolean isOptional();

    abstract public Node createElement2(String string, Node node, Node node2);
}
