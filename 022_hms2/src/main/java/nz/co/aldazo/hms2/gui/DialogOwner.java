package nz.co.aldazo.hms2.gui;

import javax.swing.JFrame;

/**
 * An invisible frame with a title that owns dialogs shown without the main
 * window, so they appear in the task bar.
 */
public class DialogOwner extends JFrame {

	private static final long serialVersionUID = 2237398001470547386L;

	public DialogOwner(String title) {
		super(title);
		setUndecorated(true);
		setSize(0, 0);
		setLocationRelativeTo(null);
	}

}
