/*
 * Loads one message set definition from a Stream and links its parts. Properties, imports, element
 * types, composites, segments, messages, labels and validation error settings are read in that
 * fixed order, and the format version gates individual fields. Composites are fully loaded before
 * segments, so segment fields can resolve to them, and imports are applied to segments last. bind
 * then pairs the loaded definitions by position with an MVMessageSet view, and the find and get
 * methods serve lookups afterward.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.MultiMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

final class MessageSetDef {
   long uid;
   String name;
   boolean caseSensitive;
   boolean ordered;
   boolean exclusive;
   boolean deprecated;
   DelimiterSpec[] properties;
   int messageCount;
   /**
    * Stays null when the stream lists no messages; composites, segments and elementDefs likewise
    * stay null when their counts are zero.
    */
   SegmentDef[] messages = null;
   int compositeCount;
   CompositeDefinition[] composites;
   int segmentCount;
   Descriptor[] segments;
   int elementDefCount;
   TypeDefinition[] elementDefs;
   PcfDocument owner;
   int importCount;
   FieldPath[] imports;
   int rootCount;
   boolean extended;
   boolean enabled;
   /**
    * Maps segment names to Descriptors; read calls sortLengths once, after every segment is added.
    */
   HandlerTable segmentIndex;
   int typeId;
   MessageIndex messageIndex;
   /**
    * Keyed by TypeDefinition name; when two definitions share a name, the later one replaces the
    * earlier.
    */
   Hashtable elementDefsByName;
   Hashtable segmentsById;
   /**
    * Keyed by the Integer of getOffset; kind-1 fields find their composite here by using their
    * getElementCount value as the key.
    */
   Hashtable compositesById;
   protected int pendingCount;
   protected SegmentGroupSpec pendingGroup;
   MVMessageSet messageSetView;
   boolean customErrors;
   /**
    * read fills this with settings from the file first, then defaults up to error code 1052.
    */
   private ArrayList validationErrorSettings;
   /**
    * Maps compact integer keys to wide strings; null unless version 855 or later supplies a
    * positive count.
    */
   Hashtable labels;

   MessageSetDef() {
      this.segmentIndex = new HandlerTable();
      this.messageIndex = new MessageIndex();
      this.elementDefsByName = new Hashtable(25);
      this.segmentsById = new Hashtable(100);
      this.compositesById = new Hashtable(200);
      this.enabled = true;
      this.labels = null;
   }

   /**
    * Fields are read in exact stream order. A field that an older format lacks is not read, and it
    * keeps its default: exclusive false, enabled true, rootCount 0. unresolved is passed through
    * to each SegmentDef.read.
    */
   final void read(PcfDocument set, Stream input, int version, ArrayList unresolved) throws IOException {
      this.owner = set;
      this.name = input.readString();
      this.caseSensitive = input.readBoolean();
      this.ordered = input.readBoolean();
      this.deprecated = input.readBoolean();
      this.exclusive = false;
      if (version >= 514) {
         this.exclusive = input.readBoolean();
      }

      if (version >= 804) {
         this.extended = input.readBoolean();
      }

      if (version >= 817) {
         this.enabled = input.readBoolean();
      }

      this.uid = input.readLong();
      int propertyCount = input.readInt();
      // There are always 22 slots, whatever propertyCount says; slots past the stored count read
      // nothing from the stream and get flags 1.
      this.properties = new DelimiterSpec[22];

      int propertyIndex;
      for(propertyIndex = 0; propertyIndex < 22; ++propertyIndex) {
         this.properties[propertyIndex] = new DelimiterSpec();
         if (propertyIndex < propertyCount) {
            this.properties[propertyIndex].read(input, version);
         } else {
            this.properties[propertyIndex].setFlags(1);
         }
      }

      // An empty initiator on property 4 falls back to a single space with flags 18.
      if (this.properties[4].getInitiator().length() == 0) {
         this.properties[4].setInitiator(" ");
         this.properties[4].setFlags(18);
      }

      // For older formats, the low four flag bits of properties 0 and 5 are kept, and 64 and 16
      // are added respectively; for example, flags 0x35 on property 0 become 0x45.
      if (version < 784) {
         this.properties[0].setFlags(this.properties[0].getFlags() & 15 | 64);
         this.properties[5].setFlags(this.properties[5].getFlags() & 15 | 16);
      }

      this.importCount = input.readInt();
      this.imports = new FieldPath[this.importCount];

      for(propertyIndex = 0; propertyIndex < this.importCount; ++propertyIndex) {
         String importName = input.readString();
         // Dots become '/' so that the alias split at '/' at the end of read sees them; "A.B"
         // becomes "A/B".
         importName = importName.replace('.', '/');
         this.imports[propertyIndex] = new FieldPath(importName);
      }

      if (version >= 513) {
         this.rootCount = input.readInt();
      }

      boolean hrMode = false;
      if (version >= 881) {
         hrMode = input.readBoolean();
      }

      this.elementDefCount = input.readInt();
      if (this.elementDefCount > 0) {
         this.elementDefs = new TypeDefinition[this.elementDefCount];

         for(propertyIndex = 0; propertyIndex < this.elementDefCount; ++propertyIndex) {
            this.elementDefs[propertyIndex] = new TypeDefinition();
            // hrMode is false unless version 881 or later stored it.
            this.elementDefs[propertyIndex].readFrom(input, version, hrMode);
            this.elementDefsByName.put(this.elementDefs[propertyIndex].getName(), this.elementDefs[propertyIndex]);
         }
      }

      MultiMap compositeFields = new MultiMap();
      this.compositeCount = input.readInt();
      if (this.compositeCount > 0) {
         this.composites = new CompositeDefinition[this.compositeCount];

         for(propertyIndex = 0; propertyIndex < this.compositeCount; ++propertyIndex) {
            this.composites[propertyIndex] = new CompositeDefinition();
            // Every composite is read before any field is resolved, because a field may refer to a
            // composite that appears later in the stream.
            this.composites[propertyIndex].read(this, input, version, compositeFields);
            this.compositesById.put(new Integer(this.composites[propertyIndex].getOffset()), this.composites[propertyIndex]);
         }

         int compositeIndex;
         for(compositeIndex = 0; compositeIndex < this.compositeCount; ++compositeIndex) {
            CompositeDefinition compositeDef = this.composites[compositeIndex];

            for(int fieldIndex = 0; fieldIndex < compositeDef.getFieldCount(); ++fieldIndex) {
               FieldDef fieldDef = compositeDef.getField(fieldIndex);
               // Kind-1 fields that still lack a composite use their element count as the offset
               // key; a key that is not found leaves composite null.
               if (fieldDef.kind == 1 && fieldDef.composite == null) {
                  fieldDef.composite = (CompositeDefinition)this.compositesById.get(new Integer(fieldDef.getElementCount()));
               }
            }
         }

         // Listener linking for composite fields is skipped entirely when compositeFields stayed
         // empty.
         if (compositeFields.size() > 0) {
            for(compositeIndex = 0; compositeIndex < this.compositeCount; ++compositeIndex) {
               for(propertyIndex = 0; propertyIndex < this.composites[compositeIndex].getFieldCount(); ++propertyIndex) {
                  FieldDef fieldDef = this.composites[compositeIndex].getField(propertyIndex);
                  fieldDef.linkListeners(compositeFields);
               }
            }
         }
      }

      MultiMap segmentFields = new MultiMap();
      this.segmentCount = input.readInt();
      if (this.segmentCount > 0) {
         this.segments = new Descriptor[this.segmentCount];

         for(propertyIndex = 0; propertyIndex < this.segmentCount; ++propertyIndex) {
            this.segments[propertyIndex] = new Descriptor();
            // Segments come after all composites, so their kind-1 fields resolve in this same pass
            // against the complete compositesById.
            this.segments[propertyIndex].read(this, input, version, segmentFields);
            this.segmentsById.put(new Integer(this.segments[propertyIndex].getNumber()), this.segments[propertyIndex]);
            this.segmentIndex.addHandler(this.segments[propertyIndex].getName(), this.segments[propertyIndex]);

            for(int messageIndex = 0; messageIndex < this.segments[propertyIndex].getFieldCount(); ++messageIndex) {
               FieldDef fieldDef = this.segments[propertyIndex].get(messageIndex);
               if (fieldDef.kind == 1 && fieldDef.composite == null) {
                  fieldDef.composite = (CompositeDefinition)this.compositesById.get(new Integer(fieldDef.getElementCount()));
               }

               // Unlike composite fields, segment fields link listeners every time, even when
               // segmentFields is empty.
               fieldDef.linkListeners(segmentFields);
            }
         }
      }

      this.segmentIndex.sortLengths();
      this.messageCount = input.readInt();
      if (this.messageCount > 0) {
         this.messages = new SegmentDef[this.messageCount];

         for(propertyIndex = 0; propertyIndex < this.messageCount; ++propertyIndex) {
            this.messages[propertyIndex] = new SegmentDef();
            this.messages[propertyIndex].read(this, input, version, unresolved);
            // A message with no names is indexed under the empty string; otherwise it is indexed
            // under its first name.
            if (this.messages[propertyIndex].names.size() == 0) {
               this.messageIndex.add(new String(), this.messages[propertyIndex]);
            } else {
               this.messageIndex.add((String)this.messages[propertyIndex].names.get(0), this.messages[propertyIndex]);
            }
         }
      } else {
         // With no messages, rootCount is forced to 0, whatever the stream stored.
         this.rootCount = 0;
      }

      int labelKey;
      if (version >= 855) {
         // labelKey serves first as the label count, then as the error setting count, then as the
         // limit of the default loop, and finally as the import index.
         labelKey = input.readCompactInt();
         if (labelKey > 0) {
            this.labels = new Hashtable(labelKey);

            for(int labelIndex = 0; labelIndex < labelKey; ++labelIndex) {
               int messageIndex = input.readCompactInt();
               String text = input.readWideString();
               this.labels.put(new Integer(messageIndex), text);
            }
         }
      }

      this.customErrors = false;
      this.validationErrorSettings = new ArrayList();
      if (version >= 869) {
         this.customErrors = input.readBoolean();
         labelKey = input.readInt();
         if (labelKey != 0) {
            for(int errorIndex = 0; errorIndex < labelKey; ++errorIndex) {
               ValidationErrorSetting validationError = new ValidationErrorSetting();
               validationError.readFrom(input, version);
               this.validationErrorSettings.add(validationError);
            }
         }
      }

      // Every error code not read from the file gets a default setting.
      labelKey = 1052 - ErrorCodes.MinErrorCode + 1;

      // Each pass appends a default setting numbered list size plus MinErrorCode until the list
      // reaches the code count. Only then does control fall through to the import pass and return;
      // a file that already held enough settings gets no defaults.
      while(true) {
         if (this.validationErrorSettings.size() >= labelKey) {
            // An import with indices matches its whole name against segment aliases and passes its
            // index list. Otherwise the text before the first '/' is the alias and the rest
            // becomes an index spec, so "A/B" gives alias "A" and spec "B". An import with neither
            // is skipped.
            for(labelKey = 0; labelKey < this.importCount; ++labelKey) {
               String aliasName = null;
               int dotPos = -1;
               if (this.imports[labelKey].hasIndices()) {
                  aliasName = this.imports[labelKey].getName();
               } else {
                  dotPos = this.imports[labelKey].getName().indexOf(47);
                  if (dotPos != -1) {
                     aliasName = this.imports[labelKey].getName().substring(0, dotPos);
                  }
               }

               if (aliasName != null && aliasName.length() != 0) {
                  // Only the first segment whose alias matches, ignoring case, receives the
                  // import.
                  for(int importIndex = 0; importIndex < this.segmentCount; ++importIndex) {
                     if (aliasName.equalsIgnoreCase(this.segments[importIndex].getAliasName())) {
                        if (dotPos != -1) {
                           this.segments[importIndex].setIndexSpec(this.imports[labelKey].getName().substring(dotPos + 1));
                        } else {
                           IntList list = this.imports[labelKey].getIndices();
                           this.segments[importIndex].setIndexes(list);
                        }
                        break;
                     }
                  }
               }
            }

            return;
         }

         propertyIndex = this.validationErrorSettings.size() + ErrorCodes.MinErrorCode;
         boolean level = false;
         // Codes 1043 through 1050 default to level 1, and all others to 0.
         if (propertyIndex > 1042 && propertyIndex < 1051) {
            level = true;
         }

         this.validationErrorSettings.add(new ValidationErrorSetting(propertyIndex, level ? 1 : 0));
      }
   }

   /**
    * Pairs composites, segments and messages with the view's entries at the same position, binding
    * each one only when the names match; two null names count as equal. The view must hold at
    * least as many entries as this set in each list, error settings included.
    */
   final void bind(MVMessageSet view) {
      if (view == null) {
         throw new IllegalArgumentException();
      } else {
         this.messageSetView = view;

         int setIndex;
         for(setIndex = 0; setIndex < this.compositeCount; ++setIndex) {
            if (Objects.equals(this.composites[setIndex].getName2(), this.messageSetView.getComposite(setIndex).getName())) {
               this.composites[setIndex].setComposite(this.messageSetView.getComposite(setIndex));
            }
         }

         for(setIndex = 0; setIndex < this.segmentCount; ++setIndex) {
            if (Objects.equals(this.segments[setIndex].getAliasName(), this.messageSetView.getSegment(setIndex).getName())) {
               this.segments[setIndex].bindSegment(this.messageSetView.getSegment(setIndex));
            }
         }

         for(setIndex = 0; setIndex < this.messageCount; ++setIndex) {
            if (Objects.equals(this.messages[setIndex].name, this.messageSetView.getMessage(setIndex).getName())) {
               this.messages[setIndex].bind(this.messageSetView.getMessage(setIndex));
            }
         }

         setIndex = this.getValidationErrorCount();

         // Error settings are bound by position to the view's setting at the same index.
         for(int errorIndex = 0; errorIndex < setIndex; ++errorIndex) {
            ValidationErrorSetting error = this.getValidationErrorSetting(errorIndex);
            if (error.getErrorNumber() == this.messageSetView.getValidationErrorSetting(errorIndex).getErrorNumber()) {
            }

            error.setValidationSetting(this.messageSetView.getValidationErrorSetting(errorIndex));
         }

      }
   }

   /**
    * A linear scan on getOffset, the same key that compositesById uses; returns the first match,
    * or null, including when no composites were read.
    */
   final CompositeDefinition findComposite(int number) {
      for(int compositeIndex = 0; compositeIndex < this.compositeCount; ++compositeIndex) {
         CompositeDefinition composite = this.composites[compositeIndex];
         if (number == composite.getOffset()) {
            return composite;
         }
      }

      return null;
   }

   /**
    * Case-insensitive match on getName2 where the first match wins; each composite scanned must
    * have a non-null getName2.
    */
   final CompositeDefinition findCompositeByName(String name) {
      for(int compositeIndex = 0; compositeIndex < this.compositeCount; ++compositeIndex) {
         CompositeDefinition composite = this.composites[compositeIndex];
         if (composite.getName2().equalsIgnoreCase(name)) {
            return composite;
         }
      }

      return null;
   }

   /**
    * An exact, case-sensitive lookup; returns null when the name is absent, and Hashtable throws
    * NullPointerException for a null name.
    */
   final TypeDefinition getElementDef(String name) {
      return (TypeDefinition)this.elementDefsByName.get(name);
   }

   /**
    * After read, this counts one setting per code from MinErrorCode through 1052, or the file's
    * count if that was larger.
    */
   final int getValidationErrorCount() {
      return this.validationErrorSettings.size();
   }

   final ValidationErrorSetting getValidationErrorSetting(int index) {
      return (ValidationErrorSetting)this.validationErrorSettings.get(index);
   }

   /*
    * Settings under the names the field, segment and syntax rule handlers use; those
    * the definition file does not carry keep their plain defaults.
    */
   int propertyCount = 22;
   int level = 0;
   boolean building = false;
   int conditionCount = 0;
   CompoundCondition[] conditions;
   /**
    * Both are fixed at construction; builder always refers to this same instance.
    */
   final FieldDef rule = new FieldDef();
   final MessageSetDef builder = this;

   final boolean isBuilding() {
      return building;
   }

   /**
    * Indexes the array directly with no count check, so it is valid only for 0 to compositeCount -
    * 1, and composites is null when none were read.
    */
   final CompositeDefinition getEntry(int index) {
      return composites[index];
   }
}
