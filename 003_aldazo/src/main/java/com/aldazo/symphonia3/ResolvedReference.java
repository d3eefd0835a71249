/*
 * Binds a name to one target from a message set: a composite definition (result type 1), a segment
 * header entry (2), a field link (3), or none (0) with an int default mode. resolve fills these
 * fields and the getters hand them out. Serialization writes only the type, the name and one int.
 * readExternal puts that int in defaultMode, and relink must run after it to rebuild the target
 * object from a field definition and document.
 */
package com.aldazo.symphonia3;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

final class ResolvedReference
    implements Externalizable
{

    private LookupTable lookupTable;
    private int resultType;
    private String identifier;
    private CompositeDefinition elementTarget;
    private SegmentHeader elementRef;
    private FieldInfo fieldRef;
    private int defaultMode;

    /**
     * Public no-argument constructor required by Externalizable; fields stay unset until
     * readExternal and relink run.
     */
    public ResolvedReference()
    {
    }

    ResolvedReference(LookupTable lookuptable)
    {
        lookupTable = lookuptable;
        resultType = 0;
        defaultMode = 4;
    }

    /**
     * Copies field by field, so the copy shares the same lookup table and target objects.
     */
    ResolvedReference(ResolvedReference resolvedreference)
    {
        lookupTable = resolvedreference.lookupTable;
        resultType = resolvedreference.resultType;
        identifier = resolvedreference.identifier;
        elementTarget = resolvedreference.elementTarget;
        elementRef = resolvedreference.elementRef;
        fieldRef = resolvedreference.fieldRef;
        defaultMode = resolvedreference.defaultMode;
    }

    /**
     * A primary hit in a non-empty lookup table yields a number, tried as composite, then entry,
     * then link. A secondary hit stores its number as the default mode instead. Without either
     * hit, the name itself is tried as entry, then link, then composite. Example: a primary hit of
     * 7, with no composite 7 but a non-first entry 7, sets type 2 and returns 2.
     */
    final int resolve(String s, MessageSetDef messagesetdef)
    {
        identifier = s;
        if(lookupTable.hasEntries())
        {
            int result[] = new int[1];
            if(lookupTable.lookupPrimary(s, result))
            {
                elementTarget = messagesetdef.findComposite(result[0]);
                if(elementTarget != null)
                {
                    resultType = 1;
                } else
                {
                    elementRef = messagesetdef.owner.getEntry(result[0]);
                    if(elementRef != null)
                    {
                        resultType = 2;
                        // For a first entry, resultType stays 2 and elementRef stays set, but the
                        // caller gets 0, so getResultType can differ from the returned value.
                        if(elementRef.isFirst())
                            return 0;
                    } else
                    {
                        fieldRef = messagesetdef.owner.getLink(result[0]);
                        if(fieldRef != null)
                        {
                            resultType = 3;
                        } else
                        {
                            // A primary hit with no matching target returns here without trying
                            // the secondary lookup or the name path.
                            resultType = 0;
                            defaultMode = 4;
                        }
                    }
                }
                return resultType;
            }
            if(lookupTable.lookupSecondary(s, result))
            {
                resultType = 0;
                defaultMode = result[0];
                return 0;
            }
        }
        elementRef = messagesetdef.owner.getEntryByName(s);
        if(elementRef != null)
        {
            resultType = 2;
            if(elementRef.isFirst())
                return 0;
        } else
        {
            fieldRef = messagesetdef.owner.getLinkByName(s);
            if(fieldRef != null)
            {
                resultType = 3;
            } else
            {
                elementTarget = messagesetdef.findCompositeByName(s);
                if(elementTarget != null)
                    resultType = 1;
                else
                    resultType = 0;
            }
        }
        if(resultType == 0)
            defaultMode = 4;
        return resultType;
    }

    final int getResultType()
    {
        return resultType;
    }

    final CompositeDefinition getElementTarget()
    {
        return elementTarget;
    }

    final SegmentHeader getElementRef()
    {
        return elementRef;
    }

    final FieldInfo getFieldRef()
    {
        return fieldRef;
    }

    final int getDefaultMode()
    {
        return defaultMode;
    }

    final boolean isDifferentName(String s)
    {
        return null == identifier || !identifier.equals(s);
    }

    final LookupTable getLookupTable()
    {
        return lookupTable;
    }

    /**
     * identifier must be non-null, because ObjectOutput.writeUTF rejects null, so resolve or a
     * copy of a resolved object must come first.
     */
    public final void writeExternal(ObjectOutput objectoutput)
        throws IOException
    {
        objectoutput.writeInt(resultType);
        objectoutput.writeUTF(identifier);
        switch(resultType)
        {
        case 0:
            objectoutput.writeInt(defaultMode);
            break;

        case 1:
            objectoutput.writeInt(elementTarget.getOffset());
            break;

        case 2:
            objectoutput.writeInt(elementRef.getVersion());
            break;

        case 3:
            objectoutput.writeInt(fieldRef.attribute);
            break;
        }
    }

    public final void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        resultType = objectinput.readInt();
        identifier = objectinput.readUTF();
        // No target object is restored here, so the target getters return null until relink.
        defaultMode = objectinput.readInt();
    }

    // The int read into defaultMode holds the target's number for result types 1 to 3.
    final void relink(FieldDef fielddefinition, PcfDocument pcfdocument)
    {
        // The lookup table is not serialized, so it is taken from the field definition; for type 0
        // this is the only step, and defaultMode keeps the value that was read.
        lookupTable = fielddefinition.scaleInfo;
        switch(resultType)
        {
        case 1:
            elementTarget = fielddefinition.file.findComposite(defaultMode);
            break;

        case 2:
            elementRef = pcfdocument.getEntry(defaultMode);
            break;

        case 3:
            fieldRef = pcfdocument.getLink(defaultMode);
            break;
        }
    }

    // the resolved references under the names the repeat handler uses
    final FieldInfo getRuleConfiguration()
    {
        return fieldRef;
    }

    final SegmentHeader getPrimaryRule()
    {
        return elementRef;
    }
}
