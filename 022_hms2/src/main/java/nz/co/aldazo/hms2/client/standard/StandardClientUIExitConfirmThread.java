package nz.co.aldazo.hms2.client.standard;

import javax.swing.JOptionPane;

/**
 * Inner class implementation for this particular closing operation.
 */
class StandardClientUIExitConfirmThread extends Thread {

   /**
    * Reference to the enclosing adapter.
    */
   final StandardClientUIWindowClosingAdapter adapter;

   /**
    * Construct an instance of this inner class.
    *
    * @param adapter
    * Reference to the enclosing adapter.
    * @param name
    * Name of the thread.
    */
   StandardClientUIExitConfirmThread(StandardClientUIWindowClosingAdapter adapter, String name) {
      super(name);
      this.adapter = adapter;
   }

   /**
    * Run the thread.
    */
   @Override
   public void run() {

      //
      // If we're already shutting down, end the countdown instead of confirming.
      //
      if (adapter.ui.shuttingDown) {
         adapter.ui.countdownSeconds = 0;
         if (AbstractClient.debug == 0) {
            return;
         }
      }

      //
      // Confirm that we want to shutdown the client.
      //
      if (JOptionPane.showConfirmDialog(
            adapter.ui.frame,
            decodedStrings[0],
            decodedStrings[1],
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

         //
         // Shutdown the client.
         //
         adapter.ui.client.shutdown();
      }
   }

   private static final String[] decodedStrings;

   static {
      decodedStrings = new String[] { "Do you want to exit the HMS client?", "Exit" };
   }
}
