package nz.co.aldazo.hms2.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * The icon of the client in the system tray, where there is one. Its state is
 * the state of the frame it stands for (<code>JFrame.NORMAL</code> or
 * <code>JFrame.ICONIFIED</code>); clicking it shows the frame again.
 */
public class WindowsSystemTrayIcon {

	private final JFrame frame;

	private TrayIcon trayIcon;

	private int state;

	public WindowsSystemTrayIcon(int state, final JFrame frame) {
		this.frame = frame;
		this.state = state;
		if (SystemTray.isSupported()) {
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(7, 53, 90));
			g.fillOval(1, 1, 14, 14);
			g.dispose();
			trayIcon = new TrayIcon(frame.getIconImage() != null ? frame.getIconImage() : image, frame.getTitle());
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					setState(JFrame.NORMAL);
				}
			});
			try {
				SystemTray.getSystemTray().add(trayIcon);
			} catch (Exception e) {
				trayIcon = null;
			}
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		frame.setExtendedState(state);
		if (state == JFrame.NORMAL) {
			frame.setVisible(true);
			frame.toFront();
		}
	}

	public void removeIcon() {
		if (trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
			trayIcon = null;
		}
	}

}
