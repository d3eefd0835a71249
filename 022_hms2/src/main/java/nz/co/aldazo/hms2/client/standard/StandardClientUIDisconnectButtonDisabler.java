package nz.co.aldazo.hms2.client.standard;

/**
 * Runnable that disables the disconnect button.
 */
class StandardClientUIDisconnectButtonDisabler implements Runnable {

   final StandardClientUI.ClientUI.ButtonListener listener;

   StandardClientUIDisconnectButtonDisabler(StandardClientUI.ClientUI.ButtonListener listener) {

      this.listener = listener;
   }

   /**
    * Run the task.
    */
   @Override
   public void run() {

      //
      // Disable the disconnect button.
      //
      listener.ui.disconnectButton.setEnabled(false);
   }
}
