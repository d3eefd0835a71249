package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Node;

/**
 * Collection delegate to wrap elements associated with
 * xsd:sequence group
 */
final class NamedSequenceCollection extends XmlTargetCollection {
    protected String elementName;

    NamedSequenceCollection(Node node, String child, ElementType type,
                            StringBuffer namespace) {
        super(node, type, namespace);
        this.elementName = DomUtil.stripOccurrence(child);
    }

    /**
     * MODE
     * Both parsing and generating (node created if necessary)
     *
     * @param idx Integer index of item
     * @return Context corresponding to item
     */
    public final Referent getReferent(int idx) {
        return referentAt(idx);
    }

    public final String getName() {
        return this.elementName;
    }

    /**
     * Return the Context corresponding to the repeated item at
     * index, creating the missing items and their elements.
     * <p/>
     * MODE
     * Both parsing and generating (node created if necessary)
     *
     * @param index Integer index of item
     * @return Context corresponding to item
     */
    public final Referent referentAt(int index) {
        if (index < 0) {
            throw new RimuError(2791, 1,
                    (new StringBuffer()).append("Invalid Index ").append(index).append(" (too low) in ").append(
                            super.schema.name).toString());
        }
        for (int current = this.getSize(); index >= current; current = this.getSize()) {
            NodeSource elementTarget = null;
            XmlCollection elementStore;
            Node anchorPoint = null;
            if (current != 0) {
                // Use cached pointer to previous referent's node
                elementTarget = (NodeSource)this.items.get(current - 1);
                anchorPoint = elementTarget.getFirstNode().getNextSibling();
            } else {
                BooleanFlag matchFound = new BooleanFlag();
                anchorPoint = super.parent.nodeFrom(super.position, matchFound);
            }
            Node targetNode = createElement2(this.elementName, this.node, anchorPoint);
            if (super.schema.occurrence == 3) {
                elementStore =
                        (XmlCollection)new AttributesContext(targetNode, super.schema,
                                super.namespace);
            } else {
                elementStore =
                        (XmlCollection)new ElementContext(targetNode, super.schema, super.namespace);
            }
            elementStore.setParent(this, current);
            elementStore.setOptional(super.optional);
            super.items.add(elementStore);
        }
        return (((NodeSource)super.items.get(index)).asReferent());
    }

}
