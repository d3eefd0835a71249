/*
 * Holds a repeating field as a growable list of child fields, and converts between that list and
 * one separator-joined string. Parsing through setEncodedValue and applyRuleTo picks the separator
 * from the delimiter, splits the text and appends one child per token; each child then parses its
 * own token. Rendering through render and checkRulesWith walks the children and joins their output
 * with the same separator in a BitWriter. Every method reads the shared count and elements fields,
 * and changes to them go through appendElement, removeElementAt, removeAllElements, the two copy
 * methods and readExternal. Edits mark the field changed and report the affected range upward
 * through updateRange.
 */
package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.StringUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

final class ArrayField extends BaseField {
	/**
	 * Number of live children. Slots of elements at or past count are not read, and elements is
	 * null until the first append or after removeAllElements.
	 */
	private int count;
	private BaseField[] elements;
	/**
	 * Passed unchanged to each child built by appendElement and to copies, and externalized as one
	 * byte.
	 */
	private byte kind;
	/**
	 * Separator state used to look up separator text while parsing, and handed to composite
	 * children; clearSeparatorValues replaces it throughout the subtree.
	 */
	protected BitWriter writer;

	ArrayField(FieldDef schema, BitWriter writer, int kind, AbstractMessageElement parent,
			int index, ResolvedReference restrictions) {
		super(parent, index, schema, restrictions);
		this.count = 0;
		this.elements = null;
		this.kind = (byte) kind;
		this.writer = writer;
	}

	/**
	 * Public no-argument constructor needed by Externalizable; readExternal then fills kind, count
	 * and elements, and attach restores the links.
	 */
	public ArrayField() {
	}

	final BitWriter getSeparators() {
		return this.writer;
	}

	/**
	 * For repeatable schemas, the per-instance text is read once from the segment definition and
	 * cached, with bit 1 of the instance flags marking it as read. Without a segment definition
	 * the schema's format is returned and nothing is cached, so a definition attached later is
	 * still read.
	 */
	final String getStoredValue() {
		if (this.getSchema().repeatable) {
			FieldBase$InstValues values = this.getInstValues();
			if ((values.kind & 1) == 0) {
				if (this.segment.getSegmentDef2() == null) {
					return this.getSchema().getFormat();
				}

				values.text = this.segment.getSegmentDef2().properties.readString(values.path, 0);
				values.kind |= 1;
			}

			return values.text;
		} else {
			return this.getSchema().getFormat();
		}
	}

	public final String getValue() {
		return this.getEncodedValue();
	}

	public final void setValue(String value) {
		this.setEncodedValue(value);
	}

	public final void setValue(byte[] value) {
		throw new IllegalOperationException(
				"setValue(byte[]) can only be called on primitive binary fields");
	}

	/**
	 * Builds a fresh writer for the segment context, clears its output and lets checkRulesWith
	 * append the elements. The single flag is true only when exactly one element exists. Passing
	 * skipDefault true leaves out the stored value of an empty required array, which is the only
	 * difference between getLabel and encodeBuffer.
	 */
	final StringBuffer render(boolean skipDefault) {
		BitWriter state = this.createWriter(this.segment.getContext2());
		state.resetOutput();
		this.checkRulesWith(this.count == 1, state, skipDefault, null);
		return state.getOutputBuffer();
	}

	final StringBuffer encodeBuffer() {
		return this.render(false);
	}

	final String getLabel() {
		StringBuffer buffer = this.render(true);
		return buffer.toString();
	}

	/**
	 * A null array writes the text of writer slot 2 when that slot is open, and stops there.
	 * Otherwise the separator is the delimiter's literal when its value index is -1, else the
	 * writer's separator at that index. An empty required array emits its stored value unless
	 * skipDefault is set, and returns false. In every other case each element renders in turn with
	 * the separator between elements: items a, b, c with separator '~' give a~b~c. A non-required
	 * empty array writes nothing and returns true.
	 */
	public final boolean checkRulesWith(boolean single, BitWriter state, boolean skipDefault, int[] positions) {
		if (this.isNull() && state.isOpen(2)) {
			state.appendText(state.getSlotValue(2));
			return true;
		} else {
			Object unused = null;
			FieldInfo delimiter = this.getDelimiter();
			String separator;
			if (-1 == delimiter.getValueIndex()) {
				separator = delimiter.literalValue;
			} else {
				separator = state.getSeparatorText(delimiter.getValueIndex());
			}

			if (this.isEmpty() && this.isRequired()) {
				if (!skipDefault) {
					state.appendText(this.getStoredValue());
				}

				return false;
			} else {
				// single stays true only if the caller passed true and this array holds exactly
				// one element; the result is passed to every child.
				single = single && this.count == 1;

				for (int i = 0; i < this.count; ++i) {
					if (i != 0) {
						state.appendText(separator);
					}

					this.elements[i].checkRulesWith(single, state, skipDefault, positions);
				}

				return true;
			}
		}
	}

	/**
	 * Clears existing elements first, so the text replaces the contents rather than extending
	 * them. Null or empty input leaves the array empty and is returned as given. Otherwise parse
	 * errors go to a map that is then discarded, and the method returns the cursor's current text
	 * after parsing.
	 */
	public final String setEncodedValue(String value) {
		this.setChanged(true);
		this.setEmpty();
		if (value != null && value.length() != 0) {
			TextCursor cursor = new TextCursor(value);
			this.applyRuleTo(cursor, new ValidationErrorMap(), new Options());
			return cursor.getCurrent();
		} else {
			return value;
		}
	}

	final StringBuffer appendPath(StringBuffer buffer) {
		buffer.append(this.getPath());
		return buffer;
	}

	/**
	 * Builds the path as the parent path, then '/' (only when the parent path is non-empty), then
	 * the schema name. The return value tells getPath whether it may cache the result, which
	 * happens only when the segment has a definition.
	 */
	protected final boolean appendPathSegment(StringBuffer buffer) {
		this.parent.appendPath(buffer);
		if (buffer.length() > 0) {
			buffer.append('/');
		}

		buffer.append(this.getName());
		return this.segment.getSegmentDef2() != null;
	}

	public final String getName() {
		return this.getSchema().name;
	}

	public final int getNodeType() {
		return 2;
	}

	/**
	 * Null is stored as exactly one child that is itself null, which is the shape setNull builds.
	 */
	public final boolean isNull() {
		return this.count != 1 ? false : this.elements[0].isNull();
	}

	/**
	 * Replaces all elements with a single null child and reports the whole range (-1, -1) as
	 * changed.
	 */
	public final void setNull() {
		this.removeAllElements();
		this.appendElement().setNull();
		this.setChanged(true);
		this.updateRange(-1, -1, true);
	}

	/**
	 * True when there are no elements or every element is empty.
	 */
	public final boolean isEmpty() {
		for (int i = 0; i < this.count; ++i) {
			if (!this.elements[i].isEmpty()) {
				return false;
			}
		}

		return true;
	}

	public final void setEmpty() {
		this.removeAllElements();
		this.setChanged(true);
		this.updateRange(-1, -1, true);
	}

	public final boolean isPresent() {
		return !this.isEmpty();
	}

	/**
	 * Restrictions are wrapped in a new ResolvedReference rather than shared. The copy keeps this
	 * field's parent, writer and index, and each child is re-parented through attach so that it
	 * points at the copy. The copy's array is sized exactly to count, so a non-empty copy doubles
	 * its storage on the next append.
	 */
	public final MessageElement Clone() {
		ResolvedReference restrictions = this.getRestrictions();
		if (restrictions != null) {
			restrictions = new ResolvedReference(restrictions);
		}

		ArrayField copy = new ArrayField(this.getSchema(), this.writer, this.kind, this.parent,
				this.index, restrictions);
		copy.elements = new BaseField[this.count];
		copy.count = this.count;

		for (int i = 0; i < this.count; ++i) {
			copy.elements[i] = (BaseField) this.elements[i].attach(copy);
		}

		return copy;
	}

	/**
	 * Works like Clone, except that the copy hangs under newParent and takes that parent's
	 * separators instead of this field's writer.
	 */
	final AbstractMessageElement attach(AbstractMessageElement newParent) {
		ResolvedReference restrictions = this.getRestrictions();
		if (restrictions != null) {
			restrictions = new ResolvedReference(restrictions);
		}

		ArrayField copy = new ArrayField(this.getSchema(), newParent.getSeparators(), this.kind, newParent,
				this.index, restrictions);
		copy.elements = new BaseField[this.count];
		copy.count = this.count;

		for (int i = 0; i < this.count; ++i) {
			copy.elements[i] = (BaseField) this.elements[i].attach(copy);
		}

		return copy;
	}

	/**
	 * Validates with a writer built for the segment context. The unchanged argument is true only
	 * when this field has not been modified.
	 */
	public final ValidationErrorCollection collectValidation(boolean includeWarnings) {
		BitWriter state = this.createWriter(this.segment.getContext2());
		ValidationErrorCollection errors = new ValidationErrorCollection();
		this.validateInto(state, errors, includeWarnings, !this.isChanged());
		return errors;
	}

	public final ValidationErrorCollection validate() {
		return this.collectValidation(true);
	}

	public final ValidationErrorCollection validateWithErrorsOnly() {
		return this.collectValidation(false);
	}

	/**
	 * Checks the item count against the minimum and maximum, checks that a delimiter is defined,
	 * then validates each element. Each finding's level comes from the writer for its error code.
	 * A finding is recorded when its level is 0, or when its level is 2 and warnings are included;
	 * any other level drops it.
	 */
	final void validateInto(BitWriter state, ValidationErrorCollection errors, boolean includeWarnings,
			boolean unchanged) {
		FieldInfo delimiter = this.getDelimiter();
		int errorLevel;
		if (this.count < this.getMinItems()) {
			errorLevel = state.getErrorCode(ErrorCodes.NotEnoughArrayItemsError);
			if (0 == errorLevel || 2 == errorLevel && includeWarnings) {
				errors.add(new ValidationError(this.getPath(),
						"Array has Less than Minimum Items: " + this.count + " < "
								+ this.getMinItems(), ErrorCodes.NotEnoughArrayItemsError,
						this.segment.getSegmentNumber(), this.getEncodedString(), errorLevel));
			}
		}

		// A maximum of 0 disables the upper bound: with max 0 even 50 items pass, while with max 3
		// a count of 5 is reported.
		if (this.count > this.getMaxItems() && this.getMaxItems() != 0) {
			errorLevel = state.getErrorCode(ErrorCodes.TooManyArrayItemsError);
			if (0 == errorLevel || 2 == errorLevel && includeWarnings) {
				errors.add(new ValidationError(this.getPath(),
						"Array has More than Maximum Items: " + this.count + " > "
								+ this.getMaxItems(), ErrorCodes.TooManyArrayItemsError,
						this.segment.getSegmentNumber(), this.getEncodedString(), errorLevel));
			}
		}

		if (!delimiter.hasValue()) {
			errorLevel = state.getErrorCode(ErrorCodes.ArraySepNotDefinedError);
			if (0 == errorLevel || 2 == errorLevel && includeWarnings) {
				errors.add(new ValidationError(this.getPath(),
						"Array separator not defined, only first will be output",
						ErrorCodes.ArraySepNotDefinedError, this.segment.getSegmentNumber(),
						this.getEncodedString(), errorLevel));
			}
		}

		for (int i = 0; i < this.count; ++i) {
			this.elements[i].validateInto(state, errors, includeWarnings, unchanged);
		}

	}

	public final int getElementCount() {
		return this.count;
	}

	/**
	 * Bounds are checked against count, not against the array length, so slots past count cannot
	 * be reached.
	 */
	public final MessageElement getElementAt(int index) {
		if (index < 0) {
			throw new BadParameterException(
					new StringBuffer().append("Specified index ").append(index)
							.append(" is less than zero").toString());
		} else if (index >= this.count) {
			throw new BadParameterException(
					new StringBuffer().append("Specified index ").append(index)
							.append(" is too high").toString());
		} else {
			return this.elements[index];
		}
	}

	/**
	 * Paths take the form [n], optionally followed by '.' or '/' and a remainder that is resolved
	 * inside element n: '[2]/X' takes element 2 and then asks it for 'X'. A leading '(parent)'
	 * passes whatever follows, after skipping one separator character, to the parent, or returns
	 * the parent when nothing follows.
	 */
	public final MessageElement getElementAt(String path) {
		if (null != path && path.length() != 0) {
			Object unused = null;
			String rest = "";
			if (this.parent != null && path.startsWith("(parent)")) {
				if (path.length() > "(parent)".length() + 1) {
					return this.parent
							.getElementAt(path.substring("(parent)".length() + 1));
				} else {
					return this.parent;
				}
			} else if (path.charAt(0) != '[') {
				throw new BadParameterException(
						new StringBuffer().append("Index not found in path ").append(path)
								.append(" as there it does not begin with a square bracket")
								.toString());
			} else {
				String remainder = path.substring(1);
				int closeIndex = remainder.indexOf("]");
				if (closeIndex == -1) {
					throw new BadParameterException(
							new StringBuffer().append("Specified index ").append(remainder)
									.append(" is missing closing square bracket").toString());
				} else {
					String indexText = remainder.substring(0, closeIndex);
					// Tracing '[2]/X': the remainder is '2]/X' and closeIndex is 1. The separator
					// search starts at 2 and finds '/', so rest becomes 'X'. Characters between
					// ']' and that separator are skipped.
					int restStart = StringUtils.findFirstOf(remainder, "./", closeIndex + 1);
					if (restStart != -1) {
						rest = remainder.substring(restStart + 1);
					}

					try {
						int itemIndex = Integer.valueOf(indexText).intValue();
						return rest.equals("") ? this.getElementAt(itemIndex)
								: this.getElementAt(itemIndex).getElementAt(rest);
					} catch (NumberFormatException e) {
						throw new BadParameterException(
								new StringBuffer().append("Array index ").append(indexText)
										.append(" not a number").toString());
					}
				}
			}
		} else {
			throw new BadParameterException("path is null or empty");
		}
	}

	/**
	 * Same path syntax as getElementAt(String), except that '[*]' selects every element and merges
	 * each element's matches for the remainder. A numeric index yields a one-element collection,
	 * or the chosen child's own collection when a remainder follows. No '(parent)' prefix is
	 * recognised here.
	 */
	public final ElementCollection getElementCollection(String path) {
		if (null != path && path.length() != 0) {
			if (path.charAt(0) != '[') {
				throw new BadParameterException(
						new StringBuffer().append("Index not found in path ").append(path)
								.append(" as it does not begin with a square bracket").toString());
			} else {
				Object unused = null;
				String rest = "";
				String remainder = path.substring(1);
				int closeIndex = remainder.indexOf("]");
				if (closeIndex == -1) {
					throw new BadParameterException(
							new StringBuffer().append("Specified index ").append(remainder)
									.append(" is missing closing square bracket").toString());
				} else {
					String indexText = remainder.substring(0, closeIndex);
					int restStart = StringUtils.findFirstOf(remainder, "./", closeIndex + 1);
					if (restStart != -1) {
						rest = remainder.substring(restStart + 1);
					}

					ElementCollection collection = new ElementCollection();
					if (indexText.equals("*")) {
						for (int i = 0; i < this.count; ++i) {
							if (rest.equals("")) {
								collection.add(this.getElementAt(i));
							} else {
								collection.addAll(this.getElementAt(i).getElementCollection(rest));
							}
						}

						return collection;
					} else {
						int itemIndex = Integer.valueOf(indexText).intValue();
						if (rest.equals("")) {
							collection.add(this.getElementAt(itemIndex));
							return collection;
						} else {
							return this.getElementAt(itemIndex).getElementCollection(rest);
						}
					}
				}
			}
		} else {
			throw new BadParameterException("path is null or empty");
		}
	}

	/**
	 * Shifts later elements down one slot and renumbers them, so each child's index keeps matching
	 * its slot. Removing index 1 from [a, b, c] leaves [a, c], with c's index now 1. The range
	 * update starts at the removed index.
	 */
	public final void removeElementAt(int index) {
		if (index >= 0 && index < this.count) {
			this.elements[index] = null;
			--this.count;
			if (index < this.count) {
				for (int i = index; i < this.count; ++i) {
					this.elements[i] = this.elements[i + 1];
					this.elements[i].index = i;
				}
			}

			this.setChanged(true);
			this.updateRange(index, -1, true);
		} else {
			throw new BadParameterException("Index out of range");
		}
	}

	/**
	 * Drops the storage, so the next append allocates a fresh array. Change is reported even when
	 * the array was already empty.
	 */
	public final void removeAllElements() {
		if (this.elements != null) {
			this.elements = null;
			this.count = 0;
		}

		this.setChanged(true);
		this.updateRange(-1, -1, true);
	}

	/**
	 * The child's type follows the schema element type. Type 0 makes a text element, or goes
	 * through createChild when the schema is custom; type 1 makes a composite element that shares
	 * this array's writer. The new child's index is the current count, which is the slot it lands
	 * in. Appending does not call updateRange.
	 */
	public final MessageElement appendElement() {
		BaseField element = null;
		switch (this.getSchema().elementType) {
			case 0 :
				if (this.getSchema().isCustom()) {
					element = this.createChild();
				} else {
					element = new TextElement(this.segment.getContext2(), this.getSchema(),
							this.kind, this, this.count, null);
				}
				break;
			case 1 :
				element = new CompositeElement(this.segment.getContext2(), this.getSchema(),
						this.writer, this.kind, this, this.count, null);
			case 2 :
		}

		// Storage starts at ten slots and doubles when full.
		if (this.count == 0) {
			this.elements = new BaseField[10];
		} else if (this.count == this.elements.length) {
			BaseField[] grown = new BaseField[this.elements.length * 2];
			System.arraycopy(this.elements, 0, grown, 0, this.elements.length);
			this.elements = grown;
		}

		this.elements[this.count++] = element;
		this.setChanged(true);
		return element;
	}

	/**
	 * Metadata is built once and kept in the softly referenced field data, so it may be rebuilt
	 * after that data is collected. For type code 11 the meta element is a copy of the schema's
	 * adapter carrying this field's restrictions. Other type codes use the schema's mvField
	 * directly.
	 */
	public final MetaData getMetaData() {
		FieldBase$FieldData data = this.getFieldData();
		if (null == data.meta) {
			data.meta = new MetaData();
			switch (this.getSchema().elementType) {
				case 0 :
					data.meta.type = 0;
					data.meta.dataType = this.getSchema().getDataType();
					break;
				case 1 :
					data.meta.type = 1;
					data.meta.dataType = -1;
				case 2 :
			}

			data.meta.name = this.getSchema().name;
			data.meta.numChildren = 0;
			data.meta.minLength = this.getMinItems();
			data.meta.maxLength = this.getMaxItems();
			data.meta.minRepeat = this.getSchema().minRepeat;
			data.meta.maxRepeat = this.getSchema().maxRepeat;
			data.meta.required = this.isRequired();
			data.meta.hidden = this.isHidden();
			data.meta.choiceGroup = false;
			if (11 == this.getSchema().typeCode) {
				FieldAdapter adapter = ((FieldAdapter) this.getSchema().mvField).copy();
				adapter.setVariableInfo(this.getRestrictions());
				data.meta.pMetaElement = adapter;
			} else {
				data.meta.pMetaElement = this.getSchema().mvField;
			}
		}

		return data.meta;
	}

	public final MessageElement appendElement(String name) {
		throw new IllegalOperationException(
				"appendElement(String) can only be called on message sets");
	}

	final boolean attachSegment(AbstractSegment segment, int index) {
		throw new IllegalOperationException("Internal error");
	}

	final boolean matchesIndexes(IntList indexes, int depth) {
		throw new IllegalOperationException("Internal error");
	}

	public final MessageElement getParent() {
		return this.parent;
	}

	final boolean hasIndex(int index) {
		return true;
	}

	/**
	 * Splits the current text on the separator and parses each token into a newly appended
	 * element; all items share one options object. With separator '^', the text 'a^b^^c' gives
	 * four elements, the third parsed from an empty token, and 'a^' gives 'a' plus a trailing
	 * empty element. An empty separator keeps the whole text as one token. Empty input appends
	 * nothing. Existing elements are kept, so callers clear first, as setEncodedValue does.
	 */
	final boolean applyRuleTo(ParseInput source, ValidationErrorMap errors, Options flags) {
		FieldInfo delimiter = this.getDelimiter();
		Object unused = null;
		String separator;
		if (-1 == delimiter.getValueIndex()) {
			separator = delimiter.literalValue;
		} else {
			separator = this.writer.getSeparatorText(delimiter.getValueIndex());
		}

		String text = source.getCurrent();
		Options itemFlags = new Options();
		int start = 0;

		while (text.length() != 0) {
			int end = separator.length() == 0 ? -1 : text.indexOf(separator, start);
			String token = text.substring(start, end == -1 ? text.length() : end);
			if (token != null) {
				TextCursor cursor = new TextCursor(token);
				((AbstractMessageElement) this.appendElement()).applyRuleTo(cursor, errors, itemFlags);
			}
			if (end == -1) {
				break;
			}
			start = end + separator.length();
		}

		this.updateRange(-1, -1, false);
		return true;
	}

	final int findChildIndex(String name, int start, boolean recursive) {
		throw new IllegalOperationException("Cannot count fields");
	}

	final int countSegments(boolean recursive) {
		throw new IllegalOperationException("Cannot count fields");
	}

	final int countFields(boolean recursive) {
		throw new IllegalOperationException("Cannot count fields");
	}

	final int countRepeats(boolean recursive) {
		throw new IllegalOperationException("Cannot count fields");
	}

	final boolean hasRepeats() {
		return this.parent != null;
	}

	/**
	 * Installs the given writer here and in every child, down the whole subtree, so later
	 * rendering uses the new separators.
	 */
	final void clearSeparatorValues(BitWriter writer) {
		this.writer = writer;

		for (int i = 0; i < this.count; ++i) {
			this.elements[i].clearSeparatorValues(writer);
		}

	}

	/**
	 * Appends the 1-based position after the parent's encoding: a parent encoding of '3' and index
	 * 0 give '3.1'.
	 */
	final StringBuffer appendEncoded(StringBuffer buffer) {
		this.parent.appendEncoded(buffer);
		if (buffer.length() > 0) {
			buffer.append('.');
		}

		buffer.append(this.index + 1);
		return buffer;
	}

	final void applyRules(SegmentDef segmentDef) {
		for (int i = 0; i < this.count; ++i) {
			if (this.elements[i] != null) {
				this.elements[i].applyRules(segmentDef);
			}
		}

	}

	public final byte[] getBinaryValue() {
		throw new IllegalOperationException(
				"getBinaryValue() can only be called on primitive binary fields");
	}

	public final int getSegmentNumber() {
		return this.segment.getSegmentNumber();
	}

	public final int getSegmentNumberInMessage() {
		return this.segment.getSegmentNumberInMessage();
	}

	final boolean getFlagAt(int index) {
		return this.elements[index] != null;
	}

	/**
	 * A delimiter of type code 9 whose target is not plain yields a formatted text element; every
	 * other case yields a plain text element.
	 */
	private final BaseField createChild() {
		Object unused = null;
		BaseField child;
		if (9 == this.getDelimiter().getTypeCode()
				&& !this.getDelimiter().target.isPlain()) {
			child = new FormattedTextElement(this.segment.getContext2(),
					this.getSchema(), this.kind, this, this.count, null);
		} else {
			child = new TextElement(this.segment.getContext2(), this.getSchema(),
					this.kind, this, this.count, null);
		}

		return child;
	}

	/**
	 * Type code 10 schemas carry their delimiter in compositeRef. All others read it from the
	 * restrictions, which must then be non-null.
	 */
	public final FieldInfo getDelimiter() {
		return 10 == this.getSchema().typeCode
				? this.getSchema().compositeRef
				: this.getRestrictions().getFieldRef();
	}

	/**
	 * Looks up the key's name index in the owning file and appends the schema's tag text for that
	 * index. Returns false when the name is unknown or has no tag.
	 */
	public final boolean getUserData(String key, StringBuffer buffer) {
		int nameIndex = this.getSchema().file.owner.indexOfName(key);
		if (nameIndex != -1 && this.getSchema().tagNames != null
				&& this.getSchema().tagNames.containsKey(new Integer(nameIndex))) {
			buffer.append((String) this.getSchema().tagNames.get(new Integer(nameIndex)));
			return true;
		} else {
			Object unused = null;
			return false;
		}
	}

	/**
	 * Only indexed schemas propagate the update, passing this field's index and start to the
	 * parent; end is not forwarded.
	 */
	final void updateRange(int start, int end, boolean changed) {
		if (this.getSchema().isIndexed()) {
			this.parent.updateRange(this.index, start, changed);
		}

	}

	final MessageSetDef getSegmentDef() {
		return this.getSchema().file;
	}

	final void collectErrors(ValidationErrorMap errors) {
		errors.removeError(this);

		for (int i = 0; i < this.count; ++i) {
			if (this.elements[i] != null) {
				this.elements[i].collectErrors(errors);
			}
		}

	}

	/**
	 * Makes each child drop its cached path, and through initialize each child's own children do
	 * the same.
	 */
	protected final void invalidateChildren() {
		for (int i = 0; i < this.count; ++i) {
			if (this.elements[i] != null) {
				this.elements[i].initialize();
			}
		}

	}

	/**
	 * Writes restrictions (through the base class), then kind, count and each element, in that
	 * order, which readExternal must mirror. Parent, schema and segment are not written; attach
	 * restores them after reading.
	 */
	public final void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeByte(this.kind);
		output.writeInt(this.count);

		for (int i = 0; i < this.count; ++i) {
			output.writeObject(this.elements[i]);
		}

	}

	public final void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		this.kind = input.readByte();
		this.count = input.readInt();
		this.elements = new BaseField[this.count];

		for (int i = 0; i < this.count; ++i) {
			this.elements[i] = (BaseField) input.readObject();
		}

	}

	/**
	 * Reattaches this field first, then each child with the same schema and with its slot number
	 * as its index.
	 */
	final void attach(PcfDocument document, FieldDef schema, AbstractMessageElement parent,
			int index) {
		super.attach(document, schema, parent, index);

		for (int i = 0; i < this.count; ++i) {
			if (this.elements[i] != null) {
				this.elements[i].attach(document, schema, this, i);
			}
		}

	}
}
