/*
 * Describes one schema element type: its flags, its attribute specs keyed by name, and an ordered
 * list of child codes. Each child code holds required and repeatable flags, tested with
 * SchemaReader masks, above the part kept by MASK_LOW_24. That low part is the key that
 * owner.elementByCode resolves to the child's ElementType. nameToIndex maps child names to
 * positions in childCodes, so name lookups go through indexOf2 and getNameAt searches that map for
 * a position.
 */
package com.aldazo.mapper.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ElementType {

    public String name;

    public int code;

    public int occurrence;

    public int contentType;

    public boolean nullable;

    public boolean hasText;

    public boolean ordered;

    public boolean extra;

    public boolean wildcard;

    protected ArrayList childCodes;

    protected SchemaReader owner;

    protected HashMap nameToIndex;

    public HashMap attributes;

    private final SchemaReader schema;

    ElementType (SchemaReader schema, SchemaReader owner) {
        this.schema = schema;

        attributes = new HashMap ();
        childCodes = new ArrayList ();

        nameToIndex = new HashMap ();
        this.owner = owner;
        extra = false;
        wildcard = false;
    }

    public final NodeSpec getAttribute (String attrName) {
        return (NodeSpec) attributes.get (attrName);
    }

    public String getNameAt (int n, BooleanFlag b) {
        // The flag is reset first, so out-of-range or unmatched positions report false with an
        // empty name.
        b.flag = false;

        if (n < 0) return "";
        if (n >= childCodes.size ()) return "";

        // Linear search over the map; if several names share position n, iteration order picks
        // one.
        Iterator it = nameToIndex.entrySet ().iterator ();
        Map.Entry entry;
        do {
            if (!it.hasNext ()) return "";
            entry = (Map.Entry) it.next ();
        } while (((Integer) entry.getValue ()).intValue () != n);

        // The flag is set when the matched name contains GROUP_PREFIX.
        b.flag = ((String) entry.getKey ()).indexOf (SchemaReader.GROUP_PREFIX) != -1;

        return (String) entry.getKey ();
    }

    public final boolean isRequiredAt (int n) {
        if (n < 0) return false;
        if (n >= childCodes.size ()) return false;
        // Out-of-range positions answer false, and otherwise the child is required only when every
        // FLAG_BIT_31 bit is set in its code.
        return SchemaReader.FLAG_BIT_31 == (SchemaReader.FLAG_BIT_31 & ((Integer) childCodes.get (n)).intValue ());
    }

    public final boolean isRepeatableAt (int n) {
        if (n < 0) return false;
        if (n >= childCodes.size ()) return false;
        return SchemaReader.FLAG_BIT_30 == (SchemaReader.FLAG_BIT_30 & ((Integer) childCodes.get (n)).intValue ());
    }

    public boolean isWildcard () {
        return wildcard;
    }

    public final boolean isNullableAt (int n) {
        // n must be a valid position, since getElementAt indexes childCodes directly.
        return this.getElementAt (n).nullable;
    }

    public ElementType getChild (String name) {
        int n = indexOf2 (name);
        if (n < 0) return null;
        // Masking strips the flag bits, so only the element key reaches elementByCode; unknown
        // names give null.
        ElementType child = owner.elementByCode (((Integer) childCodes.get (n)).intValue () & SchemaReader.MASK_LOW_24);
        if (child == null) return null;
        return child;
    }

    public int indexOf2 (String name) {
        // Compared by reference, so in wildcard types only that exact TEXT_NODE_NAME instance is
        // redirected to the PCDATA_NAME entry.
        if (wildcard && name == SchemaReader.TEXT_NODE_NAME) {
            name = SchemaReader.PCDATA_NAME;
        }

        Integer n = (Integer) nameToIndex.get (name);
        if (n == null) return -1;
        return n.intValue ();
    }

    public final ElementType getElementAt (int n) {
        int key = ((Integer) childCodes.get (n)).intValue () & SchemaReader.MASK_LOW_24;
        return owner.elementByCode (key);
    }

    public final int getSize () {
        return childCodes.size ();
    }

    protected final void addAttribute (String name, int contType, boolean nullable, String relType) {
        // A later call with the same name replaces the earlier NodeSpec.
        NodeSpec at = new NodeSpec (this, contType, nullable, relType);
        attributes.put (name, at);
    }
}
