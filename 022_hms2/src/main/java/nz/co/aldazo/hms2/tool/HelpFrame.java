package nz.co.aldazo.hms2.tool;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import nz.co.aldazo.hms2.Resources;

/**
 * The help pages (the resource "help/index.html" and its links).
 */
public class HelpFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public HelpFrame() {
		super("HMS Help");
		final JEditorPane page = new JEditorPane();
		page.setEditable(false);
		page.addHyperlinkListener(event -> {
			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				try {
					page.setPage(event.getURL());
				} catch (IOException e) {
					page.setText(e.getMessage());
				}
			}
		});
		URL index = Resources.getResourceAsURL("help/index.html");
		try {
			if (index == null) {
				throw new IOException("The help pages are missing.");
			}
			page.setPage(index);
		} catch (IOException e) {
			page.setText(e.getMessage());
		}
		getContentPane().add(new JScrollPane(page), BorderLayout.CENTER);
		setSize(600, 500);
	}
}
