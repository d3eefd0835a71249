/*
 * Variant of ElementType used for schemas with minor version below 4, where children are found by
 * element code instead of by name. codeToIndex maps a child code, with its top two flag bits
 * cleared, to its position. A child name is turned into a code through the schema, with any
 * occurrence suffix folded into bits 24 and up.
 */
package com.aldazo.mapper.xml;

import java.util.HashMap;

final class GroupElementType extends ElementType {

    private final SchemaReader schemaRef;

    protected HashMap codeToIndex;

    GroupElementType (SchemaReader schema, SchemaReader owner) {
        super (schema, owner);
        this.schemaRef = schema;
        codeToIndex = new HashMap ();
    }

    /**
     * Takes the name from the child's own ElementType rather than from a name map; the result is
     * "" when n is out of range or the code is unknown.
     */
    public final String getNameAt (int n, BooleanFlag b) {
        b.flag = false;

        if (n < 0) return "";
        if (n >= childCodes.size ()) return "";

        int key = ((Integer) childCodes.get (n)).intValue () & SchemaReader.MASK_LOW_24;
        ElementType elemType = owner.elementByCode (key);

        if (elemType != null) {
            b.flag = elemType.name.indexOf (SchemaReader.GROUP_PREFIX) != -1;
            return elemType.name;
        }

        return "";
    }

    public final boolean isWildcard () {

        // A child whose code equals NULL_CONTENT_KEY makes this type a wildcard.
        if (codeToIndex.get (new Integer (SchemaReader.NULL_CONTENT_KEY)) != null) {
            return true;
        }

        return false;
    }

    public final int indexOf2 (String name) {
        StringBuffer sb = new StringBuffer ();
        // For "item#2", parseName gives the base "item" and returns 1, so the key is item's code
        // plus 1 << 24.
        int n = schemaRef.parseName (name, sb);

        ElementType elemType = schemaRef.elementByName (sb.toString ());
        if (elemType == null) return -1;

        int key = elemType.code;
        if (n > 0) {
            key += schemaRef.shiftToTypeByte (n);
        }

        Integer i = (Integer) codeToIndex.get (new Integer (key));
        if (i == null) return -1;
        return i.intValue ();
    }

    public final ElementType getChild (String name) {
        int n = indexOf2 (name);
        if (n >= 0) {
            return getElementAt (n);
        }
        return null;
    }
}
