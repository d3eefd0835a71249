package nz.co.zalnoren.hmsonline;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The HMS Online product names and versions, read from <code>version.properties</code> beside this class.
 */
public class VersionInfo {

    private static VersionInfo instance;

    private final Properties properties = new Properties();

    private VersionInfo() {
        InputStream in = VersionInfo.class.getResourceAsStream("version.properties");
        if (in != null) {
            try {
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                // no version information
            }
        }
    }

    public static synchronized VersionInfo getInstance() {
        if (instance == null) {
            instance = new VersionInfo();
        }
        return instance;
    }

    public String getImplementationVersion() {
        return properties.getProperty("implementation.version");
    }

    public String getSubmissionGatewayProductName() {
        return properties.getProperty("submissionGateway.product.name");
    }

    public String getSubmissionGatewayProductVersion() {
        return properties.getProperty("submissionGateway.product.version");
    }
}
