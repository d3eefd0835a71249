package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Element;

/** Maps Referents whose Nodes are XML Attributes */
final class AttributeMapper extends AbstractNodeMapper {
    /** Creates a new AttributeMapper */
    AttributeMapper(org.w3c.dom.Node node, ElementType structure) {
        super(node, structure);
    }

    /** Gets the referent with the specified moniker */
    public final Referent getReferent(Moniker moniker) {
        return getAttributeReferent(moniker);
    }

    /** Gets our number of children */
    public final int getChildCount() {
        return 0;
    }

    /** Checks if an optional field exists */
    public final boolean optionalFieldExists(Moniker moniker) {
        String monikerStr = moniker.toString();

        if (monikerStr.compareTo("#EmptyExists") == 0) {
            return true;
        }

        if (super.structure.getAttribute(monikerStr) != null) {
            String attrName = DomUtil.stripPrefix(monikerStr, this.node);

            return (node.getAttributes().getNamedItem(attrName) != null);
        }

        return false;
    }

    /** Finds the next node from this source */
    public final org.w3c.dom.Node findNext(BooleanFlag ok, org.w3c.dom.Node node) {
        ok.flag = true;
        super.complete = true;

        return node;
    }

    /** Gets the attribute referent with the specified moniker */
    public final Referent getAttributeReferent(Moniker moniker) {
        String monikerStr = moniker.toString();

        //we may be checking if the attribute exists
        if (monikerStr.compareTo("#EmptyExists") == 0) {
            return new EmptyReferent(this.node);
        }

        if (this.node == null) {
            throw new RimuError(2750, 1, "Empty node \"" + this.structure.name + "\" does not exist");
        }

        NodeSpec attr = super.structure.getAttribute(monikerStr);

        String attrName = DomUtil.stripPrefix(monikerStr, this.node);
        org.w3c.dom.Node valueNode = node.getAttributes().getNamedItem(attrName);

        /* If there are no attributes at all on the node, the AttributeList will not contain
           the name of this attribute.  We will add it here
           */
        if (valueNode == null) {
            if (attr.label.length() == 0) {
                if (attr.optional) {
                    throw new RimuError(2751, 1,
                        "Could not find required attribute \"" + attrName + "\" of " +
                        this.node.getNodeName());
                } else {
                    throw new RimuError(2752, 0,
                        "Could not find optional attribute \"" + attrName + "\" of " +
                        this.node.getNodeName());
                }
            } else {
                ((Element) this.node).setAttribute(attrName, attr.label);
                valueNode = node.getAttributes().getNamedItem(attrName);
            }
        }

        return new NodeValueReferent(NodeValueReferent.mapType(attr.index), valueNode, null);
    }

    /** Gets the name of our type (Element Type) */
    public final String getTypeName() {
        return super.getName();
    }

    /** Gets our size (Number of Attributes) */
    public final int getSize() {
        return getChildCount();
    }
}
