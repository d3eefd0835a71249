/*
 * Parses and evaluates a chain of arithmetic operands joined by add or subtract operators, read
 * from a stream as operand, operator byte, then the rest of the chain. Each node holds one operand
 * and, when its operator is nonzero, a nested node for everything to its right.
 */
package com.aldazo.symphonia3;

// Sum (well, actually binary addition expression - ie has potentially two operands)
final class AdditiveExpression
{
   private ArithmeticExpression        left;
   /**
    * Null when the operator is OPERATOR_NONE, which ends the chain.
    */
   private AdditiveExpression       right;

   // Operator
   private int                         operator;

   static final int OPERATOR_NONE = 0;
   static final int OPERATOR_ADD = 1;
   static final int OPERATOR_SUBTRACT = 2;
   static final int OPERATOR_3 = 3;
   static final int OPERATOR_4 = 4;
   static final int OPERATOR_5 = 5;

   AdditiveExpression()
   {
      operator = OPERATOR_NONE;
   }

   final void read(Stream readStream,int reqVersion,MessageItemDef owner) throws java.io.IOException
   {
      left = new ArithmeticExpression();
      left.read(readStream,reqVersion,owner);

      // Masking with 255 reads the operator as an unsigned byte value from 0 to 255.
      operator = readStream.readByte() & 255;

      if(operator != OPERATOR_NONE)
      {
         right = new AdditiveExpression();
         right.read(readStream,reqVersion,owner);
      }
   }

   final double evaluate(FieldDef[] fields,AbstractMessageElement owner,AbstractMessageElement[] itemList)
   {
      double leftVal = left.evaluate(fields,owner,itemList);

      double rightVal = 0;
      if(right != null)
         rightVal = right.evaluate(fields,owner,itemList);

      // The right node is evaluated as a whole first, so 5 - 3 - 1 yields 5 - (3 - 1) = 3.
      switch(operator)
      {
         case OPERATOR_NONE:
            return leftVal;
         case OPERATOR_ADD:
            return leftVal + rightVal;
         case OPERATOR_SUBTRACT:
            return leftVal - rightVal;
         // Operators 3 to 5 and any unlisted byte evaluate to 0.
         default:
            return 0;
      }
   }

   final String evaluateText(FieldDef[] fields,AbstractMessageElement owner,AbstractMessageElement[] itemList)
   {
      // Only the left operand's text is used; the operator and right node are not consulted.
      return left.evaluateText(fields,owner,itemList);
   }

   final String format()
   {
      StringBuffer returnValue = new StringBuffer(left.describe());
      if(right != null)
      {
         // For operators other than add and subtract, the right part is appended with no
         // separator.
         switch(operator)
         {
            case OPERATOR_ADD:
               returnValue.append(" + ");
               break;
            case OPERATOR_SUBTRACT:
               returnValue.append(" - ");
               break;
         }
         returnValue.append(right.format());
      }
      return returnValue.toString();
   }
   final String evaluateAsString(FieldDef[] fields,AbstractMessageElement owner,AbstractMessageElement[] itemList)
   {
      return evaluateText(fields,owner,itemList);
   }
}
