// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.api.update;

/** The versions offered for an installed version of the application. */
public class UpdateDescriptor {
	private final String installedVersion;
	private final UpdateDescriptorEntry[] entries;

	public UpdateDescriptor(String installedVersion, UpdateDescriptorEntry[] entries) {
		this.installedVersion = installedVersion;
		this.entries = entries;
	}

	/** Returns the entry with the highest version above the installed one, or null. */
	public UpdateDescriptorEntry getPossibleUpdateEntry() {
		UpdateDescriptorEntry best = null;
		for (UpdateDescriptorEntry entry : entries)
			if (compare(entry.getNewVersion(), best == null ? installedVersion : best.getNewVersion()) > 0)
				best = entry;
		return best;
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}
}
