/*
 * Ties client update events to the user interface and to application shutdown through one shared
 * instance. That instance registers itself as a shutdown listener and an update listener when it
 * is first created. The update callbacks set the updateAvailable and updateFinished flags, which
 * onShutdown later reads. In unattended modes, or when a system property is set, an available
 * update runs on a background thread and no dialogs appear. Otherwise a non-modal wait dialog
 * shows while the update runs and a modal result dialog shows when it ends.
 */
package nz.co.aldazo.hms2.client.standard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nz.co.aldazo.hms2.ShutdownEvent;
import nz.co.aldazo.hms2.ShutdownListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.update.UpdateEvent;
import nz.co.aldazo.hms2.client.update.UpdateListener;
import nz.co.aldazo.hms2.client.update.UpdateManager;
import nz.co.aldazo.hms2.gui.DialogOwner;

public final class ClientUpdater
  implements ShutdownListener, UpdateListener {
  private static final String[] strings;

  static {
    // Entry 0 names a system property read with Boolean.getBoolean, entry 5 names the update
    // thread, and entries 2 and 9 are BorderLayout constraint names.
    strings = new String[] { "hms.update.unattended", "HMS update", "Center", "HMS update", "Updating HMS, please wait...", "update", "HMS was updated", "OK", "The update failed", "South" };
  }

  private ClientUpdater() {

  }

  public static void initialize()
  {
    getInstance();
  }

  public static ClientUpdater getInstance()
  {
    // Registration with both listener sources happens only when the instance is created, so each
    // source receives this listener once.
    if(instance == null)
    {
      instance = new ClientUpdater();
      SystemProfile.addShutdownListener(instance);
      UpdateManager.addUpdateListener(instance);
    }
    return instance;
  }

  public void onShutdown(ShutdownEvent event)
  {
    int flag = AbstractClient.controlFlag;
    // Shutdown is held back only when an update was announced; in attended mode this call also
    // starts the update itself.
    if(updateAvailable)
    {
      StandardClient client = (StandardClient)SystemProfile.getApplication();
      if(client.getMode() == nz.co.aldazo.hms2.client.Client.Mode.ATTENDED)
        UpdateManager.update();
      do
      {
        // Each pass checks updateFinished and then waits up to 5 seconds on the class monitor. The
        // loop repeats while the control flag copied at entry is zero; otherwise it stops after a
        // single wait.
        if(updateFinished)
          return;
        synchronized(ClientUpdater.class)
        {
          try
          {
            ClientUpdater.class.wait(5000L);
          }
          catch(Exception exception) { }
        }
      } while(flag == 0);
    }
  }

  public void onUpdateAvailable(UpdateEvent event)
  {
    // Set before the option check, so onShutdown still sees the pending update when an option-3
    // event skips the rest of this method.
    updateAvailable = true;
    if(event.getUpdateOption() == 3)
      return;
    nz.co.aldazo.hms2.client.Client.Mode mode = ((StandardClient)SystemProfile.getApplication()).getMode();
    // Unattended is true when the system property is true or the mode is UNATTENDED or
    // UNATTENDED_AUTO_STARTUP; the next two callbacks repeat this test to suppress their dialogs.
    if(Boolean.getBoolean(strings[0]) || mode == nz.co.aldazo.hms2.client.Client.Mode.UNATTENDED || mode == nz.co.aldazo.hms2.client.Client.Mode.UNATTENDED_AUTO_STARTUP)
    {
      // The update runs off the event thread, and logSession is called only after update returns.
      Thread t = new Thread(strings[5]) {

        @Override
        public void run()
        {
          UpdateManager.update();
          ((StandardClient)SystemProfile.getApplication()).logSession();
        }
      };
      t.start();
    }
  }

  public void onUpdateStarting(UpdateEvent event)
  {
    if(event.getUpdateOption() == 3)
      return;
    nz.co.aldazo.hms2.client.Client.Mode mode = ((StandardClient)SystemProfile.getApplication()).getMode();
    if(Boolean.getBoolean(strings[0]) || mode == nz.co.aldazo.hms2.client.Client.Mode.UNATTENDED || mode == nz.co.aldazo.hms2.client.Client.Mode.UNATTENDED_AUTO_STARTUP)
    {
      return;
    } else
    {
      // The wait dialog is non-modal, so setVisible returns and the update callback can continue.
      progressDialog = createWaitDialog();
      centerDialog(progressDialog);
      progressDialog.setVisible(true);
      return;
    }
  }

  public void onUpdateFinished(UpdateEvent event)
  {
    // Set first, so a shutdown waiting in onShutdown stops waiting even for an option-3 event.
    updateFinished = true;
    if(event.getUpdateOption() == 3)
      return;
    nz.co.aldazo.hms2.client.Client.Mode mode = ((StandardClient)SystemProfile.getApplication()).getMode();
    if(Boolean.getBoolean(strings[0]) || mode == nz.co.aldazo.hms2.client.Client.Mode.UNATTENDED || mode == nz.co.aldazo.hms2.client.Client.Mode.UNATTENDED_AUTO_STARTUP)
    {
      return;
    } else
    {
      if(progressDialog != null)
      {
        progressDialog.setVisible(false);
        progressDialog.dispose();
        progressDialog = null;
      }
      JDialog dialog = createFinishedDialog(event.getState());
      centerDialog(dialog);
      // The result dialog is modal, so this call blocks until the dialog is closed.
      dialog.setVisible(true);
      return;
    }
  }

  private JDialog createWaitDialog()
  {
    JDialog dialog = new JDialog(new DialogOwner(strings[1]), strings[3], false);
    JPanel panel = new JPanel(new BorderLayout(5, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
    dialog.setContentPane(panel);
    JLabel label = new JLabel(strings[4], 0);
    panel.add(label, strings[2]);
    // 0 is DO_NOTHING_ON_CLOSE, so the user cannot close the wait dialog while the update runs.
    dialog.setDefaultCloseOperation(0);
    return dialog;
  }

  private JDialog createFinishedDialog(int state)
  {
    JDialog dialog = new JDialog(new DialogOwner(strings[1]), strings[3], true);
    JPanel panel = new JPanel(new BorderLayout(5, 20));
    panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 10, 30));
    dialog.setContentPane(panel);
    JLabel label;
    // State 6 or 8 shows the "HMS was updated" text; any other state shows "The update failed".
    if(state == 6 || state == 8)
      label = new JLabel(strings[6], 0);
    else
      label = new JLabel(strings[8], 0);
    panel.add(label, strings[2]);
    JButton button = new JButton(strings[7]);
    button.addActionListener(new ClientUpdaterDialogCloser(this, dialog));
    JPanel bottom = new JPanel(new FlowLayout(1));
    bottom.add(button);
    panel.add(bottom, strings[9]);
    return dialog;
  }

  private void centerDialog(JDialog dialog)
  {
    // Packing first makes getSize return the laid-out size; for a 400x150 dialog on a 1920x1080
    // screen, x is 760 and y is 465.
    dialog.pack();
    Dimension d = dialog.getSize();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (screenSize.width - d.width) / 2;
    int y = (screenSize.height - d.height) / 2;
    dialog.setLocation(x, y);
  }

  private static ClientUpdater instance;
  /**
   * Non-null only between onUpdateStarting and onUpdateFinished in attended mode.
   */
  private JDialog progressDialog;
  private boolean updateAvailable;
  private boolean updateFinished;
}
