/*
 * Stand-in for a named, typed value of jRegistryKey (ca.beq.util.win32.registry),
 * a Windows registry library that is not served on Maven Central.
 */
package ca.beq.util.win32.registry;

public class RegistryValue implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final ValueType type;
	private final Object data;

	public RegistryValue(String name, ValueType type, Object data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public ValueType getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
