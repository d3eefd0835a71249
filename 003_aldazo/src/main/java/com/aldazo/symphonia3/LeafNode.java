/*
 * Stores the settings defined for a non-composite field and answers every fetch from them,
 * ignoring path and position because a leaf ends the walk. The constructor decodes its inputs
 * once. Text beginning with '#' becomes a count setting, a check value beginning with '@' becomes
 * a ValueAccessor, and a binding name is resolved to a TypeDefinition. Each fetch reports a
 * setting only when its bit is set in flags.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

final class LeafNode implements Node {
    /**
     * Starts as the flags passed in; the constructor may add FLAG_COUNT and FLAG_TEXT here, while
     * its later checks still test the parameter, not this field.
     */
    private short flags;
    private String text;
    private ValueAccessor value;
    private TypeDefinition binding;
    /**
     * Set only for text starting with '#': 1 with no second '#', otherwise 2, 4 or 3 for a suffix
     * starting with s, m or g in either case.
     */
    private int count;
    private boolean required;
    private boolean readOnly;
    private CompoundCondition extra;
    private AdvancedValidationRules constant;
    private int minValue;
    private int maxValue;

    LeafNode(FieldDef field, short flags, String str, String checkValue, String bindingName, boolean req, boolean readOnly, CompoundCondition cond, AdvancedValidationRules con, int minVal, int maxVal) throws InvalidFileException {
        // A leaf exists to hold at least one setting; the flag-less placeholders that define
        // creates along a path are BranchNode instances instead.
        if (0 == flags) {
            throw new BadParameterException("Internal error");
        }
        
        this.flags = flags;
        if (0 != (flags & RecordSchema.FLAG_TEXT)) {
            // str must be non-null whenever FLAG_TEXT is set.
            text = new String(str);
            int typ = field.typeCode;
            // For type code 9 the '#' check uses the type code of the field's valueMap instead.
            if (9 == typ) {
                typ = field.valueMap.getTypeCode();
            }
            // a leading '#' on these type codes gives a count type instead of a text
            if (0 != text.length() && '#' == text.charAt(0) && (1 == typ || 0 == typ || 12 == typ)) {
                ((LeafNode) this).flags |= RecordSchema.FLAG_COUNT;
                text = text.substring(1);
                // Example: "#size#M" becomes text "size" with count 4, and "#size" becomes "size"
                // with count 1. "#size#" and "#size#x" throw InvalidFileException. Only the first
                // suffix character is read, so "#size#mb" also gives 4.
                int pos = text.indexOf('#');
                if (-1 == pos) {
                    count = 1;
                } else {
                    String t = text.substring(pos + 1);
                    text = text.substring(0, pos);
                    if (0 == t.length()) {
                        throw new InvalidFileException("No count type on field instances");
                    }

                    switch(t.charAt(0)) {
                        case 's':
                        case 'S':
                            count = 2;
                            break;
                            
                        case 'M':
                        case 'm':
                            count = 4;
                            break;
                            
                        case 'G':
                        case 'g':
                            count = 3;
                            break;

                        default:
                            throw new InvalidFileException("Invalid count type on field instances");
                    }
                }
            } else {
                // Text that is not a count goes through StringUtils.changeEscapes; an empty string
                // is kept as it is.
                if (0 != text.length()) {
                    text = StringUtils.changeEscapes(text);
                }
            }
        }

        // checkValue must be non-null when FLAG_VALUE is set. A value starting with '@' also turns
        // on FLAG_TEXT with an empty text, so fetchString then reports "" even if str set a text
        // above.
        if (0 != (flags & RecordSchema.FLAG_VALUE) && checkValue.length() > 0 && '@' == checkValue.charAt(0)) {
            ((LeafNode) this).flags |= RecordSchema.FLAG_TEXT;
            text = new String();
            checkValue = checkValue.substring(1);
            // Kind 0 with a type code below 4 gets a DualFormatValue, and kind 1 or type code 4
            // gets a RegexValueMatcher. Any other field, or a check value without '@', leaves
            // value null, yet fetchValue still returns true with null whenever FLAG_VALUE is set.
            if (0 == field.kind && field.typeCode < 4) {
                value = new DualFormatValue(checkValue);
            } else if (1 == field.kind || 4 == field.typeCode) {
                // If the matcher cannot be built, because its constructor throws or its class
                // fails to load, value is left null instead of failing the definition.
                try {
                    value = new RegexValueMatcher(checkValue);
                } catch (NoClassDefFoundError ncdfe) {
                    value = null;
                } catch (Exception e) {
                    value = null;
                }
            }
        }

        if (0 != (flags & RecordSchema.FLAG_BINDING) && bindingName.length() > 0) {
            // The name is looked up among the element definitions of the field's file and cast to
            // TypeDefinition; an empty name leaves binding null.
            binding = (TypeDefinition) field.file.elementDefsByName.get(bindingName);
        }

        // Each remaining setting is copied only when its bit is set; an unflagged setting keeps
        // its Java default and is never reported by the fetch methods.
        if (0 != (flags & RecordSchema.FLAG_REQUIRED)) {
            required = req;
        }

        if (0 != (flags & RecordSchema.FLAG_READ_ONLY)) {
            this.readOnly = readOnly;
        }

        if (0 != (flags & RecordSchema.FLAG_EXTRA)) {
            extra = cond;
        }
        
        if (0 != (flags & RecordSchema.FLAG_CONSTANT)) {
            constant = con;
        }

        if (0 != (flags & RecordSchema.FLAG_MIN)) {
            minValue = minVal;
        }

        if (0 != (flags & RecordSchema.FLAG_MAX)) {
            maxValue = maxVal;
        }
    }

    /**
     * path and pos are ignored, so a path that runs on past this leaf still gets the leaf's own
     * text.
     */
    public boolean fetchString(IntList path, int pos, Object[] target) {
        if (0 != (flags & RecordSchema.FLAG_TEXT)) {
            target[0] = text;
            return true;
        }
        return false;
    }

    public boolean fetchString(Object[] target) {
        if (0 != (flags & RecordSchema.FLAG_TEXT)) {
            target[0] = text;
            return true;
        }
        return false;
    }
    
    public boolean fetchString(IntList path, int pos, int index, Object[] target) {
        if (0 != (flags & RecordSchema.FLAG_TEXT)) {
            target[0] = text;
            return true;
        }
        return false;
    }

    public boolean fetchValue(IntList path, int pos, Object[] target) {
        if (0 != (flags & RecordSchema.FLAG_VALUE)) {
            target[0] = value;
            return true;
        }
        return false;
    }

    public boolean fetchBinding(IntList path, int pos, Object[] target) {
        if (0 != (flags & RecordSchema.FLAG_BINDING)) {
            target[0] = binding;
            return true;
        }
        return false;
    }

    public boolean fetchCount(IntList path, int pos, int[] target) {
        if (0 != (flags & RecordSchema.FLAG_COUNT)) {
            target[0] = count;
            return true;
        }
        return false;
    }

    public boolean fetchRequired(IntList path, int pos, boolean[] target) {
        if (0 != (flags & RecordSchema.FLAG_REQUIRED)) {
            target[0] = required;
            return true;
        }
        return false;
    }

    public boolean fetchReadOnly(IntList path, int pos, boolean[] target) {
        if (0 != (flags & RecordSchema.FLAG_READ_ONLY)) {
            target[0] = readOnly;
            return true;
        }
        return false;
    }

    public boolean fetchRequired(IntList path, int pos, int index, boolean[] target) {
        if (0 != (flags & RecordSchema.FLAG_REQUIRED)) {
            target[0] = required;
            return true;
        }
        return false;
    }

    public boolean fetchRequired(boolean[] target) {
        if (0 != (flags & RecordSchema.FLAG_REQUIRED)) {
            target[0] = required;
            return true;
        }
        return false;
    }

    public boolean fetchMinValue(IntList path, int pos, int[] target) {
        if (0 != (flags & RecordSchema.FLAG_MIN)) {
            target[0] = minValue;
            return true;
        }
        return false;
    }

    public boolean fetchMaxValue(IntList path, int pos, int[] target) {
        if (0 != (flags & RecordSchema.FLAG_MAX)) {
            target[0] = maxValue;
            return true;
        }
        return false;
    }

    public boolean fetchExtra(IntList path, int pos, CompoundCondition[] target) {
        if (0 != (flags & RecordSchema.FLAG_EXTRA)) {
            target[0] = extra;
            return true;
        }
        return false;
    }

    public boolean fetchExtra(CompoundCondition[] target) {
        if (0 != (flags & RecordSchema.FLAG_EXTRA)) {
            target[0] = extra;
            return true;
        }
        return false;
    }
    
    public boolean fetchConstant(IntList path, int pos, AdvancedValidationRules[] target) {
        if (0 != (flags & RecordSchema.FLAG_CONSTANT)) {
            target[0] = constant;
            return true;
        }
        return false;
    }
    
    /**
     * A leaf cannot hold children, so defining a longer path through it throws
     * IllegalOperationException.
     */
    public void define(CompositeDefinition layout, IntList path, int pos, short flags, String str, String checkValue, String bindingName, boolean req, boolean reqro, CompoundCondition cond, AdvancedValidationRules ext, int min, int max) throws InvalidFileException {
        throw new IllegalOperationException("Internal error");
    }
}
