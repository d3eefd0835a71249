package nz.co.aldazo.hms2.gui;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nz.co.aldazo.hms2.Log;

/**
 * Changes the look and feel of the program and of the windows that are open.
 */
public class LookAndFeelChangeManager {

	public static void setSystemLookAndFeel() {
		setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}

	public static void setLookAndFeel(String className) {
		try {
			UIManager.setLookAndFeel(className);
			for (Window window : Window.getWindows()) {
				SwingUtilities.updateComponentTreeUI(window);
			}
		} catch (Exception e) {
			Log.getDefaultErrorLog().log("Could not set the look and feel " + className, e);
		}
	}

}
