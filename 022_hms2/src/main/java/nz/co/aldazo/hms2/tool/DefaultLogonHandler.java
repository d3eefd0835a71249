package nz.co.aldazo.hms2.tool;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

/**
 * Logs the users on from the window: asks each user's passphrase, which must open the user's signature key.
 * The passphrases of the users it logged on are kept for their keys until they are cleared at shutdown.
 */
public class DefaultLogonHandler {

	private final JFrame frame;

	private final List<UserProfile> loggedOn = new ArrayList<UserProfile>();

	public DefaultLogonHandler(JFrame frame) {
		this.frame = frame;
	}

	/**
	 * @param compact whether the window is the compact one (the dialogs then have no owner)
	 * @param offerLogoff whether users are logged on: they are offered to log off first
	 */
	public void logon(boolean compact, boolean offerLogoff) {
		UserProfile[] profiles = SystemProfile.getUserProfiles();
		for (int i = 0; i < profiles.length; i++) {
			UserProfile profile = profiles[i];
			if (profile.isActive()) {
				if (offerLogoff && JOptionPane.showConfirmDialog(compact ? null : frame, "Log off " + profile.getName() + "?", "Log off",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					profile.setActive(false);
					profile.setPassphrase(null);
				}
				continue;
			}
			while (true) {
				JPasswordField field = new JPasswordField(20);
				int answer = JOptionPane.showConfirmDialog(compact ? null : frame, new Object[] { "Passphrase of " + profile.getName() + ":", field },
						"Log on", JOptionPane.OK_CANCEL_OPTION);
				if (answer != JOptionPane.OK_OPTION) {
					break;
				}
				char[] passphrase = field.getPassword();
				if (profile.getGRAKeyManager().isValidSignaturePassphrase(passphrase)) {
					profile.setPassphrase(passphrase);
					profile.setActive(true);
					synchronized (loggedOn) {
						loggedOn.add(profile);
					}
					break;
				}
				JOptionPane.showMessageDialog(compact ? null : frame, "The passphrase is not valid.", "Log on", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/** Forgets the passphrases of the users it logged on. */
	public void clearCertCaching() {
		synchronized (loggedOn) {
			for (UserProfile profile : loggedOn) {
				profile.setPassphrase(null);
			}
		}
	}

	/** Logs off the users it logged on. */
	public void shutdownCertCaching() {
		synchronized (loggedOn) {
			for (UserProfile profile : loggedOn) {
				profile.setActive(false);
			}
			loggedOn.clear();
		}
	}
}
