/*
 * Routes menu selections by checking the event source's identity against the exit and logon items
 * on the UI and the licence, about and help items passed in. The dialogs and the help frame are
 * created on first request and stored on the UI, so later selections reuse them. Each branch
 * returns once handled unless AbstractClient.debug is nonzero, in which case the later checks also
 * run.
 */
package nz.co.aldazo.hms2.client.standard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.tool.AboutDialog;
import nz.co.aldazo.hms2.tool.HelpFrame;
import nz.co.aldazo.hms2.tool.LicenceDialog;

/**
 * Actionlistener for the menu items.
 */
class StandardClientUIMenuListener implements ActionListener {

   /**
    * Compared by reference with the event source, so these must be the same instances that were
    * added to the menu.
    */
   final JMenuItem licenceMenuItem;
   final JMenuItem aboutMenuItem;
   final JMenuItem helpMenuItem;
   final StandardClientUI.ClientUI ui;

   StandardClientUIMenuListener(
      StandardClientUI.ClientUI ui, JMenuItem licenceMenuItem,
      JMenuItem aboutMenuItem, JMenuItem helpMenuItem) {
      this.ui = ui;
      this.licenceMenuItem = licenceMenuItem;
      this.aboutMenuItem = aboutMenuItem;
      this.helpMenuItem = helpMenuItem;
   }

   /**
    * Implementation for menu item selection.
    *
    * @param event
    * Actionevent triggered by user selection of a menu item.
    */
   @Override
   public void actionPerformed(ActionEvent event) {

      // Read once so that every branch sees the same debug value during this event.
      int debug = AbstractClient.debug;
      Object eventSource = event.getSource();

      //
      // Check for an exit event.
      //
      if (eventSource == ui.exitMenuItem) {
         ui.confirmExit();
         if (debug == 0) {
            return;
         }
      }

      //
      // Check for logon request.
      //
      if (eventSource == ui.logonMenuItem) {
         UserProfile[] activeUserProfiles = SystemProfile.getActiveUserProfiles();
         // The boolean passed to logon is true only when the active profile array is non-null and
         // has at least one entry.
         if(activeUserProfiles != null && activeUserProfiles.length != 0)
            ui.logonHandler.logon(ui.compact,true);
         else
         {
            ui.logonHandler.logon(ui.compact,false);
            if(debug != 0)
               ui.logonHandler.logon(ui.compact,true);
         }
         if (debug == 0) {
            return;
         }
      }

      //
      // Check for a licence dialog request.
      //
      if (eventSource == licenceMenuItem) {
         // The dialog is created lazily, owned by the UI frame, and cached on the UI for reuse.
         if (ui.licenceDialog == null) {
            ui.licenceDialog = new LicenceDialog(ui.frame);
         }
         ui.licenceDialog.setVisible(true);
         if (debug == 0) {
            return;
         }
      }

      //
      // Check for an about dialog request.
      //
      if (eventSource == aboutMenuItem) {
         if (ui.aboutDialog == null) {
            ui.aboutDialog = new AboutDialog(ui.frame);
         }
         ui.aboutDialog.setVisible(true);
         if (debug == 0) {
            return;
         }
      }

      //
      // Check for a help request.
      //
      if (eventSource == helpMenuItem) {
         if (ui.helpFrame == null) {
            // Unlike the two dialogs, the help frame is built without the UI frame as its owner.
            ui.helpFrame = new HelpFrame();
         }
         ui.helpFrame.setVisible(true);
         return;
      }
   }
}
