package com.aldazo.symphonia3;

import com.aldazo.utils.IntList;
import com.aldazo.utils.MultiMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Represents a description of a record. The <code>Descriptor</code>
 * contains a number of <code>FieldDef</code> objects which represent
 * the fields of the record, and may also contain one or more
 * <code>PatternSegment</code>s.
 *
 * @see FieldDef
 */
final class Descriptor {

	private final static int FLAG_HAS_VARIABLES 	= 0x0001;
	private final static int FLAG_HAS_TYPE			= 0x0002;
	private final static int FLAG_HAS_EXT			= 0x0004;
	private final static int FLAG_HAS_SUFFIX		= 0x0008;
	private final static int FLAG_HAS_INDEX			= 0x0010;

	Descriptor() {
		this.order = 0;
		this.version = 16;
		this.deprecated = false;
	}

	final void read(MessageSetDef schema, Stream file, int version, MultiMap map)
					throws IOException {

		// read name, alias name, title and attributes
		this.schema = schema;
		name = file.readString();
		aliasName = file.readString();
		title = file.readString();
		this.version = file.readInt();
		deprecated = file.readBoolean();
		order = file.readInt();

		// up to file format version 516, an empty alias name stands for the name
		if (version <= 516 && aliasName.length() == 0) {
			aliasName = name;
		}

		// read field descriptors
		int count = file.readInt();
		if (count != 0) {
			fields = new FieldDef[count];
			for (int i = 0; i < count; i++) {
				fields[i] = new FieldDef();
				fields[i].read(this.schema, file, version, map);
			}
		}
		this.records = new GuardedExpression[count];

		// read subfield descriptors
		int subCount = file.readInt();
		if (subCount != 0) {
			subfields = new PatternSegment[subCount];
			for (int i = 0; i < subCount; i++) {
				subfields[i] = new PatternSegment();
				subfields[i].read(file, version);
			}
		}

		if (version >= 848) {

			boolean b = file.readBoolean();

			if (b) {

				choice = new RuleSet();
				if (!choice.load(schema, file, version))
					choice = null;
			}
		}

		if (version >= 852) {

			int recordCount = file.readCompactInt();

			for (int i = 0; i < recordCount; i++) {
				GuardedExpression tmp = new GuardedExpression();
				tmp.read(file, version, null);
				records[tmp.index] = tmp;
			}
		}

		// Load attributes if there are some
		if (version >= 855) {
			int i, count1 = file.readCompactInt();
			if (count1 > 0) {
				this.attributes = new Hashtable(count1);
				for (i = 0; i < count1; i++) {
					int temp2 = file.readCompactInt();
					String temp3 = file.readWideString();
					this.attributes.put(new Integer(temp2), temp3);
				}
			}
		}

		if (version >= 857) {
			this.flags = file.readInt();
		}

		/*
		* the flags are not stored in the file until version 857
		* if the descriptor contains fields of type 11, then the record contains
		* variables
		*/
		if (version >= 848 && version < 857) {
			for (int i = 0; i < count; i++) {
				if (11 == this.fields[i].typeCode) {
					this.flags |= FLAG_HAS_VARIABLES;
					break;
				}
			}
		}

		/* read record, extension and variable information */
		if (version >= 865) {
			boolean temp = file.readBoolean();
			if (temp) {
				this.flags |= FLAG_HAS_TYPE;
				this.extInfo = new ExtensionInfo(this);
				this.extInfo.id = file.readInt();
				this.extInfo.text = file.readWideString();
			}
		}
		if (version >= 866) {
			boolean temp = file.readBoolean();
			if (temp) {
				this.flags |= FLAG_HAS_EXT;
				this.variableInfo = new ExtensionInfo(this);
				this.variableInfo.id = file.readInt();
				if (this.variableInfo.id == 17)
					this.variableInfo.text = file.readWideString();
			}
		}
		/*
		* build the variable map
		* variable indices are relative to the containing record and zero-based
		*/
		if(hasVariables()) {
			this.variableMap = new Hashtable();
			for (int i = 0; i < fields.length; i++) {
				if (11 == this.fields[i].typeCode) {
					int idx = this.fields[i].scaleInfo.getIntValue();
					if (idx < 0 || idx >= this.getFieldCount())
						throw new InvalidFileException("Variable type field is invalid");
					this.variableMap.put(new Integer(idx), new Integer(i));
					this.fields[idx].markIndexed();
					if (idx > i)
						this.fields[idx].markCached();
					/*
					* both the type field and the variable field repeat
					*/
					if (this.fields[idx].maxRepeat != 1 && this.fields[i].maxRepeat != 1)
						this.fields[i].markFixed();
				}
			}
		}
	}

	final void bindSegment(MVSegment s) {
		if(null == s)
			throw new IllegalArgumentException();
		this.segment = s;
		// link field definitions with their message versions
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].name == this.segment.getField(i).getName())
				fields[i].setMvField(this.segment.getField(i));
		}
		metaData = new MetaData();
		metaData.type = 2;
		metaData.name = name;
		metaData.numChildren = fields.length;
		metaData.minLength = 0;
		metaData.maxLength = 0;
		metaData.minRepeat = 0;
		metaData.maxRepeat = 1;
		metaData.required = false;
		metaData.hidden = false;
		metaData.choiceGroup = false;
		metaData.dataType = -1;
		metaData.pMetaElement = this.segment;
	}

	final void setIndexSpec(String path) {
		String name;
		int	ret = path.indexOf('/');
		/*
		* find the "root" token specifying the field
		* if there are further tokens, then the field is assumed to be a composite
		*/
		if (ret != -1) {
			name = path.substring(0, ret);
		} else {
			name = path;
		}
		/* find the specified field and then set its required flag */
		for(int i = 0; i < fields.length; i++) {
			if( name.equalsIgnoreCase(fields[i].name) ) {
				fields[i].setRequired(true);
				if(ret != -1 && ret < path.length() - 1 && 1 == fields[i].kind)
					fields[i].composite.selectPath(path.substring(ret + 1));
				break;
			}
		}
	}

	/**
	 * Mark a field within the descriptor, addressed by indices, as required
	 */
	final void setIndexes(IntList ints) throws IOException {

		int index0 = ints.item(0);

		if (index0 < 0 || index0 >= this.fields.length)
			throw new InvalidFileException("Indexed message type field has an invalid index " +
										"for the first field");

		if ((ints.size() == 1) || (ints.size() == 2 && fields[index0].maxRepeat != 1))
		/* the field path addresses the field itself, so we can mark it as required */
			fields[index0].setRequired(true);
		else {
			/* otherwise the field has to be a composite, so call its selectByIndex function */
			if (fields[index0].kind != 1)
				throw new InvalidFileException("Expected the first field of an indexed message type " +
											"field to be a composite");
			int pos = 1;
			if (fields[index0].maxRepeat != 1) {
				/*
				* the first token in the field path points to a Nx repeating composite, so we
				* can index into the current child using the second token in the path
				*/
				pos++;
			}

			fields[index0].composite.selectByIndex(ints, pos);
		}
	}

	final MVSegment getMetaElement() {
		return segment;
	}

	final RuleSet getChoice() {
		return choice;
	}

	final GuardedExpression getRecord(int idx) {
		return records[idx];
	}

	final String getName() {
		return name;
	}

	final String getAliasName()	{
		return aliasName;
	}

	final String getTitle()	{
		return title;
	}

	final int getVersion() {
		return version;
	}

	final boolean isDeprecated() {
		return deprecated;
	}

	final int getNumber() {
		return order;
	}

	final int getFieldCount() {
		return fields.length;
	}

	final FieldDef get(int i) {
		return fields[i];
	}

	final FieldDef[] getFields() {
		return fields;
	}

	final int getSubfieldCount() {
		return subfields == null ? 0 : subfields.length;
	}

	final PatternSegment getSubfield(int i) {
		return subfields[i];
	}

	final MessageSetDef getSchema() {
		return schema;
	}

	final Hashtable getAttributes() {
		return this.attributes;
	}

	final boolean hasVariables() {
		return (this.flags & FLAG_HAS_VARIABLES) != 0;
	}

	final boolean isOdeSegment() {
		return (this.flags & FLAG_HAS_TYPE) != 0;
	}

	final boolean isNotationSegment() {
		return (this.flags & FLAG_HAS_EXT) != 0;
	}

	final int getOdeSeparatorType() {
		return this.extInfo.id;
	}

	final String getOdeSeparatorString() {
		return this.extInfo.text;
	}

	final int getNotationSeparatorType() {
		return this.variableInfo.id;
	}

	final String getNotationSeparatorString() {
		return this.variableInfo.text;
	}

	final boolean hasSuffix() {
		return (this.flags & FLAG_HAS_SUFFIX) != 0;
	}

	final void setSuffix(boolean val) {
		this.flags |= FLAG_HAS_SUFFIX;	
	}

	final Hashtable getVariableMap() {
		return this.variableMap;
	}

	final MetaData getMetaData() {
		return this.metaData;
	}

	final boolean hasIndex() {
		return (this.flags & FLAG_HAS_INDEX) != 0;
	}
	
	final boolean hasPlusCount(int index) {
		return this.fields[index].getCountFieldName() != null
			&& this.fields[index].getCountFieldName().charAt(0) == '+';
	}


	final String[] getSortedNames() {

		if (null == fieldNamesCache) {

			synchronized (this) {

				ArrayList infos = new ArrayList();

				for (int i = 0; i < fields.length; i++) {
					infos.add(fields[i].name);
				}

				Collections.sort(infos, new NameLengthComparator(this));
				fieldNamesCache = (String[]) infos.toArray(new String[fields.length]);
			}
		}
		return fieldNamesCache;
	}
		

	private Hashtable variableMap;
	private Hashtable attributes;
	private MetaData metaData;
	private MVSegment segment;
	private GuardedExpression records[];
	private RuleSet choice;
	private FieldDef fields[] = new FieldDef[0];
	private PatternSegment subfields[];
	private String aliasName;
	private String name;
	private String title;
	private int version;
	private boolean deprecated;
	private int order;
	private ExtensionInfo extInfo;
	private ExtensionInfo variableInfo;
	private int flags = 0;
	private String fieldNamesCache[] = null;
	private MessageSetDef schema;

	/*
	 * Segment kinds and separators as the segment handlers read them: a field presence
	 * indicator segment keeps its separator in the type information, a name/value pair
	 * segment in the extension information (code 17 = own separator text).
	 */
	final boolean isComplex() {
		return isOdeSegment();
	}

	final boolean isTagged() {
		return (this.flags & FLAG_HAS_INDEX) != 0;
	}

	final boolean isSegment() {
		return this.resolved;
	}

	final int getSeparatorCode() {
		if (isOdeSegment())
			return this.extInfo.id;
		if (isNotationSegment())
			return this.variableInfo.id;
		return 0;
	}

	final String getSeparatorText() {
		if (isOdeSegment())
			return this.extInfo.text;
		if (isNotationSegment() && this.variableInfo.text != null)
			return this.variableInfo.text;
		return "";
	}

	final String getSeparator() {
		return getSeparatorCode() == 17 ? getSeparatorText() : null;
	}

	final int getSeparatorMode() {
		return isOdeSegment() ? 1 : 0;
	}

	// a segment ends on its own level, separator slot 0 (BitWriter.resetState); the file carries no other
	final int getTerminatorCode() {
		return 0;
	}

	final int getEndSeparator() {
		return 0;
	}

	final boolean isSeparated() {
		return getSeparatorCode() != 0;
	}

	final String getCloseText() {
		return "/" + name;
	}

	final int getIdentity() {
		return order;
	}

	final int getIndex() {
		return order;
	}

	final int getFlag() {
		return this.flags;
	}

	final RuleSet getSyntaxRules() {
		return choice;
	}

	final boolean isRepeatable(int index) {
		return this.fields[index].maxRepeat != 1;
	}

	final void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	final SegmentOptions getOptions() {
		return this.options;
	}

	final SegmentOptions getFlags() {
		return this.options;
	}

	final SegmentOptions getDefinition() {
		return this.options;
	}

	private boolean resolved;
	private final SegmentOptions options = new SegmentOptions();

	// tag settings of a tagged segment, as the field checks read them
	final boolean isEnabled() {
		return isTagged();
	}
}
