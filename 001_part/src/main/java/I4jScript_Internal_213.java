/*
 * Form-component condition that is true only on a Windows version older than Windows 7. It returns
 * false on Windows 7 or later and on any other platform. evaluate casts all four parameters, but
 * eval ignores them.
 */
import com.install4j.api.Util;

public class I4jScript_Internal_213 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.formcomponents.FormComponent component, com.install4j.api.formcomponents.FormEnvironment formEnvironment, javax.swing.JCheckBox jCheckBox) throws Exception {
     // Start of scriptCode
    if (Util.isWindows() && !Util.isAtLeastWindows7()) {
        return true;
    }
    return false;
    // End of scriptCode
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) parameters[0], (com.install4j.api.formcomponents.FormComponent) parameters[1], (com.install4j.api.formcomponents.FormEnvironment) parameters[2], (javax.swing.JCheckBox) parameters[3]));
    }
}
