/**
 * Uninstall-action condition that is true only when removeJres is true and the uninstall is not
 * part of an upgrade; during an upgrade it returns false whatever removeJres holds. evaluate casts
 * the uninstaller context and action.
 */
public class I4jScript_Internal_227 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1;

    private boolean eval(com.install4j.api.context.UninstallerContext context, com.install4j.api.actions.UninstallAction component) throws Exception {
     // Start of scriptCode
    if (context.getBooleanVariable("removeJres") && !context.isUninstallForUpgrade()) {
        return true;
    }
    return false;
    // End of scriptCode
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) parameters[0], (com.install4j.api.actions.UninstallAction) parameters[1]));
    }
}
