/*
 * Reads one item of a message definition from a Stream and later exposes it as a MetaData
 * description. read fills the item by kind: a composite (a segment descriptor plus field rules,
 * pattern instances, a rule set and per-field guarded expressions), a group (a SegmentGroupSpec
 * read recursively with this item as its parent) or a reference to another message set found by
 * uid. bind runs after reading; it recurses through groups and retries any reference that read
 * could not resolve, and bindItem attaches the runtime item. getMetaData builds its result once
 * and caches it. Several fields hold the same object under two or three names:
 * messageSet/metaDataSet, builder/properties/definition, group/groupInfo, maxRepeat/repeat and
 * name/index.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

import java.io.IOException;
import java.util.Hashtable;

final class MessageItemDef {
   /**
    * Uid of the referenced message set, read only for kind 2; read and bind compare it against
    * each segment's uid.
    */
   private long targetId;
   int kind;
   String name;
   boolean required;
   int minRepeat;
   int maxRepeat;
   MessageItemDef parent;
   MessageSetDef messageSet;
   SegmentGroupSpec group;
   Descriptor composite;
   MessageSetDef referencedSet;
   RecordSchema builder;
   /**
    * Stays 0 unless a stream of version 816 or later supplies a count, and instances stays null
    * when the count is 0.
    */
   int instanceCount;
   PatternSegment[] instances;
   RuleSet rules;
   boolean hidden;
   Hashtable labels;
   CompoundCondition situation;
   /**
    * These values match the case labels used by the switches in read, bind and getMetaData.
    */
   static final int KIND_COMPOSITE = 0;
   static final int KIND_GROUP = 1;
   static final int KIND_REFERENCE = 2;
   /**
    * Filled on the first call to getMetaData, under this object's lock.
    */
   private MetaData metaData;
   MVMessageItem item;
   /**
    * Indexed by field position in the composite and sized to its field count; a slot stays null
    * unless a guarded expression in the stream names that index.
    */
   GuardedExpression[] children;
   // the same data under the names the parser and the element code use
   MessageSetDef metaDataSet;
   RecordSchema properties;
   RecordSchema definition;
   SegmentGroupSpec groupInfo;
   int repeat;
   int value = -1;
   String index;
   Object items;
   boolean flattened = false;
   boolean transparent = false;
   boolean flag = false;

   MessageItemDef() {
      this.instanceCount = 0;
      this.hidden = false;
   }

   /**
    * Reads values in a fixed order, with each optional block gated by version, so reads must stay
    * in this order. From version 851, the item is put into lookup under a key taken from the
    * stream.
    */
   final void read(MessageSetDef set, MessageItemDef parentElement, Stream input, int version, Hashtable lookup) throws IOException {
      this.parent = parentElement;
      this.messageSet = this.metaDataSet = set;
      this.required = input.readBoolean();
      this.minRepeat = input.readInt();
      this.repeat = this.maxRepeat = input.readInt();
      if (version >= 851) {
         int referenceKey = input.readInt();
         lookup.put(new Integer(referenceKey), this);
      }

      this.index = this.name = input.readString();
      if (version >= 516) {
         this.hidden = input.readBoolean();
      }

      this.kind = input.readInt();
      // A required item must occur at least once. For example, required=true, min=0, max=5 is
      // stored as min=1, max=5.
      if (this.required && this.minRepeat == 0) {
         this.minRepeat = 1;
      }

      switch(this.kind) {
      case 0:
         // The descriptor id must resolve in segmentsById, because getFieldCount is called on the
         // result straight away.
         this.composite = (Descriptor)set.segmentsById.get(new Integer(input.readInt()));

         this.children = new GuardedExpression[this.composite.getFieldCount()];
         this.builder = this.properties = this.definition = RecordSchema.create(this.composite);
         if (version > 784) {
            // The path starts empty, so rules at the top level apply to the composite itself and
            // nested fields extend this path.
            IntList sourceList = new IntList();
            this.readFields(input, sourceList, this.composite.getFields(), version);
            this.composite.setResolved(true);
         }

         if (version >= 816) {
            this.instanceCount = input.readInt();
            if (this.instanceCount > 0) {
               this.instances = new PatternSegment[this.instanceCount];

               for(int instanceIndex = 0; instanceIndex < this.instanceCount; ++instanceIndex) {
                  this.instances[instanceIndex] = new PatternSegment();
                  this.instances[instanceIndex].read(input, version);
               }
            }
         }

         if (version >= 848 && input.readBoolean()) {
            this.rules = new RuleSet();
            // The rule set is kept only if load reports success; otherwise the item carries no
            // rules.
            if (this.rules.load(set, input, version)) {
               this.rules.mergeWithFields(this.composite.getChoice(), this.composite.getFields());
            } else {
               this.rules = null;
            }
         }

         if (version >= 852) {
            int childCount = input.readCompactInt();

            for(int childIndex = 0; childIndex < childCount; ++childIndex) {
               GuardedExpression child = new GuardedExpression();
               child.read(input, version, this);
               int elementIndex = child.index;
               // Each child's own index chooses its slot and marks the matching field private, so
               // every index in the stream must be below the field count.
               this.children[elementIndex] = child;
               FieldDef childDef = this.composite.get(elementIndex);
               childDef.markPrivate();
            }
         }
         break;
      case 1:
         this.group = this.groupInfo = new SegmentGroupSpec();
         this.group.read(set, this, input, version, lookup);
         break;
      case 2:
         this.targetId = input.readLong();

         // Scans the owner's segments in order, and the first uid match wins. If nothing matches,
         // referencedSet stays null until bind tries again.
         for(int messageIndex = 0; messageIndex < set.owner.segmentCount; ++messageIndex) {
            if (set.owner.segments[messageIndex] != null && set.owner.segments[messageIndex].uid == this.targetId) {
               this.referencedSet = set.owner.segments[messageIndex];
               break;
            }
         }
      }

      if (version >= 855) {
         int labelCount = input.readCompactInt();
         if (labelCount > 0) {
            // The table is created only when the count is positive, so labels is null for items
            // that have no labels.
            this.labels = new Hashtable(labelCount);

            for(int labelIndex = 0; labelIndex < labelCount; ++labelIndex) {
               int key = input.readCompactInt();
               String value = input.readWideString();
               this.labels.put(new Integer(key), value);
            }
         }
      }

      if (version >= 856 && input.readBoolean()) {
         this.situation = new CompoundCondition();
         this.situation.readFrom(input, version);
      }

   }

   /**
    * Rejects null. For a group, the item's segment group is also handed to the SegmentGroupSpec.
    */
   final void bindItem(MVMessageItem newItem) {
      if (newItem == null) {
         throw new IllegalArgumentException();
      } else {
         this.item = newItem;
         if (this.kind == 1) {
            this.group.bindGroup(this.item.getSegmentGroup());
         }

      }
   }

   /**
    * Groups pass the document to each child, so bind reaches every nested reference. A reference
    * searches the document only if read left it unresolved.
    */
   final void bind(PcfDocument set) {
      switch(this.kind) {
      case 1:
         for(int childIndex = 0; childIndex < this.group.childCount; ++childIndex) {
            this.group.children[childIndex].bind(set);
         }
         break;
      case 2:
         if (this.referencedSet == null) {
            for(int messageIndex = 0; messageIndex < set.segmentCount; ++messageIndex) {
               if (set.segments[messageIndex] != null && set.segments[messageIndex].uid == this.targetId) {
                  this.referencedSet = set.segments[messageIndex];
                  break;
               }
            }
         }
      }

   }

   // Each set bit of a rule mask announces an optional value that follows in the stream.
   private final void readFields(Stream input, IntList path, FieldDef[] defs, int version) throws IOException {
      boolean required = false;
      boolean hidden = false;
      String pattern = null;
      String picture = null;
      String conflict = null;
      int minLength = 0;
      int maxLength = 0;
      // From version 801 a header mask for the current path comes first: a byte before 871 and a
      // short from then on. Bit 8 gives required, 16 hidden, 32 a condition from 868, and 128 and
      // 256 the minimum and maximum length from 871.
      if (version >= 801) {
         short ruleMask;
         if (version >= 871) {
            ruleMask = input.readShort();
         } else {
            ruleMask = (short)input.readByte();
         }

         if ((ruleMask & 8) != 0) {
            required = input.readBoolean();
         }

         if ((ruleMask & 16) != 0) {
            hidden = input.readBoolean();
         }

         CompoundCondition groupCondition = null;
         if (version >= 868 && (ruleMask & 32) != 0) {
            // A condition block must begin with a true flag; a false flag fails the whole read
            // with InvalidFileException.
            if (!input.readBoolean()) {
               throw new InvalidFileException("Invalid situational field instances data");
            }

            groupCondition = new CompoundCondition();
            groupCondition.readFrom(input, version);
         }

         if (version >= 871) {
            if ((ruleMask & 128) != 0) {
               minLength = input.readInt();
            }

            if ((ruleMask & 256) != 0) {
               maxLength = input.readInt();
            }
         }

         // The header rule is recorded only when at least one bit is set.
         if (ruleMask != 0) {
            this.builder.define(path, ruleMask, null, null, null, required, hidden, groupCondition, null, minLength, maxLength);
         }
      }

      // Field indexes repeat until a negative index ends the list. Each index is pushed onto the
      // path and popped after use, so field 5 inside field 2 is defined at path [2, 5].
      for(int fieldIndex = input.readInt(); fieldIndex >= 0; fieldIndex = input.readInt()) {
         path.add_back(fieldIndex);
         // Read before the mask and passed as the required argument to define; bit 8 of the field
         // mask replaces it.
         boolean ctrlValue = input.readBoolean();
         if (defs[fieldIndex].kind == 1) {
            // A field of kind 1 recurses with the longer path, and that call reads its own header
            // mask and field list.
            this.readFields(input, path, defs[fieldIndex].composite.getFields(), version);
         } else {
            short ruleMask2;
            if (version >= 871) {
               ruleMask2 = input.readShort();
            } else {
               ruleMask2 = (short)input.readByte();
            }

            // Bits 1 and 2 carry a pattern and a picture, read as wide strings from version 832.
            // Bit 4 carries a conflict string and bit 64 advanced rules from version 868.
            if ((ruleMask2 & 1) != 0) {
               if (version >= 832) {
                  pattern = input.readWideString();
               } else {
                  pattern = input.readString();
               }
            }

            if ((ruleMask2 & 2) != 0) {
               if (version >= 832) {
                  picture = input.readWideString();
               } else {
                  picture = input.readString();
               }
            }

            if ((ruleMask2 & 4) != 0) {
               conflict = input.readString();
            }

            if ((ruleMask2 & 8) != 0) {
               ctrlValue = input.readBoolean();
            }

            if ((ruleMask2 & 16) != 0) {
               hidden = input.readBoolean();
            }

            CompoundCondition fieldCondition = null;
            if (version >= 868 && (ruleMask2 & 32) != 0) {
               if (!input.readBoolean()) {
                  throw new InvalidFileException("Invalid situational field instance data");
               }

               fieldCondition = new CompoundCondition();
               fieldCondition.readFrom(input, version);
            }

            AdvancedValidationRules advancedRuleSet = null;
            if (version >= 868 && (ruleMask2 & 64) != 0) {
               advancedRuleSet = new AdvancedValidationRules();
               advancedRuleSet.load(input, version);
            }

            if (version >= 871) {
               if ((ruleMask2 & 128) != 0) {
                  minLength = input.readInt();
               }

               if ((ruleMask2 & 256) != 0) {
                  maxLength = input.readInt();
               }
            }

            // Unlike the header, a leaf field is defined even when its mask is 0.
            this.builder.define(path, ruleMask2, pattern, picture, conflict, ctrlValue, hidden, fieldCondition, advancedRuleSet, minLength, maxLength);
         }

         path.pop_back();
      }
   }

   final RuleSet getRules() {
      return this.rules;
   }

   /**
    * Returns null for a field that has no guarded expression.
    */
   final GuardedExpression getChild(int fieldIndex) {
      return this.children[fieldIndex];
   }

   /**
    * Synchronized so that concurrent first calls build only one MetaData. Later calls return the
    * same object, so changes made to this item afterwards are not reflected in it.
    */
   final synchronized MetaData getMetaData() {
      if (null == this.metaData) {
         this.metaData = new MetaData();
         this.metaData.name = this.name;
         // Lengths 0 and dataType -1 are set for every kind.
         this.metaData.minLength = 0;
         this.metaData.maxLength = 0;
         this.metaData.required = this.required;
         this.metaData.hidden = this.hidden;
         this.metaData.dataType = -1;
         switch(this.kind) {
         case 0:
            // Composite items report a repeat range of 1..1 whatever minRepeat and maxRepeat hold.
            // Segment descriptors get a new SegmentImpl over the set's view; other descriptors
            // supply their own meta element.
            this.metaData.type = 2;
            this.metaData.numChildren = this.composite.getFieldCount();
            this.metaData.minRepeat = 1;
            this.metaData.maxRepeat = 1;
            this.metaData.choiceGroup = false;
            if (this.composite.isSegment()) {
               this.metaData.pMetaElement = new SegmentImpl((MessageSetImpl)this.messageSet.messageSetView, this.composite, this);
            } else {
               this.metaData.pMetaElement = this.composite.getMetaElement();
            }
            break;
         case 1:
            this.metaData.type = 3;
            this.metaData.numChildren = this.group.childCount;
            this.metaData.minRepeat = 1;
            this.metaData.maxRepeat = 1;
            // A group is reported as a choice group when its spec's isLeading flag is set.
            this.metaData.choiceGroup = this.group.isLeading;
            this.metaData.pMetaElement = this.group.group;
            break;
         case 2:
            this.metaData.type = 5;
            this.metaData.numChildren = 0;
            // A reference is the only kind that reports the item's own repeat bounds.
            // referencedSet is dereferenced here, so read or bind must already have resolved it.
            this.metaData.minRepeat = this.minRepeat;
            this.metaData.maxRepeat = this.maxRepeat;
            this.metaData.choiceGroup = false;
            this.metaData.pMetaElement = this.referencedSet.messageSetView;
         }
      }

      return this.metaData;
   }
}
