/*
 * Exposes a Descriptor's fields through RecordSchema, reading the slot count, field info and
 * composite layout directly from the wrapped descriptor.
 */
package com.aldazo.symphonia3;

final class ElementListView extends RecordSchema 
{
    private Descriptor source;
    
    public ElementListView(Descriptor src) 
    {
        super(src.getFieldCount());
        source = src;
    }

    protected int slotCount() 
    {
        return source.getFieldCount();
    }

    protected CompositeDefinition layoutAt(int index)
    {
        // Only a field whose kind is 1 yields its composite; any other kind throws.
        if (source.get(index).kind == 1)
            return source.get(index).composite;
        else 
            throw new BadParameterException("Internal error");
    }

    protected FieldDef infoAt(int i) 
    {
        return source.get(i);
    }
}
