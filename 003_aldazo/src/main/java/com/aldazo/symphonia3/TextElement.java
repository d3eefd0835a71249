/*
 * Renders a message field as text into a BitWriter and checks it, with separators expanded by the
 * writer's own expandSeparators. validateRecursive picks the text from one of several sources: the
 * null placeholder, a condition-selected or stored default, a binary encoding, the label or
 * resolveValue. It writes the text cut or padded by schema position, and unlike
 * FormattedTextElement it forces output under flag only for required fields. validateInto runs
 * validateField and then validateValueFormat. Clone and attach copy the field, giving byte values
 * their own array.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.BinaryEncoder;

final class TextElement extends AbstractField
{
    TextElement(SegmentDef segmentdef,FieldDef fielddefinition,int i,AbstractMessageElement abstractmessageelement,int j,ResolvedReference resolvedreference)
    {
        super(segmentdef,fielddefinition,i,abstractmessageelement,j,resolvedreference);
    }

    public TextElement()
    {
    }

    /**
     * Returns true after writing this field's text to tokenstate, and false when the text is empty
     * and output is not forced. flag1 asks for the label, flag2 goes to resolveValue, and ai is
     * not read.
     */
    protected final boolean validateRecursive(boolean flag,BitWriter tokenstate,boolean flag1,boolean flag2,int ai[])
    {
        Object obj = null;
        // flag4 records that the default branch ran, and flag5 keeps its isRequired result so the
        // forcing test reuses it.
        boolean flag4 = false;
        boolean flag5 = false;
        // A private-schema field with a valid parent slot counts as having content, so it skips
        // the default branch.
        boolean flag6 = getSchema().isPrivate() && parent.isIndexValid(index);
        if(nullFlag && tokenstate.isOpen(2))
            obj = tokenstate.getSlotText(2);
        else
        if(isEmpty() && getCachedCount() == 0 && !flag6 && !flag1)
        {
            boolean flag7 = isRequired();
            flag4 = true;
            flag5 = flag7;
            // The first condition that evaluates true picks the name at its index: results false,
            // true use names.get(1). No passing condition, or too few names, leaves obj null.
            if(flag7 && getSchema().file.conditionCount > 0 && matchesIndexes(getSegmentDef(),segment.getFieldData()))
            {
                SegmentDef segmentdef = segment.getContext2();
                int i = 0;
                for(int i1 = 0; i1 < getSchema().file.conditionCount; i1++)
                {
                    if(!getSchema().file.conditions[i1].evaluate(this))
                    {
                        i++;
                    } else
                    {
                        if(i < segmentdef.names.size())
                            obj = tokenstate.replaceEscapes((String)segmentdef.names.get(i));
                        break;
                    }
                }

            }
            // With no name chosen, the stored value is used for required fields, mandatory rules,
            // or optional rules on a field directly under its segment at a held index; separators
            // are expanded, then escapes replaced.
            if((null == obj || ((String)(obj)).length() == 0) && (flag7 || getSchema().file.rule.isMandatory() || getSchema().file.rule.isOptional() && segment == parent && segment.hasIndex(index)))
            {
                String s = getStoredValue();
                if(s.length() > 0)
                    if(tokenstate.containsSeparator(s))
                        obj = tokenstate.replaceEscapes(tokenstate.expandSeparators(s));
                    else
                        obj = s;
            }
        } else
        if(flag6 || value != null && !getSchema().binary && ((String)value).length() > 0 || getCachedCount() != 0 || value != null && getSchema().binary && ((byte[])(byte[])value).length != 0 || segment.getFieldData().isRequired() && segment.getFieldData().getFlagAt(position))
            if(isEncoded())
            {
                StringBuffer stringbuffer = new StringBuffer();
                BinaryEncoder.encode(getSchema().typeCode,(byte[])(byte[])value,stringbuffer);
                if(tokenstate.containsSeparator(stringbuffer.toString()))
                    obj = tokenstate.expandSeparators(stringbuffer.toString());
                else
                    obj = stringbuffer.toString();
            } else
            if(flag1)
                obj = getLabel();
            else
            {
                // resolveValue(flag2) supplies the value, and type code 5 keeps it literal.
                String s1 = resolveValue(flag2);
                if(tokenstate.containsSeparator(s1) && getSchema().typeCode != 5)
                    obj = tokenstate.expandSeparators(s1);
                else
                    obj = s1;
            }
        // Incomplete mode passes the text, or an empty string, through applyToPath, and the later
        // appends hand this element to appendMatched.
        boolean flag8 = tokenstate.isIncomplete();
        if(flag8)
        {
            if(obj == null)
                obj = new String();
            obj = tokenstate.applyToPath(this,((String) (obj)));
        }
        boolean flag9 = false;
        // When the writer cannot end the tag or its current flag is on, output is forced; with
        // flag set, only a required field is forced.
        if(!tokenstate.canEndTag() || tokenstate.currentFlag())
            if(flag)
                flag9 = flag4 ? flag5 : isRequired();
            else
                flag9 = true;
        if((obj == null || ((String) (obj)).length() == 0) && !flag9)
            return false;
        int j1 = getSchema().position;
        int l1 = obj == null ? 0 : ((String) (obj)).length();
        // Forced text over a nonzero maximum is cut to it; a maximum of 0 disables the cut.
        if(flag9 && l1 > getMaxItems() && getMaxItems() != 0)
        {
            if(flag8)
                tokenstate.appendMatched(((String) (obj)).substring(0,getMaxItems()),this);
            else
                tokenstate.appendText(((String) (obj)).substring(0,getMaxItems()));
        } else
        if(j1 == 6 || j1 == 7)
        {
            // Forced output always zero-pads to the maximum, and a sign is written before the
            // zeros while still counted in l1: "+7" with maximum 4 under position 7 gives "+007".
            if(flag9)
                j1 = 7;
            int j = 0;
            if(l1 != 0 && (((String) (obj)).charAt(0) == '+' || ((String) (obj)).charAt(0) == '-'))
            {
                tokenstate.appendText(((String) (obj)).substring(0,1));
                j = 1;
            }
            switch(j1)
            {
            case 6: // '\006'
                if(l1 < getMinItems())
                    tokenstate.appendRepeat('0',getMinItems() - l1);
                break;

            case 7: // '\007'
                if(l1 < getMaxItems())
                    tokenstate.appendRepeat('0',getMaxItems() - l1);
                break;
            }
            if(j != 0)
                tokenstate.appendText(((String) (obj)).substring(j));
            else
            if(l1 != 0)
                tokenstate.appendText(((String) (obj)));
        } else
        if(tokenstate.isOpen(4) && getSchema().typeCode != 5)
        {
            // Pads use slot 4's first character; forced positions 1, 3 and 5 become 5 (pads
            // before, to the maximum) and the rest become 4 (pads after). Positions 2 and 3 pad to
            // the minimum, after and before the text.
            if(flag9)
                j1 = j1 != 3 && j1 != 1 && j1 != 5 ? 4 : 5;
            switch(j1)
            {
            default:
            case 1: // '\001'
                if(flag8)
                    tokenstate.appendMatched(((String) (obj)),this);
                else
                    tokenstate.appendText(((String) (obj)));
                break;

            case 2: // '\002'
                tokenstate.appendText(((String) (obj)));
                if(l1 < getMinItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMinItems() - l1);
                break;

            case 3: // '\003'
                if(l1 < getMinItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMinItems() - l1);
                if(flag8)
                    tokenstate.appendMatched(((String) (obj)),this);
                else
                    tokenstate.appendText(((String) (obj)));
                break;

            case 4: // '\004'
                // Position 4 writes the text, if any, then pads to the maximum: "AB" with maximum
                // 5 is followed by three pads.
                if(l1 != 0)
                    if(flag8)
                        tokenstate.appendMatched(((String) (obj)),this);
                    else
                        tokenstate.appendText(((String) (obj)));
                if(l1 < getMaxItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMaxItems() - l1);
                break;

            case 5: // '\005'
                if(l1 < getMaxItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMaxItems() - l1);
                if(l1 != 0)
                    if(flag8)
                        tokenstate.appendMatched(((String) (obj)),this);
                    else
                        tokenstate.appendText(((String) (obj)));
                break;
            }
        } else
        if(flag8)
            tokenstate.appendMatched(((String) (obj)),this);
        else
            tokenstate.appendText(((String) (obj)));
        return true;
    }

    /**
     * Copies the field under the same parent and index; byte values go into a new array while
     * other values are shared, and nullFlag and deferredCheck carry over.
     */
    public final MessageElement Clone()
    {
        ResolvedReference resolvedref = getRestrictions();
        if(resolvedref != null)
            resolvedref = new ResolvedReference(resolvedref);
        AbstractField abstractfield = new TextElement(segment.getContext2(),getSchema(),fieldType,parent,index,resolvedref);
        abstractfield.nullFlag = nullFlag;
        if(getSchema().binary)
            if(value != null)
            {
                byte abyte0[] = new byte[((byte[])(byte[])value).length];
                System.arraycopy((byte[])(byte[])value,0,abyte0,0,abyte0.length);
                abstractfield.value = abyte0;
            } else
            {
                abstractfield.value = null;
            }
        else
            abstractfield.value = value;
        abstractfield.deferredCheck = deferredCheck;
        return abstractfield;
    }

    /**
     * Same as Clone, except the copy goes under the given parent.
     */
    final AbstractMessageElement attach(AbstractMessageElement abstractmessageelement)
    {
        ResolvedReference resolvedref = getRestrictions();
        if(resolvedref != null)
            resolvedref = new ResolvedReference(resolvedref);
        AbstractField abstractfield = new TextElement(segment.getContext2(),getSchema(),fieldType,abstractmessageelement,index,resolvedref);
        abstractfield.nullFlag = nullFlag;
        if(getSchema().binary)
            if(value != null)
            {
                byte abyte0[] = new byte[((byte[])(byte[])value).length];
                System.arraycopy((byte[])(byte[])value,0,abyte0,0,abyte0.length);
                abstractfield.value = abyte0;
            } else
            {
                abstractfield.value = null;
            }
        else
            abstractfield.value = value;
        abstractfield.deferredCheck = deferredCheck;
        return abstractfield;
    }

    /**
     * A false result from validateField stops validation; otherwise the value it wrote into as[0]
     * is format-checked. flag1 is not read.
     */
    final void validateInto(BitWriter tokenstate,ValidationErrorCollection validationerrorcollection,boolean flag,boolean flag1)
    {
        // A null field rendered through slot 2 is not checked.
        if(isNull() && tokenstate.isOpen(2))
            return;
        String as[] = new String[1];
        if(!validateField(tokenstate,validationerrorcollection,flag,as))
            return;
        validateValueFormat(as[0],tokenstate,validationerrorcollection,flag);
    }

    /**
     * Only removes this element from the error map.
     */
    final void collectErrors(ValidationErrorMap validationerrormap)
    {
        validationerrormap.removeError(this);
    }
}
