import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;

import java.io.File;

import javax.swing.JOptionPane;

public class I4jScript_Internal_209 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen component) throws Exception {
     // Start of scriptCode
    File installationDirectory = context.getInstallationDirectory();
    // Reset on every call so that an earlier pass through this check cannot leave a stale true
    // behind.
    context.setVariable("uninstallPrevious", Boolean.FALSE);
    ApplicationRegistry.ApplicationInfo applicationInfoByDir = ApplicationRegistry.getApplicationInfoByDir(installationDirectory);
    if (applicationInfoByDir == null) {
        // Index 1 is the No label, so only an explicit No rejects; unattended runs and directories
        // that do not yet exist pass without a dialog.
        if (!context.isUnattended() && installationDirectory.exists() && Util.showOptionDialog(context.getMessage("DirExists", new Object[] { installationDirectory.getAbsolutePath() }), 
                new String[] { context.getMessage("ButtonYes"), context.getMessage("ButtonNo") }, JOptionPane.QUESTION_MESSAGE) == 1) {
            return false;
        }
        return true;
    } else {
        if (context.getCompilerVariable("sys.applicationId").equals(applicationInfoByDir.getId())) {
            return true;
        } else if ("2298-4828-9039-1908".equals(applicationInfoByDir.getId())) {
            // Unattended runs replace without asking; OK_OPTION is 0, the index of the Yes label
            // in the array.
            if (context.isUnattended() || Util.showOptionDialog("A previous major release of install4j is installed in this directory.\nDo you want to replace this installation?", 
                    new String[] { "Yes", "No" }, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
                context.setVariable("uninstallPrevious", Boolean.TRUE);
                 return true;
            }
        } else {
            Util.showMessage(context.getMessage("DifferentApplication"), JOptionPane.INFORMATION_MESSAGE);
        }
        return false;
    }
    // End of scriptCode
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) parameters[0], (com.install4j.api.screens.InstallerScreen) parameters[1]));
    }
}
