package net.zalnoren;

import java.io.Serializable;

/**
 * A request value out of a fixed set; equal when the values are equal.
 */
public class RequestProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	public RequestProperty(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean equals(Object object) {
		if (!(object instanceof RequestProperty))
			return false;
		String other = ((RequestProperty) object).value;
		return value == null ? other == null : value.equals(other);
	}

	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	public String toString() {
		return value;
	}
}
