package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import nz.co.aldazo.hms2.Resources;

/**
 * Shows the licence agreement (the resource "licence.html").
 */
public class LicenceDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public LicenceDialog(JFrame owner) {
		super(owner, "Licence", true);
		JEditorPane text = new JEditorPane();
		text.setEditable(false);
		URL licence = Resources.getResourceAsURL("licence.html");
		try {
			if (licence == null) {
				throw new IOException("The licence text is missing.");
			}
			text.setPage(licence);
		} catch (IOException e) {
			text.setText(e.getMessage());
		}
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		setSize(500, 400);
		setLocationRelativeTo(owner);
	}
}
