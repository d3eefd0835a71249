/*
 * Common base for message fields. It locates the enclosing segment when a field is attached, and
 * answers limits either from the schema or, for repeatable fields, from per-instance values read
 * from the segment definition. Per-instance data lives in a softly referenced FieldData, so the
 * cached path, limits and metadata may be dropped under memory pressure and recomputed on demand.
 * Subclasses supply path text, child invalidation and separators. Externalization stores only the
 * restrictions, and attach must be called afterwards to restore parent, schema and segment.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;

abstract class BaseField extends AbstractMessageElement implements PathLocator, Externalizable {
  private FieldDef schema;
  private ResolvedReference restrictions;
  protected AbstractSegment segment;
  /**
   * Chooses which separators createWriter installs for this field within its segment's layout.
   */
  protected int position;
  /**
   * Softly held so that the cached data can be reclaimed; getFieldData recreates it when it is
   * missing.
   */
  private SoftReference dataCache;

  protected BaseField() {
  }

  protected BaseField(AbstractMessageElement parent, int index, FieldDef schema, ResolvedReference restrictions) {
    super(parent, index);
    this.schema = schema;
    this.restrictions = restrictions;
    this.linkSegment();
  }

  // Walks up to the enclosing segment and keeps the index of the element directly below it.
  private final void linkSegment() {
    AbstractMessageElement element = this.parent;
    this.position = this.index;

    // Every field must sit below an AbstractSegment; reaching a null parent first would throw.
    while(!(element instanceof AbstractSegment)) {
      this.position = element.index;
      element = element.parent;
    }

    this.segment = (AbstractSegment)element;
  }

  /**
   * Returns the cached data, or a fresh empty one when the reference was never set or has been
   * cleared. A fresh one holds no path, values or metadata.
   */
  protected final FieldBase$FieldData getFieldData() {
    FieldBase$FieldData data = this.dataCache == null ? null : (FieldBase$FieldData)this.dataCache.get();
    if (null == data) {
      data = new FieldBase$FieldData();
      this.dataCache = new SoftReference(data);
    }

    return data;
  }

  protected FieldBase$InstValues getInstValues() {
    FieldBase$FieldData data = this.getFieldData();
    if (null == data.values) {
      data.values = new FieldBase$InstValues(this);
    }

    return data.values;
  }

  final FieldDef getSchema() {
    return this.schema;
  }

  /**
   * The field's own restrictions take priority. For type code 11 with none of its own, they are
   * inherited from a parent of node type 2 (an array field); otherwise the result is null.
   */
  final ResolvedReference getRestrictions() {
    if (this.restrictions != null) {
      return this.restrictions;
    } else {
      return 11 == this.schema.typeCode ? this.getInheritedRestrictions() : null;
    }
  }

  private final ResolvedReference getInheritedRestrictions() {
    return 2 == this.parent.getNodeType() ? ((BaseField)this.parent).getRestrictions() : null;
  }

  // Repeatable fields take per-instance limits from the segment definition; the flag bits mark cached values.
  protected final int getMinItems() {
    if (this.schema.repeatable) {
      FieldBase$InstValues values = this.getInstValues();
      // Instance flag bits: 128 marks a cached minimum, 256 a cached maximum, 8 a cached required
      // flag, and 1 the cached stored value in ArrayField.
      if ((values.kind & 128) == 0) {
        // Nothing is cached without a segment definition, so a definition attached later is still
        // read.
        if (this.segment.getSegmentDef2() == null) {
          return this.schema.getMinLength();
        }

        FieldBase$InstValues.setStartPos(values, this.segment.getSegmentDef2().properties.getMinLength(values.path, 0));
        values.kind |= 128;
      }

      return FieldBase$InstValues.getStartPos(values);
    } else {
      return this.schema.getMinLength();
    }
  }

  protected final int getMaxItems() {
    if (this.schema.repeatable) {
      FieldBase$InstValues values = this.getInstValues();
      if ((values.kind & 256) == 0) {
        if (this.segment.getSegmentDef2() == null) {
          return this.schema.getMaxLength();
        }

        FieldBase$InstValues.setEndPos(values, this.segment.getSegmentDef2().properties.readMaxValue(values.path, 0));
        values.kind |= 256;
      }

      return FieldBase$InstValues.getEndPos(values);
    } else {
      return this.schema.getMaxLength();
    }
  }

  final boolean isRequired() {
    if (this.getSchema().repeatable) {
      FieldBase$InstValues values = this.getInstValues();
      if ((values.kind & 8) == 0) {
        if (this.segment.getSegmentDef2() == null) {
          return this.getSchema().isRequired();
        }

        FieldBase$InstValues.setFlag(values, this.segment.getSegmentDef2().properties.readRequired(values.path, 0));
        values.kind |= 8;
      }

      return FieldBase$InstValues.getFlag(values);
    } else {
      return this.getSchema().isRequired();
    }
  }

  /**
   * Unlike the other limits, this value is not cached and is read from the segment definition on
   * every call.
   */
  protected final boolean isHidden() {
    return this.getSchema().repeatable && null != this.segment.getSegmentDef2() ? this.segment.getSegmentDef2().properties.isHidden(this.getInstValues().path, 0) : this.getSchema().isHidden();
  }

  String getStoredValue() {
    return this.schema.getFormat();
  }

  public final String getPath() {
    FieldBase$FieldData data = this.getFieldData();
    if (null == data.name) {
      StringBuffer buffer = new StringBuffer();
      // Only paths built against a segment definition are cached.
      if (!this.appendPathSegment(buffer)) {
        return buffer.toString();
      }

      data.name = buffer.toString();
    }

    return data.name;
  }

  protected abstract boolean appendPathSegment(StringBuffer buffer);

  /**
   * Clears only the cached path, keeping limits and metadata, then lets the subclass invalidate
   * its children.
   */
  final void initialize() {
    FieldBase$FieldData data = this.dataCache == null ? null : (FieldBase$FieldData)this.dataCache.get();
    if (data != null) {
      data.name = null;
    }

    this.invalidateChildren();
  }

  protected abstract void invalidateChildren();

  public final SegmentElement getTarget() {
    return this.segment;
  }

  public final IntList getIndexes() {
    return this.getInstValues().path;
  }

  /**
   * Starts from this field's separators and resets them all, then sets separators from the segment
   * layout and position. The separators come from the definition's owner when a definition is
   * given, otherwise from the layout's schema.
   */
  protected final BitWriter createWriter(SegmentDef segmentDef) {
    BitWriter state = new BitWriter(this.getSeparators());
    state.resetAll(true, true);
    if (segmentDef != null) {
      this.setSeparatorForSegment(state, segmentDef.owner, this.segment.getLayout(), this.position);
    } else {
      this.setSeparatorForSegment(state, this.segment.getLayout().getSchema(), this.segment.getLayout(), this.position);
    }

    return state;
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeObject(this.restrictions);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    this.restrictions = (ResolvedReference)input.readObject();
  }

  /**
   * Rebinds parent, index and schema, recomputes segment and position, and relinks any
   * restrictions to the new schema and document.
   */
  void attach(PcfDocument document, FieldDef schema, AbstractMessageElement parent, int index) {
    this.parent = parent;
    this.index = index;
    this.schema = schema;
    this.linkSegment();
    if (this.restrictions != null) {
      this.restrictions.relink(schema, document);
    }

  }

  final void discardErrors(ValidationErrorMap errors) {
    errors.removeError(this);
  }

  // the field's place as validation errors report it: its indexes, 1-based, separated by '.'
  public final String getNumericalPath() {
    IntList indexes = getIndexes();
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < indexes.size(); i++) {
      if (i != 0)
        buffer.append('.');
      // Indexes are stored 0-based, so [0, 2] prints as '1.3'.
      buffer.append(indexes.item(i) + 1);
    }
    return buffer.toString();
  }
}
