/*
 * Exposes a TypeDefinition as an MVValidationTable, reading its entries array afresh on every
 * call; the index accessors return an entry's primary or secondary text.
 */
package com.aldazo.symphonia3;

final class ValidationTableAdapter implements MVValidationTable {

	final public String getName() {
		return table.getName();
	}

	final public int getValidationEntryCount() {
		return table.getEntries().length;
	}

	final public String getValidationEntry(int index) {
		// Valid indexes run from 0 to length minus 1; with three entries, index 3 throws
		// BadParameterException as too high.
		if (index < 0)
			throw new BadParameterException("Specified index " + index +
										" is less than zero");
		if (index >= table.getEntries().length)
			throw new BadParameterException("Specified index " + index +
										" is too high");

		return table.getEntries()[index].getPrimary();
	}

	final public String
	getValidationEntryDescription(int index) {
		if (index < 0)
			throw new BadParameterException("Specified index " + index +
											" is less than zero");
		if (index >= table.getEntries().length)
			throw new BadParameterException("Specified index " + index +
											" is too high");
		return table.getEntries()[index].getSecondary();
	}

	ValidationTableAdapter(TypeDefinition t) {
		table = t;
	}

	private TypeDefinition table;
}
