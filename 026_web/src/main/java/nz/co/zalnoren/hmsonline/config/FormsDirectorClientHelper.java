package nz.co.zalnoren.hmsonline.config;

import java.io.File;

import net.zalnoren.profile.client.ProfileNotFoundException;
import nz.co.zalnoren.hmsonline.startup.Environment;

/**
 * What the Forms Director's clients of the Quantum server take from the online profile: the TLS cipher suites
 * they may use (<code>formsdirector.client.ciphers</code>, separated by ","; none set: the JDK's defaults).
 */
public class FormsDirectorClientHelper {

    private static final FormsDirectorClientHelper INSTANCE = new FormsDirectorClientHelper();

    public static FormsDirectorClientHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @return the cipher suites, or null for the defaults.
     * @throws ProfileNotFoundException if there is no online profile.
     */
    public String[] getCiphers() throws ProfileNotFoundException {
        File file = new File(Environment.resolvePath("conf", "online.profile"));
        if (!file.isFile()) {
            throw new ProfileNotFoundException("The online profile " + file + " does not exist.");
        }
        String value = OnlineProfile.getInstance().getProfileSetting("formsdirector.client.ciphers");
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String[] ciphers = value.split(",");
        for (int i = 0; i < ciphers.length; i++) {
            ciphers[i] = ciphers[i].trim();
        }
        return ciphers;
    }
}
