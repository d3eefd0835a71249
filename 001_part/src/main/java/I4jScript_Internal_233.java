/**
 * Context-only condition that is true when the installer variable updateDescriptorEntry holds any
 * non-null value. Its type is not checked, so any object stored there counts as present.
 */
public class I4jScript_Internal_233 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1;

    private boolean eval(com.install4j.api.context.InstallerContext context) throws Exception {
     // Start of scriptCode
    Object updateDescriptorEntry = context.getVariable("updateDescriptorEntry");

    if (updateDescriptorEntry != null) {
        return true;
    }
    return false;
    // End of scriptCode
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) parameters[0]));
    }
}
