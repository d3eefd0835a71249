/*
 * Root of the tree of defined settings for one record: one slot per top-level field, each null or
 * the root Node of what was defined under that field. define builds nodes along an IntList path of
 * field indices. Each read method first asks the node in the path's first slot; if that node holds
 * no such setting, the field's own definition is used, descending into a composite field's
 * descriptor when the path goes deeper. Subclasses supply the field count, the field definitions
 * and the composite layouts.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

abstract class RecordSchema {
    /**
     * Bit masks for node flags; each setting a node can hold has its own bit, and a node answers a
     * fetch only when that bit is set. LeafNode also sets FLAG_COUNT and FLAG_TEXT itself while
     * decoding its text and check value.
     */
    final static short FLAG_NONE = 0;
    final static short FLAG_TEXT = 1;
    final static short FLAG_VALUE = 1 << 1;
    final static short FLAG_BINDING = 1 << 2;
    final static short FLAG_REQUIRED = 1 << 3;
    final static short FLAG_READ_ONLY = 1 << 4;
    final static short FLAG_EXTRA = 1 << 5;
    final static short FLAG_CONSTANT = 1 << 6;
    final static short FLAG_MIN = 1 << 7;
    final static short FLAG_MAX = 1 << 8;
    final static short FLAG_COUNT = 1 << 9;

    /**
     * Indexed by the first path entry and sized by the constructor argument; LayoutSchema passes
     * its field count.
     */
    private Node[] slots;

    protected RecordSchema(int size) {
        slots = new Node[size];
    }

    /**
     * The factory picks the subclass from the argument type: a Descriptor gives an ElementListView
     * and a CompositeDefinition gives a LayoutSchema.
     */
    final static RecordSchema create(Descriptor message) {
        return new ElementListView(message);
    }

    final static RecordSchema create(CompositeDefinition layout) {
        return new LayoutSchema(layout);
    }

    /**
     * The path needs an entry at pos below slotCount(), else BadParameterException is thrown. Text
     * defined anywhere along the path wins. Otherwise, when the path ends at this field or the
     * field is not composite, its getFormat() is returned; a composite field with path left over
     * lets its descriptor repeat the lookup from the next position. Example: path [1, 4] with
     * nothing defined under slot 1 and field 1 composite returns field 1's descriptor's answer for
     * entry 4.
     */
    final String readString(IntList path, int pos) {
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            Object[] target = new Object[1];
            if (slots[index].fetchString(path, pos, target)) {
                return (String) target[0];
            }
        }

        if (pos >= path.size()) {
            return infoAt(index).getFormat();
        } else if (1 == infoAt(index).kind) {
            return infoAt(index).descriptor.readString(path, pos);
        } else {
            return infoAt(index).getFormat();
        }
    }

    /**
     * One-level lookup of field index, used when an indexed walk ends at this schema.
     */
    final String readString(int index) {
        if (null != slots[index]) {
            Object[] target = new Object[1];
            if (slots[index].fetchString(target)) {
                return (String) target[0];
            }
        }
        return infoAt(index).getFormat();
    }
    
    /**
     * Here index comes before pos, while the Node method takes pos before index. Walks the path
     * from pos, then reads field index of the schema or branch reached. With nothing defined along
     * the way, a composite field hands the rest of the walk to its descriptor, and a non-composite
     * field i returns its own format.
     */
    final String readString(IntList path, int index, int pos) {
        if (pos >= path.size()) {
           return readString(index);
        }

        int i = path.item(pos);
        pos++;
        if (null != slots[i]) {
            Object[] target = new Object[1];
            if (slots[i].fetchString(path, pos, index, target)) {
                return (String) target[0];
            }
        }

        if (1 == infoAt(i).kind) {
            return infoAt(i).descriptor.readString(path, index, pos);
        } else {
            return infoAt(i).getFormat();
        }
    }

    /**
     * Same lookup order as readString, with the field's getValueParser() as the default.
     */
    final ValueAccessor readValue(IntList path, int pos) {
       if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            Object[] target = new Object[1];
            if (slots[index].fetchValue(path, pos, target)) {
                return (ValueAccessor)target[0];
            }
        }

        if (pos >= path.size()) {
            return infoAt(index).getValueParser();
        } else if (1 == infoAt(index).kind) {
            return infoAt(index).descriptor.readValue(path, pos);
        } else {
            return infoAt(index).getValueParser();
        }
    }

    /**
     * Same lookup order as readString, with getEnumType() as the default.
     */
    final TypeDefinition readBinding(IntList path, int pos) {
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            Object[] target = new Object[1];
            if (slots[index].fetchBinding(path, pos, target)) {
                return (TypeDefinition) target[0];
            }
        }

        if (pos >= path.size()) {
            return infoAt(index).getEnumType();
        } else if (1 == infoAt(index).kind) {
            return infoAt(index).descriptor.readBinding(path, pos);
        } else {
            return infoAt(index).getEnumType();
        }
    }

    /**
     * Same lookup order, with getCountType() as the default; target is read only when the node
     * reports a count.
     */
    final int readCount(IntList path, int pos) {
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            int[] target = new int[1];
            target[0] = 0;
            if (slots[index].fetchCount(path, pos, target)) {
                return target[0];
            }
        }

        if (pos >= path.size()) {
            return infoAt(index).getCountType();
        } else if (1 == infoAt(index).kind) {
            return infoAt(index).descriptor.readCount(path, pos);
        } else {
            return infoAt(index).getCountType();
        }
    }

    /**
     * Same lookup order, with isRequired() as the default.
     */
    final boolean readRequired(IntList path, int pos) {
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            boolean[] target = new boolean[1];
            target[0] = false;
            if (slots[index].fetchRequired(path, pos, target)) {
                return target[0];
            }
        }

        if (pos >= path.size()) {
            return infoAt(index).isRequired();
        } else if (1 == infoAt(index).kind) {
            return infoAt(index).descriptor.readRequired(path, pos);
        } else {
            return infoAt(index).isRequired();
        }
    }

    /**
     * The read-only setting falls back to the field's isHidden() value.
     */
    final boolean readReadOnly(IntList path, int pos) {
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            boolean[] target = new boolean[1];
            target[0] = false;
            if (slots[index].fetchReadOnly(path, pos, target)) {
                return target[0];
            }
        }

        if (pos >= path.size()) {
            return infoAt(index).isHidden();
        } else if (1 == infoAt(index).kind) {
            return infoAt(index).descriptor.readReadOnly(path, pos);
        } else {
            return infoAt(index).isHidden();
        }
    }

    /**
     * Indexed form of readRequired, with the same walk as readString(path, index, pos) and ending
     * in the private readRequired(index).
     */
    final boolean readRequired(IntList path, int index, int pos) {
        if (pos >= path.size()) {
            return readRequired(index);
        }

        int i = path.item(pos);
        pos++;
        if (null != slots[i]) {
            boolean[] target = new boolean[1];
            target[0] = false;
            if (slots[i].fetchRequired(path, pos, index, target)) {
                return target[0];
            }
        }

        if (1 == infoAt(i).kind) {
            return infoAt(i).descriptor.readRequired(path, index, pos);
        } else {
            return infoAt(i).isRequired();
        }
    }
 
    private boolean readRequired(int index) {
        if (null != slots[index]) {
            boolean[] target = new boolean[1];
            target[0] = false;
            if (slots[index].fetchRequired(target)) {
                return target[0];
            }
        }
        return infoAt(index).isRequired();
    }

    /**
     * No field default exists here, so null is returned when nothing is defined; the lookup moves
     * into a composite field's descriptor only while path entries remain. pos must point inside
     * the path.
     */
    final CompoundCondition readExtra(IntList path, int pos) {
        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            CompoundCondition[] target = new CompoundCondition[1];
            if (slots[index].fetchExtra(path, pos, target)) {
                return target[0];
            }
        }
        if ((pos < path.size()) && (1 == infoAt(index).kind)) {
            return infoAt(index).descriptor.readExtra(path, pos);
        } else {
            return null;
        }
    }

    /**
     * One-level lookup that returns null when field index has no extra condition defined.
     */
    final CompoundCondition readExtra(int index) {
        if (null != slots[index]) {
            CompoundCondition[] target = new CompoundCondition[1];
            if (slots[index].fetchExtra(target)) {
                return target[0];
            }
        }
        return null;
    }
    
    /**
     * Same scheme as readExtra, applied to the constant rules.
     */
    final AdvancedValidationRules readConstant(IntList path, int pos) {
        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            AdvancedValidationRules[] target = new AdvancedValidationRules[1];
            if (slots[index].fetchConstant(path, pos, target)) {
                return target[0];
            }
        }
        if ((pos < path.size()) && (1 == infoAt(index).kind)) {
            return infoAt(index).descriptor.readConstant(path, pos);
        } else {
            return null;
        }
    }

    /**
     * Checks composite first, but the outcome matches the other reads: a deeper path into a
     * composite field goes to its descriptor, and otherwise getMinLength() of the field at pos is
     * returned.
     */
    final int readMinValue(IntList path, int pos) {
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            int[] target = new int[1];
            target[0] = 0;
            if (slots[index].fetchMinValue(path, pos, target)) {
                return target[0];
            }
        }

        if ((1 == infoAt(index).kind) && (pos < path.size())) {
            return infoAt(index).descriptor.readMinValue(path, pos);
        } else {
            return infoAt(index).getMinLength();
        }
    }

    /**
     * Mirrors readMinValue, with getMaxLength() as the default.
     */
    final int readMaxValue(IntList path, int pos) {
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        int index = path.item(pos);
        pos++;
        if (null != slots[index]) {
            int[] target = new int[1];
            target[0] = 0;
            if (slots[index].fetchMaxValue(path, pos, target)) {
                return target[0];
            }
        }

        if ((1 == infoAt(index).kind) && (pos < path.size())) {
            return infoAt(index).descriptor.readMaxValue(path, pos);
        } else {
            return infoAt(index).getMaxLength();
        }
    }

    /**
     * Paths start at position 0 here. A single-entry path replaces the slot with a node built from
     * the arguments, discarding earlier definitions for that field. A longer path first makes sure
     * the slot holds a branch, then lets it define the rest; layoutAt throws BadParameterException
     * if that first field is not composite. Example: path [3, 1] with slot 3 empty creates a
     * placeholder branch for field 3, then builds child 1 inside it.
     */
    final void define(IntList path, short flags, String str, String checkValue, String bindingName, boolean req, boolean reqro, CompoundCondition cond, AdvancedValidationRules ext, int min, int max) throws InvalidFileException {
        int pos = 0;
        
        if ((pos >= path.size()) || (path.item(pos) >= slotCount())) {
            throw new BadParameterException("Internal error");
        }

        if (path.size() > 1) {
            int index = path.item(pos);
            pos++;
            if (null == slots[index]) {
                slots[index] = new BranchNode(layoutAt(index), (short) 0, false, false, null, 0, 0);
            }
            slots[index].define(layoutAt(index), path, pos, flags, str, checkValue, bindingName, req, reqro, cond, ext, min, max);
        } else if (1 == infoAt(path.item(pos)).kind) {
            slots[path.item(pos)] = new BranchNode(infoAt(path.item(pos)).composite, flags, req, reqro, cond, min, max);
        } else {
            slots[path.item(pos)] = new LeafNode(infoAt(path.item(pos)), flags, str, checkValue, bindingName, req, reqro, cond, ext, min, max);
        }
    }
    
    /**
     * True once any field has a definition; a placeholder branch created on the way to a deeper
     * definition counts.
     */
    final boolean hasSlots() {
        for (int i = 0; i < slots.length; i++) {
            if (null != slots[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclass hooks: slotCount bounds the first path entry, infoAt supplies the defaults, and
     * layoutAt gives the layout a placeholder branch is sized from.
     */
    protected abstract int slotCount();
    protected abstract CompositeDefinition layoutAt(int index);
    protected abstract FieldDef infoAt(int index);

    // the field settings under the names the field code uses
    final int getMinLength(IntList path, int pos) {
        return readMinValue(path, pos);
    }

    /**
     * Reads only the field definition at pos; settings added through define are not consulted.
     */
    final boolean isHidden(IntList path, int pos) {
        return infoAt(path.item(pos)).isHidden();
    }
}
