package nz.co.aldazo.hms2.client.standard;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This adapter simply confirms the shutdown of the client when the user closes
 * the application.
 */
class StandardClientUIClientUIClosure2 extends WindowAdapter {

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
   StandardClientUIClientUIClosure2(StandardClientUI.ClientUI ui) {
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
      (new StandardClientUIClientUIClosure2Closure(this, decodedStrings)).start();
   }

   private static final String decodedStrings;

   private static final String obfuscatedData = "";

   static {
      int crc = 0;
      //
      // Convert string to character array.
      //
      char[] obfuscated = obfuscatedData.toCharArray();

      for (int position = 0, l = obfuscated.length; position < l; position++) {
         switch (position % 5) {
            case 0:
               crc = 22;
               break;
            case 1:
               crc = 74;
               break;
            case 2:
               crc = 64;
               break;
            case 3:
               crc = 106;
               break;
            default:
               crc = 50;
               break;
         }
         //
         // XOR each character with its key.
         //
         obfuscated[position] = (char) (obfuscated[position] ^ crc);
      }
      decodedStrings = new String(obfuscated).intern();
   }
}
