/*
 * Describes one field of a record definition and loads it from a versioned binary definition
 * stream. read consumes the field's attributes in a fixed order. What it reads depends on
 * reqVersion and on whether the field is simple or composite. Simple fields may take a map entry,
 * link or lookup table from the file owner. Composite fields register a TreeWalker in the shared
 * MultiMap and fill it with one step per child entry. linkListeners must run after read so those
 * walkers can visit the field. The remaining methods derive parsers, count rules and metadata from
 * what read stored, and several public fields alias the same objects under other names.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.MultiMap;
import com.aldazo.utils.StringUtils;

import java.util.Hashtable;

final class FieldDef
{
   static final int KIND_SIMPLE = 0;
   static final int KIND_COMPOSITE = 1;

   static final int TYPE_CODE_0 = 0;
   static final int TYPE_CODE_1 = 1;
   static final int TYPE_CODE_2 = 2;
   static final int TYPE_CODE_3 = 3;
   static final int TYPE_CODE_4 = 4;
   static final int TYPE_CODE_5 = 5;
   static final int TYPE_CODE_6 = 6;
   static final int TYPE_CODE_7 = 7;
   static final int TYPE_CODE_8 = 8;
   static final int TYPE_CODE_9 = 9;
   static final int TYPE_CODE_10 = 10;
   static final int TYPE_CODE_11 = 11;
   static final int TYPE_CODE_12 = 12;
   static final int TYPE_CODE_13 = 13;

   static final int SUBTYPE_0 = 0;
   static final int SUBTYPE_1 = 1;
   static final int SUBTYPE_2 = 2;
   static final int SUBTYPE_3 = 3;
   static final int SUBTYPE_4 = 4;
   static final int SUBTYPE_5 = 5;
   static final int SUBTYPE_6 = 6;
   static final int SUBTYPE_7 = 7;

   static final int SIZE_KIND_0 = 0;
   static final int SIZE_KIND_1 = 1;
   static final int SIZE_KIND_2 = 2;
   static final int SIZE_KIND_3 = 3;

   private static final int FLAG_CUSTOM = 1;
   private static final int FLAG_INDEXED = 2;
   private static final int FLAG_CACHED = 4;
   private static final int FLAG_PRIVATE = 8;
   private static final int FLAG_DERIVED = 16;
   private static final int FLAG_FIXED = 32;

   public String name;
   private String displayName;
   private boolean required;
   private boolean hidden = false;
   private int minLength;
   private int maxLength;
   public int minRepeat;
   public int maxRepeat;
   private String format;
   public int kind;
   public int typeCode;
   public int position;
   private String  annotation;
   public CompositeDefinition composite;
   private TypeDefinition enumType;
   private int elementCount;
   private int countType = 0;
   public RecordSchema descriptor;
   public MessageSetDef file;
   private String countFieldName;

   public MVField      mvField;
   private MetaData    metaData;

   public LookupTable  scaleInfo;
   public SegmentHeader valueMap;
   public FieldInfo    compositeRef;

   private int         flags;

   public boolean repeatable  = true;

   private ValueAccessor valueParser;

   public Hashtable tagNames; // not created when unnecessary
   public boolean binary = false;

   /**
    * Fields are read in exactly the stream's order, so each version test decides whether bytes are
    * present; dropping or reordering one read shifts every later value. fileHeader supplies the
    * owner and the enum-type lookup, and fieldMap receives the walker of a composite field.
    */
   final void read(MessageSetDef fileHeader,Stream readStream,int reqVersion, MultiMap fieldMap) throws java.io.IOException
   {
      file = fileHeader;

      name = readStream.readString();
      required = readStream.readBoolean();
      minLength = readStream.readInt();
      maxLength = readStream.readInt();
      minRepeat = readStream.readInt();
      maxRepeat = readStream.readInt();

      if(reqVersion>=832)
         format = readStream.readWideString();
      else    
         format = readStream.readString();

      // A required field repeats at least once, so a stored minRepeat of 0 is raised to 1; nonzero
      // values stay as read.
      if(required && minRepeat==0)
         minRepeat=1;

      if(reqVersion>=516)
         hidden = readStream.readBoolean();

      // Three cases: from 802 the flag is stored in the stream, below 800 it is false, and at 800
      // or 801 nothing is read and the default true stays.
      if(reqVersion>=802)
         repeatable = readStream.readBoolean();
      else if(reqVersion<800)
         repeatable = false;

      kind = readStream.readInt();
      switch(kind)
      {
         case KIND_SIMPLE:
            typeCode = readStream.readInt();

            if(reqVersion >= 853)
            {
               // Only these three type codes carry an extra reference in streams at 853 or later;
               // any other code reads nothing here.
               switch(typeCode)
               {
                  case FieldDef.TYPE_CODE_9:
                     // The index picks an entry from the owner, and primaryRule and valueMap refer
                     // to that same object. The field counts as custom unless the entry reports
                     // itself as the first.
                     primaryRule = valueMap = fileHeader.owner.getEntry(readStream.readInt());
                     if(!valueMap.isFirst())
                        flags |= FLAG_CUSTOM;
                     break;

                  case FieldDef.TYPE_CODE_10:
                     flags |= FLAG_CUSTOM;
                     ruleConfiguration = compositeRef = fileHeader.owner.getLink(readStream.readInt());
                     break;

                  case FieldDef.TYPE_CODE_11:
                     flags |= FLAG_CUSTOM;
                     // The lookup table reads its own bytes with the same version, so its data
                     // lies between the type code and the position value.
                     restrictionSource = scaleInfo = new LookupTable();
                     scaleInfo.readFrom(readStream,reqVersion);
                     break;
               }
            }

            position = readStream.readInt();
            if(reqVersion>=832)
               annotation = readStream.readWideString();
            else
               annotation = readStream.readString();

            if(reqVersion>=515)
            {
               String enumName = readStream.readString();
               // An empty name means no enum type; otherwise the type is looked up by that name
               // among the file's element definitions.
               if(!enumName.equals(""))
				  enumType  = (TypeDefinition)fileHeader.elementDefsByName.get(enumName);
            }

            break;
         case KIND_COMPOSITE:
            composite = null;
            annotation = "";
            elementCount = readStream.readInt();

			// The walker is registered under this field before its steps are added; linkListeners
			// later finds it there and lets it visit the field.
			TreeWalker walker = new TreeWalker();
			fieldMap.insert(this,walker);

            if(reqVersion > 784)
            {
               if(reqVersion >= 801)
               {
                  // From 801 a composite begins with one header entry for the field itself. Its
                  // flags take two bytes from 871 and one byte before that. Bits 0x08 and 0x10 add
                  // the indexable and cached booleans, and from 871 bits 0x80 and 0x100 add a
                  // fixed width and a fixed count.
                  FieldEntry fieldEntry = new FieldEntry();

                  if(reqVersion >= 871)
                     fieldEntry.flags = readStream.readShort();
                  else
                     fieldEntry.flags = (short)readStream.readByte();

                  if((fieldEntry.flags & 8) != 0)
                     fieldEntry.indexable = readStream.readBoolean();

                  if((fieldEntry.flags & 0x10) != 0)
                     fieldEntry.cached = readStream.readBoolean();

                  if(reqVersion >= 871)
                  {
                     if((fieldEntry.flags & 0x80) != 0)
                        fieldEntry.fixedWidth = readStream.readInt();

                     if((fieldEntry.flags & 0x100) != 0)
                        fieldEntry.fixedCount = readStream.readInt();
                  }

                  // From 868 the 0x20 bit is refused, since composite field instances cannot be
                  // situational, and reading throws InvalidFileException.
                  if(reqVersion >= 868 && (fieldEntry.flags & 0x20) != 0)
                     throw new InvalidFileException("Fields instances on composites do not support situational fields");

                  if(fieldEntry.flags != 0)
                  {
                     // The header entry is kept only when some flag is set. It is marked with
                     // childIndex -3 so it stays apart from child entries, whose indexes come from
                     // the stream.
                     fieldEntry.childIndex = -3;
                     walker.addStep(fieldEntry);
                  }
               }

               // Child entries follow, each starting with its index; -1 ends the list and -2 adds
               // a step with no further data. Example: the ints 0, 2, -1, with their entry data in
               // between, give two steps with childIndex 0 and 2.
               for(int i=readStream.readInt();i!=-1;i=readStream.readInt())
               {
                  FieldEntry fieldEntry = new FieldEntry();
                  fieldEntry.childIndex = i;

                  if(i != -2)
                  {
                     // A compact entry skips the name, description and initial value. From 801
                     // both kinds read their flags right after this marker, while below 801 only
                     // non-compact entries carry a flags byte, read inside the branch.
                     boolean bCompact = readStream.readBoolean();

                     if(reqVersion >= 801)
                     {
                        if(reqVersion >= 871)
                           fieldEntry.flags = readStream.readShort();
                        else
                           fieldEntry.flags = (short)readStream.readByte();
                     }

                     if(!bCompact)
                     {
                        if(reqVersion < 801)
                           fieldEntry.flags = (short)readStream.readByte();

                        // Bits 0x01, 0x02 and 0x04 mark the optional display name, description and
                        // initial value, read in that order; the first two are wide strings from
                        // 832.
                        if((fieldEntry.flags & 1) != 0)
                        {
                           if(reqVersion >= 832)
                              fieldEntry.displayName = readStream.readWideString();
                           else
                              fieldEntry.displayName = readStream.readString();
                        }

                        if((fieldEntry.flags & 2) != 0)
                        {
                           if(reqVersion >= 832)
                              fieldEntry.description = readStream.readWideString();
                           else
                              fieldEntry.description = readStream.readString();
                        }

                        if((fieldEntry.flags & 4) != 0)
                        {
                           fieldEntry.initialValue = readStream.readString();
                        }

                        if(reqVersion >= 801 && (fieldEntry.flags & 8) != 0)
                           fieldEntry.indexable = readStream.readBoolean();

                        if(reqVersion >= 803 && (fieldEntry.flags & 0x10) != 0)
                           fieldEntry.cached =  readStream.readBoolean();

						// From 868 situational (0x20) and advanced-validation (0x40) bits are
						// rejected here as well as in the header entry.
						if(reqVersion >= 868)
						{
           				   if((fieldEntry.flags & 0x20) != 0)
							  throw new InvalidFileException("Fields instances on composites do not support situational fields");
						   if((fieldEntry.flags & 0x40) != 0)
	  						  throw new InvalidFileException("Fields instances on composites do not support advanced validation");
						}

						if(reqVersion >= 871)
                        {
                           if((fieldEntry.flags & 0x80) != 0)
                              fieldEntry.fixedWidth = readStream.readInt();

                           if((fieldEntry.flags & 0x100) != 0)
                              fieldEntry.fixedCount = readStream.readInt();
                        }
                     }
                     else if(reqVersion >= 801)
                     {
                        // Compact entries still read the indexable, cached and fixed settings for
                        // their flag bits, but reject only the 0x20 bit.
                        if((fieldEntry.flags & 8) != 0)
                           fieldEntry.indexable = readStream.readBoolean();

                        if(reqVersion >= 803 && (fieldEntry.flags & 0x10) != 0)
                           fieldEntry.cached = readStream.readBoolean();

                        if(reqVersion >= 868)
                        {
                           if((fieldEntry.flags & 0x20) != 0)
                              throw new InvalidFileException("Fields instances on composites do not support situational fields");
						}

                        if(reqVersion >= 871)
                        {
                           if((fieldEntry.flags & 0x80) != 0)
                              fieldEntry.fixedWidth = readStream.readInt();

                           if((fieldEntry.flags & 0x100) != 0)
                              fieldEntry.fixedCount = readStream.readInt();
                        }
                     }
                  }

                  // Every entry is appended in stream order, including -2 placeholders, so step
                  // order mirrors child order.
                  walker.addStep(fieldEntry);
               }
            }
            break;
      }

     // From 519 an annotation starting with '@' holds a pattern rather than text: the marker is
     // dropped and the format cleared, so "@[0-9]+" becomes "[0-9]+". Simple type code 4 gets a
     // RegexValueMatcher, codes below 4 get a DualFormatValue, and higher codes get no parser.
     if(reqVersion > 518 && annotation.length() != 0 && annotation.charAt(0) == '@')
     {
        format = "";
        annotation = annotation.substring(1);
        if(kind != KIND_SIMPLE || typeCode >= SUBTYPE_4)
        {
           if(kind == KIND_COMPOSITE || typeCode == SUBTYPE_4)
           {
              try
              {
				 valueParser = new RegexValueMatcher(annotation);
              }
              catch (NoClassDefFoundError noClassDefFoundError)
              {
                 valueParser = null;
                 annotation = "";
              }
              catch (Exception ex)
              {
                 valueParser = null;
                 annotation = "";
              }
           }
        }
        else
           valueParser = new DualFormatValue(annotation);
     }

     if(KIND_SIMPLE == kind)
     {
        // A map field takes its effective type code from its map entry, so binary and the count
        // rules below follow the mapped type; codes 5 to 8 count as binary.
        int value = typeCode;
        if(TYPE_CODE_9 == value) // Map field
           value = valueMap.getTypeCode();
        binary =  TYPE_CODE_5 == value ||
                  TYPE_CODE_6 == value ||
                  TYPE_CODE_7 == value ||
                  TYPE_CODE_8 == value;

        if(reqVersion > 768)
        {
           // From 769, a format beginning with '#' on type codes 0, 1, 5 or 12 holds count
           // information rather than a display format, and that '#' is stripped first.
           if(format.length() != 0 && format.charAt(0) == '#' &&
              (value == TYPE_CODE_0 ||
               value == TYPE_CODE_1 ||
               value == TYPE_CODE_5 ||
               TYPE_CODE_12 == value))
		   {
              format = format.substring(1);
              if(value == TYPE_CODE_0 || value == TYPE_CODE_1 ||
                 TYPE_CODE_12 == value)
              {
                 // For codes 0, 1 and 12 the rest splits at a second '#'. "#abc#S" leaves format
                 // "abc" with count type 2, 'G' gives 3 and 'M' gives 4. Any other letter or an
                 // empty suffix throws, and no second '#' gives count type 1. A leading '+'
                 // instead makes the whole remainder, '+' included, the count field name and
                 // empties the format.
                 if(format.charAt(0) != '+')
                 {
                    // The count type follows a second '#' in the format
                    int splitpos = format.indexOf('#');
                    if(splitpos == -1)
                       countType = 1;
                    else
                    {
                       String code = format.substring(splitpos+1);
                       format = format.substring(0,splitpos);
                       if(code.length() == 0)
                          throw new InvalidFileException(new StringBuffer().append("No count type on field ").append(name).toString());
						  
                       switch(code.charAt(0))
                       {
                          case 'S': case 's': countType = 2; break;
                          case 'G': case 'g': countType = 3; break;
                          case 'M': case 'm': countType = 4; break;
                          default: throw new InvalidFileException(new StringBuffer().append("Invalid count type on field ").append(name).toString());
                       }
                    }
                 }
                 else
                 {
                    countFieldName = format;
                    format = "";
                 }
              }
              else if(value == TYPE_CODE_5)
                 countFieldName = format;
           }

           // For code 5 the stripped format becomes countFieldName while format keeps the same
           // text. Such a raw binary field must name its length field, so without the '#' prefix
           // the load fails.
           if(value == TYPE_CODE_5 && countFieldName == null)
              throw new InvalidFileException(new StringBuffer().append("Raw binary field ").append(name).append(" has no length field").toString());
        }
     }

     if(KIND_SIMPLE == kind && format.length() != 0)
	 {
        // Escapes are converted only after the '#' parsing, so the count suffix and the '+' marker
        // are matched on the raw text.
        format = StringUtils.changeEscapes(format);
	 }

     if(reqVersion >= 855)
     {
       // From 855 a compact count precedes pairs of a compact-int key and a wide-string value. The
       // Hashtable is created only for a count above zero, so tagNames stays null when there are
       // none, and userData refers to the same table.
       int tagMapCount = readStream.readCompactInt();
       if(tagMapCount > 0)
          userData = tagNames = new Hashtable(tagMapCount);
       for(int i=0;i<tagMapCount;i++)
       {
          int key = readStream.readCompactInt();
          String value = readStream.readWideString();
          tagNames.put(new Integer(key),value);
       }
     }
	 
     if(reqVersion >= 865)
     {
        // One boolean, from 865 on, marks the field as derived.
        if(readStream.readBoolean())
           flags |= FLAG_DERIVED;
     }

     int index;
     // The display name defaults to the field name. It is replaced by the tag stored under the key
     // equal to the owner's index of the name "Tag", when both exist.
     displayName = name;
     if(tagNames != null)
     {
       if((index = fileHeader.owner.indexOfName("Tag")) != -1)
       {
     	  Object value = tagNames.get(new Integer(index));
     	  if (value != null)
     	  	displayName = (String)value;
       }
     }
   }

   /**
    * Finds the walkers that read registered for this field and lets each one visit it; a field
    * with none registered is skipped.
    */
   final void linkListeners(MultiMap fieldMap) throws InvalidFileException
   {
	  java.util.ArrayList walkers = fieldMap.find(this);
      if(walkers != null)
      {
         for(int i = 0;i < walkers.size();i++)
            ((TreeVisitor)walkers.get(i)).visit(this);
      }
   }

   /**
    * A null field is refused with IllegalArgumentException. metaElement and mvField then refer to
    * the same object, which getMetaData uses as the element of a simple field.
    */
   final void setMvField(MVField field)
   {
      if(field == null)
         throw new IllegalArgumentException();

      metaElement = mvField = field;
   }

   // Maps the type code to the metadata data type
   final int getDataType()
   {
      // Codes 5 to 8 collapse to 5, codes 9 to 11 become 6 to 8, 12 becomes 1 and 13 becomes 3;
      // any other code, such as 2, is returned unchanged.
      switch(typeCode)
      {
         case FieldDef.TYPE_CODE_5:
         case FieldDef.TYPE_CODE_6:
         case FieldDef.TYPE_CODE_7:
         case FieldDef.TYPE_CODE_8:
            return 5;
         case FieldDef.TYPE_CODE_9:
            return 6;
         case FieldDef.TYPE_CODE_10:
            return 7;
         case FieldDef.TYPE_CODE_11:
            return 8;
         case FieldDef.TYPE_CODE_12:
            return 1;
         case FieldDef.TYPE_CODE_13:
            return 3;
         default:
            return typeCode;
      }
   }

   /**
    * Built on the first call and cached, so later changes such as setRequired are not reflected.
    * Simple fields report type 0 with no children, and composites report type 1, data type -1 and
    * the composite's field count. Repeat bounds are set to 1 here, whatever minRepeat and
    * maxRepeat hold.
    */
   final MetaData getMetaData()
   {
      if(null == metaData)
      {
         metaData = new MetaData();
         if(KIND_SIMPLE == kind)
         {
            metaData.type          = 0;
            metaData.dataType      = getDataType();
            metaData.pMetaElement  = mvField;
            metaData.numChildren   = 0;
         }
         else
         {
            metaData.type          = 1;
            metaData.dataType      = -1;
            metaData.pMetaElement  = mvField.getComposite();
            metaData.numChildren   = composite.getFieldCount();
         }
         metaData.minLength     = minLength;
         metaData.maxLength     = maxLength;
         metaData.minRepeat     = 1;
         metaData.maxRepeat     = 1;
         metaData.required      = required;
         metaData.hidden        = hidden;
         metaData.choiceGroup   = false;
      }

      return metaData;
   }

   /**
    * getFormat and getFormatText return the same string, with any '@' annotation, '#' count prefix
    * and escapes already handled by read.
    */
   final String getFormat()         { return format; }
   final ValueAccessor getValueParser() { return valueParser; }
   final TypeDefinition getEnumType()   { return enumType; }
   final String getFormatText()     { return format; }
   final String getCountFieldName() { return countFieldName; }
   final int getCountType()         { return countType; }
   final boolean isRequired()       { return required; }
   final void setRequired(boolean req) { required = req; }
   final boolean isHidden()         { return hidden; }
   final int getMinLength()         { return minLength; }
   final int getMaxLength()         { return maxLength; }

   /**
    * The custom and derived bits are set by read, while indexed, cached, private and fixed are set
    * only by the mark methods below, which never clear a bit.
    */
   final boolean isCustom()       { return ((flags & FLAG_CUSTOM) != 0); }
   final boolean isIndexed()      { return ((flags & FLAG_INDEXED) != 0); }
   final boolean isCached()       { return ((flags & FLAG_CACHED) != 0); }
   final boolean isPrivate()      { return ((flags & FLAG_PRIVATE) != 0); }
   final boolean isDerived()      { return ((flags & FLAG_DERIVED) != 0); }
   final boolean isFixed()        { return ((flags & FLAG_FIXED) != 0); }

   final void markPrivate()       { flags |= FLAG_PRIVATE; }
   final void markIndexed()       { flags |= FLAG_INDEXED; }
   final void markCached()        { flags |= FLAG_CACHED; }
   final void markFixed()         { flags |= FLAG_FIXED; }

   /**
    * elementCount is read only for composite fields and stays 0 for simple ones.
    */
   final int getElementCount()      { return elementCount; }
   final String getDisplayName()    { return displayName; }

   /*
    * Field settings under the names the segment and field handlers use. Settings that
    * the definition file does not carry keep their plain defaults: every field is a
    * top-level field of its segment, repeats by count and propagates nothing.
    */
   public int level = 1;
   public int repeatType = 0;
   public int elementType = 0;
   public int subType = 0;
   public int declaredType = -1;
   public int structure = 0;
   public int category = 0;
   public int validationFlags = 0;
   public boolean hasComputedValue = false;
   /**
    * These fields alias objects stored by read and setMvField: primaryRule is valueMap,
    * ruleConfiguration is compositeRef, restrictionSource is scaleInfo, userData is tagNames and
    * metaElement is mvField.
    */
   public SegmentHeader primaryRule;
   public FieldInfo ruleConfiguration;
   public LookupTable restrictionSource;
   public Hashtable userData;
   public MVMessageElement metaElement;

   /**
    * These accessors expose existing state under other names: deferred follows the cached flag,
    * dependents and update propagation follow the indexed flag, and the token mode is the raw type
    * code.
    */
   final boolean isOptional()     { return !required; }
   final boolean isGroup()        { return kind == KIND_COMPOSITE; }
   final boolean isTyped()        { return enumType != null; }
   final boolean isDeferred()     { return isCached(); }
   final boolean hasDependents()  { return isIndexed(); }
   final boolean propagatesUpdates() { return isIndexed(); }
   final String getTag()          { return name; }
   final int getTokenMode()       { return typeCode; }
   final boolean isMandatory()    { return required; }
}
