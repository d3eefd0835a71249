/*
 * A Context for a user structure of a PlainReferentType, holding one slot per child that stays
 * null until that member is first used. On first access a member referent is created from the
 * child's type symbol and cached for later calls. Members are found by moniker offset, or by name
 * when the offset is the sentinel -101010. setReferent copies a value into the member's own
 * referent instead of replacing it, and emptiness ignores members never created.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.util.ArrayList;

/**
 * Class used to implement deferral of creation of component
 * referents for a structure: each member referent is only created
 * the first time it is accessed.
 */

final class ReferentStructure extends Context {

    private PlainReferentType type;
    /**
     * One slot per child, in child order; the size is fixed at construction and a null slot means
     * the member is not created yet.
     */
    private ArrayList referents = new ArrayList();
    private String name;

    ReferentStructure(PlainReferentType t, String n) {
        type = t;
        name = n;

        int count = type.getChildCount();

        // Pre-filling with nulls lets getReferentAt use set(index) and keeps the size equal to the
        // child count.
        for (int i = 0; i < count; i++)
            referents.add(null);
    }

    public final Referent getReferent(Moniker moniker) {
        // Without an offset the member is looked up by name
        int index;

        // -101010 marks a moniker with no offset; the member is then found by its name, and an
        // unknown name is error 2055.
        if (moniker.getOffset() != -101010) {
            return getReferentAt(moniker.getOffset());
        } else {
            index = type.indexOfChild(moniker.toString());
            if (index < 0) {
                throw new RimuError(
                    2055,
                    "Invalid index when retrieving "
                        + moniker.toString()
                        + " from "
                        + getName(),
                    1);
            }
            return getReferentAt(index);
        }
    }

    public final Referent getReferentAt(int index) {
        // Out-of-range indexes are error 2054. The first access to child 3 creates its referent
        // named by getChildName(3), and later calls return that same object.
        if (index < 0 || index >= referents.size()) {
            throw new RimuError(
                2054,
                "Invalid index " + index + " when retrieving from " + getName(),
                1);
        }
        if (null == referents.get(index)) {
            PcfSymbol s = type.getChildType(index);
            referents.set(index, s.createReferent(type.getChildName(index)));
        }
        return (Referent) referents.get(index);
    }

    public final ValueObject getReferentValue(Moniker moniker) {
        // The member's referent must be a Ref; otherwise this cast fails.
        return ((Ref) getReferent(moniker)).getReferentValue();
    }

    public boolean optionalFieldExists(Moniker moniker) {
        // Always true: every child is a member of the structure.
        return true;
    }

    /**
     * Getter for name attribute.
     * @return value of attribute
     */
    public String getName() {
        return name;
    }

    public String getEncodedValue() {
        throw new RimuError(
            2056,
            "Cannot call getEncodedValue on a user-created structure",
            1);
    }

    public boolean isNull(Moniker moniker) {
        // Creates the member's referent if it does not exist yet.
        return getReferent(moniker).isThisNull();
    }

    public boolean isEmpty(Moniker moniker) {
        return getReferent(moniker).isThisEmpty();
    }

    /**
     * Both the source and the member must be Ref. Only the value is copied, so anyone holding the
     * member from an earlier getReferent sees the new value.
     */
    public final void setReferent(Moniker moniker, Referent source) {
        ((Ref) getReferent(moniker)).setReferentValue(
            ((Ref) source).getReferentValue());
    }

    /**
     * Returns true if this entire structure is null.
     * @return true if this entire structure is null.
     */
    public boolean isThisNull() {
        // The structure as a whole is never null, even with no member created.
        return false;
    }

    public boolean isThisEmpty() {
        // Uncreated slots count as empty, so a structure with no accessed members reports empty.
        for (int i = 0; i < referents.size(); i++) {
            if (referents.get(i) == null)
                continue;
            else if (!((Referent) referents.get(i)).isThisEmpty())
                return false;
        }
        return true;
    }

    public PlainReferentType getStructType() {
        return type;
    }

    public int getSize() {
        // Taken from the type; equals the list size set at construction.
        return type.getChildCount();
    }

    public MonikerEnum getMonikers() {
        return new ChildMonikerEnum(this);
    }

    public String getTypeName() {
        return type.getName();
    }

    //HOOKS

    static final ArrayList getReferents(ReferentStructure r) {
        // Returns the live list, not a copy, so changes through it change this structure.
        return r.referents;
    }
}
