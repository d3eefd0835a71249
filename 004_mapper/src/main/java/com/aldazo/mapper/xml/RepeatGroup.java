package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Node;

/**
 * Collection delegate for a repeat group belonging to an
 * element, as opposed to a parsed element.
 */
final class RepeatGroup extends XmlSourceCollection {
    private Node afterGroup;

    RepeatGroup(Node node, ElementType type) {
        super(node, type);
    }

    // -----------------------------------------------------------------
    // Contextual Methods for finding sibling (parse + generate)

    /**
     * Implements finding of a repeat sequence group in a Xml document
     *
     * @param match      Set to true if at least one repetition was found
     * @param startAfter Node to start the search at
     * @return Node representing item following last item in the repeat group
     */
    public final Node findNext(BooleanFlag match, Node startAfter) {
        if (useNodes) {
            match.flag = true;
            if (this.nodes.size() == 0) return null;
            return afterGroup;
        }
        match.flag = false;
        useNodes = true;
        BooleanFlag ok = new BooleanFlag(true);
        Node startSearchAt = startAfter;
        while ((startAfter != null) && ok.flag) {
            ElementMapper repeatElement = new ElementMapper(this.node, this.type);
            Node foundNode = repeatElement.findNext(ok, startAfter);
            if (!ok.flag) continue;
            this.items.add(repeatElement);
            this.nodes.add(startAfter);
            startAfter = foundNode;
        }
        match.flag = !(this.items.size() == 0);
        afterGroup = startAfter;
        return startAfter;
    }

    /**
     * Return the Context corresponding to the repeated item at
     * index. The group must have been parsed first.
     *
     * @param index Integer index of item
     * @return Context corresponding to item
     * @see ElementMapper
     */
    public final Referent getReferent(int index) {
        if (!useNodes) {
            throw new RimuError(2785, 1,
                    (new StringBuffer()).append("Must parse (").append(this.name).append(
                            ") before attempting to retrieve child").toString());
        }
        if (index < 0) {
            throw new RimuError(2786, 1,
                    (new StringBuffer()).append("Invalid index ").append(index).append(
                            " (too low) in repeating sequence" + " group ").append(this.type.name).toString());
        }
        if (index >= this.getSize()) {
            throw new RimuError(2787, 1,
                    (new StringBuffer()).append("Invalid index ").append(index).append(
                            " (too high) in repeating sequence group ").append(this.type.name).toString());
        }
        return ((NodeSource) this.items.get(index)).asReferent();
    }

    public final int getSize() {
        return this.items.size();
    }
}
