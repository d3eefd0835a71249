package nz.co.aldazo.hms2.processor;

import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;

/**
 * An HL7 hierarchic designator (HD) address: namespace id, universal id and universal id type, written
 * "namespaceID^universalID^universalIDType".
 */
public class Name {

	private final String namespaceID;

	private final String universalID;

	private final String universalIDType;

	public Name(String name) throws ZalnoRenAddressException {
		if (name == null || name.trim().length() == 0) {
			throw new ZalnoRenAddressException("The address is empty.");
		}
		String[] parts = name.trim().split("\\^", -1);
		if (parts.length > 3) {
			throw new ZalnoRenAddressException("The address '" + name + "' has more than three components.");
		}
		namespaceID = part(parts, 0);
		universalID = part(parts, 1);
		universalIDType = part(parts, 2);
	}

	public Name(String namespaceID, String universalID, String universalIDType) {
		this.namespaceID = namespaceID;
		this.universalID = universalID;
		this.universalIDType = universalIDType;
	}

	private static String part(String[] parts, int index) {
		return parts.length > index && parts[index].length() > 0 ? parts[index] : null;
	}

	public String getNamespaceID() {
		return namespaceID;
	}

	public String getUniversalID() {
		return universalID;
	}

	public String getUniversalIDType() {
		return universalIDType;
	}
}
