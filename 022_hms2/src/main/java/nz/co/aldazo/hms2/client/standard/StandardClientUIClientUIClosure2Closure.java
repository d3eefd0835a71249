package nz.co.aldazo.hms2.client.standard;

import javax.swing.JOptionPane;

/**
 * Inner class implementation for this particular closing operation.
 */
class StandardClientUIClientUIClosure2Closure extends Thread {

   /**
    * Reference to the enclosing adapter.
    */
   final StandardClientUIClientUIClosure2 adapter;

   /**
    * Construct an instance of this inner class.
    *
    * @param adapter
    * Reference to the enclosing adapter.
    * @param name
    * Name of the thread.
    */
   StandardClientUIClientUIClosure2Closure(StandardClientUIClientUIClosure2 adapter, String name) {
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

   private static final String obfuscatedData = "";

   static {
      int crc = 0;
      //
      // Decode the obfuscated string data into the lookup table.
      //
      int index = 0;
      String[] decodedValues = new String[2];
      int currentIndex = -1;
      String data = obfuscatedData;
      endLoop:
      while (true) {
         int deobfuscatedLength = currentIndex;
         //
         // Convert string to character array.
         //
         char[] obfuscated = data.toCharArray();

         for (int position = 0, l = obfuscated.length; position < l; position++) {
            switch (position % 5) {
               case 0:
                  crc = 95;
                  break;
               case 1:
                  crc = 95;
                  break;
               case 2:
                  crc = 92;
                  break;
               case 3:
                  crc = 18;
                  break;
               default:
                  crc = 83;
                  break;
            }
            //
            // XOR each character with its key.
            //
            obfuscated[position] = (char) (obfuscated[position] ^ crc);
         }
            //
            // Generate valid result for this string.
            //
         String deobfuscatedString =
               new String(obfuscated).intern();

         //
         // Assign result to lookup table.
         //
         switch (deobfuscatedLength) {
            case 0:
               decodedValues[index] = deobfuscatedString;
               break endLoop;
            default:
               decodedValues[index] = deobfuscatedString;
               //
               // String loop.  Assign next string to deobfuscate.
               //
               index++;
               data = "";
               currentIndex = 0;
               break;
         }
      }
      decodedStrings = decodedValues;
   }
}
