/*
 * Renders a message field as text into a BitWriter and checks its value, translating separator
 * sequences through the writer's entries. validateRecursive picks the text from one of several
 * sources: the null placeholder, a condition-selected or stored default, a binary encoding, the
 * label or the current value. It then writes that text cut or padded according to the schema
 * position. translateText serves that path, and getFieldDescriptor supplies the segment header
 * that translateText and validateInto read. Clone and attach build copies that share the schema
 * but get a new ResolvedReference and their own byte array.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.BinaryEncoder;

import org.apache.regexp.RESyntaxException;

final class FormattedTextElement extends AbstractField
{
    /**
     * Passes every argument to AbstractField unchanged; Clone and attach call it with the
     * segment's getContext2() result, the schema, field type, a parent, an index and a copied
     * restriction.
     */
    FormattedTextElement(SegmentDef segmentdef,FieldDef fielddefinition,int i,AbstractMessageElement abstractmessageelement,int j,ResolvedReference resolvedreference)
    {
        super(segmentdef,fielddefinition,i,abstractmessageelement,j,resolvedreference);
    }

    public FormattedTextElement()
    {
    }

    /**
     * Writes this field's text into tokenstate and returns true, or returns false without writing
     * when the text is empty and output is not forced. flag1 asks for the label instead of the
     * value, flag turns off forcing, and flag2 and ai are not read here.
     */
    protected final boolean validateRecursive(boolean flag,BitWriter tokenstate,boolean flag1,boolean flag2,int ai[])
    {
        Object obj = null;
        // A private-schema field whose parent slot at this index is valid counts as having content
        // even when empty, so it never takes the default branch.
        boolean flag3 = getSchema().isPrivate() && parent.isIndexValid(index);
        // When the element is null and writer slot 2 is open, slot 2's text stands in for the
        // value and no default or value lookup happens.
        if(nullFlag && tokenstate.isOpen(2))
            obj = tokenstate.getSlotText(2);
        else
        if(isEmpty() && getCachedCount() == 0 && !flag3 && !flag1)
        {
            // Reaching here means the field is empty with no cached entries and no label was asked
            // for, so a default is looked up.
            boolean flag4 = isRequired();
            SegmentDef segmentdef = segment.getContext2();
            if(flag4 && segmentdef != null && getSchema().file.conditionCount > 0 && matchesIndexes(getSegmentDef(),segment.getFieldData()))
            {
                // i ends as the index of the first condition that evaluates true, since each
                // failing one before it adds one; results false, false, true pick names.get(2). No
                // passing condition, or too few names, leaves obj null.
                int i = 0;
                for(int j = 0; j < getSchema().file.conditionCount; j++)
                {
                    if(!getSchema().file.conditions[j].evaluate(this))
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
            // Falls back to the stored value when no name was chosen and the field is required,
            // the rule is mandatory, or an optional rule applies to a field directly under its
            // segment at an index the segment holds.
            if((null == obj || ((String)(obj)).length() == 0) && (flag4 || getSchema().file.rule.isMandatory() || getSchema().file.rule.isOptional() && segment == parent && segment.hasIndex(index)))
            {
                String s = getStoredValue();
                // An empty stored value leaves obj null; text with a separator is translated and
                // then has its escapes replaced.
                if(s.length() > 0)
                    if(tokenstate.containsSeparator(s))
                        obj = tokenstate.replaceEscapes(translateText(tokenstate,s));
                    else
                        obj = s;
            }
        } else
        if(flag3 || value != null && !getSchema().binary && ((String)value).length() > 0 || getCachedCount() != 0 || value != null && getSchema().binary && ((byte[])(byte[])value).length != 0 || segment.getFieldData().isRequired() && segment.getFieldData().getFlagAt(position))
            if(isEncoded())
            {
                // Encoded fields render their byte value through BinaryEncoder by schema type code
                // before any separator translation.
                StringBuffer stringbuffer = new StringBuffer();
                BinaryEncoder.encode(getSchema().typeCode,(byte[])(byte[])value,stringbuffer);
                if(tokenstate.containsSeparator(stringbuffer.toString()))
                    obj = translateText(tokenstate,stringbuffer.toString());
                else
                    obj = stringbuffer.toString();
            } else
            if(flag1)
                obj = getLabel();
            else
            {
                String s1 = getValue();
                // Type code 5 values stay literal; other values containing a separator go through
                // translateText, without the escape step used for defaults.
                if(tokenstate.containsSeparator(s1) && getSchema().typeCode != 5)
                    obj = translateText(tokenstate,s1);
                else
                    obj = s1;
            }
        // In incomplete mode the text, or an empty string, goes through applyToPath, and the
        // appends below pass this element to appendMatched.
        boolean flag5 = tokenstate.isIncomplete();
        if(flag5)
        {
            if(obj == null)
                obj = new String();
            obj = tokenstate.applyToPath(this,((String) (obj)));
        }
        boolean flag6 = false;
        // Unless flag is set, output is forced when the writer's current flag is on or it cannot
        // end the tag; forced output pads even an empty value.
        if(!flag && (tokenstate.currentFlag() || !tokenstate.canEndTag()))
            flag6 = true;
        if((obj == null || ((String) (obj)).length() == 0) && !flag6)
            return false;
        // j1 is the schema position, which picks the layout below: 6 and 7 pad with zeros, the
        // others use slot 4's pad character.
        int j1 = getSchema().position;
        int l1 = obj == null ? 0 : ((String) (obj)).length();
        // Forced text longer than a nonzero maximum is cut to it: "ABCDEFG" with maximum 5 writes
        // "ABCDE". A maximum of 0 disables the cut.
        if(flag6 && l1 > getMaxItems() && getMaxItems() != 0)
        {
            if(flag5)
                tokenstate.appendMatched(((String) (obj)).substring(0,getMaxItems()),this);
            else
                tokenstate.appendText(((String) (obj)).substring(0,getMaxItems()));
        } else
        if(j1 == 6 || j1 == 7)
        {
            if(flag6)
                j1 = 7;
            int l = 0;
            // A leading sign is written first so the zeros fall between it and the digits, while
            // l1 still counts the sign: "-42" with minimum 5 under position 6 writes "-", two
            // zeros and "42", giving "-0042".
            if(l1 != 0 && (((String) (obj)).charAt(0) == '+' || ((String) (obj)).charAt(0) == '-'))
            {
                tokenstate.appendText(((String) (obj)).substring(0,1));
                l = 1;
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
            // l is 1 only when a sign was already written, so only the rest of the text follows
            // the zeros.
            if(l != 0)
                tokenstate.appendText(((String) (obj)).substring(l));
            else
            if(l1 != 0)
                tokenstate.appendText(((String) (obj)));
        } else
        if(tokenstate.isOpen(4) && getSchema().typeCode != 5)
        {
            // Pads use the first character of slot 4's text; forced output turns positions 1, 3
            // and 5 into 5 (pads before, up to the maximum) and all others into 4 (pads after, up
            // to the maximum).
            if(flag6)
                j1 = j1 != 3 && j1 != 1 && j1 != 5 ? 4 : 5;
            switch(j1)
            {
            default:
            // Position 1 and any unlisted position write the text with no padding.
            case 1: // '\001'
                if(flag5)
                    tokenstate.appendMatched(((String) (obj)),this);
                else
                    tokenstate.appendText(((String) (obj)));
                break;

            // Position 2 writes the text and then pads up to the minimum: "AB" with minimum 5 gets
            // three pad characters after it.
            case 2: // '\002'
                tokenstate.appendText(((String) (obj)));
                if(l1 < getMinItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMinItems() - l1);
                break;

            // Position 3 writes pads up to the minimum first, then the text.
            case 3: // '\003'
                if(l1 < getMinItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMinItems() - l1);
                if(flag5)
                    tokenstate.appendMatched(((String) (obj)),this);
                else
                    tokenstate.appendText(((String) (obj)));
                break;

            // Position 4 pads after the text up to the maximum; an empty forced text becomes a
            // full run of pads.
            case 4: // '\004'
                if(l1 != 0)
                    tokenstate.appendText(((String) (obj)));
                if(l1 < getMaxItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMaxItems() - l1);
                break;

            case 5: // '\005'
                if(l1 < getMaxItems())
                    tokenstate.appendRepeat(tokenstate.getSlotText(4).charAt(0),getMaxItems() - l1);
                if(l1 != 0)
                    if(flag5)
                        tokenstate.appendMatched(((String) (obj)),this);
                    else
                        tokenstate.appendText(((String) (obj)));
                break;
            }
        } else
        if(flag5)
            tokenstate.appendMatched(((String) (obj)),this);
        else
            tokenstate.appendText(((String) (obj)));
        return true;
    }

    /**
     * Builds a copy under the same parent and index. Byte values get a new array, so changes to
     * one copy's bytes do not show in the other; other values are shared by reference. nullFlag
     * and deferredCheck carry over.
     */
    public final MessageElement Clone()
    {
        ResolvedReference resolvedref = getRestrictions();
        if(resolvedref != null)
            resolvedref = new ResolvedReference(resolvedref);
        AbstractField abstractfield = new FormattedTextElement(segment.getContext2(),getSchema(),fieldType,parent,index,resolvedref);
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
     * Same copy as Clone, but placed under the given parent element with the same index.
     */
    final AbstractMessageElement attach(AbstractMessageElement abstractmessageelement)
    {
        ResolvedReference resolvedref = getRestrictions();
        if(resolvedref != null)
            resolvedref = new ResolvedReference(resolvedref);
        AbstractField abstractfield = new FormattedTextElement(segment.getContext2(),getSchema(),fieldType,abstractmessageelement,index,resolvedref);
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
     * Checks the value and adds any problems to the collection; flag gates level-2 regex errors
     * and is passed to each later check, and flag1 is not read.
     */
    final void validateInto(BitWriter tokenstate,ValidationErrorCollection validationerrorcollection,boolean flag,boolean flag1)
    {
        if(isNull() && tokenstate.isOpen(2))
            return;
        SegmentHeader segmentheader = getFieldDescriptor();
        if(segmentheader.getLabel() != null && segmentheader.getLabel().length() != 0)
        {
            String s = (String)value;
            if(s != null && s.length() != 0)
            {
                // The error level k gates the regex check: 0 always checks, 2 checks only when
                // flag is set, any other level skips it. k is also stored on the reported error.
                int k = tokenstate.getErrorCode(ErrorCodes.FieldRegExpressionError);
                if(0 == k || 2 == k && flag)
                    try
                    {
                        // A nonempty descriptor label serves as the pattern; one that fails to
                        // compile throws RESyntaxException, which is caught, and nothing is
                        // reported.
                        RegexValueMatcher regexmatcher = new RegexValueMatcher(segmentheader.getLabel());
                        if(!regexmatcher.matchesString(s))
                            validationerrorcollection.add(new ValidationError(getPath(),"Field value violates validation regular expression",ErrorCodes.FieldRegExpressionError,segment.getSegmentNumber(),getEncodedString(),k));
                    }
                    catch(RESyntaxException resyntaxexception) { }
            }
        }
        // validateField puts the value it checked into as[0]; a false result skips the range,
        // character and format checks.
        String as[] = new String[1];
        if(!validateField(tokenstate,validationerrorcollection,flag,as))
            return;
        CharacterRangeSet characterrangeset = segmentheader.getSchema();
        if(characterrangeset != null && value != null)
            characterrangeset.validate(this,as[0],getPath(),getEncodedString(),segment.getSegmentNumber(),tokenstate,validationerrorcollection,flag);
        // A descriptor marked last gets no further checks.
        if(segmentheader.isLast())
            return;
        // Type code 4 descriptors with subs or the extended flag get a character check instead of
        // the format check, and only when a value exists.
        if(4 == segmentheader.getTypeCode() && (segmentheader.hasSubs() || segmentheader.isExtended()))
        {
            if(value != null)
                tokenstate.checkInvalidChars(this,as[0],validationerrorcollection,flag,segmentheader);
        } else
        {
            validateValueFormat(as[0],tokenstate,validationerrorcollection,flag);
        }
    }

    /**
     * Rebuilds s left to right: at each position the first enabled entry, in getSortedEntries
     * order, whose nonempty display name starts there is replaced by its description; with no
     * match one character is copied. An entry shown as "X" with description "YZ" turns "aXb" into
     * "aYZb".
     */
    private final String translateText(BitWriter tokenstate,String s)
    {
        SegmentHeader segmentheader = getFieldDescriptor();
        StringBuffer stringbuffer = new StringBuffer();
        int i = s.length();
        boolean flag = false;
        int j = 0;
        int k = -1;
        // Marker mode is for extended descriptors missing charA or charB: the charA entry opens a
        // region and the charB entry closes it, and both are copied as written, with k keeping
        // where the opening marker starts.
        if(segmentheader.isExtended() && (!segmentheader.isPresent(segmentheader.getCharA()) || !segmentheader.isPresent(segmentheader.getCharB())))
        {
            // Text between the start and end markers is copied without replacing entries
            while(j < i) 
            {
                Object aobj[] = tokenstate.getSortedEntries();
                int i1;
                for(i1 = 0; i1 < aobj.length; i1++)
                {
                    ValueRef valueref = (ValueRef)aobj[i1];
                    if(valueref.info.isEnabled())
                    {
                        String s1 = valueref.getDisplayName();
                        // A start marker is recognised only outside a region, so a second one
                        // inside is copied as plain characters; an empty display name never
                        // matches, so each match moves j forward.
                        if(s1.length() != 0 && !flag && segmentheader.getCharA() == valueref.code && s.startsWith(s1,j))
                        {
                            flag = true;
                            k = stringbuffer.length();
                            j += s1.length();
                            stringbuffer.append(s1);
                            break;
                        }
                        if(s1.length() != 0 && flag && segmentheader.getCharB() == valueref.code && s.startsWith(s1,j))
                        {
                            flag = false;
                            k = -1;
                            j += s1.length();
                            stringbuffer.append(s1);
                            break;
                        }
                        // Inside a region only the end marker is sought; any other text falls to
                        // the single-character copy.
                        if(flag)
                            continue;
                        String s2 = valueref.getDescription();
                        if(s1.length() != 0 && s2.length() != 0 && s.startsWith(s1,j))
                        {
                            stringbuffer.append(s2);
                            j += s1.length();
                            break;
                        }
                    }
                }

                if(aobj.length == i1)
                    stringbuffer.append(s.charAt(j++));
            }
            // An unclosed start marker is replaced by its separator value
            if(flag)
            {
                // The replaced span starts at k and is as long as charA's separator text; an empty
                // separator value leaves the marker unchanged.
                String s3 = tokenstate.getSeparatorText(segmentheader.getCharA());
                String s5 = tokenstate.getSeparatorValue(segmentheader.getCharA());
                if(s5.length() != 0)
                    stringbuffer.replace(k,k + s3.length(),s5);
            }
        } else
        {
            // Plain mode replaces names only for enabled entries whose code the descriptor does
            // not mark present.
            while(j < i) 
            {
                Object aobj1[] = tokenstate.getSortedEntries();
                int l = 0;
                do
                {
                    if(l >= aobj1.length)
                        break;
                    ValueRef valueref1 = (ValueRef)aobj1[l];
                    if(valueref1.info.isEnabled() && !segmentheader.isPresent(valueref1.code))
                    {
                        String s4 = valueref1.getDisplayName();
                        String s6 = valueref1.getDescription();
                        if(s4.length() != 0 && s6.length() != 0 && s.startsWith(s4,j))
                        {
                            stringbuffer.append(s6);
                            j += s4.length();
                            break;
                        }
                    }
                    l++;
                } while(true);
                if(aobj1.length == l)
                    stringbuffer.append(s.charAt(j++));
            }
        }
        return stringbuffer.toString();
    }

    /**
     * Chooses the header from the schema type code: 9 gives the value map and 10 the composite
     * reference target. 11 gives the restriction's field reference target when its result type is
     * 3, and its element reference otherwise. Any other code gives null.
     */
    public final SegmentHeader getFieldDescriptor()
    {
        if(9 == getSchema().typeCode)
            return getSchema().valueMap;
        if(10 == getSchema().typeCode)
            return getSchema().compositeRef.target;
        if(11 == getSchema().typeCode)
        {
            // Type code 11 reads getRestrictions without a null check, so such fields need
            // restrictions set.
            ResolvedReference resolvedreference = getRestrictions();
            if(3 == resolvedreference.getResultType())
                return resolvedreference.getFieldRef().target;
            else
                return resolvedreference.getElementRef();
        }
        return null;
    }

    /**
     * Only removes this element from the error map; it reports no errors of its own.
     */
    final void collectErrors(ValidationErrorMap validationerrormap)
    {
        validationerrormap.removeError(this);
    }
}
