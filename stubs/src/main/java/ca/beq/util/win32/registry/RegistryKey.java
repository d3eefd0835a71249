/*
 * Stand-in for a key of jRegistryKey (ca.beq.util.win32.registry), a Windows
 * registry library that is not served on Maven Central. Keys and their values
 * are kept in memory for the life of the process, so the registry commands of
 * the updater run on any machine.
 */
package ca.beq.util.win32.registry;

import java.util.HashMap;
import java.util.Map;

public class RegistryKey {

	private static final Map<String, Map<String, RegistryValue>> KEYS = new HashMap<String, Map<String, RegistryValue>>();

	private final String id;

	public static void initialize() {
	}

	public RegistryKey(RootKey root, String path) {
		this.id = root + "\\" + path.toLowerCase();
	}

	public boolean exists() {
		synchronized (KEYS) {
			return KEYS.containsKey(id);
		}
	}

	public void create() {
		synchronized (KEYS) {
			if (KEYS.containsKey(id)) {
				throw new RegistryException("key exists: " + id);
			}
			KEYS.put(id, new HashMap<String, RegistryValue>());
		}
	}

	public void delete() {
		synchronized (KEYS) {
			if (KEYS.remove(id) == null) {
				throw new RegistryException("no such key: " + id);
			}
		}
	}

	public boolean hasValue(String name) {
		synchronized (KEYS) {
			return exists() && KEYS.get(id).containsKey(name.toLowerCase());
		}
	}

	public RegistryValue getValue(String name) {
		synchronized (KEYS) {
			if (!hasValue(name)) {
				throw new RegistryException("no such value: " + id + "\\" + name);
			}
			return KEYS.get(id).get(name.toLowerCase());
		}
	}

	public void deleteValue(String name) {
		synchronized (KEYS) {
			if (!hasValue(name)) {
				throw new RegistryException("no such value: " + id + "\\" + name);
			}
			KEYS.get(id).remove(name.toLowerCase());
		}
	}

	public void setValue(RegistryValue value) {
		synchronized (KEYS) {
			if (!exists()) {
				throw new RegistryException("no such key: " + id);
			}
			KEYS.get(id).put(value.getName().toLowerCase(), value);
		}
	}
}
