/**
 * File filter for an uninstall action: eval returns false only for a file whose name is exactly
 * jres, compared case-sensitively, and true for every other file. evaluate takes the file from
 * parameter index 2.
 */
public class I4jScript_Internal_229 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1;

    private boolean eval(com.install4j.api.context.UninstallerContext context, com.install4j.api.actions.UninstallAction component, java.io.File file) throws Exception {
     // Start of scriptCode
    return !file.getName().equals("jres");
    // End of scriptCode
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) parameters[0], (com.install4j.api.actions.UninstallAction) parameters[1], (java.io.File) parameters[2]));
    }
}
