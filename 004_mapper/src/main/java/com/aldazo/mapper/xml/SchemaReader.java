/*
 * Loads a binary schema file into ElementType objects, indexed both by name and by code. load
 * wraps the stream in a PcfDataInput, and readDocument reads a header with the "XMLPCF" magic, the
 * format version, optional flags and ids, document names and namespaces, with each section opened
 * by a marker string. It then reads element records until the stream ends, which is the normal end
 * of the element list. ElementType and GroupElementType call back into elementByCode,
 * elementByName, parseName and shiftToTypeByte to resolve their children.
 */
package com.aldazo.mapper.xml;

import com.aldazo.mapper.expression.PcfDataInput;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class SchemaReader {

    protected boolean valid;

    protected PcfDataInput reader = null;

    protected String rootName;

    protected int maxDepth;

    protected int majorVersion;
    protected int minorVersion;

    protected int flags;

    protected String xmlVersion;
    protected String systemId;
    protected String publicId;

    protected boolean hasWildcard;

    public final boolean load (InputStream src, int fileNum) {
        return load (src, fileNum, 0);
    }

    /**
     * A null stream or a failing PcfDataInput constructor gives false; bufSize is passed through,
     * and the two-argument load passes 0.
     */
    public final boolean load (InputStream src, int fileNum, int bufSize) {
        if (src == null) return false;

        try {
	    reader = new PcfDataInput (src, bufSize);
        } catch (java.io.IOException e) {
            return false;
        }

        return readDocument (fileNum);
    }

    protected HashMap /*<ElementType>*/ elementsByName = null;

    /**
     * Both maps are created fresh by readDocument and filled only by register.
     */
    protected HashMap /*<ElementType>*/ elementsByCode = null;

    protected ArrayList documentNames = new ArrayList ();

    protected ArrayList namespaces = new ArrayList ();

    public static final int KIND_EMPTY = 0;

    public static final int KIND_ELEMENT = 1;

    public static final int KIND_MIXED = 2;

    public static final int KIND_ANY = 3;

    public static final int FLAG_REQUIRED = 0;

    public static final int FLAG_OPTIONAL = 1;

    public static final int FLAG_REPEAT = 2;

    public static final int FLAG_NULLABLE = 3;

    public static final int FLAG_EXTRA = 4;

    static final char MARK_START = '\001';

    static final char MARK_END = '\002';

    static final char MARK_ESCAPE = '\004';

    static final String TEXT_NODE_NAME = "#text";

    static final String PCDATA_NAME = "#PCDATA";

    static final String PCDATA_ALT_NAME = "#PCDATA";

    static final String GROUP_PREFIX = "#Grp";

    static final String GROUP_NAME = "Grp";

    static final String SEPARATOR = "#";

    static final String SEPARATOR_ALT = "#";

    static final String EMPTY_EXISTS_NAME = "#EmptyExists";

    static final String UNKNOWN_VARIANT_NAME = "C__Unknown_Variant__";

    static final String MAGIC_HEADER = "XMLPCF";

    static final String DOCUMENTS_SECTION = "DOCUMENTS";

    static final String NAMESPACE_SECTION = "NAMESPACE";

    static final String DETAILS_SECTION = "DETAILS";

    static final char [] XPF_CHARS = "xpf".toCharArray ();
    static final char CHAR_ONE = 1;
    static final char CHAR_TWO = 2;
    static final char CHAR_FOUR = 4;
    static final char CHAR_BACKSPACE = 8;

    static final String OCCUR_ZERO_OR_MORE = "*";

    static final String OCCUR_ONE_OR_MORE = "+";

    static final String OCCUR_OPTIONAL = "?";

    static final int MASK_LOW_6 = 63;

    /**
     * In a child code, bit 31 marks a required child, as ElementType.isRequiredAt reads it.
     */
    static final int FLAG_BIT_31 = Integer.MIN_VALUE;

    static final int MAX_POSITIVE = (Integer.MAX_VALUE);

    /**
     * In a child code, bit 30 marks a repeatable child.
     */
    static final int FLAG_BIT_30 = 1073741824;

    static final int MASK_NOT_BIT_30 = ~FLAG_BIT_30;

    /**
     * Clears bits 31 and 30 and keeps the low 24-bit code and bits 24 to 29; schemas with minor
     * version below 4 key codeToIndex with it.
     */
    static final int MASK_LOW_30 = (Integer.MAX_VALUE ^ FLAG_BIT_30);

    /**
     * The low 24 bits of a child code identify the element that elementByCode looks up.
     */
    static final int MASK_LOW_24 = 0xffffff;

    /**
     * A child code whose low 24 bits equal this value is a wildcard, and readDocument registers
     * the synthetic #PCDATA element under it.
     */
    static final int NULL_CONTENT_KEY = MASK_LOW_24;

    public final ElementType elementByCode (int n) {
        return (ElementType) elementsByCode.get (new Integer (n));
    }

    public final ElementType elementByName (String name) {
        return (ElementType) elementsByName.get (name);
    }

    public SchemaReader () {
        majorVersion = 0;
        minorVersion = 0;
        flags = 0;
        hasWildcard = false;
        valid = true;
        return;
    }

    public final int getNamespaceCount () {
        return namespaces.size ();
    }

    public final NamespaceEntry getNamespace (int n) {
        if (n >= 0 && n < namespaces.size ()) {
            return (NamespaceEntry) namespaces.get (n);
        }
        return null;
    }

    /**
     * Places an occurrence number in bits 24 and up; for n = 1 the result is 16777216.
     */
    protected final int shiftToTypeByte (int n) {
        return n << 24;
    }

    /**
     * Splits a child name into a base name, appended to sb, and a zero-based occurrence number,
     * which is returned: "item#3" appends "item" and returns 2. "#text" becomes "#PCDATA", and
     * names without a "#", ending in "#", or whose last "#" starts "#Grp" are kept whole with 0. A
     * suffix that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    protected final int parseName (String s, StringBuffer sb) {
        if (s.compareTo (PCDATA_NAME) == 0 || s.compareTo (PCDATA_ALT_NAME) == 0) {
            sb.append (s);
            return 0;

        } else if (s.compareTo (TEXT_NODE_NAME) == 0) {
            sb.append (PCDATA_NAME);
            return 0;

        } else {
            int n = s.lastIndexOf (SEPARATOR);
            if (n == -1 || n == s.length () - 1) {
                sb.append (s);
                return 0;

            } else if (s.regionMatches (n, GROUP_PREFIX, 0, GROUP_PREFIX.length ())) {
                sb.append (s);
                return 0;

            } else {
                String prefix = s.substring (n + SEPARATOR.length ());
                sb.append (s.substring (0, n));
                return Integer.parseInt (prefix) - 1;
            }
        }
    }

    protected final boolean readDocument (int fileNum) {
        // Fresh maps on each read, so elements from an earlier load are dropped.
        elementsByName = new HashMap ();
        elementsByCode = new HashMap ();

        try {
            if (!readHeader ()) {
                return false;
            }

            while (readElement ());

        } catch (java.io.EOFException e) {
            // Any child code with the wildcard key needs an element to resolve to, so one is built
            // here with element content and registered under that key.
            if (hasWildcard) {
                ElementType t = new ElementType (this, this);
                t.hasText = false;
                t.nullable = false;
                t.contentType = KIND_ELEMENT;
                t.name = PCDATA_NAME;
                t.code = NULL_CONTENT_KEY;

                return register (PCDATA_NAME, NULL_CONTENT_KEY, t);
            }

            return true;
        }

        // Reached only when readElement returns false, which happens only when register fails.
        return false;
    }

    protected final boolean readHeader () throws java.io.EOFException {
        // Each expectString returns false on a mismatch, which makes the whole load fail.
        if (!reader.expectString (MAGIC_HEADER)) {
            return false;
        }

        majorVersion = reader.readShort ();
        minorVersion = reader.readShort ();

        // Choose the stream format when none was set yet.
        if (reader.getVersion () == 0) {

            // Version 1.3 and later pick 65542, and earlier versions pick 65541.
            if (majorVersion > 1 || (majorVersion == 1 && minorVersion >= 3))
                reader.setVersion (65542);

            else
                reader.setVersion (65541);
        }

        // Flags and the three ids exist only from version 1.2. From minor version 3, xmlVersion
        // and systemId are Unicode strings, while publicId is read as a short string in every
        // case.
        if (majorVersion > 1 || (majorVersion == 1 && minorVersion >= 2)) {
            flags = reader.readCount ();

            if (minorVersion >= 3) {
                xmlVersion = reader.readUnicodeString ();
                systemId = reader.readUnicodeString ();
            } else {
                xmlVersion = reader.readShortString ();
                systemId = reader.readShortString ();
            }

            publicId = reader.readShortString ();
        }

        if (!reader.expectString (DOCUMENTS_SECTION)) {
            return false;
        }

        // A short count comes before each list of document names and namespace entries.
        int count = reader.readShort ();

        for (int i = 0; i < count; ++i) {
            documentNames.add (reader.readShortString ());
        }

        if (!reader.expectString (NAMESPACE_SECTION)) {
            return false;
        }

        count = reader.readShort ();

        for (int i = 0; i < count; ++i) {
            NamespaceEntry ns = new NamespaceEntry ();

            ns.name = reader.readShortString ();

            if (minorVersion >= 3) {
                ns.uri = reader.readUnicodeString ();

            } else {
                ns.uri = reader.readShortString ();
            }

            namespaces.add (ns);
        }

        if (!reader.expectString (DETAILS_SECTION)) {
            return false;
        }

        return true;
    }

    protected final boolean readElement () throws java.io.EOFException {

        int key = reader.readInt ();
        String name = reader.readShortString ();

        // A record with an empty name is skipped after its key, and reading continues with the
        // next record.
        if (name.length () == 0) {
            return true;
        }

        ElementType elemType;

        // From minor version 4 children are looked up by name; earlier files use GroupElementType
        // and child codes.
        if (minorVersion >= 4) {
            elemType = new ElementType (this, this);
        } else {
            elemType = new GroupElementType (this, this);
        }

        int b = reader.readByte ();

        // Version 1.0 packs both values into one byte, with content type in bits 0 to 5 and
        // occurrence in bits 6 and 7, so 65 gives content type 1 and occurrence 1.
        if (majorVersion == 1 && minorVersion == 0) {
            elemType.contentType = (b & MASK_LOW_6) + 0;
            elemType.occurrence = b >> 6 & 3;
        } else {
            elemType.contentType = b;
            elemType.occurrence = reader.readByte ();
        }

        b = reader.readByte ();
        // Bits 0 to 3 of this byte hold hasText, nullable, ordered and extra; for a value of 5,
        // only hasText and ordered are set.
        elemType.hasText = (b & 1) == 1;
        elemType.nullable = (b & 2) == 2;
        elemType.ordered = (b & 4) == 4;
        elemType.extra = (b & 8) == 8;

        int count = reader.readShort ();

        for (int i = 0; i < count; ++i) {
            String attrName = reader.readShortString ();
            b = reader.readByte ();

            boolean nullable = false;
            String relType = new String ();
            // Attribute nullability and related type are present only from version 1.2, read as
            // Unicode from minor 3; otherwise they stay false and empty.
            if (minorVersion >= 2 && majorVersion == 1) {
                nullable = reader.readBoolean ();

                if (minorVersion >= 3) {
                    relType = reader.readUnicodeString ();
                } else {
                    relType = reader.readShortString ();
                }
            }

            elemType.addAttribute (attrName, b, nullable, relType);
        }

        count = reader.readShort ();

        for (int i = 0; i < count; ++i) {
            int childKey = reader.readInt ();

            // GroupElementType keys drop bits 31 and 30, so lookups built from code plus
            // occurrence match whatever the required and repeatable flags are.
            if (minorVersion >= 4) {
                String childName = reader.readString ();
                elemType.nameToIndex.put (childName, new Integer (i));
            } else {
                ((GroupElementType) elemType).codeToIndex.put (
                    new Integer (MASK_LOW_30 & childKey), new Integer (i)
                );
            }

            elemType.childCodes.add (new Integer (childKey));

            // A wildcard child marks both this element and the whole schema, which makes
            // readDocument add the #PCDATA element later.
            if ((childKey & MASK_LOW_24) == NULL_CONTENT_KEY) {
                hasWildcard = true;
                elemType.wildcard = true;
            }
        }

        return register (name, key, elemType);
    }

    /**
     * Sets the name and code on the element and indexes it in both maps; a later element with the
     * same name or code replaces the earlier map entry. Returns false only when the maps were
     * never created.
     */
    protected final boolean register (String name, int key, ElementType elemType) {

        if (elementsByName == null || elementsByCode == null) {
            return false;
        }

        elemType.name = name;
        elemType.code = key;

        elementsByName.put (name, elemType);
        elementsByCode.put (new Integer (key), elemType);

        return true;
    }
}
