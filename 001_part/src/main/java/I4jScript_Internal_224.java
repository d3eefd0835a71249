import java.io.File;

public class I4jScript_Internal_224 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction component) throws Exception {
     // Start of scriptCode
    context.addToClassPath(new File(context.getContentDirectory(), "bin/install4j.jar"));
    // add all .jar files from the lib directory
    File[] files = new File(context.getContentDirectory(), "lib").listFiles();
    if (files != null) {
        for (File file : files) {
            if (file.getName().endsWith(".jar")) {
                context.addToClassPath(file);
            }
        }
    }    
    // force loading of all screens, including those hidden by dependencies
    context.initializeLazilyCreatedScreens();
    return true;
    // End of scriptCode
    }

    protected Object evaluate(Object[] parameters) throws Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) parameters[0], (com.install4j.api.actions.InstallAction) parameters[1]));
    }
}
