/*
 * Adapts a CompositeDefinition to RecordSchema: one slot per layout field, field definitions read
 * straight from the layout, and layoutAt accepting only composite (kind 1) fields, throwing
 * BadParameterException otherwise.
 */
package com.aldazo.symphonia3;

final class LayoutSchema extends RecordSchema {
    private CompositeDefinition layout;

    public LayoutSchema(CompositeDefinition layout) {
        super(layout.getFieldCount());
        this.layout = layout;
    }
    
    protected int slotCount() {
        return layout.getFieldCount();
    }

    protected CompositeDefinition layoutAt(int index) {
        if (1 == layout.getField(index).kind) {
            return layout.getField(index).composite;
        } else {
            throw new BadParameterException("Internal error");
        }
    }

    protected FieldDef infoAt(int index) {
        return layout.getField(index);
    }
}
