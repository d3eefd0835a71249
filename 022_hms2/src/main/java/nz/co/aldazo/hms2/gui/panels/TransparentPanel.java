package nz.co.aldazo.hms2.gui.panels;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that lets its background show through.
 */
public class TransparentPanel extends JPanel {

	private static final long serialVersionUID = 5830434123532016318L;

	public TransparentPanel() {
		setOpaque(false);
	}

	public TransparentPanel(LayoutManager layout) {
		super(layout);
		setOpaque(false);
	}

}
