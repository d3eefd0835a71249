/*
 * Binds one DOM element to a variant whose concrete shape is picked by moniker, and keeps the
 * resulting child collection in a single slot. lookupReferent caches the last moniker name. When
 * the name changes, it discards the previous child: an optional child has its leading nodes
 * removed, and a required one has its node renamed to the placeholder. It then builds a new child
 * according to the moniker's type info and returns that child's referent. reset undoes a
 * placeholder element, resets collection children and clears the slot.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XmlTargetVariantContext extends AbstractContext
{
	 XmlTargetVariantContext(Node owner, ElementType owningType, StringBuffer defaultNamespace)
	{
		super(owner, owningType, defaultNamespace);
		// The parent is captured once so later replacements and insertions stay under it even
		// after node is swapped or removed.
		parentNode = owner.getParentNode();
		initItems(1); // one child
	}

	// override 
	public final Referent getReferent(Moniker refName)
	{
		return lookupReferent(refName);
	}

	public final Referent lookupReferent(Moniker refName)
	// looks up a named subfield and returns its referent
	{
		Counter occurrence = new Counter();
		BooleanFlag optional = new BooleanFlag();
		String name = refName.toString();
		// The child is rebuilt only when the moniker text differs from the previous lookup, which
		// includes the first call while lastMoniker is null; a repeated name returns the cached
		// child's referent.
		if (lastMoniker == null || lastMoniker.compareTo(name) != 0) // cache Class Type info
		{
			lastMoniker = name;			
			if (children.get(0) != null)
				// remove all nodes up to current in the list
			{
				if (node != null)
				{
					XmlCollection kid = (XmlCollection)children.get(0);
					if (kid.isOptional())
					{
						BooleanFlag optSeq = new BooleanFlag();
						Node headSeqNode = null;
						if (children.get(0) instanceof XmlTargetVariantContext)
							headSeqNode = ((NodeSource)children.get(0)).getFirstNode();
						else
							headSeqNode = kid.nodeFrom(0, optSeq);

						if (headSeqNode != null)
						{
							Node prevNode = headSeqNode.getParentNode();

							if (prevNode != null)
							{
								Node next = null;
								// Siblings are removed from the child's first node up to, but not
								// including, the current node, or to the end if node is never
								// reached.
								while (headSeqNode != null && headSeqNode != node)
								{
									next = headSeqNode.getNextSibling();
									prevNode.removeChild(headSeqNode);
									headSeqNode = next;
								}
							} 
						}
					}
					else // required, just rename to unknown
					{
						if ("C__Unknown_Variant__" != node.getNodeName()) 
							node = DomUtil.renameElement(node, "C__Unknown_Variant__", namespaceUri);
					}
				} 
				// The slot is emptied before the switch builds the replacement child.
				children.set(0,  null);
			}

			int code = refName.getTypeInfo();
			if (code == 1)
			{
				// just delete node, referent will be a nulled variant
				node = DomUtil.replaceWithText(node, "");
				children.set(0, new NodeValueReferent(3, parentNode, node));
			}
			else // find or build one, try the first of course
			{
				// newName is the element name used when renaming or building, while the unparsed
				// name is used for the type lookup; optional is filled here and chooses between
				// branches below.
				String newName = DomUtil.parseOccurrence(name, occurrence, optional);
				ElementType item = type.getChild(name);
				if (item != null)
				{
					int index = type.indexOf2(name);
					// A child type that is required at its position forces code 3, so a fresh
					// collection is built whatever the moniker's own code was.
					if (type.isRequiredAt(index)) // look out for multibased index
						code = 3;
				}
				XmlCollection kid = null;
				switch (code)
				{
				case 2: // found node matching name(temp name)
					{
						// An optional match keeps the existing element unrenamed and wraps it
						// through its parent.
						if (optional.flag)
						{
							kid = new ElementContext(node.getParentNode(),
							  item, node, namespaceUri);
						}
						else
						{
							node = DomUtil.renameElement(node, newName, namespaceUri);
							// An occurrence value of 3 selects an attributes context; any other
							// value selects an element context.
							if (item.occurrence == 3)
								kid = new AttributesContext(node, item, namespaceUri);
							else
								kid = new ElementContext(node, item, namespaceUri); // can have attributes also
						}
						break;
					}
				case 3: // unnamed build one and apply moniker
					{
						if (item.extra)
						{
							kid = new VariantCollection(parentNode, item, newName, namespaceUri);
						}
						else if (item.contentType == 4)
						{
							// The stale element is removed first so the newly built collection
							// does not sit beside it.
							if (node != null) 
							{
								parentNode.removeChild(node);
								node = null;
							}
							kid = new VariantCollection(parentNode, item, namespaceUri);
						}
						else if (optional.flag)
							kid = new NamedChoiceCollection(parentNode, name, item, namespaceUri);
						else
						{
							if (node != null) 
							{
								parentNode.removeChild(node);
								node = null;
							}
							kid = new NamedSequenceCollection(parentNode, newName, item, namespaceUri);
						}
						break;
					}
					// else we are building a node with a tentative moniker
				case 4: // this is a variant
					if (item.extra)
					{
						node = DomUtil.renameElement(node, newName, namespaceUri);
						kid = new XsiTypeContext(node, item, namespaceUri);
					}
					else
					{
						// An empty placeholder is inserted before node, or appended when node is
						// null, and a nested variant context takes it over so it can be resolved
						// by its own lookup.
						Document doc = parentNode.getOwnerDocument();
						Element unknown = doc.createElementNS(
							namespaceUri.toString(),
							"C__Unknown_Variant__");
						Node before = node;
						Node inserted = parentNode.insertBefore(unknown, before);
						kid = new XmlTargetVariantContext(inserted, item, namespaceUri);
					}
					break;
				default:
					throw new RimuError(2800, "In default case of XMLTargetVariantContext");
				}
				kid.setOptional(optional.flag);
				// Linking back to slot 0 lets the child ask this context for its position through
				// nodeFrom.
				kid.setParent(this, 0);	// always 0 first (and only) item
				children.set(0, kid);
			}
		}
		return ((NodeSource)children.get(0)).asReferent();
	}

	/**
	 * A variant exposes no indexed referents.
	 * @param index Ordinal offset from zero
	 * @return always null
	 */
	public final Referent referentAt(int index)
	{
		return null;
	}

	public final Node getFirstNode()
	{
		return node;
	}

	public final Node nodeFrom(int index, BooleanFlag optional)
	{
		// Without its own node, this context asks its parent for the node at this context's index.
		if (node == null)
			return parent.nodeFrom(this.index, optional);
		optional.flag = false; // never more than one
		return node.getNextSibling();
	}
	
	public final void reset()
	{
		if (node != null)
		{
			try
			{
				// Only placeholder elements are removed; any failure while doing so is ignored.
				if (node.getNodeName().compareTo("C__Unknown_Variant__") == 0)
				{
					parentNode.removeChild(node);
					node = null;
				}
			}
			catch (Throwable e) {}
		}
		int size = children.size();
		for (int i = 0; i < size; i++)
		{
			// bjClass is set lazily to XmlCollection.class, so only collection children are reset.
			if (children.get(i) != null
			  && (bjClass == null ? (bjClass = XmlCollection.class) : bjClass)
			  .isAssignableFrom(children.get(i).getClass()))
			{
				try
				{
					((XmlCollection)children.get(i)).reset();
				}
				catch (ClassCastException e) {}
			}
		}
		clearItems();
	}

	protected String lastMoniker;
	protected Node parentNode;
	static Class bjClass;
}
