package nz.co.aldazo.hms2.client.standard;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This adapter simply confirms the shutdown of the client when the user closes
 * the application.
 */
class StandardClientUIWindowClosingAdapter extends WindowAdapter {

   /**
    * Reference to the enclosing ClientUI.
    */
   final StandardClientUI.ClientUI ui;

   /**
    * Construct an instance of this inner class.
    *
    * @param ui
    * Reference to the enclosing ClientUI.
    */
   StandardClientUIWindowClosingAdapter(StandardClientUI.ClientUI ui) {
      super();
      this.ui = ui;
   }

   /**
    * Action method triggered when user closes the application.
    *
    * @param e
    * The window closing event.
    */
   @Override
   public void windowClosing(WindowEvent e) {

      //
      // Confirm and shutdown the client on a separate thread.
      //
      (new StandardClientUIExitConfirmThread(this, decodedStrings)).start();
   }

   private static final String decodedStrings;

   static {
      decodedStrings = "window closing";
   }
}
