package nz.co.aldazo.hms2.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JWindow;


/**
 * A window shown while the program starts: an image (a resource name) with a
 * line of text on it that tells what is being done. Nothing is shown when
 * there is no screen.
 */
public class SplashScreen {

	private final ImageIcon image;

	private Color foreground = Color.BLACK;

	private Font font = new Font("Dialog", Font.PLAIN, 12);

	private Point textPosition = new Point(10, 15);

	private String text = "";

	private JWindow window;

	public SplashScreen(String imageName) {
		URL url = SplashScreen.class.getClassLoader().getResource(imageName);
		image = url == null ? null : new ImageIcon(url);
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setTextPosition(Point textPosition) {
		this.textPosition = textPosition;
	}

	public void setText(String text) {
		this.text = text;
		if (window != null) {
			window.repaint();
		}
	}

	public String getText() {
		return text;
	}

	public void splash() {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		window = new JWindow();
		JComponent content = new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				if (image != null) {
					g.drawImage(image.getImage(), 0, 0, this);
				} else {
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
				g.setColor(foreground);
				g.setFont(font);
				g.drawString(text, textPosition.x, textPosition.y);
			}
		};
		content.setPreferredSize(image == null ? new Dimension(400, 100) : new Dimension(image.getIconWidth(), image.getIconHeight()));
		window.setContentPane(content);
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	public void unsplash() {
		if (window != null) {
			window.setVisible(false);
			window.dispose();
			window = null;
		}
	}

}
