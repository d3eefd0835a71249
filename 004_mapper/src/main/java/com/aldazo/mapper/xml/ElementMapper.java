/*
 * Lazily maps an XML element's child nodes onto the ordered child positions described by its
 * ElementType, and hands out referents for children, attributes and text. findNext walks the
 * element's DOM children once, matching each node name to a position. Grouped positions go to
 * RepeatGroup, ChoiceGroup or VariantMember cursors, and the first node of each position is
 * recorded in the inherited children array. After a successful walk the complete flag is set, and
 * later calls read children instead of searching the DOM. getChildReferent builds a cursor per
 * position on first request and caches it in childReferents, so repeated requests for a position
 * return the same referent.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Element;

/** Maps Referents whose Nodes are XML Elements */
class ElementMapper extends AbstractNodeMapper {
    /** Creates a new empty ElementMapper */
    ElementMapper() {
        // Leaves node and structure unset and children unallocated; a subclass using it, as
        // XmlDocumentMapper does, must assign both and call initChildren before any parse.
        super();
    }

    /** Creates a new NodeMapper */
    ElementMapper(org.w3c.dom.Node node, ElementType structure) {
        super(node, structure);
        // Sizes the slot arrays before anything can index them; findNext and getChildReferent both
        // index children and childReferents by position number.
        initChildren();
    }

 /** Initialises the mapper's children to be parsed */
    public final void initChildren() {
        int size = super.structure.getSize();
        // initItems only appends null entries, so childReferents ends with at least size slots,
        // one per structure position.
        initItems(size);


        // The array starts all null; a null slot means no node has been matched to that position.
        super.children = new org.w3c.dom.Node[size];
    }

    /** Gets the referent with the specified moniker */
    public final Referent getReferent(Moniker moniker) {
        return getChildReferent(moniker);
    }

    /** Checks if an optional field exists */
    public final boolean optionalFieldExists(Moniker moniker) {
        String monikerStr = moniker.toString();

        // A wildcard moniker ending in "#" is reported as present without consulting the DOM.
        if (monikerStr.endsWith("#")) {
            return true;
        }

        if (monikerStr.compareTo("#PCDATA") == 0) {
            // Text is treated as present unless the structure's occurrence code is 3; with code 3
            // the method falls through and returns false.
            if (super.structure.occurrence != 3) {
                return true;
            }
        } else if ((moniker.getTypeInfo() == 1) &&
                (super.structure.getAttribute(monikerStr) != null)) {
            //check if this moniker is an attribute
            String attrName = DomUtil.stripPrefix(monikerStr, this.node);

            // Presence is tested on the node's own attribute map, using the name
            // DomUtil.stripPrefix derives from the moniker.
            return (node.getAttributes().getNamedItem(attrName) != null);
        } else {
            int index = super.structure.indexOf2(monikerStr);

            // Positions that may be empty, or any position when the structure has text, need a
            // full parse to tell presence; other child elements are checked with a direct DOM
            // search.
            if (super.structure.hasText || super.structure.isNullableAt(index)) {
                BooleanFlag ok = new BooleanFlag();
                // Passing null starts the walk at the first element or non-blank text child; if
                // already complete, this just returns the last recorded node.
                findNext(ok, null);

                if (!ok.flag) {
                    throw new RimuError(2759, 1,
                        "Couldn't parse nodes beneath \"" + node.getNodeName() +
                        "\" when checking if field \"" + monikerStr + "\" exists");
                }

                // A position is present only if the parse recorded a node for it; for a group
                // position that is the group's first node.
                return (super.children[index] != null);
            } else if (DomUtil.isElement(this.node)) {
                return DomUtil.hasChild(monikerStr, this.node);
            }
        }

        return false;
    }

    /** Counts how many children are present (not all will be, as not all
       nodes in the data model are always required) */
    public final int countPresentChildren() {
        // Parses first so every present position has its node recorded; an already complete mapper
        // skips straight to counting.
        if (!complete) {
            BooleanFlag ok = new BooleanFlag();
            findNext(ok, null);

            if (!ok.flag) {
                throw new RimuError(2760, 1,
                    "Couldn't parse nodes beneath \"" + node.getNodeName() +
                    "\" when checking if field \"" + super.structure.name + "\" exists");
            }
        }

        int count = 0;

        for (int index = 0; index < children.length; index++) {
            if (children[index] != null) {
                count++;
            }
        }

        return count;
    }

    /** Finds the next node from this source */
    public final org.w3c.dom.Node findNext(BooleanFlag ok, org.w3c.dom.Node node) {
        ok.flag = false;

        // After a full walk the result is the last non-null recorded node, or null if no position
        // matched, and ok is set true.
        if (complete) {
            ok.flag = true;
            org.w3c.dom.Node lastChild = null;

            for (int index = children.length - 1; index >= 0; index--) {
                lastChild = children[index];

                if (lastChild != null) {
                    break;
                }
            }

            return lastChild;
        }

        NodeCursor newChildSource = null;

        // A null start means parse from the beginning of this element's children, skipping
        // whitespace-only text and any node that is neither an element nor text.
        if (node == null) {
            node = nextMatching(this.node.getFirstChild(), true);
        }

        // An element with no element or non-blank text children returns here with ok still false
        // and complete unchanged.
        if (node == null) {
            return node;
        }

        //get first node, if necesssary to parse
        int maxIndex = super.structure.getSize();
        // index only moves forward, so nodes must appear in the order of the structure's
        // positions; a node cannot be matched to a position already passed.
        int index = 0;

        while (node != null) {
            String name = node.getNodeName();
            BooleanFlag wasIt = new BooleanFlag();
            boolean gottaCreate = false;

            // Advances through positions until one's name equals the node name; when getNameAt
            // sets wasIt, the position is first tried as a nested group.
            while (super.structure.getNameAt(index, wasIt).compareTo(name) != 0) {
                if (wasIt.flag) {
                    //check if this is a nested parse
                    ElementType child = super.structure.getElementAt(index);

                    // Required group positions become a RepeatGroup when the child's contentType
                    // is 2 and a ChoiceGroup otherwise; non-required ones become a VariantMember
                    // starting at the current node.
                    if (super.structure.isRequiredAt(index)) {
                        if (child.contentType == 2) {
                            newChildSource = new RepeatGroup(this.node, child);
                        } else {
                            newChildSource = new ChoiceGroup(this.node, child, false);
                        }
                    } else {
                        //it's optional
                        newChildSource = new VariantMember(child, this.node, node);
                    }

                    //now parse it
                    BooleanFlag parsed1 = new BooleanFlag();

                    // The nested cursor parses from the current node, and its return value is used
                    // as the next node to match at this level.
                    org.w3c.dom.Node parsed2 = newChildSource.findNext(parsed1, node);

                    if (parsed1.flag) {
                        children[index] = node;

                        //we've parsed some nodes, one's left over in this case
                        node = parsed2;
                        // gottaCreate skips the single-node handling below, since the group cursor
                        // has already advanced node and is cached as this position's referent.
                        gottaCreate = true;
                        super.childReferents.set(index, newChildSource);

                        break;
                    }
                }

                // A position for which isRepeatableAt is true may be left empty, so a non-matching
                // node moves on to the next position; any other mismatch fails the whole parse.
                if (super.structure.isRepeatableAt(index)) {
                    index++;

                    // node is non-null inside this loop, so running out of positions succeeds only
                    // for a nullable structure, which returns the unmatched node as left over.
                    if (index >= maxIndex) {
                        //but we're done
                        if (super.structure.nullable || (node == null)) {
                            ok.flag = true;
                            complete = true;

                            return node;
                        }

                        ok.flag = false;

                        return null;
                    }

                    continue;
                }

                ok.flag = false;

                return null;
            }

            // A plain match records the node and moves to its next element or non-blank text
            // sibling; at a required position same-named siblings are then skipped, e.g. children
            // a, a, b under positions a, b record the first a at 0 and b at 1.
            if (!gottaCreate) {
                //ok, we're on our way...
                children[index] = node;

                //now cleaning up...
                node = nextSibling(node);

                //get next node... if we actually parsed a node that's cool...
                if (super.structure.isRequiredAt(index)) {
                    //skip the following nodes with the same name...
                    node = nextNamed(node, name);

                    //though if we're at the end, then it doesn't matter
                    if (node == null) {
                        //but we still need to check if there's any more required nodes
                        index++;

                        // With the input exhausted, every remaining position must be one
                        // isRepeatableAt allows to be empty; the first that is not makes the parse
                        // fail with ok false.
                        for (; index < maxIndex; index++) {
                            if (!super.structure.isRepeatableAt(index)) {
                                //found one!
                                ok.flag = false;

                                return node;
                            }
                        }

                        // Only a successful walk marks the mapper complete, after which findNext,
                        // optionalFieldExists and the referent lookups read children instead of
                        // the DOM.
                        complete = true;
                        ok.flag = true;

                        return node;
                    }
                }
            }

            //right, so we've possibly parsed an optional node, possibly we haven't
            index++;

            // Past the last position, leftover nodes are accepted only by a nullable structure;
            // they are then returned to the caller rather than matched.
            if (index >= maxIndex) {
                if (super.structure.nullable || (node == null)) {
                    ok.flag = true;
                    complete = true;

                    break;
                }

                ok.flag = false;

                return null;
            }
        }

        // Reached when the last node is consumed by a non-required or group position; positions
        // after it stay empty.
        ok.flag = true;
        complete = true;

        return node;
    }

    /** Gets the referent referred by the specified moniker */
    public final Referent getChildReferent(Moniker moniker) {
        if (this.node == null) {
            throw new RimuError(2761, 1,
                "No " + super.structure.name + " node to get child \"" + moniker.toString() + "\" from");
        }

        //see if the child exists yet...
        String monikerStr = moniker.toString();
        boolean wildcard = monikerStr.endsWith("#");
        BooleanFlag isSequence = new BooleanFlag();
        // name is the element name parseOccurrence derives from the moniker, used for DOM
        // searches, while the full moniker string selects the position and attribute.
        String name = DomUtil.parseOccurrence(monikerStr, new Counter(), isSequence);

        org.w3c.dom.Node occurrence = null;
        // -1 means the moniker names no child position, which sends the lookup to the
        // attribute-or-text branch below.
        int index = getIndex(monikerStr);
        ElementType eType = null;

        if (index != -1) {
            eType = super.structure.getElementAt(index);

        }

        NodeSpec attr = super.structure.getAttribute(monikerStr);

        //check if it's not an attribute moniker either.
        if ((index != -1) && (super.structure.contentType != 1) &&
                (attr == null) && !monikerStr.equals("#PCDATA")) {
            //we've already done this, simple case
            if (super.childReferents.get(index) != null) {
                // Cached cursors are returned whatever the moniker type, so the first request for
                // a position fixes the kind of referent all later requests get.
                return ((NodeSource) super.childReferents.get(index)).asReferent();
            }

            //parse if necessary
            if (super.structure.hasText) {
                // For a structure with text, the full walk runs first and must succeed before any
                // child cursor is built.
                BooleanFlag ok = new BooleanFlag();
                findNext(ok, null);

                if (!ok.flag) {
                    throw new RimuError(2765, 1,
                        "Could not parse child nodes of \"" + node.getNodeName() +
                        "\" when looking for \"" + monikerStr + "\"");
                }
            }

            //get the requested referent type
            int returnType = moniker.getTypeInfo();

            // Without an explicit type, a required position gives type 3, a child whose
            // contentType is 4 gives type 4, and anything else gives type 2, a plain ElementMapper
            // or AttributeMapper.
            if (returnType < 0) {
                if (super.structure.isRequiredAt(index)) {
                    returnType = 3;
                } else if (eType.contentType == 4) {
                    returnType = 4;
                } else {
                    returnType = 2;
                }
            }

            NodeCursor src = null;

            switch (returnType) {
                case 2:
                    // Before a full walk the child is found by a direct DOM search by name; after
                    // it, the node recorded for this position is used.
                    if (!complete) {
                        if (DomUtil.isElement(this.node)) {
                            occurrence = DomUtil.findChild(name, this.node);
                        }
                    } else {
                        occurrence = super.children[index];
                    }

                    // A child type with occurrence code 3 is mapped as an AttributeMapper, and
                    // this happens before the null check, so it is built even when no node was
                    // found.
                    if (eType.occurrence == 3) {
                        src = new AttributeMapper(occurrence, eType);

                        break;
                    }

                    // The two errors differ only by whether isRepeatableAt allows the position to
                    // be empty.
                    if (occurrence == null) {
                        if (structure.isRepeatableAt(index)) {
                            throw new RimuError(2766, 0,
                                "Could not find optional node named \"" + name +
                                "\" to map under \"" + this.structure.name + "\"");
                        } else {
                            throw new RimuError(2767, 0,
                                "Could not find required node named \"" + name +
                                "\" to map under \"" + this.structure.name + "\"");
                        }
                    }

                    src = new ElementMapper(occurrence, eType);

                    // Ordered child types are parsed immediately, so a structural mismatch
                    // surfaces here instead of on a later lookup.
                    if (eType.ordered) {
                        BooleanFlag ok = new BooleanFlag();
                        src.findNext(ok, null);

                        if (!ok.flag) {
                            throw new RimuError(2768, 1,
                                "Could not parse nodes, to add \"" + name + "\" under \"" +
                                this.structure.name + "\"");
                        }
                    }

                    break;

                case 3:
                    // A plain named group: one with the extra flag is a ChoiceGroup started at its
                    // found node, otherwise a SequenceGroup.
                    if (!wildcard && !isSequence.flag) {
                        if (eType.extra) {
                            //it's a variant group
                            src = new ChoiceGroup(this.node, eType, false, name);

                            if (!complete) {
                                if (DomUtil.isElement(this.node)) {
                                    occurrence = DomUtil.findChild(name, this.node);
                                }
                            } else {
                                occurrence = super.children[index];
                            }

                            BooleanFlag ok = new BooleanFlag();
                            src.findNext(ok, occurrence);

                            if (!ok.flag) {
                                throw new RimuError(2811, 1,
                                    "Could not parse nodes for Variant Collection %s" + eType.name);
                            }

                            break;
                        }

                        // Before the walk, the SequenceGroup receives the full moniker and no
                        // start node, and is not parsed here.
                        if (!complete) {
                            //the nodes are parsed later
                            src = new SequenceGroup(this.node, monikerStr, eType);

                            break;
                        }

                        // After the walk, the group starts at the node recorded for this position
                        // and is parsed straight away.
                        occurrence = super.children[index];
                        src = new SequenceGroup(this.node, name, eType, true);
                        BooleanFlag ok = new BooleanFlag();
                        src.findNext(ok, occurrence);

                        if (!ok.flag) {
                            throw new RimuError(2770, 1,
                                "Could not parse nodes for Variant Collection " + eType.name);
                        }

                        break;
                    }

                    // For wildcard or sequence monikers, only child types whose contentType is not
                    // 2 get a ChoiceGroup; its third argument is true only when the moniker is not
                    // a sequence.
                    if (eType.contentType != 2) {
                        src = new ChoiceGroup(this.node, eType, !isSequence.flag);

                        if (wildcard) {
                            // A wildcard group starts at the first child element, or at non-blank
                            // text too when the child type is a wildcard.
                            occurrence = nextMatching(this.node.getFirstChild(), eType.isWildcard());
                        } else {
                            if (!complete) {
                                //we have to actually parse the nodes
                                BooleanFlag ok = new BooleanFlag();
                                // The result of this parse is not checked; the ChoiceGroup's own
                                // parse below decides success.
                                ok.flag = true;
                                findNext(ok, null);
                            }

                            occurrence = super.children[index];
                        }

                        BooleanFlag ok = new BooleanFlag();
                        src.findNext(ok, occurrence);

                        if (!ok.flag) {
                            throw new RimuError(2769, 1,
                                "Could not parse nodes for Variant Collection " + eType.name);
                        }
                    }

                    break;

                case 4:
                    // Type 4 is only accepted for wildcard, sequence or extra-flagged children.
                    if (!wildcard && !isSequence.flag && !eType.extra) {
                        throw new RimuError(2771, 1,
                            "Unexpected child type when creating \"" + monikerStr + "\"");
                    }

                    if (eType.extra) {
                        //it's a variant member
                        if (!complete) {
                            if (DomUtil.isElement(this.node)) {
                                occurrence = DomUtil.findChild(name, this.node);
                            }
                        } else {
                            occurrence = super.children[index];
                        }

                        src = new VariantMember(eType, this.node, occurrence);

                        break;
                    }

                    // Text nodes may be the start when this structure is a wildcard, or when the
                    // child type is one and the moniker is exactly its name plus "#".
                    if (wildcard) {
                        occurrence = nextMatching(this.node.getFirstChild(),
                            structure.isWildcard() ||
                            (eType.isWildcard() && monikerStr.equals(name + "#")));
                    } else {
                        src = (NodeCursor) super.childReferents.get(index);
                    }

                    // A VariantMember is built from the chosen start node whenever no cursor has
                    // been chosen yet.
                    if (src == null) {
                        src = new VariantMember(eType, this.node, occurrence);
                    }

                    break;

                default:
                    throw new RimuError(2772, 1,
                        "Unknown Moniker type " + moniker.getTypeInfo() +
                        ", for Moniker " + moniker.toString());
            }

            // Caching here is what makes the early return above hit on later requests for this
            // position.
            super.childReferents.set(index, src);

            return ((NodeSource) src).asReferent();
        } else {
            //it could be an attribute, or the text of this element
            int valueType;

            // Reached for attributes, #PCDATA, names with no position, and any moniker when this
            // structure's contentType is 1.
            if (attr != null) {
                String attrName = DomUtil.stripPrefix(monikerStr, this.node);
                org.w3c.dom.Node valueNode = node.getAttributes().getNamedItem(attrName);

                // A missing attribute with a non-empty label gets that label written onto the
                // element, so this read modifies the DOM; with an empty label the lookup throws.
                if (valueNode == null) {
                    if (attr.label.length() == 0) {
                        if (attr.optional) {
                            throw new RimuError(2763, 1,
                                "Could not find required attribute \"" + attrName + "\" of " +
                                this.node.getNodeName());
                        } else {
                            throw new RimuError(2764, 0,
                                "Could not find optional attribute \"" + attrName + "\" of " +
                                this.node.getNodeName());
                        }
                    } else {
                        ((Element) this.node).setAttribute(attrName, attr.label);

                        valueNode = node.getAttributes().getNamedItem(attrName);
                    }
                }

                valueType = attr.index;

                return new NodeValueReferent(NodeValueReferent.mapType(valueType), valueNode, null);
            } else {
                // With no child positions the element's own value is the referent, typed by the
                // structure's occurrence code; otherwise only its text is exposed.
                if (super.structure.getSize() == 0) {
                    valueType = super.structure.occurrence;

                    return new NodeValueReferent(NodeValueReferent.mapType(valueType), this.node, null);
                } else {
                    return new ElementTextReferent(3, this.node);
                }
            }
        }
    }

    /** Gets the name of our type (Element Type) */
    public final String getTypeName() {
        return super.getName();
    }

    /** Gets our size (Number of children plus number of attributes) */
    public final int getSize() {
        int size1 = super.structure.getSize();
        int size2 = super.structure.attributes.size();

        // An element with no child positions still counts one slot for its own value; e.g. no
        // children and two attributes gives 1 + 2 = 3.
        if (0 == size1) {
            size1 = 1;
        }

        return size1 + size2;
    }
}
