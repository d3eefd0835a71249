/*
 * Stand-in for the root keys of jRegistryKey (ca.beq.util.win32.registry), a
 * Windows registry library that is not served on Maven Central.
 */
package ca.beq.util.win32.registry;

public enum RootKey {
	HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG, HKEY_PERFORMANCE_DATA, HKEY_DYN_DATA
}
