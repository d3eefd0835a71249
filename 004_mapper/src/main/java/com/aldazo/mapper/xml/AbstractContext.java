package com.aldazo.mapper.xml;

import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An AbstractContext represents a place in a result tree where nodes can
 * be added. A node path is established from the root of a tree, and then
 * subsequently items can be added to, or removed from, the last node on the
 * path.
 */
abstract class AbstractContext extends
        XmlNodeContext
        implements NodeSource, XmlCollection {

    protected StringBuffer namespaceUri = null;

    private static final String XMLNS_XSI = "xmlns:xsi";
    private static final String XSI_NAMESPACE =
        "http://www.w3.org/2001/XMLSchema-instance";

    /**
    * The parent of the referent.
    */
    protected XmlCollection parent;

    /**
    * The index of the referent in its parent.
    */
    protected int index;

    /**
    * Flag indicating if the referent is optional.
    */
    protected boolean optional = false;
    
    protected ElementType type;
    protected ArrayList children;
       
    
    // ----------------------------------------------------------------------
    // Public Methods:
    // ----------------------------------------------------------------------
    
    

    
    AbstractContext(
            Node newNode,
            ElementType newType,
            StringBuffer newNamespaceUri) {
        super(newNode);

        children = new ArrayList();

        type = newType;
        namespaceUri = newNamespaceUri;
    }

    AbstractContext() {
        children = new ArrayList();
    }

    public final int countPresent() {
        int presentCount = 0;
        
        for (int i = 0, count = children.size(); i < count; ++i) {
        	if(children.get(i) != null) {
        		++presentCount;
        	}
        }

        return presentCount;
    }
    
    public boolean optionalFieldExists(Moniker moniker) {
        String name = moniker.toString();
        
        if(moniker.toString().compareTo("#PCDATA") == 0) {
        	return true;
        }
        
        if (moniker.getTypeInfo() == 1
        	&& type.getAttribute(name) != null) {
        	
            String attrName = DomUtil.stripPrefix(name, node);
            return node.getAttributes().getNamedItem(attrName) != null;
        }

        int index = getIndex(moniker.toString());
        if(index == -1) {
             throw new RimuError(2797, 1,
                      "Unknown child name \"" + moniker.toString() + "\" under "
                      + type.name);
        }
        
        return children.get(index) != null;
    }

    public final Referent asReferent() {
        return this;
    }

    public final void flushChildren() {
        for (int i = 0, count = children.size(); i < count; ++i) {
        	if(children.get(i) != null) {        		
                if (cachedClass == null) {
                    cachedClass = XmlCollection.class;
                }
                if (cachedClass.isAssignableFrom(children.get(i).getClass())) {
                    try {
                        ((XmlCollection) children.get(i)).reset();
                    } catch (ClassCastException cce) {
                    }
                }
        	}        	
        }

        clearItems();
    }

    public final MonikerEnum getMonikers() {
        return new MonikerIterator(type); 
    }

    public final String getTypeName() {
        return getName();
    }

    public final int getSize() {        
        // Element count (at least one) plus the declared attributes.
        int size = (int) type.getSize();
        int attributeCount = type.attributes.size();

        if (0 == size) {
            size = 1;
        }

        return size + attributeCount;
    }

    

    /**
     *  Ensure that the xsi namespace is declared.
     */
    protected final void ensureXsiNamespace() {
        try {
            org.w3c.dom.Document document = node.getOwnerDocument();

            if (document != null) {
                org.w3c.dom.Element element = document.getDocumentElement();

                if (element != null) {
                    if (element.getAttribute(XMLNS_XSI).equals("")) {
                        element.setAttribute(XMLNS_XSI, XSI_NAMESPACE);
                    }
                }
            }
        } catch (Throwable th) { // SUPPRESS CHECKSTYLE IllegalCatch
            // Ignore failure.
        }
    }

    /**
    * Set the parent for the field and the index within it.
    */
    public final void setParent(XmlCollection parent, int index) {
        this.parent = parent;
        this.index = index;
    }

    public final XmlCollection getParent() {
        return parent;
    }

    public final long getPosition() {
        return index;
    }
 
    /**
    * Set the value of the optional flag.
    */
    public final void setOptional(boolean flag) {
        optional = flag;
    }

    /**
    * Return a flag indicating if the field is optional or not.
    */
    public final boolean isOptional() {
        return optional;
    }
    
    
    public final Node createElement2(String name, Node insert,  Node next) {
        org.w3c.dom.Document document = insert.getOwnerDocument();
        Element newElement = 
        	document.createElementNS(namespaceUri.toString(), name);

        Node newNode;
        
        if (next == null) {
            newNode = insert.appendChild(newElement);
        } else {
            newNode = insert.insertBefore(newElement, next);
        }

        return newNode;
    }

    
    /**
    * Initialise the items for a context. Any
    * existing items are retained.
    */
    public final void initItems(int count) {
        children.ensureCapacity(count);
        for (int i = children.size(); i < count; ++i) {
            children.add(null);
        }
    }

    /**
    * Clear the values associated with any items.
    */
    public final void clearItems() {
        for (int i = 0; i < children.size(); ++i) {
            children.set(i, null);
        }
    }
    
    public abstract Node nodeFrom(int start, BooleanFlag enclosedFlag);
    public abstract void reset();
    public abstract Node getFirstNode();
    
    public abstract Referent referentAt(int index);
    
    public abstract Referent lookupReferent(Moniker moniker);
    
 
    public final int getIndex(String monikerName) {
        return type.indexOf2(monikerName);
    }

    static Class cachedClass;
}
