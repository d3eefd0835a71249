package nz.co.aldazo.hms2.client.standard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileEvent;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.SystemProfileEvent;
import nz.co.aldazo.hms2.SystemProfileListener;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.UserProfileEvent;
import nz.co.aldazo.hms2.UserProfileListener;
import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.gui.BackGroundImagePanel;
import nz.co.aldazo.hms2.gui.LookAndFeelChangeManager;
import nz.co.aldazo.hms2.gui.ProgressPanel;
import nz.co.aldazo.hms2.gui.SomeWidget;
import nz.co.aldazo.hms2.gui.WindowsSystemTrayIcon;
import nz.co.aldazo.hms2.gui.panels.TransparentPanel;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.tool.AboutDialog;
import nz.co.aldazo.hms2.tool.DefaultLogonHandler;
import nz.co.aldazo.hms2.tool.HelpFrame;
import nz.co.aldazo.hms2.tool.LicenceDialog;

import org.apache.commons.lang.SystemUtils;

/**
 * Represents the UI/display for the standard HMS client.
 */
public class StandardClientUI
{
	public static final String HMS_CLIENT_DIALOG_NAME = "HMS client";

	private static final String uiDisabledProperty =
			"hms.ui.disabled";

	/**
	 * The encapsulated UI, or null if there is no UI.
	 */
	private ClientUI clientUi;

	/**
	 * Creates a new standard client UI.
	 *
	 * @param client the client whose UI we are creating
	 * @param mode   the client's run mode
	 */
	public StandardClientUI(StandardClient client, Client.Mode mode)
	{
		if (!Boolean.getBoolean(uiDisabledProperty))
		{
			clientUi = new ClientUI(client, mode);
		}
	}

	/**
	 * Sets the run mode of the client.
	 *
	 * @param mode the run mode of the client
	 */
	public void setMode(Client.Mode mode)
	{
		if (clientUi != null)
		{
			clientUi.setMode(mode);
		}
	}

	/**
	 * Sets the username to display for the user the client is running on behalf
	 * of.
	 *
	 * @param username the username to display
	 */
	public void setUsername(String username)
	{
		if (clientUi != null)
		{
			clientUi.setUsername(username);
		}
	}

	/**
	 * Sets whether a warning regarding no user logged on should be displayed in
	 * the main display.
	 *
	 * @param noUserLogonWarning whether to display a no user logged on warning
	 */
	public void setNoUserLogonWarning(boolean noUserLogonWarning)
	{
		if (clientUi != null)
		{
			clientUi.setNoUserLogonWarning(noUserLogonWarning);
		}
	}

	/**
	 * Sets the shutdown countdown interval in milliseconds.
	 *
	 * @param countdown the countdown interval to wait before allowing shutdown
	 */
	public void setCountdown(long countdown)
	{
		if (clientUi != null)
		{
			clientUi.setCountdown(countdown);
		}
	}

	/**
	 * Displays the client coming up on the UI, typically this display is
	 * applied when the client is starting up.
	 */
	public void startup()
	{
		if (clientUi != null)
		{
			clientUi.startup();
		}
	}

	/**
	 * Displays the client shutting down on the UI.
	 */
	public void shutdown()
	{
		if (clientUi != null)
		{
			clientUi.shutdown();
		}
	}

	/**
	 * Displays that the client has started processing.
	 */
	public void showProcessingStarted()
	{
		if (clientUi != null)
		{
			clientUi.showProcessingStarted();
		}
	}

	/**
	 * Displays that the client has stopped processing.
	 */
	public void showProcessingStopped()
	{
		if (clientUi != null)
		{
			clientUi.showProcessingStopped();
		}
	}

	/**
	 * Sleeps until a specified time. The interval is interruptable.
	 *
	 * @param time      the time until which to sleep
	 * @param showTimer passed on to the UI, if any
	 * @throws InterruptedException if the thread is interrupted during the
	 *                              sleep operation
	 */
	public void sleep(long time, boolean showTimer)
			throws InterruptedException
	{
		if (clientUi != null)
		{
			clientUi.sleep(time, showTimer);
		}
		else
		{
			// No UI, just sleep
			long delay;
			while ((delay = time - System.currentTimeMillis()) > 0)
			{
				Thread.sleep(delay);
			}
		}
	}

	/**
	 * Shows a heading in the message panel.
	 *
	 * @param heading the heading
	 */
	public void showHeading(String heading)
	{
		if (clientUi != null)
		{
			clientUi.showHeading(heading);
		}
	}

	/**
	 * Activates the "open connection" step in the progress panel.
	 */
	public void activateOpenConnectionLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateOpenConnectionLabel();
		}
	}

	/**
	 * Activates the "process message(s)" step in the progress panel.
	 */
	public void activateProcessMessagesLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateProcessMessagesLabel();
		}
	}

	/**
	 * Activates the "send message(s)" step in the progress panel.
	 */
	public void activateSendMessagesLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateSendMessagesLabel();
		}
	}

	/**
	 * Activates the "httpSend message(s)" step in the progress panel.
	 */
	public void activateHttpSendMessagesLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateHttpSendMessagesLabel();
		}
	}

	/**
	 * Activates the "httpReceive message(s)" step in the progress panel.
	 */
	public void activateHttpReceiveMessagesLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateHttpReceiveMessagesLabel();
		}
	}

	/**
	 * Activates the "receive message(s)" step in the progress panel.
	 */
	public void activateReceiveMessagesLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateReceiveMessagesLabel();
		}
	}

	/**
	 * Activates the "deprocess message(s)" step in the progress panel.
	 */
	public void activateDeprocessMessagesLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateDeprocessMessagesLabel();
		}
	}

	/**
	 * Activates the "send acknowledgement(s)" step in the progress panel.
	 */
	public void activateSendAcknowledgementLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateSendAcknowledgementLabel();
		}
	}

	/**
	 * Activates the "httpSend acknowledgement(s)" step in the progress panel.
	 */
	public void activateHttpSendAcknowledgementLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateHttpSendAcknowledgementLabel();
		}
	}

	/**
	 * Activates the "close connection" step in the progress panel.
	 */
	public void activateCloseConnectionLabel()
	{
		if (clientUi != null)
		{
			clientUi.activateCloseConnectionLabel();
		}
	}

	/**
	 * Forces a repaint of the UI.
	 */
	public void repaintUI()
	{
		if (clientUi != null)
		{
			clientUi.repaintUI();
		}
	}

	/**
	 * Resets the labels of the progress panel.
	 */
	public void resetLabels()
	{
		if (clientUi != null)
		{
			clientUi.resetLabels();
		}
	}

	/**
	 * Changes the display to indicate that the client has failed.
	 */
	public void showFailure()
	{
		if (clientUi != null)
		{
			clientUi.showFailure();
		}
	}

	/**
	 * Changes the display to indicate that the client has run disabled.
	 */
	public void showDisabledRun()
	{
		if (clientUi != null)
		{
			clientUi.setButtonsEnabled(false, false);
		}
	}

	/**
	 * Shows an indented heading below the other elements in the display. An
	 * indented heading is a smaller heading, being part of the generally
	 * top-level heading.
	 *
	 * @param heading the text for the heading
	 */
	public void showIndentedHeading(String heading)
	{
		if (clientUi != null)
		{
			clientUi.showIndentedHeading(heading);
		}
	}

	/**
	 * Adds a plain text entry to the end of the display, returning its index.
	 *
	 * @param text the text for the entry
	 * @return the index of the entry
	 */
	public int showText(String text)
	{
		return clientUi == null ? -1 : clientUi.showText(text);
	}

	/**
	 * Shows indented text below the other elements in the display. Indented
	 * text is smaller than ordinary text and is rendered with indentation
	 * relative to other text. This text makes up the message panel's body, and
	 * is usually associated with another element in the display.
	 *
	 * @param text the text for entry
	 * @return the index of the entry
	 */
	public int showIndentedText(String text)
	{
		return clientUi == null ? -1 : clientUi.showIndentedText(text);
	}

	/**
	 * Updates the text for the entry with the given index. If the entry is not
	 * of the correct type, such an update will be ignored.
	 *
	 * @param index the index of the entry to update
	 * @param text  the text with which to update the entry
	 */
	public void updateText(int index, String text)
	{
		if (clientUi != null)
		{
			clientUi.updateText(index, text);
		}
	}

	/**
	 * Adds a warning entry to the end of the display, returning its index.
	 *
	 * @param text the text for the entry
	 * @return the index of the entry
	 */
	public int showWarning(String text)
	{
		return clientUi == null ? -1 : clientUi.showWarning(text);
	}

	/**
	 * Shows an indented warning below the other elements in the display.
	 * Indented warnings are smaller than ordinary warnings and are rendered
	 * with indentation relative to other messages. This message makes up the
	 * message panel's body, and is usually associated with another element in
	 * the display.
	 *
	 * @param warning the text for warning
	 * @return the index of the warning
	 */
	public int showIndentedWarning(String warning)
	{
		return clientUi == null ? -1 : clientUi.showIndentedWarning(warning);
	}

	/**
	 * Updates the warning for the entry with the given index. If the entry is
	 * not of the correct type, such an update will be ignored.
	 *
	 * @param index the index of the warning to update
	 * @param text  the text with which to update the warning
	 */
	public void updateWarning(int index, String text)
	{
		if (clientUi != null)
		{
			clientUi.updateWarning(index, text);
		}
	}

	/**
	 * Displays a task as it is started.
	 *
	 * @param description the description of the task
	 * @return the task's index
	 */
	public int showTask(String description)
	{
		return clientUi == null ? -1 : clientUi.showTask(description);
	}

	/**
	 * Displays the init task as it is started.
	 *
	 * @param description the description of the task
	 * @return the task's index
	 */
	public int showInitTask(String description)
	{
		return clientUi == null ? -1 : clientUi.showInitiTask(description);
	}

	/**
	 * Displays a task as it is started.
	 *
	 * @param description the description of the task
	 * @param label       the task's label
	 * @return the task's index
	 */
	public int showTask(String description, String label)
	{
		return clientUi == null ? -1 : clientUi.showTask(description, label);
	}

	/**
	 * Displays an indented task as it is started. An indented task is typically
	 * a subtask of some other, "parent", task.
	 *
	 * @param description the description of the task
	 * @return the task's index
	 */
	public int showIndentedTask(String description)
	{
		return clientUi == null ? -1 : clientUi.showIndentedTask(description);
	}

	/**
	 * Displays an indented task as it is started. An indented task is typically
	 * a subtask of some other, "parent", task.
	 *
	 * @param description the description of the task
	 * @param label       the task's label
	 * @return the task's index
	 */
	public int showIndentedTask(String description, String label)
	{
		return clientUi == null ? -1 :
				clientUi.showIndentedTask(description, label);
	}

	/**
	 * Updates a task.
	 *
	 * @param index the index of the task
	 */
	public void updateTask(int index, boolean success)
	{
		if (clientUi != null)
		{
			clientUi.updateTask(index, success);
		}
	}

	/**
	 * Starts a new progress bar with a specific max value.
	 *
	 * @param text the label for the progress bar
	 * @param max  the max value of the progress bar
	 * @return the index of the progress bar
	 */
	public int showProgress(String text, int max)
	{
		return clientUi == null ? -1 : clientUi.showProgress(text, max);
	}

	/**
	 * Starts a new percentage progress bar with a specific max value.
	 *
	 * @param text the label for the progress bar
	 * @param max  the max value of the progress bar
	 * @return the index of the progress bar
	 */
	public int showProgressPercentage(String text, int max)
	{
		return clientUi == null ? -1 : clientUi.showProgressPercentage(text, max);
	}

	/**
	 * Starts a new indented progress bar with a specific max value. An indented
	 * task is typically a subtask of some other, "parent", task.
	 *
	 * @param text the label for the progress bar
	 * @param max  the max value of the progress bar
	 * @return the index of the progress bar
	 */
	public int showIndentedProgress(String text, int max)
	{
		return clientUi == null ? -1 : clientUi.showIndentedProgress(text, max);
	}

	/**
	 * Starts a new indented percentage progress bar with a specific max value.
	 * An indented task is typically a subtask of some other, "parent", task.
	 *
	 * @param text the label for the progress bar
	 * @param max  the max value of the progress bar
	 * @return the index of the progress bar
	 */
	public int showIndentedProgressPercentage(String text, int max)
	{
		return clientUi == null ? -1 :
				clientUi.showIndentedProgressPercentage(text, max);
	}

	/**
	 * Updates the progress of the most recently-started progress bar.
	 *
	 * @param progress the progress value to update the progress bar
	 */
	public void updateProgress(int progress)
	{
		if (clientUi != null)
		{
			clientUi.updateProgress(progress);
		}
	}

	/**
	 * Updates the progress of a specific progress bar, using the progress bar's
	 * index.
	 *
	 * @param index    the index of the progress bar to update
	 * @param progress the progress value to update the progress bar
	 */
	public void updateProgress(int index, int progress)
	{
		if (clientUi != null)
		{
			clientUi.updateProgress(index, progress);
		}
	}

	/**
	 * Updates the progress count of a specific progress bar, using the progress
	 * bar's index.
	 *
	 * @param index the index of the progress bar to update
	 * @param count the progress count value to update the progress bar
	 */
	public void updateProgressCount(int index, int count)
	{
		if (clientUi != null)
		{
			clientUi.updateProgressCount(index, count);
		}
	}

	/**
	 * Shows a blank entry in the display.
	 */
	public void showBlank()
	{
		if (clientUi != null)
		{
			clientUi.showBlank();
		}
	}

	/**
	 * Shows a string of divider characters in the display.
	 */
	public void showDivider()
	{
		if (clientUi != null)
		{
			clientUi.showDivider();
		}
	}

	/**
	 * Clears the display.
	 */
	public void clear()
	{
		if (clientUi != null)
		{
			clientUi.clear();
			clientUi.resetLabels();
		}
	}

	/**
	 * Sets the text for the update label.
	 *
	 * @param text the text for the update label
	 */
	public void setUpdateText(String text)
	{
		if (clientUi != null)
		{
			clientUi.setUpdateText(text);
		}
	}

	/**
	 * Changes the preferred size of the third certificate expiry display.
	 */
	public void changeThirdCertExpiryDisplaySize()
	{
		if (clientUi != null)
		{
			clientUi.changeThirdCertExpiryDisplaySize();
		}
	}

	/**
	 * Sets the text for the third certificate expiry label.
	 *
	 * @param text the text for the label
	 */
	public void setThirdCertExpiryText(String text)
	{
		if (clientUi != null)
		{
			clientUi.setThirdCertExpiryText(text);
		}
	}

	/**
	 * Adds a further third certificate expiry text to the certificate panel.
	 *
	 * @param text the text to add
	 */
	public void addThirdCertExpiryText(String text)
	{
		if (clientUi != null)
		{
			clientUi.addThirdCertExpiryText(text);
		}
	}

	/**
	 * Updates the bytes sent count with a specified number of bytes.
	 *
	 * @param count the number of bytes to add to the bytes sent count
	 */
	public void updateBytesSent(long count)
	{
		if (clientUi != null)
		{
			clientUi.updateBytesSent(count);
		}
	}

	/**
	 * Updates the bytes received count with a specified number of bytes.
	 *
	 * @param count the number of bytes to add to the bytes received count
	 */
	public void updateBytesReceived(long count)
	{
		if (clientUi != null)
		{
			clientUi.updateBytesReceived(count);
		}
	}

	/**
	 * Updates the download progress percentage for the specified file.
	 *
	 * @param percent
	 * @param filename
	 */
	public void updateDownloadProgress(double percent, String filename)
	{
		if (clientUi != null)
		{
			clientUi.updateDownloadProgress(percent, filename);
		}
	}

	/**
	 * Asks the user to confirm the client shutdown, returning the option
	 * chosen in the confirmation dialog, or 0 if there is no UI.
	 *
	 * @return the action-code
	 */
	public int confirmClientShutdown()
	{
		if (clientUi != null)
		{
			return clientUi.confirmClientShutdown();
		}
		return 0;
	}

	/**
	 * Tells if the connection timer has been stopped.
	 *
	 * @return <code>true</code> if the connection timer has stopped running,
	 * otherwise <code>false</code>.
	 */
	public boolean isConnectionTimerStopped()
	{
		// If we have a UI instance to interrogate
		if (clientUi != null)
		{
			return clientUi.isConnectionTimerStopped();
		}
		return false;
	}

	/**
	 * Encapsulates the dialogs, windows and components of the standard
	 * client's UI.
	 */
	static class ClientUI
	{
		/**
		 * The client owning the UI.
		 */
		final StandardClient client;

		/**
		 * The client's mode.
		 */
		private Client.Mode mode;

		/**
		 * The handler we use to manage authentication and cert caching.
		 */
		final DefaultLogonHandler logonHandler;

		/**
		 * The main window or application frame.
		 */
		JFrame frame;

		/**
		 * The help frame.
		 */
		HelpFrame helpFrame;

		/**
		 * The licence dialog.
		 */
		LicenceDialog licenceDialog;

		/**
		 * The about dialog.
		 */
		AboutDialog aboutDialog;

		/**
		 * The label showing the current user(s) that the client is acting on
		 * behalf of.
		 */
		private JLabel userLabel;

		/**
		 * The main status label.
		 */
		private JLabel statusLabel;

		/**
		 * The divided message panel that implements the display body.
		 */
		private SomeWidget messageWidget;

		/**
		 * The progress panel.
		 */
		private ProgressPanel progressPanel;

		/**
		 * The cert panel that shows cert expiry and other warnings.
		 */
		private JPanel certPanel;

		/**
		 * The cancel button.
		 */
		private JButton cancelButton;

		/**
		 * The autoscroll check-box.
		 */
		private JCheckBox autoscrollCheckBox;

		/**
		 * The disconnect button.
		 */
		JButton disconnectButton;

		/**
		 * The label for the displaying the version update.
		 */
		private JLabel updateLabel;

		/**
		 * The label for displaying the third certificate expiry.
		 */
		private JLabel thirdCertExpiryLabel;

		/**
		 * The label for displaying the number of bytes sent.
		 */
		private JLabel bytesSentLabel;

		/**
		 * The label for displaying the number of bytes received.
		 */
		private JLabel bytesReceivedLabel;

		/**
		 * The download label.
		 */
		private JLabel downloadLabel;

		/**
		 * The button listener.
		 */
		private ButtonListener buttonListener;

		/**
		 * Flags whether the connection timer label thread has been stopped.
		 */
		private boolean connectionTimerStopped;

		/**
		 * The status/connection timer.
		 */
		private Timer connectionTimer;

		/**
		 * The number of bytes sent.
		 */
		private long bytesSent;

		/**
		 * The number of bytes received.
		 */
		private long bytesReceived;

		/**
		 * The shutdown countdown interval, in milliseconds.
		 */
		private long countdownMillis;

		/**
		 * The shutdown countdown.
		 */
		long countdownSeconds;

		/**
		 * The number of active processing calls, eg. calls to
		 * showProcessingStarted() without a corresponding call to
		 * showProcessingStopped().
		 */
		private int processingCount;

		/**
		 * Set when a shutdown is in progress.
		 */
		boolean shuttingDown;

		/**
		 * Set when the client's main processing thread is sleeping.
		 */
		private boolean sleeping;

		/**
		 * Logon menu item used to invoke the authentication dialog.
		 */
		JMenuItem logonMenuItem;

		/**
		 * Exit menu item.
		 */
		JMenuItem exitMenuItem;

		/**
		 * The system-tray icon.
		 */
		private WindowsSystemTrayIcon trayIcon;

		protected static final long MILLIS_PER_HOUR = 3600L * 1000L;
		protected static final long MILLIS_PER_MINUTE = 60L * 1000L;
		protected static final long MILLIS_PER_SECOND = 1000L;

		/**
		 * The "open connection" label, for the progress panel.
		 */
		protected static final String LABEL_OPEN_CONNECTION =
		"Open connection";

		/**
		 * The "process message(s)" label, for the progress panel.
		 */
		protected static final String LABEL_PROCESS_MESSAGE =
		"Process messages";

		/**
		 * The "send message(s)" label, for the progress panel.
		 */
		protected static final String LABEL_SEND_MESSAGE =
		"Send messages";

		/**
		 * The "httpSend message(s)" label, for the progress panel.
		 */
		protected static final String LABEL_HTTPSEND_MESSAGE =
		"HTTP send messages";

		/**
		 * The "httpReceive message(s)" label, for the progress panel.
		 */
		protected static final String LABEL_HTTPRECEIVE_MESSAGE =
		"HTTP receive messages";

		/**
		 * The "receive message(s)" label, for the progress panel.
		 */
		protected static final String LABEL_RECEIVE_MESSAGE =
		"Receive messages";

		/**
		 * The "deprocess message(s)" label, for the progress panel.
		 */
		protected static final String LABEL_DEPROCESS_MESSAGE =
		"Deprocess messages";

		/**
		 * The "send acknowledgement(s)" label, for the progress panel.
		 */
		protected static final String LABEL_SEND_ACKNOWLEDGEMENT =
		"Send acknowledgements";

		/**
		 * The "httpSend acknowledgement(s)" label, for the progress panel.
		 */
		protected static final String LABEL_HTTPSEND_ACKNOWLEDGEMENT =
		"HTTP send acknowledgements";

		/**
		 * The "close connection" label, for the progress panel.
		 */
		protected static final String LABEL_CLOSE_CONNECTION =
		"Close connection";

		/**
		 * Stores the labels for the progress panel.
		 */
		protected static String[] LABELS =
		{
				LABEL_OPEN_CONNECTION,
				LABEL_PROCESS_MESSAGE,
				LABEL_SEND_MESSAGE,
				LABEL_HTTPSEND_MESSAGE,
				LABEL_HTTPRECEIVE_MESSAGE,
				LABEL_RECEIVE_MESSAGE,
				LABEL_DEPROCESS_MESSAGE,
				LABEL_SEND_ACKNOWLEDGEMENT,
				LABEL_HTTPSEND_ACKNOWLEDGEMENT,
				LABEL_CLOSE_CONNECTION
		};

		/**
		 * The texts used by the UI.
		 */
		private static final String[] strings;

		static
		{
			strings = new String[] {
					"Exit",
					"Do you want to exit the HMS client?",
					"Auto scroll",
					"Could not load the progress icons",
					"South",
					"active.gif",
					"No inactive progress icon",
					"Could not load the inactive progress icon",
					"No active progress icon",
					"Center",
					"inactive.gif",
					"North",
					"Bytes received: ",
					"true",
					"client",
					"sun.awt.noerasebackground",
					"HMS client",
					"",
					" second",
					"Shutting down in ",
					"Shutting down in 1 second",
					"Interrupted during the shutdown countdown",
					" seconds",
					"User: ",
					"Confirm shutdown",
					"An update is being downloaded. Wait for it to finish?",
					"...",
					"Bytes sent: ",
					"No user is logged on",
					"No user is logged on",
					"No user is logged on; use File > Logon",
					"No user is logged on",
					"Active users: ",
					"----------------------------------------",
					"background.jpg",
					"West",
					"Could not load the frame icon",
					"icon.gif",
					"product.version",
					"No background image",
					"Could not load the background image",
					"HMS client ",
					"Waiting for the next run",
					"1 minute ",
					" hours ",
					"1 hour ",
					"Next run in ",
					"1 second",
					" minutes ",
					"Disconnect and stop the run",
					"Disconnect",
					"Bytes sent: 0",
					"Cancel",
					"Bytes received: 0",
					"Could not set the look and feel",
					"look.and.feel",
					"Help",
					"Logon",
					"About",
					"Exit",
					"Licence",
					"File",
					": ",
					"done",
					"Downloading update " };
		}

		boolean compact = false;

		/**
		 * The warning index for the no user logon warning.
		 */
		private int warningIndex = -1;

		/**
		 * The task index for init task.
		 */
		private int initTaskIndex = -1;

		/**
		 * Creates and displays a new client UI.
		 *
		 * @param client the client the UI will be used for
		 * @param mode   the client's run mode
		 */
		public ClientUI(StandardClient client, Client.Mode mode)
		{
			Parameters.checkNullPointer(client, Client.class, strings[14]);
			this.client = client;
			this.mode = mode;

			// Check whether any user profile has the HTTP receive task enabled
			UserProfile[] userProfiles = SystemProfile.getUserProfiles();
			boolean getWsTaskEnabled = false;
			for (UserProfile userProfile : userProfiles)
			{
				MessageSpecManager messageSpecManager =
						userProfile.getMessageSpecManager();
				getWsTaskEnabled = getWsTaskEnabled || messageSpecManager
						.isHttpReceiveTaskEnabled();
			}
			if (getWsTaskEnabled)
			{
				LABELS = new String[] {LABEL_OPEN_CONNECTION,
						LABEL_PROCESS_MESSAGE,
						LABEL_SEND_MESSAGE, LABEL_HTTPSEND_MESSAGE,
						LABEL_HTTPRECEIVE_MESSAGE,
						LABEL_RECEIVE_MESSAGE,
						LABEL_DEPROCESS_MESSAGE,
						LABEL_SEND_ACKNOWLEDGEMENT,
						LABEL_HTTPSEND_ACKNOWLEDGEMENT,
						LABEL_CLOSE_CONNECTION,
				};
			}
			else
			{
				LABELS = new String[] {LABEL_OPEN_CONNECTION,
						LABEL_PROCESS_MESSAGE,
						LABEL_SEND_MESSAGE, LABEL_HTTPSEND_MESSAGE,
						LABEL_RECEIVE_MESSAGE,
						LABEL_DEPROCESS_MESSAGE,
						LABEL_SEND_ACKNOWLEDGEMENT,
						LABEL_HTTPSEND_ACKNOWLEDGEMENT,
						LABEL_CLOSE_CONNECTION,
				};
			}

			System.setProperty(strings[15], strings[13]);

			// Set up the main window
			buildWindow();

			// Apply the selected or default look-and-feel
			applyLookAndFeel();

			// Build and add the user listener
			UserListener userListener = new UserListener();
			SystemProfile.addSystemProfileListener(userListener);
			for (UserProfile userProfile : userProfiles)
			{
				userProfile.addUserProfileListener(userListener);
			}

			// Give the frame a name
			frame.setName(strings[16]);

			// Create a logon-handler
			logonHandler = new DefaultLogonHandler(frame);

			// Default shutdown countdown
			countdownMillis = 15L * 1000L;

			SystemProfile.addSystemProfileListener(new SystemProfileListener()
			{
				private static final String lookAndFeelSetting =
						"look.and.feel";

				/**
				 * Invoked when a profile setting is changed.
				 */
				public void onProfileChanged(ProfileEvent event)
				{
					// If there is a change in look'n'feel
					if (event.getChangedSettings().contains(lookAndFeelSetting))
					{
						// Apply the new look'n'feel
						applyLookAndFeel();
					}
				}

				/**
				 * Ignored.
				 */
				public void onUserProfileAdded(SystemProfileEvent event)
				{
				}

				/**
				 * Ignored.
				 */
				public void onUserProfileRemoved(SystemProfileEvent event)
				{
				}
			});
		}

		/**
		 * Applies the selected or default look'n'feel to the frame.
		 */
		private void applyLookAndFeel()
		{
			try
			{
				// Look up the selected look'n'feel
				String laf = SystemProfile.getProfileSetting(strings[55]);
				if (laf == null || laf.equals(""))
				{
					// Use the system look'n'feel
					LookAndFeelChangeManager.setSystemLookAndFeel();
				}
				else
				{
					// Apply the specified look'n'feel
					LookAndFeelChangeManager.setLookAndFeel(laf);
				}
				SwingUtilities.updateComponentTreeUI(frame);
			}
			catch (Exception e)
			{
				if (Debug.isDebugMode(StandardClientUI.class))
				{
					Debug.debug(strings[54], e);
				}
			}
		}

		/**
		 * Sets the run mode of the client.
		 *
		 * @param mode the run mode
		 */
		public void setMode(Client.Mode mode)
		{
			if (mode == null)
			{
				return;
			}
			this.mode = mode;
			cancelButton.setEnabled(sleeping);
			boolean usable = false;
			if (mode.equals(Client.Mode.UNATTENDED) ||
			    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
			{
				usable = true;
			}
			cancelButton.setVisible(usable);
		}

		/**
		 * Sets the username for display in the client's UI.
		 *
		 * @param username the string to display
		 */
		public void setUsername(String username)
		{
			setUserLabel(username, false);
		}

		/**
		 * Sets whether a warning regarding no user logged on should be displayed
		 * in the main display.
		 *
		 * @param noUserLogonWarning whether to display a no user logged on
		 *                           warning
		 */
		public void setNoUserLogonWarning(boolean noUserLogonWarning)
		{
			if (noUserLogonWarning)
			{
				// Show a no-user warning
				setUserLabel(strings[28], true);
				// Add an entry to the message area
				warningIndex = showWarning(strings[30]);
			}
			else
			{
				setUserLabel(strings[29], true);
			}
		}

		/**
		 * Utility method to sets the text and format for the user label.
		 *
		 * @param text    the string to display
		 * @param warning whether to format as a warning
		 */
		private void setUserLabel(String text, boolean warning)
		{
			// Set the text and format for the user-label
			if (text != null)
			{
				if (!warning)
				{
					userLabel.setForeground(SomeWidget.TEXT_COLOR);
					userLabel.setFont(SomeWidget.TEXT_FONT);
					userLabel.setText(strings[23] + text);
				}
				else
				{
					userLabel.setForeground(SomeWidget.WARNING_COLOR);
					userLabel.setFont(SomeWidget.WARNING_FONT);
					userLabel.setText(text);
					userLabel.setOpaque(false);
					return;
				}
			}

			userLabel.setOpaque(false);
		}

		/**
		 * Sets the countdown time.
		 *
		 * @param time the new countdown time in milliseconds
		 */
		public void setCountdown(long time)
		{
			if (time >= 0)
			{
				this.countdownMillis = time;
			}
		}

		/**
		 * Initialises the main UI components.
		 */
		private void buildWindow()
		{
			frame = new JFrame(strings[41] + SystemProfile
			                .getProfileSetting(strings[38]));

			buildMenu();

			// Build the body panel, using a border layout
			BackGroundImagePanel rootPanel =
					new BackGroundImagePanel(new BorderLayout(5, 5));

			ImageIcon imageIcon = null;

			try
			{
				URL url = Resources.getResourceAsURL(strings[34]);
				if (url != null)
				{
					imageIcon = new ImageIcon(url);
				}
				else
				{
					if (Debug.isDebugMode(this))
					{
						Debug.debug(strings[39]);
					}
				}
			}
			catch (Exception e)
			{
				if (Debug.isDebugMode(this))
				{
					Debug.debug(strings[40], e);
				}
			}
			rootPanel.setBackgroundImage(imageIcon);

			rootPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			frame.setContentPane(rootPanel);

			// Build and place panels
			rootPanel.add(buildHeadingPanel(), strings[11]);
			rootPanel.add(buildMessagePanel(), strings[9]);
			rootPanel.add(buildButtonPanel(), strings[4]);
			rootPanel.add(buildProgressPanel(), strings[35]);

			// Set the frame's size and location
			frame.pack();
			frame.setSize(770, 560);
			frame.setResizable(false);
			Dimension size = frame.getSize();
			Dimension screen = java.awt.Toolkit.getDefaultToolkit()
			                .getScreenSize();
			int x = (screen.width - size.width) / 2;
			int y = (screen.height - size.height) / 2;
			frame.setLocation(x, y);
			frame.repaint();

			// Set up the close-request handler
			frame.addWindowListener(new StandardClientUIWindowClosingAdapter(this));
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

			// Set the application frame's icon
			try
			{
				URL url = Resources.getResourceAsURL(strings[37]);
				if (url != null)
				{
					frame.setIconImage(java.awt.Toolkit.getDefaultToolkit()
					                .createImage(url));
				}
			}
			catch (Exception e)
			{
				if (Debug.isDebugMode(this))
				{
					Debug.debug(strings[36], e);
				}
			}

			if (mode == Client.Mode.UNATTENDED_AUTO_STARTUP)
			{
				// Then startup via the system-tray icon
				trayIcon = new WindowsSystemTrayIcon(1, frame);
			}
		}

		/**
		 * Builds and draws the main frame menu.
		 */
		private void buildMenu()
		{
			// Build and place the menu bar
			JMenuBar menuBar = new JMenuBar();
			frame.setJMenuBar(menuBar);
			JMenu fileMenu = new JMenu(strings[61]);
			fileMenu.setMnemonic('u');
			menuBar.add(fileMenu);
			logonMenuItem = new JMenuItem(strings[57], 'l');
			fileMenu.add(logonMenuItem);

			exitMenuItem = new JMenuItem(strings[59], 'x');
			fileMenu.addSeparator();
			fileMenu.add(exitMenuItem);
			JMenu menu = new JMenu(strings[56]);
			menu.setMnemonic('h');
			menuBar.add(menu);
			JMenuItem helpItem = new JMenuItem(strings[56], 'h');
			menu.add(helpItem);
			JMenuItem licenceItem = new JMenuItem(strings[60], 'v');
			menu.add(licenceItem);
			JMenuItem aboutItem = new JMenuItem(strings[58], 'a');
			menu.add(aboutItem);

			// Build the action-listener for the menu
			StandardClientUIMenuListener menuListener =
					new StandardClientUIMenuListener(this, licenceItem,
					                                     aboutItem, helpItem);

			// Add the action-listener to the menu items
			exitMenuItem.addActionListener(menuListener);
			logonMenuItem.addActionListener(menuListener);
			helpItem.addActionListener(menuListener);
			licenceItem.addActionListener(menuListener);
			aboutItem.addActionListener(menuListener);
		}


		/**
		 * Builds and returns the panel containing the progress views and
		 * selectors.
		 *
		 * @return the progress panel
		 */
		private JPanel buildProgressPanel()
		{
			// Build the panel
			JPanel panel = new TransparentPanel(new BorderLayout(5, 5));

			if (progressPanel != null)
			{
				return progressPanel;
			}
			ImageIcon active = null;
			ImageIcon inactive = null;

			try
			{
				// Get the active image-icon
				URL url = Resources
				                .getResourceAsURL(strings[5]);
				if (url != null)
				{
					active = new ImageIcon(url);
				}
				else
				{
					if (Debug.isDebugMode(this))
					{
						Debug.debug(strings[8]);
					}
				}
				// Get the inactive image-icon
				url = Resources.getResourceAsURL(strings[10]);
				if (url != null)
				{
					inactive = new ImageIcon(url);
				}
				else
				{
					if (Debug.isDebugMode(this))
					{
						Debug.debug(strings[6]);
					}
				}
			}
			catch (Exception e)
			{
				if (Debug.isDebugMode(this))
				{
					if (active == null)
					{
						Debug.debug(strings[3], e);
					}
					else
					{
						Debug.debug(strings[7], e);
					}
				}
			}

			progressPanel =
			new ProgressPanel(LABELS,
			                  active,
			                  inactive,
			                  true);

			progressPanel.setOpaque(false);
			panel.add(progressPanel, strings[11]);

			// Build the panel for the auto-scroll check-box
			JPanel checkBoxPanel =
					new TransparentPanel(new BorderLayout(5, 5));
			checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

			autoscrollCheckBox = new JCheckBox(strings[2]);
			autoscrollCheckBox.setSelected(true);
			autoscrollCheckBox.addActionListener(buttonListener);
			checkBoxPanel.add(autoscrollCheckBox, strings[4]);
			panel.add(checkBoxPanel, strings[9]);
			autoscrollCheckBox.setOpaque(false);
			autoscrollCheckBox.repaint();
			return panel;
		}

		/**
		 * Builds and returns the panel containing the heading label.
		 *
		 * @return the heading panel
		 */
		private JPanel buildHeadingPanel()
		{
			// Build the panel and place the main display label
			JPanel headingPanel = new TransparentPanel();
			headingPanel.setLayout(new BoxLayout(headingPanel, BoxLayout.X_AXIS));
			JPanel panel = new TransparentPanel(new BorderLayout());

			JPanel labelPanel =
					new TransparentPanel(new GridLayout(0, 2));

			panel.add(labelPanel, strings[11]);

			JPanel labelPanel1 =
					new TransparentPanel(new GridLayout(2, 1, 5, 5));

			panel.add(labelPanel1, strings[4]);

			JPanel panel1 = new TransparentPanel(new FlowLayout(FlowLayout.LEFT,
			                                                    5, 5));
			userLabel = new JLabel(strings[17]);
			panel1.add(userLabel);
			userLabel.setOpaque(false);
			labelPanel.add(panel1);

			downloadLabel = new JLabel();
			downloadLabel.setOpaque(false);
			downloadLabel.setForeground(Color.RED);
			downloadLabel.setFont(SomeWidget.HEADING_FONT);
			labelPanel.add(downloadLabel);

			// Add the updated client version
			updateLabel = new JLabel();
			updateLabel.setOpaque(false);
			updateLabel.setForeground(Color.red);
			updateLabel.setFont(SomeWidget.HEADING_FONT);
			JPanel updatePanel = new TransparentPanel(new FlowLayout(FlowLayout
			                .CENTER));
			updatePanel.add(updateLabel);
			labelPanel1.add(updatePanel);

			// The label to display the third certificate expiry
			thirdCertExpiryLabel = new JLabel();
			thirdCertExpiryLabel.setOpaque(false);
			thirdCertExpiryLabel.setForeground(Color.red);
			thirdCertExpiryLabel.setFont(SomeWidget.HEADING_FONT);
			certPanel = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));
			certPanel.add(thirdCertExpiryLabel);
			labelPanel1.add(certPanel);

			// Set maximum size.
			panel.setMaximumSize(new Dimension(510, 500));

			headingPanel.add(panel);

			return headingPanel;
		}

		/**
		 * Returns the third certificate panel.
		 *
		 * @return the third certificate JPanel
		 */
		public JPanel getCertPanel()
		{
			return certPanel;
		}

		/**
		 * Builds and returns the message display widget.
		 *
		 * @return the message display panel
		 */
		private SomeWidget buildMessagePanel()
		{
			messageWidget =
					new SomeWidget(5, 50, 450, 550);
			messageWidget.setOpaque(true);
			return messageWidget;
		}

		/**
		 * Builds and returns a panel containing the disconnect and cancel
		 * buttons and the status labels.
		 *
		 * @return the button panel
		 */
		private JPanel buildButtonPanel()
		{
			JPanel panel = new TransparentPanel(new BorderLayout(5, 5));

			// Build the buttons panel
			buttonListener = new ButtonListener();

			JPanel buttonPanel = new TransparentPanel(new FlowLayout(FlowLayout
			                .LEFT, 5, 5));
			panel.add(buttonPanel, strings[35]);

			// Build the disconnect button
			disconnectButton = new JButton(strings[50]);
			disconnectButton.setToolTipText(strings[49]);
			buttonPanel.add(disconnectButton);
			disconnectButton.setEnabled(sleeping);
			boolean usable = false;
			if (mode.equals(Client.Mode.UNATTENDED) ||
			    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
			{
				usable = true;
			}
			disconnectButton.setVisible(usable);
			disconnectButton.setMnemonic('r');
			disconnectButton.addActionListener(buttonListener);
			if (SystemUtils.IS_OS_WINDOWS)
			{
				disconnectButton.setOpaque(true);
			}

			// Build the cancel button
			cancelButton = new JButton(strings[52]);
			buttonPanel.add(cancelButton);
			cancelButton.setEnabled(!sleeping);
			cancelButton.setVisible(usable);
			cancelButton.setMnemonic('c');
			cancelButton.addActionListener(buttonListener);
			if (SystemUtils.IS_OS_WINDOWS)
			{
				cancelButton.setOpaque(true);
			}

			// Build the status panel
			JPanel statusPanel = new TransparentPanel();
			statusPanel.setLayout(new BoxLayout(statusPanel,
			                                    BoxLayout.Y_AXIS));

			// The status label shows the connection timer
			statusLabel = new JLabel("");
			statusLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
			statusPanel.add(statusLabel);

			// Add counters to the status panel
			JPanel countPanel = new TransparentPanel(new FlowLayout(FlowLayout
			                .RIGHT, 0, 0));
			bytesSentLabel = new JLabel(strings[51]);
			countPanel.add(bytesSentLabel);
			bytesReceivedLabel = new JLabel(strings[53]);
			countPanel.add(bytesReceivedLabel);
			countPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
			statusPanel.add(countPanel);

			// Place the status panel
			panel.add(statusPanel);

			return panel;
		}

		/**
		 * Returns the display to it's full height and visible message panel.
		 */
		private void expandLayout()
		{
			autoscrollCheckBox.setSelected(true);
			messageWidget.setVisible(true);
			bytesSentLabel.setVisible(true);
			bytesReceivedLabel.setVisible(true);
			statusLabel.setVisible(true);

			userLabel.getParent().getParent().setLayout(new GridLayout(0, 2));

			//enabling resize, setting size and setting to non resizabe again
			frame.setResizable(true);
			frame.setSize(770, 560);
			frame.validate();
			frame.setResizable(false);
		}

		/**
		 * Collapses the display configuring for single column rather than two
		 * column grid layout.
		 */
		private void collapseLayout()
		{
			autoscrollCheckBox.setSelected(false);
			messageWidget.setVisible(false);
			bytesSentLabel.setVisible(false);
			bytesReceivedLabel.setVisible(false);
			statusLabel.setVisible(false);

			userLabel.getParent().getParent().setLayout(new GridLayout(0, 1));

			frame.setResizable(true);
			frame.setSize(258, 480);
			frame.validate();
			frame.setResizable(false);

			compact = true;
		}


		/**
		 * Displays the client coming up in the client's UI.
		 */
		public void startup()
		{
			// The buttons are only shown in unattended mode
			boolean usable = false;
			if (mode.equals(Client.Mode.UNATTENDED) ||
			    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
			{
				usable = true;
			}

			// Reset the processing counter
			processingCount = 0;
			setButtonsEnabled(false, sleeping);
			setButtonsVisible(usable, usable);

			// If this is not a background client
			if (mode != Client.Mode.UNATTENDED_AUTO_STARTUP)
			{
				// Display the frame
				frame.setVisible(true);
			}

			// Start the status/connection timer
			connectionTimer = new Timer(statusLabel);
			connectionTimer.startTimer();

			// Auto-scroll messages
			messageWidget.setAutoscrollEnabled(true);

			shuttingDown = false;

			if (SystemProfile.getActiveUserProfiles().length
			    == 0)
			{
				//if there are no user profiles logged on. Show menu.
				this.logonMenuItem.doClick();
			}
			if (Debug.isDebugMode(this))
			{
				Debug.debug(strings[32] +
				            SystemProfile.getActiveUserProfiles().length
				);
			}
			// Display user logon warning
			if (SystemProfile.getActiveUserProfiles().length
			    == 0)
			{
				// If the client runs in attended mode
				if (client.getMode() ==
				    Client.Mode.ATTENDED)
				{
					throw new RuntimeException(strings[31]);
				}
				// Do the no-user-logon warning
				this.setNoUserLogonWarning(true);
			}
		}

		/**
		 * Displays the client shutting down in the client's UI, if any.
		 */
		public void shutdown()
		{
			// The buttons are only shown in unattended mode
			boolean usable = false;
			if (mode.equals(Client.Mode.UNATTENDED) ||
			    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
			{
				usable = true;
			}

			// Set the shutdown flag
			shuttingDown = true;

			// Disable the buttons for the shutdown countdown
			setButtonsEnabled(false, false);
			setButtonsVisible(usable, usable);

			// Clear the certificate cache
			logonHandler.clearCertCaching();

			// Shutdown certificate cache updater
			logonHandler.shutdownCertCaching();

			countdownSeconds = Math.round(countdownMillis
			                              / 1000);

			// Show the pending-shutdown message

			messageWidget.showBlank();
			int index = messageWidget.showText(strings[19]
			                                   + countdownSeconds
			                                   + (countdownSeconds == 1 ?
			                                      strings[18] : strings[22]),
			                                   false
			);

			showText("");

			// Turn off autoscroll for the countdown period
			messageWidget.setAutoscrollEnabled(false);

			// Start the countdown
			int shutdownPriority = Thread.currentThread().getPriority() - 1;
			Thread.currentThread().setPriority(shutdownPriority);
			while (countdownSeconds > 0)
			{
				// Display the number of seconds left
				if (countdownSeconds == 1)
				{
					messageWidget.updateText(index, strings[20]);
				}
				else
				{
					messageWidget.updateText(index,
					                         strings[19]
					                         + countdownSeconds
					                         + strings[22]
					);
				}

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// Ignored
					if (Debug.isDebugMode(this))
					{
						Debug.debug(strings[21], e);
					}
				}

				countdownSeconds--;
			}
			Thread.currentThread().setPriority(shutdownPriority + 1);

			// Stop the status/connection timer
			connectionTimer.stopTimer();

			// Hide and destroy the frame
			frame.setVisible(false);
			frame.dispose();

			if (trayIcon != null)
			{
				trayIcon.removeIcon();
			}
		}

		/**
		 * Displays the client starting to process.
		 */
		public void showProcessingStarted()
		{
			// The buttons are only shown in unattended mode
			boolean usable = false;
			if (mode.equals(Client.Mode.UNATTENDED) ||
			    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
			{
				usable = true;
			}

			setTrayIconState(2);

			// Change the mouse cursor to a wait cursor
			processingCount++;
			setCursorRecursively(messageWidget,
			                     Cursor
			                                     .getPredefinedCursor(Cursor
			                                                     .WAIT_CURSOR
			                                     )
			);

			// This action can be cancelled
			setButtonsEnabled(true, sleeping);
			setButtonsVisible(usable, usable);

			// Auto-scroll messages
			messageWidget.setAutoscrollEnabled(true);
		}

		/**
		 * Displays the client stopping procesing.
		 */
		public void showProcessingStopped()
		{
			// The buttons are only shown in unattended mode
			boolean usable = false;
			if (mode.equals(Client.Mode.UNATTENDED) ||
			    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
			{
				usable = true;
			}

			setTrayIconState(1);

			// Restore the mouse cursor
			processingCount--;
			if (processingCount == 0)
			{
				setCursorRecursively(messageWidget, Cursor.getDefaultCursor());
			}

			// This action cannot be cancelled
			setButtonsEnabled(false, sleeping);
			setButtonsVisible(usable, usable);
		}

		/**
		 * Sets the system-tray icon's state. State 1 does not replace a
		 * current state 3.
		 *
		 * @param state the new state
		 * @see WindowsSystemTrayIcon
		 */
		public void setTrayIconState(int state)
		{
			if (trayIcon != null)
			{
				if (state != 1 ||
				    trayIcon.getState() != 3)
				{
					trayIcon.setState(state);
				}
			}
		}


		/**
		 * Sleeps until the indicated time, showing a countdown in the
		 * progress display.
		 *
		 * @param time      the time until which to sleep
		 * @param showTimer not used; the countdown is always shown
		 * @throws InterruptedException if interrupted while sleeping
		 */
		public void sleep(long time, boolean showTimer)
				throws InterruptedException
		{
			// If there is less than a second of sleep scheduled
			if (time - System.currentTimeMillis() < 1000)
			{
				// Return immediately
				return;
			}

			try
			{
				// The buttons are only shown in unattended mode
				boolean usable = false;
				if (mode.equals(Client.Mode.UNATTENDED) ||
				    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
				{
					usable = true;
				}

				// Set the sleeping flag, needed to enable the disconnect button
				sleeping = true;

				// This action can be cancelled
				setButtonsEnabled(false, sleeping);
				setButtonsVisible(usable, usable);

				// Make a status display
				int index = messageWidget.showText(strings[42], false);

				// Add an entry to the message list that we can update
				messageWidget.showText("", false);

				// Turn off autoscroll for the countdown period
				messageWidget.setAutoscrollEnabled(false);

				// Start the countdown
				long delay;
				connectionTimerStopped = false;
				while ((delay = time - System.currentTimeMillis()) >
				       0 &&
				       !connectionTimerStopped)
				{
					// Build the countdown message
					long hours = delay / MILLIS_PER_HOUR;
					long minutes = (delay % MILLIS_PER_HOUR)
					               / MILLIS_PER_MINUTE;
					long seconds = (delay % MILLIS_PER_MINUTE)
					               / MILLIS_PER_SECOND;

					String out = strings[46];
					String hourText = hours > 1 ?
					                  hours + strings[44] :
					                  hours == 1 ?
					                  strings[45] : "";
					String minsText = minutes == 1 ?
					                  strings[43] :
					                  hours > 0 || minutes > 0 ?
					                  minutes + strings[48] :
					                  "";
					String secsText = seconds == 1 ?
					                  strings[47] :
					                  seconds + strings[22];

					// Display the countdown message
					messageWidget.updateText(index,
					                         out
					                         + hourText
					                         + minsText
					                         + secsText
					);

					Thread.sleep(1000);
				}
			}
			finally
			{
				// The buttons are only shown in unattended mode
				boolean usable = false;
				if (mode.equals(Client.Mode.UNATTENDED) ||
				    mode.equals(Client.Mode.UNATTENDED_AUTO_STARTUP))
				{
					usable = true;
				}

				// Reset the sleeping flag, needed to enable the disconnect button
				sleeping = false;

				// Disable the disconnect button again
				setButtonsEnabled(false, sleeping);
				setButtonsVisible(usable, usable);

				// Restore autoscroll
				messageWidget.setAutoscrollEnabled(true);
			}
		}

		/**
		 * Enables or disables the cancel and disconnect buttons.
		 *
		 * @param b1 whether to enable the cancel button
		 * @param b2 whether to enable the disconnect button
		 */
		private void setButtonsEnabled(boolean b1, boolean b2)
		{
			cancelButton.setEnabled(b1);
			disconnectButton.setEnabled(b2);
		}

		/**
		 * Shows or hides the cancel and disconnect buttons.
		 *
		 * @param b1 whether to make the cancel button visible
		 * @param b2 whether to make the disconnect button visible
		 */
		private void setButtonsVisible(boolean b1, boolean b2)
		{
			//synchronize with the frame to ensure correctness.
			synchronized (frame.getTreeLock())
			{
				cancelButton.setVisible(b1);
				disconnectButton.setVisible(b2);
			}
		}

		/**
		 * Sets the look of the mouse pointer over every component in a
		 * component tree.
		 *
		 * @param component the root component whose child's cursors are to
		 *                  be set
		 * @param cursor    the cursor type
		 */
		private void setCursorRecursively(Component component, Cursor cursor)
		{
			component.setCursor(cursor);
			if (component instanceof Container)
			{
				for (Component component1 : ((Container) component).getComponents())
				{
					setCursorRecursively(component1, cursor);
				}
			}
		}

		/**
		 * Shows a heading in the message panel.
		 *
		 * @param heading the heading
		 */
		public void showHeading(String heading)
		{
			messageWidget.showHeading(heading, false);
		}

		/**
		 * Activates the "open connection" step in the progress panel.
		 */
		public void activateOpenConnectionLabel()
		{
			progressPanel.activateLabel(LABEL_OPEN_CONNECTION);
		}

		/**
		 * Activates the "process message(s)" step in the progress panel.
		 */
		public void activateProcessMessagesLabel()
		{
			progressPanel.activateLabel(LABEL_PROCESS_MESSAGE);
		}

		/**
		 * Activates the "send message(s)" step in the progress panel.
		 */
		public void activateSendMessagesLabel()
		{
			progressPanel.activateLabel(LABEL_SEND_MESSAGE);
		}

		/**
		 * Activates the "httpSend message(s)" step in the progress panel.
		 */
		public void activateHttpSendMessagesLabel()
		{
			progressPanel.activateLabel(LABEL_HTTPSEND_MESSAGE);
		}

		/**
		 * Activates the "httpReceive message(s)" step in the progress panel.
		 */
		public void activateHttpReceiveMessagesLabel()
		{
			progressPanel.activateLabel(LABEL_HTTPRECEIVE_MESSAGE);
		}

		/**
		 * Activates the "receive message(s)" step in the progress panel.
		 */
		public void activateReceiveMessagesLabel()
		{
			progressPanel.activateLabel(LABEL_RECEIVE_MESSAGE);
		}

		/**
		 * Activates the "deprocess message(s)" step in the progress panel.
		 */
		public void activateDeprocessMessagesLabel()
		{
			progressPanel.activateLabel(LABEL_DEPROCESS_MESSAGE);
		}

		/**
		 * Activates the "send acknowledgement(s)" step in the progress panel.
		 */
		public void activateSendAcknowledgementLabel()
		{
			progressPanel.activateLabel(LABEL_SEND_ACKNOWLEDGEMENT);
		}

		/**
		 * Activates the "httpSend acknowledgement(s)" step in the progress
		 * panel.
		 */
		public void activateHttpSendAcknowledgementLabel()
		{
			progressPanel.activateLabel(LABEL_HTTPSEND_ACKNOWLEDGEMENT);
		}

		/**
		 * Activates the "close connection" step in the progress panel.
		 */
		public void activateCloseConnectionLabel()
		{
			progressPanel.activateLabel(LABEL_CLOSE_CONNECTION);
		}

		/**
		 * Resets the progress panel labels.
		 */
		public void resetLabels()
		{
			progressPanel.reset();
		}

		/**
		 * Changes the display to indicate that the client has failed.
		 */
		public void showFailure()
		{
			setTrayIconState(3);
			progressPanel.updateFailureLabel();
		}

		/**
		 * Forces repainting of the client's UI.
		 */
		public void repaintUI()
		{
			frame.repaint();
		}

		/**
		 * Shows an indented heading below the other elements in the display. An
		 * indented heading is a smaller heading, being part of the generally
		 * top-level heading.
		 *
		 * @param heading the text for the heading
		 */
		public void showIndentedHeading(String heading)
		{
			messageWidget.showHeading(heading, true);
		}

		/**
		 * Adds a plain text entry to the end of the display, returning its index.
		 *
		 * @param text the text for the entry
		 * @return the index of the entry
		 */
		public int showText(String text)
		{
			return messageWidget.showText(text, false);
		}

		/**
		 * Shows indented text below the other elements in the display. Indented
		 * text is smaller than ordinary text and is rendered with indentation
		 * relative to other text. This text makes up the message panel's body, and
		 * is usually associated with another element in the display.
		 *
		 * @param text the text for entry
		 * @return the index of the entry
		 */
		public int showIndentedText(String text)
		{
			return messageWidget.showText(text, true);
		}

		/**
		 * Updates the text for the entry with the given index. If the entry is not
		 * of the correct type, such an update will be ignored.
		 *
		 * @param index the index of the entry to update
		 * @param text  the text with which to update the entry
		 */
		public void updateText(int index, String text)
		{
			messageWidget.updateText(index, text);
		}

		/**
		 * Adds a warning entry to the end of the display, returning its index.
		 *
		 * @param text the text for the entry
		 * @return the index of the entry
		 */
		public int showWarning(String text)
		{
			return messageWidget.showWarning(text, false);
		}

		/**
		 * Shows an indented warning below the other elements in the display.
		 * Indented warnings are smaller than ordinary warnings and are rendered
		 * with indentation relative to other messages. This message makes up the
		 * message panel's body, and is usually associated with another element in
		 * the display.
		 *
		 * @param warning the text for warning
		 * @return the index of the warning
		 */
		public int showIndentedWarning(String warning)
		{
			return messageWidget.showWarning(warning, true);
		}

		/**
		 * Updates the warning for the entry with the given index. If the entry is
		 * not of the correct type, such an update will be ignored.
		 *
		 * @param index the index of the warning to update
		 * @param text  the text with which to update the warning
		 */
		public void updateWarning(int index, String text)
		{
			messageWidget.updateWarning(index, text);
		}

		/**
		 * Updates the user logon message. If a message has been shown before,
		 * that existing entry is updated; otherwise a new success or warning
		 * entry is added.
		 *
		 * @param warning
		 */
		public void updateNoUserLogonWarning(String warning,
		                                     boolean isSuccess)
		{
			boolean hasBeenReported = false;
			// If we have reported something already and are now changing it.
			if (warningIndex > 0)
			{
				hasBeenReported = messageWidget.
				                updateWarning(warningIndex, warning, isSuccess);
			}

			// If we have sucessfully updated the existing text
			if (hasBeenReported)
			{
				return;
			}

			if (isSuccess)
			{
				// Add an entry to the message area
				warningIndex = messageWidget.showSuccessText(warning, false);
			}
			else
			{
				// Add an entry to the message area
				warningIndex = messageWidget.showWarning(warning, false);
			}
		}

		/**
		 * Displays a task as it is started.
		 *
		 * @param description the description of the task
		 * @return the task's index
		 */
		public int showTask(String description)
		{
			return messageWidget.showTask(description, strings[26], false);
		}

		/**
		 * Displays the init task as it is started.
		 *
		 * @param description the description of the task
		 * @return the task's index
		 */
		public synchronized int showInitiTask(String description)
		{
			initTaskIndex = messageWidget.showTask(description,
			                                       strings[26],
			                                       false
			);
			return initTaskIndex;
		}

		/**
		 * Displays a task as it is started.
		 *
		 * @param description the description of the task
		 * @param task        the task label
		 * @return the task's index
		 */
		public int showTask(String description, String task)
		{
			return messageWidget.showTask(description, task, false);
		}


		/**
		 * Displays an indented task as it is started. An indented task is typically
		 * a subtask of some other, "parent", task.
		 *
		 * @param description the description of the task
		 * @return the task's index
		 */
		public int showIndentedTask(String description)
		{
			return messageWidget.showTask(description, strings[26], true);
		}

		/**
		 * Displays an indented task as it is started. An indented task is typically
		 * a subtask of some other, "parent", task.
		 *
		 * @param description the description of the task
		 * @param task        the task label
		 * @return the task's index
		 */
		public int showIndentedTask(String description, String task)
		{
			return messageWidget.showTask(description, task, true);
		}

		/**
		 * Updates a task.
		 *
		 * @param index the index of the task
		 */
		public void updateTask(int index, boolean isSuccess)
		{
			messageWidget.updateTask(index, isSuccess);
		}

		/**
		 * Starts a new progress bar with a specific max value.
		 *
		 * @param text the label for the progress bar
		 * @param max  the max value of the progress bar
		 * @return the index of the progress bar
		 */
		public int showProgress(String text, int max)
		{
			return messageWidget.showProgress(text, max, false);
		}

		/**
		 * Starts a new percentage progress bar with a specific max value.
		 *
		 * @param text the label for the progress bar
		 * @param max  the max value of the progress bar
		 * @return the index of the progress bar
		 */
		public int showProgressPercentage(String text, int max)
		{
			return messageWidget.showProgressPercentage(text, max, false);
		}

		/**
		 * Starts a new indented progress bar with a specific max value. An indented
		 * task is typically a subtask of some other, "parent", task.
		 *
		 * @param text the label for the progress bar
		 * @param max  the max value of the progress bar
		 * @return the index of the progress bar
		 */
		public int showIndentedProgress(String text, int max)
		{
			return messageWidget.showProgress(text, max, true);
		}

		/**
		 * Starts a new indented percentage progress bar with a specific max value.
		 * An indented task is typically a subtask of some other, "parent", task.
		 *
		 * @param text the label for the progress bar
		 * @param max  the max value of the progress bar
		 * @return the index of the progress bar
		 */
		public int showIndentedProgressPercentage(String text, int max)
		{
			return messageWidget.showProgressPercentage(text, max, true);
		}

		/**
		 * Updates the progress of the most recently-started progress bar.
		 *
		 * @param progress the progress value to update the progress bar
		 */
		public void updateProgress(int progress)
		{
			messageWidget.updateProgress(progress, 1);
		}

		/**
		 * Updates the progress of a specific progress bar, using the progress
		 * bar's index.
		 *
		 * @param index    the index of the progress bar to update
		 * @param progress the progress value to update the progress bar
		 */
		public void updateProgress(int index, int progress)
		{
			messageWidget.updateProgress(index, progress);
		}

		/**
		 * Updates the progress count of a specific progress bar, using the progress
		 * bar's index.
		 *
		 * @param index the index of the progress bar to update
		 * @param count the progress count value to update the progress bar
		 */
		public void updateProgressCount(int index, int count)
		{
			messageWidget.updateProgressCount(index, count);
		}

		/**
		 * Shows a blank entry in the display.
		 */
		public void showBlank()
		{
			messageWidget.showBlank();
		}

		/**
		 * Shows a string of divider characters in the display.
		 */
		public void showDivider()
		{
			String line = strings[33];
			messageWidget.showText(line, false);
		}

		/**
		 * Clears the display.
		 */
		public void clear()
		{
			messageWidget.clear();
		}


		/**
		 * Sets the text for the update label.
		 *
		 * @param text the text for the update label
		 */
		public void setUpdateText(String text)
		{
			if (text != null)
			{
				String trimmed = text.trim();
				// If the text is not empty
				if (trimmed.length() != 0)
				{
					updateLabel.setText(trimmed);
				}
			}
		}

		/**
		 * Changes the preferred size of the third certificate expiry display.
		 */
		public void changeThirdCertExpiryDisplaySize()
		{
			getCertPanel().setPreferredSize(new Dimension(20, 40));
		}

		/**
		 * Sets the text for the third certificate expiry label.
		 *
		 * @param text the text for the label
		 */
		public void setThirdCertExpiryText(String text)
		{
			if (text != null)
			{
				String trimmed = text.trim();
				// If the text is not empty
				if (trimmed.length() != 0)
				{
					thirdCertExpiryLabel.setText(trimmed);
				}
			}
		}

		/**
		 * Adds a further third certificate expiry text to the certificate panel.
		 *
		 * @param text the text to add
		 */
		public void addThirdCertExpiryText(String text)
		{
			if (text != null)
			{
				String trimmed = text.trim();
				// If the text is not empty
				if (trimmed.length() != 0)
				{
					JLabel label = new JLabel();
					label.setForeground(Color.red);
					label.setText(trimmed);
					getCertPanel().add(label);
				}
			}
		}

		/**
		 * Updates the bytes sent count with a specified number of bytes.
		 *
		 * @param count the number of bytes to add to the bytes sent count
		 */
		public void updateBytesSent(long count)
		{
			// Update the bytes-sent count
			bytesSent += count;
			bytesSentLabel.setText(strings[27] +
			                       bytesSent);
		}

		/**
		 * Updates the bytes received count with a specified number of bytes.
		 *
		 * @param count the number of bytes to add to the bytes received count
		 */
		public void updateBytesReceived(long count)
		{
			// Update the bytes-received count
			bytesReceived += count;
			bytesReceivedLabel.setText(strings[12] + bytesReceived);
		}

		/**
		 * Updates the download progress percentage for the specified file.
		 *
		 * @param percent
		 * @param filename
		 */
		public void updateDownloadProgress(double percent, String filename)
		{
			String downloadLabelText = "";
			downloadLabelText += strings[64] + filename + strings[62];
			if (percent < 100)
			{
				downloadLabelText += percent + "";
			}
			else
			{
				downloadLabelText += strings[63];
			}
			downloadLabel.setText(downloadLabelText);
		}

		/**
		 * Asks the user to confirm the client shutdown in a yes/no dialog,
		 * returning the option chosen.
		 *
		 * @return the action-code
		 */
		public int confirmClientShutdown()
		{
			return JOptionPane.showConfirmDialog(frame,
			                                     strings[25],
			                                     strings[24],
			                                     JOptionPane.YES_NO_OPTION
			);
		}

		/**
		 * Shows the exit-confirmation dialog.
		 */
		final void confirmExit()
		{
			// If a shutdown is in progress
			if (shuttingDown)
			{
				// Cancel the countdown
				countdownSeconds = 0;
				return;
			}

			// Ask the user if they want to exit the client
			if (JOptionPane.showConfirmDialog(frame,
			                                  strings[1],
			                                  strings[0],
			                                  JOptionPane.YES_NO_OPTION
			) == JOptionPane.YES_OPTION)
			{
				connectionTimerStopped = true;
				// Exit on a separate thread
				new StandardClientUIShutdownThread(this).start();
			}
		}

		/**
		 * Tells if the connection timer has been stopped.
		 *
		 * @return <code>true</code> if the connection timer has stopped running,
		 * otherwise <code>false</code>.
		 */
		public boolean isConnectionTimerStopped()
		{
			return connectionTimerStopped;
		}

		/**
		 * Handles button clicks on the hmi.
		 */
		class ButtonListener
				implements ActionListener
		{
			final ClientUI ui = ClientUI.this;

			private ButtonListener()
			{
			}

			/**
			 * Called with actionPerformed is called on the encapsulated
			 * action-listener's registered components.
			 *
			 * @param e the action event
			 */
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Pass the event to the event source handler
				handleAction(e.getSource());
			}

			/**
			 * Handles an action from the given source.
			 *
			 * @param source the event source (component)
			 */
			void handleAction(Object source)
			{
				//Handle the cancel button.
				if (source == cancelButton)
				{
					// Disable the cancel button
					synchronized (frame.getTreeLock())
					{
						cancelButton.setEnabled(false);
					}
					// Interrupt the client
					client.interrupt();
				}

				// Handle the disconnect button.
				if (source == disconnectButton)
				{
					SwingUtilities.invokeLater(
							new StandardClientUIDisconnectButtonDisabler(this));

					new StandardClientUIBatchProcessingThread(this).start();
				}

				// Handle the auto-scroll check-box.
				if (source == autoscrollCheckBox)
				{
					// Expand or collapse the layout as appropriate
					if (autoscrollCheckBox.isSelected())
					{
						expandLayout();
					}
					else
					{
						collapseLayout();
					}
				}
			}
		}

		/**
		 * The listener we use to update the username label and watch for profile
		 * changes.
		 */
		private class UserListener
				implements SystemProfileListener,
				           UserProfileListener
		{
			private static final String[] userListenerStrings =
			{
					" logged on",
					" - ",
					" users logged on",
					" logged off"
			};

			/**
			 * Invoked when a profile setting is changed. Ignored.
			 */
			public void onProfileChanged(ProfileEvent event)
			{
			}

			/**
			 * Invoked when a user profile is added. Handled.
			 */
			public void onUserProfileAdded(SystemProfileEvent event)
			{
				// Add a profile listener to the new user profile
				event.getUserProfile().addUserProfileListener(this);
			}

			/**
			 * Invoked when a user profile is removed. Handled.
			 */
			public void onUserProfileRemoved(SystemProfileEvent event)
			{
				// Remove a listener from the old user profile
				event.getUserProfile().removeUserProfileListener(this);
			}

			/**
			 * Invoked when a user is logged on. Handled.
			 */
			public void onUserLoggedOn(UserProfileEvent event)
			{
				//Refresh the username.
				refreshUsername();

				String mailbox = DotNetNaming.fromDotNetName(
						((UserProfile) event.getSource()).getMessaging()
						                                 .getMailbox());
				updateNoUserLogonWarning(mailbox + userListenerStrings[0], true);
				if (initTaskIndex > 0)
				{
					updateTask(initTaskIndex, true);
				}
			}

			/**
			 * Invoked when a user is logged off. Handled.
			 */
			public void onUserLoggedOff(UserProfileEvent event)
			{
				// Refresh the username
				refreshUsername();
				// Get the message
				String mailbox = DotNetNaming.fromDotNetName(
						((UserProfile) event.getSource()).getMessaging()
						                                 .getMailbox());
				String message = mailbox + userListenerStrings[3];
				// If this is the last user logged off
				if (SystemProfile.getActiveUserProfiles().length
				    == 0)
				{
					// Flag the no-user-logon warning
					updateNoUserLogonWarning(message, false);
					if (initTaskIndex > 0)
					{
						updateTask(initTaskIndex, false);
					}
				}
				else
				{
					// Display a special warning for the logged-off message
					warningIndex = messageWidget.showWarning(message, false);
				}
			}

			/**
			 * Refreshes the client's username.
			 */
			private void refreshUsername()
			{
				// Get the list of logged on users
				UserProfile[] users = SystemProfile.getActiveUserProfiles();
				// If a single user is logged on
				if (users.length == 1)
				{
					String mailbox = users[0].getMessaging().getMailbox();
					// Display the name and mailbox of that user
					setUsername(users[0].getName()
					            + userListenerStrings[1]
					            + DotNetNaming.fromDotNetName(mailbox) + "");
				}
				// If no user is logged on
				else if (users.length == 0)
				{
					setNoUserLogonWarning(false);
				}
				else
				{
					// Show the number of logged on users
					setUsername("" + users.length + userListenerStrings[2]);
				}
			}
		}

		/**
		 * Implements the connection/status timer thread.
		 */
		private class Timer
				extends Thread
		{
			/**
			 * The label to update with the current status timer.
			 */
			private final JLabel label;

			/**
			 * Set to the timer's start time.
			 */
			private long startTime;

			/**
			 * Set when the timer is running.
			 */
			private volatile boolean running;

			private static final int MILLIS_PER_HOUR = 3600 * 1000;
			private static final int MILLIS_PER_MINUTE = 60 * 1000;
			private static final int MILLIS_PER_SECOND = 1000;

			private static final String[] timerStrings =
			{
					"connection timer",
					"Interrupted while waiting for the timer",
					"Connected for ",
					"Could not update the connection time"
			};

			/**
			 * Creates a new timer.
			 *
			 * @param label the label to update with the timer.
			 */
			public Timer(JLabel label)
			{
				super(timerStrings[0]);
				this.label = label;
			}

			/**
			 * Starts the timer.
			 */
			public synchronized void startTimer()
			{
				// If the timer is already running
				if (running)
				{
					return;
				}
				running = true;
				startTime = System.currentTimeMillis();
				this.start();
			}

			/**
			 * Stops the timer.
			 */
			public synchronized void stopTimer()
			{
				// If the timer is not running
				if (!running)
				{
					return;
				}
				try
				{
					running = false;
					interrupt();
				}
				catch (Exception e)
				{
					if (Debug.isDebugMode(this))
					{
						Debug.debug(timerStrings[1], e);
					}
				}
			}

			/**
			 * The timer/update thread.
			 */
			@Override
			public void run()
			{
				while (running)
				{
					try
					{
						label.setText(timerStrings[2]
						              + formatElapsed()
						);
						sleep(1000);
					}
					catch (Throwable e)
					{
						if (Debug.isDebugMode(this))
						{
							Debug.debug(timerStrings[3], e);
						}
					}
				}
			}

			/**
			 * Formats the elapsed time string.
			 *
			 * @return the elapsed time string
			 */
			private String formatElapsed()
			{
				String s = "";
				long elapsed = System.currentTimeMillis()
				               - startTime;

				// Append the hours part
				long hours = elapsed / MILLIS_PER_HOUR;
				s += hours + ":";
				elapsed %= MILLIS_PER_HOUR;

				// Append the minutes part
				long minutes = elapsed / MILLIS_PER_MINUTE;
				s += (minutes < 10 ? "0" + minutes : "" + minutes);
				elapsed %= MILLIS_PER_MINUTE;

				// Append the seconds part
				long seconds = elapsed / MILLIS_PER_SECOND;
				s += (seconds < 10 ? ":0" + seconds : ":" + seconds);

				return s;
			}

		}
	}
}
