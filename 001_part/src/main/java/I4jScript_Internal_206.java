/**
 * Screen condition that is true exactly when the installer runs in console mode. evaluate casts
 * parameter 0 to the context and parameter 1 to the screen, then wraps the boolean eval returns.
 */
public class I4jScript_Internal_206 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen component) throws Exception {
     // Start of scriptCode
    return context.isConsole();
    // End of scriptCode
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) parameters[0], (com.install4j.api.screens.InstallerScreen) parameters[1]));
    }
}
