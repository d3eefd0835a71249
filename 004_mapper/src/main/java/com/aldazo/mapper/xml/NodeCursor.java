package com.aldazo.mapper.xml;

import org.w3c.dom.Node;

/**
 * This interface is used for searching through an Xml document using
 * schema specified by an ElementType
 */
interface NodeCursor {
    /**
     * Find the next Node, reporting the outcome through a match flag.
     *
     * @param match Set to true if the search succeeded, set to false
     * otherwise.
     * @param startSearchAt The location where the search begins
     * @return Location of next position to search, may be null.
     */
    abstract public Node findNext(BooleanFlag match, Node startSearchAt);


    abstract public Node nextMatching(Node startSearchAt, boolean family);

    abstract public Node nextNamed(Node startSearchAt, String name);

    abstract public Node nextSibling(Node startSearchAt);

    /**
     * @param index The index of this child element.
     * @return The node corresponding to this element's index.
     */
    abstract public Node childAt(int index);
}
