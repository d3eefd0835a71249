package nz.co.aldazo.hms2.client.standard;

import nz.co.aldazo.hms2.client.Client;

/**
 * Performs batch processing on a separate thread.
 */
class StandardClientUIBatchProcessingThread extends Thread {

   final StandardClientUI.ClientUI.ButtonListener listener;

   /**
    * Construct an instance of this inner class.
    */
   StandardClientUIBatchProcessingThread(StandardClientUI.ClientUI.ButtonListener listener) {
      super();
      this.listener = listener;
   }

   /**
    * Run the thread.
    */
   @Override
   public void run() {
      //
      // Perform batch processing.
      //
      listener.ui.client.performBatchOperation(Client.Operation.PERFORM_BATCH_PROCESSING);
   }
}
