/*
 * Holds per-field settings in a tree that mirrors a composite layout, with one child slot per
 * field at each branch. Lookups walk an IntList path and use one element per level. A missing
 * child along the way yields false. At the end of the path, a node reports its own attribute only
 * if the matching flag bit is set. Results go into a one-element array from the caller, and the
 * boolean return says whether it was filled. define builds the tree, creating flagless
 * intermediate branches as needed, then places a leaf or branch at the final index.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

final class BranchNode implements Node {
    private Node[] children;
    /**
     * Bit set of RecordSchema.FLAG_* values that decides which of required, readOnly, extra,
     * minValue and maxValue lookups will report; unflagged fields are stored but never returned.
     */
    private short flags;
    private boolean required;
    private boolean readOnly;
    private CompoundCondition extra;
    private int minValue;
    private int maxValue;

    BranchNode(CompositeDefinition layout, short flags, boolean req, boolean ro, CompoundCondition cond, int minVal, int maxVal) {
        // One slot per field of the layout; a slot stays null until define fills it, and lookups
        // treat null as "not defined".
        children = new Node[layout.getFieldCount()];
        this.flags = flags;
        required = req;
        readOnly = ro;
        extra = cond;
        minValue = minVal;
        maxValue = maxVal;
    }

    /**
     * A branch holds no string itself, so a path that ends here yields false; otherwise the
     * element at pos picks the child, e.g. path [2,0] at pos 0 continues at children[2] with pos
     * 1.
     */
    public boolean fetchString(IntList path, int pos, Object[] target) {
        if (pos >= path.size()) {
            return false;
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchString(path, pos, target);
        } else {
            return false;
        }
    }

    /**
     * Reached when a caller asks a branch directly for its string; branches never have one.
     */
    public boolean fetchString(Object[] target) {
        return false;
    }
    
    /**
     * Walks the path as usual, but once it is used up, index picks a child of the node reached and
     * that child answers without a path; e.g. path [1], index 3 ends at
     * children[1].children[3].fetchString(target).
     */
    public boolean fetchString(IntList path, int pos, int index, Object[] target) {
        if (pos >= path.size()) {
            if (null != children[index]) {
                return children[index].fetchString(target);
            } else {
                return false;
            }
        }

        int i = path.item(pos);
        pos++;
        if (null != children[i]) {
            return children[i].fetchString(path, pos, index, target);
        } else {
            return false;
        }
    }

    /**
     * Values, bindings and counts are answered only below branches; at a branch these methods just
     * forward or fail.
     */
    public boolean fetchValue(IntList path, int pos, Object[] target) {
        if (pos >= path.size()) {
            return false;
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchValue(path, pos, target);
        } else {
            return false;
        }
    }

    public boolean fetchBinding(IntList path, int pos, Object[] target) {
        if (pos >= path.size()) {
            return false;
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchBinding(path, pos, target);
        } else {
            return false;
        }
    }

    public boolean fetchCount(IntList path, int pos, int[] target) {
        if (pos >= path.size()) {
            return false;
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchCount(path, pos, target);
        } else {
            return false;
        }
    }

    /**
     * Unlike values, a branch can answer this itself when the path ends here, but only if
     * FLAG_REQUIRED was given when it was defined.
     */
    public boolean fetchRequired(IntList path, int pos, boolean[] target) {
        if (pos >= path.size()) {
            if (0 != (flags & RecordSchema.FLAG_REQUIRED)) {
                target[0] = required;
                return true;
            } else {
                return false;
            }
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchRequired(path, pos, target);
        } else {
            return false;
        }
    }

    public boolean fetchReadOnly(IntList path, int pos, boolean[] target) {
        if (pos >= path.size()) {
            if (0 != (flags & RecordSchema.FLAG_READ_ONLY)) {
                target[0] = readOnly;
                return true;
            } else {
                return false;
            }
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchReadOnly(path, pos, target);
        } else {
            return false;
        }
    }

    /**
     * Same two-stage lookup as the indexed fetchString: the path selects a node, then index
     * selects the child whose own required setting is read.
     */
    public boolean fetchRequired(IntList path, int pos, int index, boolean[] target) {
        if (pos >= path.size()) {
            if (null != children[index]) {
                return children[index].fetchRequired(target);
            } else {
                return false;
            }
        }

        int i = path.item(pos);
        pos++;
        if (null != children[i]) {
            return children[i].fetchRequired(path, pos, index, target);
        } else {
            return false;
        }
    }

    /**
     * Path-free form used by the indexed lookup above once the target node is reached.
     */
    public boolean fetchRequired(boolean[] target) {
        if (0 != (flags & RecordSchema.FLAG_REQUIRED)) {
            target[0] = required;
            return true;
        } else {
            return false;
        }
    }

    public boolean fetchMinValue(IntList path, int pos, int[] target) {
        if (pos >= path.size()) {
            if (0 != (flags & RecordSchema.FLAG_MIN)) {
                target[0] = minValue;
                return true;
            } else {
                return false;
            }
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchMinValue(path, pos, target);
        } else {
            return false;
        }
    }

    public boolean fetchMaxValue(IntList path, int pos, int[] target) {
        if (pos >= path.size()) {
            if (0 != (flags & RecordSchema.FLAG_MAX)) {
                target[0] = maxValue;
                return true;
            } else {
                return false;
            }
        }

        int index = path.item(pos);
        pos++;
        if (null != children[index]) {
            return children[index].fetchMaxValue(path, pos, target);
        } else {
            return false;
        }
    }

    public boolean fetchExtra(IntList path, int pos, CompoundCondition[] target) {
        if (pos >= path.size()) {
            if (0 != (flags & RecordSchema.FLAG_EXTRA)) {
                target[0] = extra;
                return true;
            } else {
                return false;
            }
        }

        int index = path.item(pos);
        if (null != children[index]) {
            // pos is advanced inside the call here rather than beforehand; the child still sees
            // the next position.
            return children[index].fetchExtra(path, ++pos, target);
        } else {
            return false;
        }
    }

    public boolean fetchExtra(CompoundCondition[] target) {
        if (0 != (flags & RecordSchema.FLAG_EXTRA)) {
            target[0] = extra;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A branch has no constant of its own, so only a deeper node can supply one.
     */
    public boolean fetchConstant(IntList path, int pos, AdvancedValidationRules[] target) {
        if (pos >= path.size()) {
            return false;
        }
        int index = path.item(pos);
        if (null != children[index]) {
            return children[index].fetchConstant(path, ++pos, target);
        } else {
            return false;
        }
    }

    /**
     * Requires pos < path.size(), because the element at pos is read before any check; layout must
     * be this node's own layout so the field kinds and nested composites match children.
     */
    public void define(CompositeDefinition layout, IntList path, int pos, short flags, String str, String checkValue, String bindingName, boolean req, boolean reqro, CompoundCondition cond, AdvancedValidationRules ext, int min, int max) throws InvalidFileException {
        int index = path.item(pos);
        pos++;
        // True when index is the last path element, so the target node itself is created or
        // updated here.
        if (pos >= path.size()) {
            // kind 1 is a composite field
            if (1 == layout.getField(index).kind) {
                // Updating in place keeps children that were already defined under this branch;
                // replacing it would discard that subtree.
                if (children[index] instanceof BranchNode) {
                    BranchNode existing = (BranchNode) children[index];
                    existing.flags = flags;
                    existing.required = req;
                    existing.readOnly = reqro;
                    existing.extra = cond;
                    existing.minValue = min;
                    existing.maxValue = max;
                } else {
                    children[index] = new BranchNode(layout.getField(index).composite, flags, req, reqro, cond, min, max);
                }
            } else {
                // A non-composite field always gets a fresh leaf, replacing whatever was in the
                // slot.
                children[index] = new LeafNode(layout.getField(index), flags, str, checkValue, bindingName, req, reqro, cond, ext, min, max);
            }
        } else {
            if (null == children[index]) {
                // Placeholder branch with flags 0 reports no attributes of its own until a later
                // define targets it directly.
                children[index] = new BranchNode(layout.getField(index).composite, (short) 0, false, false, null, 0, 0);
            }
            // Passes the nested composite layout so the child resolves the next path element
            // against its own fields.
            children[index].define(layout.getField(index).composite, path, pos, flags, str, checkValue, bindingName, req, reqro, cond, ext, min, max);
        }
    }
}
