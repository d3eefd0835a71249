package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import nz.co.aldazo.hms2.SystemProfile;

/**
 * Names the product and its version.
 */
public class AboutDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public AboutDialog(JFrame owner) {
		super(owner, "About HMS", true);
		JLabel label = new JLabel("<html>HMS<br>Version " + SystemProfile.getProductFullVersion() + "</html>");
		label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		getContentPane().add(label, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
	}
}
