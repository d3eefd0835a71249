package nz.co.zalnoren.hmsonline.startup;

import java.io.File;

/**
 * The directories of an HMS Online installation: the HMS Online base (its settings,
 * web applications and WSDL files) and the home of the HMS client it runs.
 * Set by the launcher; the system properties <code>hmsonline.base</code> and
 * <code>hms.home</code> give the defaults.
 */
public class Environment {

    private static String hmsonlineBase = System.getProperty("hmsonline.base", System.getProperty("user.dir"));

    private static String hmsHome = System.getProperty("hms.home", hmsonlineBase);

    public static String getHmsonlineBase() {
        return hmsonlineBase;
    }

    public static void setHmsonlineBase(String base) {
        hmsonlineBase = new File(base).getAbsolutePath();
    }

    public static String getHmsHome() {
        return hmsHome;
    }

    public static void setHmsHome(String home) {
        hmsHome = new File(home).getAbsolutePath();
    }

    /**
     * @param directory a directory below the HMS Online base.
     * @param fileName  a file in that directory.
     * @return the full path of the file.
     */
    public static String resolvePath(String directory, String fileName) {
        return new File(new File(hmsonlineBase, directory), fileName).getPath();
    }
}
