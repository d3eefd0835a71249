package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Node;

/**
 * Implement a collection of children used to template
 * XML output.
 */
final class VariantCollection extends XmlTargetCollection {
    VariantCollection(Node node, ElementType type, StringBuffer namespace) {
        super(node, type, namespace);
        this.variantName = null;
    }

    VariantCollection(Node node, ElementType type, String name, StringBuffer namespace) {
        super(node, type, namespace);
        this.variantName = name;
    }

    public final Referent getReferent(int idx) {
        return referentAt(idx);
    }

    public final String getName() {
        return super.schema.name;
    }

    /**
     * Return the Context corresponding to the repeated item
     * at <code>idx</code>, either from the cache or by creating
     * a new Context.
     * <p/>
     * Note that since the child does not really exist, we need to instantiate
     * a Node when we create a new Context...
     * <p/>
     * MODE
     * Both parsing and generating (node created if necessary)
     *
     * @param idx Integer index of item
     * @return Context corresponding to item at slot
     * @throws RimuError if idx is negative
     */
    public final Referent referentAt(int idx) {
        XmlCollection elementStore;
        if (idx < 0) {
            throw new RimuError(2799, 1,
                    (new StringBuffer()).append("Invalid Index ").append(idx).append(" (too low) in ").append(
                            super.schema.name).toString());
        }
        String elemName = super.schema.extra ? this.variantName : "C__Unknown_Variant__";
        for (int current = getSize(); idx >= current; current = getSize()) {
            Node anchorPoint, targetNode;
            BooleanFlag matchFound = new BooleanFlag();
            if (current != 0) {
                anchorPoint = super.parent.nodeFrom(super.position + 1, matchFound);
            } else {
                anchorPoint = super.parent.nodeFrom(super.position, matchFound);
            }
            targetNode = createElement2(elemName, this.node, anchorPoint);
            if (super.schema.extra) {
                elementStore =
                        (XmlCollection)new XsiTypeContext(targetNode, super.schema, super.namespace);
            } else {
                elementStore =
                        (XmlCollection)new XmlTargetVariantContext(targetNode, super.schema, super.namespace);
            }
            elementStore.setParent(this, current);
            elementStore.setOptional(super.optional);
            super.items.add(elementStore);
        }
        return (((NodeSource)super.items.get(idx)).asReferent());
    }

    protected String variantName;
}
