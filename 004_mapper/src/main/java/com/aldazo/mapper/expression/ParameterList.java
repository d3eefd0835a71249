/*
 * Holds an ordered list of GlobalStatement parameters that are looked up by name. find scans
 * linearly and returns the first match, so a duplicate name hides any later entries. setValue
 * stores a value only when its type name matches the definition's name, and getValue reads only
 * value-symbol parameters. The copy constructor builds a new GlobalStatement from each entry while
 * holding the source's monitor.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.ValueObject;

import java.util.ArrayList;

public final class ParameterList {
    public final int size() {
        return items.size();
    }
    
    public final GlobalStatement get(int index) {
        return (GlobalStatement)items.get(index);
    }

    ParameterList() {
        // nothing
    }

    ParameterList(ParameterList that) {
        // Locking the source list holds off other code synchronized on it while its items are
        // copied.
        synchronized (that) {
            for (int i = 0; i < that.items.size(); i++) {
                this.items.add(new GlobalStatement((GlobalStatement)that.items.get(i)));
            }
        }
    }

    final void add(GlobalStatement item) {
        items.add(item);
    }

    final void clear() {
    }
    
    public final boolean setValue(String name, ValueObject value) {
        GlobalStatement statement = find(name);
        if (statement == null)
            return false;
        
        // The value's type name must equal the definition's name exactly. Otherwise nothing is
        // stored and false is returned.
        if (! statement.getDefinition().getName().equals(ValueObject.ValueTypeToString(value.type())))
            return false;
        
        statement.setValue(value);
        
        return true;
    }
    
    public final void reset() {
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            GlobalStatement current = (GlobalStatement)items.get(i);
            current.clearValue();
        }
    }

    public final ValueObject getValue(String name) {
        GlobalStatement statement = find(name);        
        // An unknown name and a non-value definition both give null.
        if ((statement == null) || !(statement.getDefinition() instanceof PcfValueSymbol))
            return null;
        return ((Ref)(Object)statement.getReferent()).getReferentValue();
    }

    public final GlobalStatement find(String name) {
        int itemCount = items.size();
    
        for (int i = 0; i < itemCount; i++) {
            GlobalStatement current = (GlobalStatement)items.get(i);        
            if (current.name.equals(name))
                return current;
        }
        
        return null;
    }

    /**
     * A raw list of GlobalStatement in insertion order.
     */
    protected ArrayList items = new ArrayList();
}
