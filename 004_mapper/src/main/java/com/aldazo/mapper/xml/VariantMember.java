/*
 * Reads one member of a variant from an existing DOM tree. findNext locates the next matching node
 * and decides which alternative it holds, storing that alternative's index in variantState, which
 * stays -1 while none is known. createVariantChild builds a single mapper, group or nested
 * VariantMember for that alternative, kept in slot 0 of childReferents. Extension types choose by
 * the xsi:type attribute, text types by trying each nullable alternative in turn, and the rest by
 * the element's name. getReferent reuses the child while the same name is asked for and otherwise
 * resolves again, which fails for a name other than the chosen alternative.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.expression.NamedMoniker;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Node;

final class VariantMember extends AbstractNodeMapper {
	/**
	 * Parent node handed to children that read the variant's content as part of the parent, and
	 * used by value referents.
	 */
	protected Node contextNode;
	protected String selectedName;
	/**
	 * Index of the chosen alternative, -1 until one is found; a Counter so helper methods can set
	 * it in place.
	 */
	protected Counter variantState;

	VariantMember(ElementType navType, Node parent, Node node) {
		super(node, navType);
		variantState = new Counter();
		// One slot, since a variant resolves to at most one child.
		initItems(1);
		contextNode = parent;
		variantState.value = -1;
	}

	/**
	 * Once an alternative is chosen, only its own name is accepted; before that,
	 * optionalFieldExists finds and records the choice. The child is created once and cached in
	 * slot 0.
	 */
	public final Referent resolveReferent(Moniker moniker) {
		if (node == null)
			throw new RimuError(2804, 1, "No " + structure.name
					+ " node to get type info from for " + moniker.toString());

		String name = moniker.toString();

		if (variantState.value != -1) {
			if (structure.indexOf2(name) != variantState.value)
				throw new RimuError(2805, 1, "Could not find variant child \""
						+ name + "\" under \"" + structure.name + "\"");
		} else if (!optionalFieldExists(moniker)) // resolve the variant type
			throw new RimuError(2806, 1, "Could not find variant child \""
					+ name + "\" under \"" + structure.name + "\"");

		if (childReferents.get(0) == null) {
			// The child is built in raw mode when the type marks the chosen slot as nullable.
			childReferents.set(0, createVariantChild(moniker,
					structure.isNullableAt(variantState.value)));
		}
		selectedName = moniker.toString();
		return ((NodeSource) childReferents.get(0)).asReferent();
	}// end resolveReferent()

	public final Referent getReferent(Moniker moniker) {

		if (selectedName == null
				|| selectedName.compareTo(moniker.toString()) != 0) {
			// no variant selected under this name yet
			return resolveReferent(moniker);
		}

		return ((NodeSource) childReferents.get(0)).asReferent();
	}// end getReferent()

	public final boolean optionalFieldExists(Moniker moniker) {
		if (node == null)
			return false;
		// For extension types the xsi:type value must equal the moniker text, and a match records
		// the moniker's offset as the chosen alternative.
		if (structure.extra) { // is this an Extension operator
			Node typeAttribute = node.getAttributes().getNamedItemNS(
					"http://www.w3.org/2001/XMLSchema-instance", "type");
			if (typeAttribute == null) // doesn't exist, not of this variant
				return false;
			boolean rc = moniker.toString().equals(typeAttribute.getNodeValue());
			if (rc)
				variantState.value = moniker.getOffset(); // this is the current
															// variant type
			return rc;
		}

		// the index of this child
		int childIndex = structure.indexOf2(moniker.toString());
		structure.getElementAt(childIndex);

		// Text-bearing types parse the current node first, which may already pick the alternative
		// through findVariantChild.
		if (structure.hasText)

		{
			BooleanFlag availabilityFlag = new BooleanFlag();
			findNext(availabilityFlag, node);

			if (!availabilityFlag.flag) {
				throw new RimuError(2803, 1, "Parse of " + structure.name
						+ " failed when seeing if " + moniker.toString()
						+ " exists");
			}
		}

		if (variantState.value == -1) {
			// this is the first time to process this variant
			// so we cannot be sure which child is available
			// until we process it
			//
            Counter occurrence = new Counter();
            BooleanFlag flag = new BooleanFlag();
            DomUtil.parseOccurrence(moniker.toString(),
                                       occurrence, flag);

            // An optional moniker triggers the trial of nullable alternatives; otherwise the
            // element's own name gives the index, which is -1 when the name is not declared.
            if (flag.flag) {
                findVariantChild(node, variantState);
            } else {
                variantState.value =
                		structure.indexOf2(node.getNodeName());
            }// end if
		}
		return childIndex == variantState.value;
	}

	/**
	 * Parses on first use; after that the size is 1 when an alternative was found and 0 when none
	 * was.
	 */
	public final int computeSize() {
		if (!complete) {
			BooleanFlag availabilityFlag = new BooleanFlag();
			findNext(availabilityFlag, node);
			if (!availabilityFlag.flag) {
				throw new RimuError(2810, 1, "Could not Parse Nodes of "
						+ structure.name + " when getting size");
			}
		}
		if (variantState.value != -1) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * After the first call it only steps past this node and reports availability. On the first
	 * call it moves this.node to the next matching node and picks the alternative: by trial for
	 * text types, else by element name. A name that is not a declared child falls back to trial
	 * for types without text. Returns the node where the following sibling's parsing starts.
	 */
	public final Node findNext(BooleanFlag availabilityFlag,
			Node node) {
		availabilityFlag.flag = false;
		if (complete) {
			availabilityFlag.flag = true;
			Node
			nextContext = nextSibling(this.node);
			// For a required alternative the returned position is moved on by nextNamed with this
			// element's name.
			if (structure.isRequiredAt(variantState.value))
				nextContext = nextNamed(nextContext,
						this.node.getNodeName());
            return nextContext;

		}
		// else first time
		complete = true;
		Node nextNode = nextMatching(node, true);
		// No matching node, so availability stays false.
		if (nextNode == null)
			return nextNode;
		this.node = nextNode;
		
		if (structure.hasText)

		{
			Node
					nextContext = findVariantChild(nextNode, variantState);
			availabilityFlag.flag = (variantState.value != -1);
			if (availabilityFlag.flag)
				return nextContext;
		}
		// else
		// fall thru to use the element name as the Monokier: current node
		String name = nextNode.getNodeName();
		variantState.value = structure.indexOf2(name); // offset
		ElementType elementType = structure.getChild(name);
		if (elementType == null) {
			Node nextContext = nextNode;
			if (!structure.hasText) {
				nextContext = findVariantChild(nextContext, variantState);
				availabilityFlag.flag = (variantState.value != -1);
			} else
				availabilityFlag.flag = false;
			return nextContext;
		} else {
            Node nextContext = nextSibling(nextNode);
			if (structure.isRequiredAt (variantState.value)) {
				nextContext = nextNamed(nextContext, name);
			}
			availabilityFlag.flag = true;
			return nextContext;
		}
	}// end findNext()

	// Returns null if no child matched; the index is then set to -1.
	protected final Node findVariantChild(
			Node nextNode,
			Counter variantState) {
		int size = (int) structure.getSize();

		// Tries each nullable alternative in slot order, skipping references and any whose child
		// cannot be built, and keeps the first whose findNext succeeds from nextNode. Example:
		// slot 0 not nullable, slot 1 nullable but failing, slot 2 nullable and matching gives
		// index 2, its context in slot 0 and its name as selectedName.
		for (int i = 0; i < size; i++) {
			if (!structure.isNullableAt(i)) {
				continue;
			}

			ElementType elementType = structure.getElementAt(i);

			// Skip references.
			if (elementType.contentType == 1) {
				continue;
			}
			
			int contentType = elementType.contentType;
			// Required slots are tried as collection monikers, matching the case 3 branch of
			// createVariantChild.
			if (structure.isRequiredAt(i))
				contentType = 3;
			if (elementType.contentType == 1) {
				throw new RimuError(2809, 1, "Unexpected Reference child \""
						+ elementType.name + "\" under " + structure.name);
			}
			NamedMoniker moniker = new NamedMoniker(
					elementType.name, contentType);

			NodeCursor context;
			try {
				// Get correct context for treating childNodes as an untagged
                context = 
                    (NodeCursor)
					createVariantChild(moniker, true);
			} catch (RimuError e) {
				continue;
			}

            BooleanFlag avl = new BooleanFlag();

            // May get something that is missing or empty.
            Node newContext = context.findNext(avl, nextNode);
            if (avl.flag) {
                // attempt was successful
                childReferents.set(0, context);
                selectedName = elementType.name;
                variantState.value = i;
                return newContext;
            }
		}
		variantState.value = -1;
		return null;
	}

	protected final NodeSource createVariantChild(
			Moniker moniker, boolean rawSerialisation) {
		NodeSource newContext = null;
		int index = getIndex(moniker.toString());
		ElementType elem = null;

		if (index != -1) {
			elem = structure.getElementAt(index);
		}

		// Unknown names and references fall back to a value referent.
		if (index == -1 || (elem != null && elem.contentType == 1)) {
			return new NodeValueReferent(3, contextNode,
					node);
		}
		
		// 3 is used for required slots, 4 for variant content and 2 for anything else.
		int pseudoContentType;
		if (structure.isRequiredAt (index)) {
			pseudoContentType = 3;
		} else if (elem.contentType == 4) {
			pseudoContentType = 4;
		} else {
			pseudoContentType = 2;
		}

		boolean forceNext = false;
		switch (pseudoContentType) {
		case 2:
			// Occurrence 3 elements map attributes; otherwise rawSerialisation decides whether the
			// mapper reads from the parent node or from this node.
			if (elem.occurrence == 3) {
			    newContext = new AttributeMapper(node, elem);
			} else {
			   
				if (rawSerialisation) {
					// the child represents the content of the parent
					newContext = new ElementMapper(contextNode, elem);
				} else {
					newContext = new ElementMapper(node, elem);
				}
			}
			break;
			
		// Groups read from contextNode, and the extension choice group also gets the operation
		// name parsed from the moniker. Sequence, repeat and extension groups are parsed at once
		// from this node, and a failed parse raises an error.
		case 3: 
			if (elem.contentType == 4) {
				if (elem.extra) {
					// expect an any group node
					Counter offset = new Counter();
					BooleanFlag opFlag = new BooleanFlag();
					String op = DomUtil.parseOccurrence(
							moniker.toString(), offset, opFlag);
					newContext = 
						new ChoiceGroup(contextNode, elem,
												false, op);
					forceNext = true;
				} else {
					newContext = 
						new ChoiceGroup(contextNode, elem, true);
				}
				
			} else if (elem.contentType == 2) {
				if (elem.nullable) {
					newContext = new RepeatGroup(contextNode, elem);
				} else {
					newContext = new SequenceGroup(
							contextNode, moniker.toString(), elem, true);
				}
				forceNext = true;
			} else {
				throw unknownMonikerType(moniker);
			}
			
			if (forceNext) {
				BooleanFlag avl = new BooleanFlag();
				((NodeCursor) newContext).findNext(avl, node);
				if (!avl.flag) {
					throw new RimuError(2807, 1,
							"Could not parse nodes under "
									+ structure.name
									+ " when looking for repeating sequence group " + moniker.toString() );
				}
			}
			
			break;
			
		// Only an extension variant nests another VariantMember; any other variant falls through
		// to the error.
		case 4:
			if (elem.extra) {
				newContext = new VariantMember(elem, contextNode, node);
				break;
			}

		default:
			throw unknownMonikerType(moniker);
		}
		return newContext;
	}

	private RimuError unknownMonikerType(Moniker moniker) {
		return new RimuError(2808, 1,
				"Unknown moniker type " + moniker.getTypeInfo()
						+ " when trying to get Variant type " + moniker.toString()
						+ " under " + structure.name);
	}

	public final String getTypeName() {
		return getName();
	}

    /**
     * Computing the size can run findNext, which moves this member onto its matching node.
     */
    public final int getSize() {
        return computeSize();
    }
}
