/*
 * Stand-in for the value types of jRegistryKey (ca.beq.util.win32.registry), a
 * Windows registry library that is not served on Maven Central.
 */
package ca.beq.util.win32.registry;

public enum ValueType {
	REG_NONE, REG_SZ, REG_EXPAND_SZ, REG_BINARY, REG_DWORD, REG_DWORD_LITTLE_ENDIAN, REG_DWORD_BIG_ENDIAN, REG_LINK,
	REG_MULTI_SZ, REG_RESOURCE_LIST, REG_FULL_RESOURCE_DESCRIPTOR, REG_RESOURCE_REQUIREMENTS_LIST
}
