/*
 * Reads one condition test from the binary stream and evaluates or prints it against a message
 * element. The type byte picks the test: 0 checks that an element is empty, 1 that it is present,
 * 2 nests a full compound expression, and 3 compares two operands or checks a value against a
 * named table. Operand data lives in a ConditionData whose two operands readFrom always creates,
 * and evaluate reads them back by the same type codes. The negation byte read first inverts
 * whatever evaluate computes, including the false given for an unknown type.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class Condition
{

    public boolean negated;
    public int type;
    public ConditionData data;

    Condition()
    {
        negated = false;
    }

    /**
     * Stream order is the negation byte, the type byte, then a body that depends on the type;
     * types other than 0 to 3 read no body.
     */
    final void readFrom(Stream binaryreader, int i)
        throws IOException
    {
        data = new ConditionData();
        data.leftOperand = new Operand();
        data.rightOperand = new Operand();
        int j = binaryreader.readByte() & 0xff;
        // Only the value 1 negates; every other byte leaves the condition plain.
        if(j == 1)
            negated = true;
        type = binaryreader.readByte();
        switch(type)
        {
        case 0:
        case 1:
            // Types 0 and 1 always name a field, so the left operand is marked as a reference
            // without reading an operand type byte.
            data.leftOperand.operandType = 1;
            data.leftOperand.reference = FieldDescriptorReader.read(binaryreader);
            break;

        case 2:
            data.nestedCondition = new CompoundCondition();
            data.nestedCondition.readFrom(binaryreader, i);
            break;

        // Each operand has its own type byte: 1 reads a field descriptor and any other value reads
        // a wide-string literal; the comparison byte sits between the two operands.
        case 3:
            data.leftOperand.operandType = binaryreader.readByte();
            if(1 == data.leftOperand.operandType)
                data.leftOperand.reference = FieldDescriptorReader.read(binaryreader);
            else
                data.leftOperand.literal = binaryreader.readWideString();
            data.comparison = binaryreader.readByte();
            data.rightOperand.operandType = binaryreader.readByte();
            if(1 == data.rightOperand.operandType)
                data.rightOperand.reference = FieldDescriptorReader.read(binaryreader);
            else
                data.rightOperand.literal = binaryreader.readWideString();
            break;
        }
    }

    final boolean evaluate(AbstractMessageElement abstractmessageelement)
    {
        boolean flag = false;
        switch(type)
        {
        case 0:
        {
            // A reference is resolved the same way on each path: start at the given element, move
            // to its group when flagOne is set, then step to the named child when the name is not
            // empty; an empty name tests the start element itself.
            MessageElement messageelement = abstractmessageelement;
            if(data.leftOperand.reference.flagOne)
                messageelement = abstractmessageelement.findGroup();
            if(data.leftOperand.reference.name.length() != 0)
                messageelement = messageelement.getElementAt(data.leftOperand.reference.name);
            flag = messageelement.isEmpty();
            break;
        }

        case 1:
        {
            MessageElement messageelement1 = abstractmessageelement;
            if(data.leftOperand.reference.flagOne)
                messageelement1 = abstractmessageelement.findGroup();
            if(data.leftOperand.reference.name.length() != 0)
                messageelement1 = messageelement1.getElementAt(data.leftOperand.reference.name);
            flag = messageelement1.isPresent();
            break;
        }

        case 2:
            // A nested compound catches its own BadParameterException and yields false, which
            // negation here turns into true.
            flag = data.nestedCondition.evaluate(abstractmessageelement);
            break;

        case 3:
            // Comparison 2 checks membership in the type definition that the right operand's
            // literal names in the element's segment definition; a name with no definition makes
            // the test false.
            if(2 == data.comparison)
            {
                TypeDefinition typedefinition = abstractmessageelement.getSegmentDef().getElementDef(data.rightOperand.literal);
                if(typedefinition == null)
                {
                    flag = false;
                    break;
                }
                // When the left side is a flagTwo reference, every value in its collection must be
                // listed; an empty collection passes, since flag starts true and the loop never
                // runs. With entries A and B, values A, B give true, while values A, C stop at C
                // with false.
                if(1 == data.leftOperand.operandType && data.leftOperand.reference.flagTwo)
                {
                    MessageElement messageelement2 = abstractmessageelement;
                    if(data.leftOperand.reference.flagOne)
                        messageelement2 = abstractmessageelement.findGroup();
                    ElementCollection elementcollection = messageelement2.getElementCollection(data.leftOperand.reference.name);
                    flag = true;
                    int j = elementcollection.count();
                    for(int l = 0; l < j; l++)
                    {
                        String s3 = elementcollection.getElementAt(l).getValue();
                        if(!typedefinition.containsEntry(s3))
                        {
                            flag = false;
                            break;
                        }
                    }

                    break;
                }
                // Otherwise a single value, either the left literal or the referenced element's
                // value, is looked up, and containsEntry matches it case-sensitively.
                String s2;
                if(0 == data.leftOperand.operandType)
                {
                    s2 = data.leftOperand.literal;
                } else
                {
                    MessageElement messageelement3 = abstractmessageelement;
                    if(data.leftOperand.reference.flagOne)
                        messageelement3 = abstractmessageelement.findGroup();
                    if(data.leftOperand.reference.name.length() != 0)
                        messageelement3 = messageelement3.getElementAt(data.leftOperand.reference.name);
                    s2 = messageelement3.getValue();
                }
                flag = typedefinition.containsEntry(s2);
                break;
            }
            // When both sides are flagTwo references, the two collections are compared value by
            // value in order, case-sensitively.
            if(1 == data.leftOperand.operandType && data.leftOperand.reference.flagTwo && 1 == data.rightOperand.operandType && data.rightOperand.reference.flagTwo)
            {
                ElementCollection elementcollection1;
                if(data.leftOperand.reference.flagOne)
                    elementcollection1 = abstractmessageelement.findGroup().getElementCollection(data.leftOperand.reference.name);
                else
                    elementcollection1 = abstractmessageelement.getElementCollection(data.leftOperand.reference.name);
                ElementCollection elementcollection2;
                if(data.rightOperand.reference.flagOne)
                    elementcollection2 = abstractmessageelement.findGroup().getElementCollection(data.rightOperand.reference.name);
                else
                    elementcollection2 = abstractmessageelement.getElementCollection(data.rightOperand.reference.name);
                // Collections of different sizes count as unequal, so only comparison 1 (!=)
                // yields true; any comparison code other than 0 or 1 yields false on every path of
                // this branch.
                if(elementcollection1.getElementCount() != elementcollection2.getElementCount())
                {
                    flag = 1 == data.comparison;
                    break;
                }
                // Start from the all-equal answer and switch to the unequal answer at the first
                // mismatch: A, B against A, b gives false with == and true with !=.
                flag = 0 == data.comparison;
                int k = elementcollection1.getElementCount();
                for(int i1 = 0; i1 < k; i1++)
                {
                    String s5 = elementcollection1.getElementAt(i1).getValue();
                    String s6 = elementcollection2.getElementAt(i1).getValue();
                    if(!s5.equals(s6))
                    {
                        flag = 1 == data.comparison;
                        break;
                    }
                }

                break;
            }
            // Exactly one side is a flagTwo collection here; the other side supplies one string,
            // taken from its literal or from its referenced element's value.
            if(1 == data.leftOperand.operandType && data.leftOperand.reference.flagTwo || 1 == data.rightOperand.operandType && data.rightOperand.reference.flagTwo)
            {
                ElementCollection elementcollection3;
                String s4;
                if(1 == data.leftOperand.operandType && data.leftOperand.reference.flagTwo)
                {
                    if(data.leftOperand.reference.flagOne)
                        elementcollection3 = abstractmessageelement.findGroup().getElementCollection(data.leftOperand.reference.name);
                    else
                        elementcollection3 = abstractmessageelement.getElementCollection(data.leftOperand.reference.name);
                    if(0 == data.rightOperand.operandType)
                        s4 = data.rightOperand.literal;
                    else
                    if(data.rightOperand.reference.flagOne)
                        s4 = abstractmessageelement.findGroup().getElementAt(data.rightOperand.reference.name).getValue();
                    else
                        s4 = abstractmessageelement.getElementAt(data.rightOperand.reference.name).getValue();
                } else
                {
                    if(data.rightOperand.reference.flagOne)
                        elementcollection3 = abstractmessageelement.findGroup().getElementCollection(data.rightOperand.reference.name);
                    else
                        elementcollection3 = abstractmessageelement.getElementCollection(data.rightOperand.reference.name);
                    if(0 == data.leftOperand.operandType)
                        s4 = data.leftOperand.literal;
                    else
                    if(data.leftOperand.reference.flagOne)
                        s4 = abstractmessageelement.findGroup().getElementAt(data.leftOperand.reference.name).getValue();
                    else
                        s4 = abstractmessageelement.getElementAt(data.leftOperand.reference.name).getValue();
                }
                int j1 = elementcollection3.getElementCount();
                // An empty collection equals only an empty string: with == the result is true
                // against "" and false against "X".
                if(0 == j1)
                {
                    if(s4.length() == 0)
                    {
                        flag = 0 == data.comparison;
                        break;
                    }
                    flag = 1 == data.comparison;
                    break;
                }
                // A non-empty collection is equal only when every element matches the string
                // exactly, so X, X == X is true and X, Y != X is true.
                flag = 0 == data.comparison;
                for(int i2 = 0; i2 < j1; i2++)
                {
                    String s7 = elementcollection3.getElementAt(i2).getValue();
                    if(!s7.equals(s4))
                    {
                        flag = 1 == data.comparison;
                        break;
                    }
                }

                break;
            }
            // Plain scalar comparison, where each side is either a literal (operand type 0) or the
            // referenced element's value.
            String s;
            if(0 == data.leftOperand.operandType)
            {
                s = data.leftOperand.literal;
            } else
            {
                MessageElement messageelement4 = abstractmessageelement;
                if(data.leftOperand.reference.flagOne)
                    messageelement4 = abstractmessageelement.findGroup();
                messageelement4 = messageelement4.getElementAt(data.leftOperand.reference.name);
                s = messageelement4.getValue();
            }
            String s1;
            if(0 == data.rightOperand.operandType)
            {
                s1 = data.rightOperand.literal;
            } else
            {
                MessageElement messageelement5 = abstractmessageelement;
                if(data.rightOperand.reference.flagOne)
                    messageelement5 = abstractmessageelement.findGroup();
                messageelement5 = messageelement5.getElementAt(data.rightOperand.reference.name);
                s1 = messageelement5.getValue();
            }
            // Scalars compare ignoring case, unlike the collection paths above, so abc == ABC is
            // true; comparison codes other than 0 and 1 fall through to false.
            boolean flag1 = s.equalsIgnoreCase(s1);
            if(0 == data.comparison && flag1)
            {
                flag = true;
                break;
            }
            if(1 == data.comparison && !flag1)
            {
                flag = true;
                break;
            }
            flag = false;
            break;

        default:
            flag = false;
            break;
        }
        // Negation is applied once, after every type, so it also inverts the false results for a
        // missing table and for an unknown type.
        if(negated)
            return !flag;
        return flag;
    }

    /**
     * Builds a readable form such as !IsPresent( ref ) or ( A  ==  B ); the comparison text
     * already carries spaces, so the spaces end up doubled. An unknown type gives just the !
     * prefix, or an empty string when the condition is not negated.
     */
    final String describe()
    {
        String s = null;
        String s2 = "";
        if(negated)
            s2 = "!";
        switch(type)
        {
        case 0:
            // Types 0 and 1 print the whole field descriptor through its string form, while type 3
            // prints only the reference name.
            s = "IsEmpty( " + data.leftOperand.reference + " )";
            s = s2 + s;
            break;

        case 1:
            s = "IsPresent( " + data.leftOperand.reference + " )";
            s = s2 + s;
            break;

        case 2:
            String s4 = data.nestedCondition.describe();
            s = "( " + s4 + " )";
            s = s2 + s;
            break;

        case 3:
            String s6 = null;
            String s8 = null;
            if(0 == data.leftOperand.operandType)
                s6 = data.leftOperand.literal;
            else
                s6 = data.leftOperand.reference.name;
            if(0 == data.rightOperand.operandType)
                s8 = data.rightOperand.literal;
            else
                s8 = data.rightOperand.reference.name;
            String s10 = "";
            // An unknown comparison code prints no operator between the operands.
            switch(data.comparison)
            {
            case 0:
                s10 = " == ";
                break;

            case 1:
                s10 = " != ";
                break;

            case 2:
                s10 = " invaltable ";
                break;
            }
            s = "( " + s6 + " " + s10 + " " + s8 + " )";
            s = s2 + s;
            break;

        default:
            s = s2;
            break;
        }
        return s;
    }
}
