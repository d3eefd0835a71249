/*
 * Output-side collection of variant elements that grows on demand: asking for an index past the
 * end appends placeholder elements under the node, each wrapped in an optional ElementContext,
 * until that index exists.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Node;

/**
 * Used to implement mapped variant format
 */
final class NamedChoiceCollection extends XmlTargetCollection {
    NamedChoiceCollection(Node node, String child, ElementType type,
                          StringBuffer namespace) {
        super(node, type, namespace);
        // Occurrence markers are removed from the child name before getName reports it.
        this.elementName = DomUtil.stripOccurrence(child);
    }

    public final Referent getReferent(int idx) {
        return referentAt(idx);
    }

    public final String getName() {
        return this.elementName;
    }

    public final Referent referentAt(int index) {
        if (index < 0) {
            throw new RimuError(2798, 1,
                    (new StringBuffer()).append("Invalid Index ").append(index).append(
                            " (too low) in output sequence repeating group ").append(
                            super.schema.name).toString());
        }
        // Each pass appends one item, so with an empty collection and index 2 the loop creates
        // items 0, 1 and 2 and then returns the last one.
        for (int current = this.getSize(); index >= current; current = this.getSize()) {
            AbstractContext elementStore;
            Node anchorPoint = null;
            // Later items are anchored at the sibling after the previous item's node; the first
            // item asks the parent collection for a node at this collection's position.
            if (current != 0) {
                // Use cached pointer to previous referent's node
                elementStore = (AbstractContext)this.items.get(current - 1);
                anchorPoint = ((ElementContext)elementStore).getReplacedNode().getNextSibling();

            } else {
                BooleanFlag matchFound = new BooleanFlag();
                anchorPoint = super.parent.nodeFrom(super.position, matchFound);
            }
            Node targetNode = createElement2("C__Unknown_Variant__", this.node, anchorPoint);
            elementStore = new ElementContext(this.node, super.schema, targetNode, namespace);
            // Each new item records this collection and its own index as its parent link, and is
            // marked optional.
            elementStore.setParent(this, current);
            elementStore.setOptional(true);
            super.items.add(elementStore);
        }
        return (((NodeSource)super.items.get(index)).asReferent());
    }

    protected String elementName;
}
