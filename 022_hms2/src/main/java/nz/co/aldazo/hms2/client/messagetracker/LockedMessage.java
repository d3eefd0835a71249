package nz.co.aldazo.hms2.client.messagetracker;

/**
 * An outgoing message that was processed but could not be removed from its
 * process folder (another program holds it): its name and last change time.
 */
public class LockedMessage {

	private final String name;

	private final long lastModified;

	public LockedMessage(String name, long lastModified) {
		this.name = name;
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public long getLastModified() {
		return lastModified;
	}

	public boolean equals(Object other) {
		return other instanceof LockedMessage && ((LockedMessage) other).name.equals(name)
			&& ((LockedMessage) other).lastModified == lastModified;
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name + "|" + lastModified;
	}

}
