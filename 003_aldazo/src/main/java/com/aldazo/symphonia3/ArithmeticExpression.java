/*
 * Reads and evaluates a numeric expression stored as a right-leaning chain. Each node holds one
 * FormulaTerm and an operator code, and when that code is nonzero it also holds the rest of the
 * chain; read must run first, since it creates the left term.
 */
package com.aldazo.symphonia3;

import java.io.IOException;

final class ArithmeticExpression {
   private FormulaTerm left;
   private ArithmeticExpression right;
   private int operator;

   /**
    * Recursion continues while the operator byte is nonzero, so n terms in the stream are followed
    * by n-1 nonzero codes and a final 0.
    */
   final void read(Stream input, int version, MessageItemDef element) throws IOException {
      this.left = new FormulaTerm();
      this.left.read(input, version, element);
      this.operator = input.readByte() & 255;
      if (this.operator != 0) {
         this.right = new ArithmeticExpression();
         this.right.read(input, version, element);
      }

   }

   /**
    * The right node evaluates the whole remaining chain, so operators group from the right: 8 / 4
    * / 2 yields 8 / (4 / 2) = 4. Codes 1, 2 and unknown codes yield 0.0.
    */
   final double evaluate(FieldDef[] fields, AbstractMessageElement current, AbstractMessageElement[] elements) {
      double rightValue = 0.0D;
      double leftValue = this.left.evaluate(fields, current, elements);
      if (this.right != null) {
         rightValue = this.right.evaluate(fields, current, elements);
      }

      switch(this.operator) {
      case 0:
         return leftValue;
      case 1:
      case 2:
      default:
         return 0.0D;
      case 3:
         return leftValue * rightValue;
      case 4:
         return leftValue / rightValue;
      case 5:
         // Both sides are truncated to int first, so 7.9 % 3.2 becomes 7 % 3 = 1. A right side
         // that truncates to 0 throws ArithmeticException.
         return (double)((int)leftValue % (int)rightValue);
      }
   }

   final String evaluateText(FieldDef[] fields, AbstractMessageElement current, AbstractMessageElement[] elements) {
      return this.left.evaluateAsString(fields, current, elements);
   }

   final String describe() {
      StringBuffer buffer = new StringBuffer(this.left.describe());
      if (this.right != null) {
         switch(this.operator) {
         case 3:
            buffer.append(" * ");
            break;
         case 4:
            buffer.append(" / ");
            break;
         case 5:
            buffer.append(" % ");
         }

         buffer.append(this.right.describe());
      }

      return buffer.toString();
   }
}
