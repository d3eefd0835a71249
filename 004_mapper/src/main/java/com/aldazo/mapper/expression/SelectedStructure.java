/*
 * A Context for a structure of an ArrayReferentType in which only one member exists at a time:
 * currentIndex and current hold the selected member, and -1 means none yet. Accessing a different
 * member by offset or name creates a fresh referent for it and drops the previous one. isNull and
 * isEmpty only inspect the selected member and never select one; other members are reported null
 * and not empty. The structure as a whole is null until some member has been accessed.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Moniker;
import com.aldazo.mapper.rimu.MonikerEnum;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

public final class SelectedStructure extends Context {
    private ArrayReferentType type;
    /**
     * Referent of the selected member; only one is held at a time.
     */
    private Referent current;
    /**
     * Index of the selected member; -1 until the first access.
     */
    private int currentIndex;
    private String name;

    SelectedStructure(ArrayReferentType t, String name) {
        type = t;
        currentIndex = -1;
        this.name = name;
    }

    public Referent getReferent(Moniker moniker) {
        // Without an offset the member is looked up by name
        int index;

        // -101010 marks a moniker with no offset; lookup is then by name, and an unknown name is
        // error 2059.
        if (moniker.getOffset() != -101010) {
            return getReferentAt(moniker.getOffset());
        } else {
            index = type.indexOfChild(moniker.toString());
            if (index < 0) {
                throw new RimuError(
                    2059,
                    "Invalid index when retrieving "
                        + moniker.toString()
                        + " from "
                        + getName(),
                    1);
            }
            return getReferentAt(index);
        }
    }

    public Referent getReferentAt(int i) {
        // Out-of-range indexes are error 2060. Selecting a new index builds a fresh referent:
        // after getReferentAt(2), then 0, then 2, the third call returns a new referent for member
        // 2, not the first one.
        if (i < 0 || i >= type.getChildCount()) {
            throw new RimuError(
                2060,
                "Invalid index "
                    + i
                    + " when retrieving from "
                    + getName(),
                1);
        }
        if (i != currentIndex) {
            // Need to change the referent
            PcfSymbol s = type.getChildType(i);
            current = s.createReferent(type.getChildName(i));
            currentIndex = i;
        }
        return current;
    }

    public ValueObject getReferentValue(Moniker moniker) {
        return ((Ref) getReferent(moniker)).getReferentValue();
    }

    public boolean optionalFieldExists(Moniker moniker) {
        return true;
    }

    public String getEncodedValue() {
        throw new RimuError(
            2061,
            "Cannot call getEncodedValue on a user-created structure",
            1);
    }

    public boolean isNull(Moniker moniker) {
        // The member is found by offset or by name without selecting it.
        int index = moniker.getOffset();
        if (-101010 == index) {
            index = type.indexOfChild(moniker.toString());
        }
        if (index == currentIndex) {
            return current.isThisNull();
        }
        // Any member other than the selected one reports null.
        return true;
    }

    public boolean isEmpty(Moniker moniker) {
        int index = moniker.getOffset();
        if (-101010 == index) {
            index = type.indexOfChild(moniker.toString());
        }
        if (index == currentIndex) {
            return current.isThisEmpty();
        }
        // Any member other than the selected one reports not empty.
        return false;
    }

    /**
     * Selects member m, switching if it differs, and then copies the source's value into it; both
     * must be Ref.
     */
    public void setReferent(Moniker m, Referent source) {
        ((Ref) getReferent(m)).setReferentValue(
            ((Ref) source).getReferentValue());
    }

    /**
     * Getter for name attribute.
     * @return value of attribute
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if this entire structure is null.
     * @return true if this entire structure is null.
     */
    public boolean isThisNull() {
        // True until a member has been accessed; a selection then stays for the object's lifetime.
        return -1 == currentIndex;
    }

    public boolean isThisEmpty() {
        // With nothing selected, the structure reports not empty.
        if (currentIndex != -1)
            return current.isThisEmpty();
        else
            return false;
    }

    public ArrayReferentType getStructType() {
        return type;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getSize() {
        return type.getChildCount();
    }

    public String getTypeName() {
        return type.getName();
    }

    public MonikerEnum getMonikers() {
        // Enumerates monikers through SingleMonikerEnum, unlike ReferentStructure's
        // ChildMonikerEnum.
        return new SingleMonikerEnum(this);
    }

    //HOOKS

    static final int currentIndexOf(SelectedStructure r) {
        return r.currentIndex;
    }

    static final ArrayReferentType typeOf(SelectedStructure r) {
        return r.type;
    }
}
