package nz.co.aldazo.hms2.gui;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The stages of a run, one label each; the stage being worked on shows the
 * active icon, the others the inactive one, and a stage that failed is shown
 * in red.
 */
public class ProgressPanel extends JPanel {

	private static final long serialVersionUID = 3170418117014640316L;

	private final JLabel[] labels;

	private final ImageIcon active;

	private final ImageIcon inactive;

	private JLabel current;

	public ProgressPanel(String[] names, ImageIcon active, ImageIcon inactive, boolean vertical) {
		super(vertical ? new GridLayout(names.length, 1) : new GridLayout(1, names.length));
		this.active = active;
		this.inactive = inactive;
		labels = new JLabel[names.length];
		for (int i = 0; i < names.length; i++) {
			labels[i] = new JLabel(names[i], inactive, JLabel.LEFT);
			add(labels[i]);
		}
	}

	public void activateLabel(String name) {
		for (JLabel label : labels) {
			if (label.getText().equals(name)) {
				label.setIcon(active);
				label.setEnabled(true);
				current = label;
			} else {
				label.setIcon(inactive);
			}
		}
	}

	public void updateFailureLabel() {
		if (current != null) {
			current.setForeground(Color.RED);
		}
	}

	public void reset() {
		current = null;
		for (JLabel label : labels) {
			label.setIcon(inactive);
			label.setForeground(Color.BLACK);
		}
	}

}
