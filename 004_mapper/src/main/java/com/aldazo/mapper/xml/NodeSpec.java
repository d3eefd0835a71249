package com.aldazo.mapper.xml;

/**
 * Describes the XML node that corresponds to a particular
 * collection item.
 */
final class NodeSpec {
    NodeSpec(ElementType type, int i, boolean r, String n) {
        this.elementType = type;
        this.index = i;
        this.optional = r;
        this.label = n;
    }

    public int index;

    public boolean optional = false;
    public String label;
    private final ElementType elementType;
}
