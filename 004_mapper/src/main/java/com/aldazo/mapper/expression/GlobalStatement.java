/*
 * Models a global variable whose referent is built lazily from its type definition on first use.
 * Only value-typed globals are then given a value: the initialiser result first, then any value
 * stored by setValue, which overrides it. setValue only records the value, and resolveReferent
 * pushes it onto the existing referent on each call. read loads the name, type and optional
 * initialiser, and the stream layout depends on the reader's version.
 */
package com.aldazo.mapper.expression;

import com.aldazo.mapper.rimu.Context;
import com.aldazo.mapper.rimu.Ref;
import com.aldazo.mapper.rimu.Referent;
import com.aldazo.mapper.rimu.RimuError;
import com.aldazo.mapper.rimu.ValueObject;

import java.io.EOFException;
import java.util.Map;

/*
 * GlobalStatement represents a global variable, which can be initialised
 * by an expression or assigned a value.
 */

public final class GlobalStatement extends Declaration {
    protected PcfSymbol definition;
    protected Expression initialiser;
    protected ValueObject initialValue;
    /**
     * Holds a value set from outside; while non-empty it takes precedence over the initialiser
     * result.
     */
    protected ValueObject assignedValue;
    protected Referent referent;
    /**
     * Stays false until initialise completes, so a failed initialisation is retried on the next
     * access.
     */
    protected boolean initialised;

    GlobalStatement() {
        assignedValue = new ValueObject();
    }
    
    GlobalStatement(GlobalStatement g) {
        super (g);
        // The copy shares the same ValueObject instance, so setValue or clearValue on either
        // global affects both.
        this.assignedValue = g.assignedValue;
        this.initialValue = g.initialValue;
        this.definition = g.definition;
        this.initialiser = g.initialiser;
        this.referent = g.referent;
        this.initialised = g.initialised;
    }
    
    public final PcfSymbol getDefinition() {
        return definition;
    }

    public final String getName() {
        return name;
    }

    final void clearValue() {
        // Only the stored value is emptied. A referent already built keeps its current value,
        // because resolveReferent reapplies the stored value only when it is non-empty.
        assignedValue.setEmpty();
    }

    public final Referent getReferent() {
        // Unlike resolveReferent, this does not reapply a value assigned after initialisation.
        if (!initialised)
            initialise(null);
        return referent;
    }

    final Referent resolveReferent() {
        if (!initialised)
            initialise(null);

        // Force extra resolution
        if (!assignedValue.isEmpty() && definition instanceof PcfValueSymbol)
            ((Ref) referent).setReferentValue(assignedValue);

        return referent;
    }

    final void initialise(Context ctxt) {
        try {
            // Each call builds a new referent, so calling initialise again discards any earlier
            // one.
            referent = definition.createReferent(getName());
            //Any explicit initialisation is only applied to value symbols
            if (definition instanceof PcfValueSymbol) {
                if (initialiser != null) {
                    initialValue = initialiser.evaluate(ctxt);
                    // When the initial value has type code 1 and the symbol's index is 2, the
                    // value is converted with intToDouble before it is stored.
                    if ((initialValue.type() == 1)
                        && (((PcfValueSymbol) definition).getIndex() == 2)) {
                        initialValue.intToDouble();
                    }
                    ((Ref) referent).setReferentValue(initialValue);
                }

                // Force extra resolution
                if (!assignedValue.isEmpty())
                    ((Ref) referent).setReferentValue(assignedValue);
            }
        } catch (RimuError e) {
            // Any evaluation failure is rewrapped as error 2040 with the same severity.
            // initialised stays false in this case.
            throw new RimuError(
                2040,
                "Could not evaluate initialiser of global - " + e.getMessage(),
                e.getSeverity());
        }
        initialised = true;
    }

    final void setValue(ValueObject value) {
        // Just update the value
        // A referent will be created the next time that this global is used.
        assignedValue.setValue(value);
    }

    final boolean read(PcfDataInput reader, PcfFile ctxt)
        throws EOFException {
        name = reader.readString();

        boolean hasInit = true;

        // Streams at or above this version store a type id plus an explicit initialiser flag.
        // Older streams store a type name and always carry an initialiser.
        if (reader.getVersion() >= 65543) {
            int symIndex = reader.readInt();
            definition = ctxt.getDataTypes().findById(symIndex);
            hasInit = reader.readBoolean();
        } else {
            String typeName = reader.readString();
            definition = ctxt.getDataTypes().findByName(typeName);
        }

        if (hasInit) {
            initialiser = Expression.read(reader);
            if (initialiser == null)
                return false;
            if (!initialiser.parse(reader, ctxt))
                return false;
        }
        // A freshly read global starts with an empty stored value, replacing the one created by
        // the constructor.
        assignedValue = new ValueObject();
        return true;
    }

    final boolean check(Map symbols, PcfFile node) {
        // A global without an initialiser always passes validation.
        return initialiser == null || initialiser.validate(symbols);
    }
}
