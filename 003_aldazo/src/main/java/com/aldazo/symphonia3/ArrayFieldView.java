package com.aldazo.symphonia3;

/**
 * Presents an array field definition through MVArray. The name and type code come from the
 * FieldInfo, and the message set name and separator come from the element's file.
 */
final class ArrayFieldView implements MVArray {
   private FieldInfo arrayDef;
   private FieldDef element;
   private CustomTypeAdapter customType;
   private String name;

   ArrayFieldView(FieldDef element, FieldInfo arrayDef) {
      this.element = element;
      this.arrayDef = arrayDef;
      this.name = this.arrayDef.name;
      customType = null;
   }

   public final String getName() {
      return this.name;
   }

   public final String getMessageSetName() {
      return this.element.file.name;
   }

   public final String getArraySeparator() {
      // With no value index, the literal separator is returned; otherwise it is the initiator of
      // the file property at that index.
      return this.arrayDef.getValueIndex() == -1 ? this.arrayDef.literalValue : this.element.file.properties[this.arrayDef.getValueIndex()].getInitiator();
   }

   public final int getDataType() {
      // Codes 5 to 8 all map to 5, 9 maps to 6, 12 to 1 and 13 to 3. Any other code passes
      // through, so 7 yields 5 and 10 yields 10.
      int type = this.arrayDef.getTypeCode();
      if (5 != type && 6 != type && 7 != type && 8 != type) {
         if (9 == type) {
            type = 6;
         } else if (12 == type) {
            type = 1;
         } else if (13 == type) {
            type = 3;
         }
      } else {
         type = 5;
      }

      return type;
   }

   public final int getMetaType() {
      return 0;
   }

   public final MVCustom getCustomType() {
      if (9 != this.arrayDef.getTypeCode()) {
         throw new IllegalOperationException("The datatype within the array is not a custom primitive type");
      } else {
         // Built on the first call and reused afterwards.
         if (this.customType == null) {
            this.customType = new CustomTypeAdapter(this.element, this.arrayDef.target);
         }

         return this.customType;
      }
   }
}
