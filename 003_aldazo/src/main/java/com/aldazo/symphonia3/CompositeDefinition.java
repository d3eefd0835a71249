/*
 * Describes a composite type read from a definition stream: its name, size, offset and nested
 * field definitions. Depending on the stream's version number, it may also hold a rule set,
 * guarded sub-field expressions keyed by field index, a tag map, flags and a metadata block. After
 * reading, setComposite ties each field to the field at the same position in a metadata composite.
 * selectPath and selectByIndex mark fields required, descending into nested composites.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.MultiMap;

import java.util.Hashtable;

final class CompositeDefinition
{
   private static final int FLAG_SPECIAL = 1;

   private FieldDef[] fields;

   private String     name;
   private String     description;
   private int        size           = 16;
   private boolean    enabled        = false;
   private int        offset         = 0;
   private RuleSet    extension;
   private GuardedExpression[] subFields;
   private Hashtable  tagMap;
   private int        flags          = 0;

   private MVComposite composite;

   private boolean    metadataPresent = false;
   private int        bufferSize      = 16;
   private String     metadata;
      
   final void read(MessageSetDef fileHeader,Stream readStream,int reqVersion,MultiMap fieldMap) throws java.io.IOException
   {
      name = readStream.readString();
      description = readStream.readString();
      size = readStream.readInt();
      enabled = readStream.readBoolean();
      offset = readStream.readInt();

      int fieldCount = readStream.readInt();
      fields = new FieldDef[fieldCount];
      for(int i=0;i<fieldCount;i++)
      {
         fields[i] = new FieldDef();
         fields[i].read(fileHeader,readStream,reqVersion,fieldMap);
      }

      // The presence flag exists only from version 848. A rule set whose load reports failure is
      // dropped and left null.
      if((reqVersion>=848) && (readStream.readBoolean()))
      {
         extension = new RuleSet();
         if(!extension.load(fileHeader,readStream,reqVersion))
            extension = null;
      }

      if(reqVersion>=852)
      {
         int subFieldsCount = readStream.readCompactInt();
         // The array is sized by the field count rather than the entry count, because each guard
         // is stored at its own field index. With no entries it stays null, and getSubField then
         // returns null.
         if(subFieldsCount > 0)
            subFields = new GuardedExpression[fieldCount];
         for(int i=0;i<subFieldsCount;i++)
         {
            GuardedExpression newGuard = new GuardedExpression();
            newGuard.read(readStream,reqVersion,null);
            subFields[newGuard.index] = newGuard;
         }
      }

      if(reqVersion>=855)
      {
         int tagMapCount = readStream.readCompactInt();
         if(tagMapCount > 0)
            tagMap = new Hashtable(tagMapCount);
         for(int i=0;i<tagMapCount;i++)
         {
            int key = readStream.readCompactInt();
            String value = readStream.readWideString();
            tagMap.put(new Integer(key),value);
         }
      }

      if(reqVersion>=857)
      {
         flags = readStream.readInt();
      }
      else if(reqVersion >= 848)
      {
         // Streams before 857 carry no flags, so the special flag is derived here: it is set when
         // any field has type code 11.
         for(int i=0;i<fieldCount;i++)
         {
            if(FieldDef.TYPE_CODE_11 == fields[i].typeCode)
            {
               flags |= FLAG_SPECIAL;
               break;
            }
         }
      }

      if(reqVersion >= 865)
      {
         metadataPresent = readStream.readBoolean();
         if(metadataPresent)
         {
            bufferSize = readStream.readInt();
            metadata = readStream.readWideString();
         }
      }
   }

   final void setComposite(MVComposite pComposite)
   {
      if(pComposite == null)
         throw new IllegalArgumentException();

      composite = pComposite;

      // Pairs fields by position with the metadata composite and links a field only when the name
      // comparison succeeds.
      for(int i=0;i<fields.length;i++)
         if(fields[i].name==composite.getField(i).getName())
            fields[i].setMvField(composite.getField(i));
   }

   /**
    * Marks as required the field named by the first slash-separated segment, ignoring case, and
    * recurses with the remainder into a nested composite. With "a/b", field a is marked and b is
    * looked up in a's composite, while "a/" stops at a.
    */
   final void selectPath(String path)
   {
      String component = path;

      int index = path.indexOf('/');
      if(index != -1)
         component = path.substring(0,index);

      for(int i=0;i<fields.length;i++)
         if(component.equalsIgnoreCase(fields[i].name))
         {
            fields[i].setRequired(true);
            if(index != -1 && index < path.length()-1 &&
               FieldDef.KIND_COMPOSITE == fields[i].kind)
               fields[i].composite.selectPath(path.substring(index+1));
            break;
         }
   }

   // 0 based
   final void selectByIndex(IntList path,int level) throws java.io.IOException
   {
      // Consumes one path index per nesting level. Path [2,0] at level 0 marks nothing here but
      // descends into field 2's composite, where field 0 is marked required. An out-of-range
      // index, or a path continuing past a simple field, throws InvalidFileException.
      int index = path.item(level++);
      if(index<0 || index>=fields.length)
         throw new InvalidFileException("Invalid composite index in indexed message type field");

      if(path.size() == level)
         fields[index].setRequired(true);
      else if(FieldDef.KIND_COMPOSITE != fields[index].kind)
         throw new InvalidFileException("Expected a nested composite in indexed message type field");
      else
         fields[index].composite.selectByIndex(path,level);
   }

   String      getName2()        { return name; }
   String      getDescription()  { return description; }
   int         getSize()         { return size; }
   boolean     isEnabled()       { return enabled; }
   int         getOffset()       { return offset; }
   int         getFieldCount()   { return fields.length; }
   FieldDef    getField(int i)   { return fields[i]; }
   FieldDef[]  getFields()       { return fields; }
   RuleSet     getExtension()    { return extension; }
   /**
    * Returns null when no guards were read or the index lies beyond the array.
    */
   GuardedExpression getSubField(int i) { return (subFields == null || i >= subFields.length)?null:subFields[i]; }
   Hashtable   getTagMap()       { return tagMap; }
   boolean     hasSpecialField() { return (flags & FLAG_SPECIAL) != 0; }
   boolean     isMetadataPresent() { return metadataPresent; }
   int         getBufferSize()   { return bufferSize; }
   String      getMetadata()     { return metadata; }
   // the composite's own separator: code (17 = own text) and text
   boolean     hasSeparator()    { return metadataPresent; }
   int         getSeparatorCode() { return bufferSize; }
   String      getSeparatorText() { return metadata; }
}
