package nz.co.zalnoren.hmsonline.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nz.co.zalnoren.hmsonline.startup.Environment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The settings of the services HMS Online relays to (the Quantum forms server, HealthPAC),
 * kept in <code>conf/quantum.properties</code> below the HMS Online base.
 */
public class QuantumConfig {

    private static final Log LOG = LogFactory.getLog(QuantumConfig.class);

    private static QuantumConfig instance;

    private final Properties settings = new Properties();

    private QuantumConfig(File file) {
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    settings.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                LOG.error("Unable to read the Quantum settings " + file, ex);
            }
        }
    }

    public static synchronized QuantumConfig getInstance() {
        if (instance == null) {
            instance = new QuantumConfig(new File(Environment.resolvePath("conf", "quantum.properties")));
        }
        return instance;
    }

    public FormsCarrierSettings getFormsSettings() {
        return new FormsCarrierSettings(settings);
    }

    public HealthPacAgentSettings getHealthPacAgentSettings() {
        return new HealthPacAgentSettings(settings);
    }

    public RequestComposerSettings getRequestComposerSettings() {
        return new RequestComposerSettings(settings);
    }

    static int getInt(Properties settings, String name, int defaultValue) {
        String value = settings.getProperty(name);
        return value == null || value.trim().length() == 0 ? defaultValue : Integer.parseInt(value.trim());
    }

    static boolean getBoolean(Properties settings, String name, boolean defaultValue) {
        String value = settings.getProperty(name);
        return value == null || value.trim().length() == 0 ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }
}
