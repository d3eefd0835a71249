/*
 * Parses a choice group from a DOM node's children and exposes each matched node as a lazily built
 * referent. The first findNext call scans forward from a start sibling, adds matching siblings to
 * the inherited nodes list, sizes items to match and sets useNodes, so later calls reuse the
 * cached result. getReferent then wraps each collected node, or the node's own child at that
 * index, in a VariantMember on first access. parseChoice tries the type's members in order through
 * RepeatGroup or ElementMapper cursors.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collection delegate for a choice group belonging to an element,
 * as opposed to a parsed element.
 */
final class ChoiceGroup extends XmlSourceCollection {
    /**
     * The child name becomes matchName, which findNext compares against sibling names when the
     * type has the extra flag set.
     */
    ChoiceGroup(Node node, ElementType type, boolean nullable, String child) {
        super(node, type);
        this.hasChildList = nullable;
        if (this.hasChildList) {
            this.childNodes = this.node.getChildNodes();
        }
        this.name = this.node.getNodeName();
        this.matchName = child;
    }

    ChoiceGroup(Node node, ElementType type, boolean nullable) {
        super(node, type);
        this.hasChildList = nullable;
        if (this.hasChildList) {
            this.childNodes = this.node.getChildNodes();
        }
        this.name = this.node.getNodeName();
        this.matchName = null;
    }

    public final int getSize() {
        // Until findNext has collected nodes, the size comes from the superclass.
        if (!this.useNodes) return super.getSize();
        return this.items.size();
    }

    public final Referent getReferent(int index) {
        if (index < 0) {
            throw new RimuError(2802, 1,
                    (new StringBuffer()).append("Invalid Index ").append(index).append(" (too low) in ").append(
                            this.type.name).toString());
        }
        if (index >= this.getSize()) {
            throw new RimuError(2801, 1,
                    (new StringBuffer()).append("Invalid Index ").append(index).append(" (too high) in ").append(
                            this.type.name).toString());
        }
        // A slot stays null until its first access, so each VariantMember is built once and then
        // reused.
        if (this.items.get(index) == null) {
            Node targetCandidate = null;
            if (this.useNodes) {
                targetCandidate = (Node) this.nodes.get(index);
            } else if (index < this.childNodes.getLength()) {
                targetCandidate = this.childNodes.item(index);
            }
            this.items.set(index,
                    new VariantMember(this.type, this.node, targetCandidate));
        }
        return (((NodeSource) this.items.get(index)).asReferent());

    }

    public final Node findNext(BooleanFlag match, Node startAfter) {
        if (this.useNodes) {
            // Repeat calls report success and return the last collected node, or null if none was
            // collected.
            match.flag = true;
            if (this.nodes.size() == 0) return null;
            return (Node) this.nodes.get(this.nodes.size() - 1);
        }
        // The flag is set before scanning, so even a failed scan makes later calls take the cached
        // path.
        this.useNodes = true;
        this.type.isWildcard();
        Node nextSibling = nextMatching(startAfter, true);
        if (this.type.extra) {
            // In extra mode, only the unbroken run of siblings named matchName is collected.
            while ((nextSibling != null) && nextSibling.getNodeName().equals(this.matchName)) {
                this.nodes.add(nextSibling);
                nextSibling = nextSibling(nextSibling);
            }
        } else {
            while (nextSibling != null) {
                String siblingName = nextSibling.getNodeName();
                // A sibling whose name is not a direct member of the type is tried as a nested
                // choice.
                if (this.type.getChild(siblingName) == null) {
                    BooleanFlag parsed = new BooleanFlag();
                    Node afterChoice = parseChoice(parsed, nextSibling);
                    if (parsed.flag) {
                        this.nodes.add(nextSibling);
                        nextSibling = afterChoice;
                        if (nextSibling != null) {
                            nextSibling = nextMatching(nextSibling, true);
                        }
                    } else if (this.type.nullable) {
                        this.initItems(this.nodes.size());
                        match.flag = true;
                        return nextSibling;
                    } else {
                        match.flag = false;
                        return null;
                    }
                } else {
                    this.nodes.add(nextSibling);
                    nextSibling = nextSibling(nextSibling);
                    int idx = this.type.indexOf2(siblingName);
                    // Members flagged by isRequiredAt skip forward to the next sibling with the
                    // same name.
                    if (this.type.isRequiredAt(idx)) {
                        nextSibling = nextNamed(nextSibling, siblingName);
                    }
                }
            }
        }
        this.initItems(this.nodes.size());
        match.flag = true;
        return nextSibling;
    }

    protected final Node parseChoice(BooleanFlag parsed, Node rootSearchAt) {
        parsed.flag = false;
        int memberSize = this.type.getSize();
        // Only members flagged by isNullableAt are tried, and the first success wins. If none
        // matches, parsed stays false and the start node is returned unchanged.
        for (int j = 0; j < memberSize; j++) {
            if (!this.type.isNullableAt(j)) continue;
            ElementType candidate = this.type.getElementAt(j);
            NodeCursor fini;
            if (this.type.isRequiredAt(j)) {
                fini = new RepeatGroup(this.node, candidate);
            } else {
                fini = new ElementMapper(this.node, candidate);
            }
            Node hasTargetNode = fini.findNext(parsed, rootSearchAt);
            if (parsed.flag) return hasTargetNode;
        }
        return rootSearchAt;
    }

    protected String matchName;
    protected NodeList childNodes;
    protected boolean hasChildList;
}
