package nz.co.aldazo.hms2.client.standard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Closes the update dialog of the <code>ClientUpdater</code>.
 */
class ClientUpdaterDialogCloser implements ActionListener {

	private final ClientUpdater updater;

	private final JDialog dialog;

	ClientUpdaterDialogCloser(ClientUpdater updater, JDialog dialog) {
		this.updater = updater;
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent event) {
		dialog.setVisible(false);
		dialog.dispose();
		synchronized (ClientUpdater.class) {
			ClientUpdater.class.notifyAll();
		}
	}

}
