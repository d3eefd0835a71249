/*
 * Contract for the nodes under a RecordSchema slot: BranchNode walks an IntList path of field
 * indices one position at a time, and LeafNode answers at the end. Each fetch writes its answer
 * into target[0] and returns true only when the node holds that setting. A false result tells the
 * caller to fall back to the field's defaults, and define adds a node along a path.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

interface Node {
    public boolean fetchString(IntList path, int pos, Object[] target);
    public boolean fetchString(Object[] target);
    /**
     * The index variants walk the path to a node and then read child index there without taking it
     * from the path.
     */
    public boolean fetchString(IntList path, int pos, int index, Object[] target);
    public boolean fetchValue(IntList path, int pos, Object[] target);
    public boolean fetchBinding(IntList path, int pos, Object[] target);
    public boolean fetchCount(IntList path, int pos, int[] target);
    public boolean fetchRequired(IntList path, int pos, boolean[] target);
    public boolean fetchRequired(IntList path, int pos, int index, boolean[] target);
    public boolean fetchRequired(boolean[] target);
    public boolean fetchReadOnly(IntList path, int pos, boolean[] target);
    public boolean fetchMinValue(IntList path, int pos, int[] target);
    public boolean fetchMaxValue(IntList path, int pos, int[] target);
    public boolean fetchExtra(IntList path, int pos, CompoundCondition[] target);
    public boolean fetchExtra(CompoundCondition[] target);
    public boolean fetchConstant(IntList path, int pos, AdvancedValidationRules[] target);

    public void define(CompositeDefinition layout, IntList path, int pos, short flags, String str, String checkValue, String bindingName, boolean req, boolean reqro, CompoundCondition cond, AdvancedValidationRules ext, int min, int max) throws InvalidFileException;
}
