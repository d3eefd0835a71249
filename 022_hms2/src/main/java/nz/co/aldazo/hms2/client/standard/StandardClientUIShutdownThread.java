package nz.co.aldazo.hms2.client.standard;

/**
 * Seperate implementation for thread to disconnect from HMS.
 */
class StandardClientUIShutdownThread extends Thread {

   final StandardClientUI.ClientUI ui;

   StandardClientUIShutdownThread(StandardClientUI.ClientUI ui) {

      super();
      this.ui = ui;
   }

   /**
    * Run the thread.
    */
   @Override
   public void run() {

      //
      // Disable and hide the disconnect button.
      //
      ui.disconnectButton.setEnabled(false);
      ui.disconnectButton.setVisible(false);

      //
      // Shutdown the client.
      //
      ui.client.shutdown();
   }
}
