package nz.co.aldazo.hms2;

import java.util.EventObject;
import java.util.List;

/**
 * Settings of a profile have changed.
 */
public class ProfileEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final List changedSettings;

	public ProfileEvent(Object source, List changedSettings) {
		super(source);
		this.changedSettings = changedSettings;
	}

	/** The keys of the settings that changed. */
	public List getChangedSettings() {
		return changedSettings;
	}
}
