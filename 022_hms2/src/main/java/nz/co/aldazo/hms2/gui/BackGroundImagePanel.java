package nz.co.aldazo.hms2.gui;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel that paints an image behind its components.
 */
public class BackGroundImagePanel extends JPanel {

	private static final long serialVersionUID = -2563702771218385425L;

	private ImageIcon backgroundImage;

	public BackGroundImagePanel(LayoutManager layout) {
		super(layout);
	}

	public void setBackgroundImage(ImageIcon backgroundImage) {
		this.backgroundImage = backgroundImage;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage.getImage(), 0, 0, getWidth(), getHeight(), this);
		}
	}

}
