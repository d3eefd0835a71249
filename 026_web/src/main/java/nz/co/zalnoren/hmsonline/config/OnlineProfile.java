package nz.co.zalnoren.hmsonline.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The HMS Online settings, kept in <code>conf/online.profile</code> below the HMS Online base.
 */
public class OnlineProfile {

    private static final Log LOG = LogFactory.getLog(OnlineProfile.class);

    private static OnlineProfile instance;

    private final File file;

    private final Properties settings = new Properties();

    private OnlineProfile(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    settings.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                LOG.error("Unable to read the online profile " + file, ex);
            }
        }
    }

    public static synchronized OnlineProfile getInstance() {
        if (instance == null) {
            instance = new OnlineProfile(new File(Environment.resolvePath("conf", "online.profile")));
        }
        return instance;
    }

    public String getProfileSetting(String name) {
        return settings.getProperty(name);
    }

    /** @return the settings of the names that are set, all of them for {@link ProfileConstants#ALL_SETTINGS}. */
    public Properties getProfileSettings(String[] names) {
        return UserProfile.select(settings, names);
    }

    public void setProfileSetting(String name, String value) {
        settings.setProperty(name, value);
    }

    public synchronized void save() throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            settings.store(out, "HMS Online settings");
        } finally {
            out.close();
        }
    }
}
