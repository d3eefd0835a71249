package nz.co.zalnoren.hmsonline.config;

import java.util.Properties;

/**
 * The settings of the HealthPAC delivery agent: the HealthPAC web services and the key stores for them.
 */
public class HealthPacAgentSettings {

    private final Properties settings;

    HealthPacAgentSettings(Properties settings) {
        this.settings = settings;
    }

    public String getScheme() {
        return settings.getProperty("hpac.scheme", "https");
    }

    public String getHost() {
        return settings.getProperty("hpac.host");
    }

    public int getPort() {
        return QuantumConfig.getInt(settings, "hpac.port", 443);
    }

    public String getProxyHost() {
        return settings.getProperty("hpac.proxy.host");
    }

    public int getProxyPort() {
        return QuantumConfig.getInt(settings, "hpac.proxy.port", 0);
    }

    public String getProxyUserName() {
        return settings.getProperty("hpac.proxy.username");
    }

    public String getProxyPassword() {
        return settings.getProperty("hpac.proxy.password");
    }

    public int getConnectionTimeout() {
        return QuantumConfig.getInt(settings, "hpac.connection.timeout", 60000);
    }

    public int getSoTimeout() {
        return QuantumConfig.getInt(settings, "hpac.so.timeout", 60000);
    }

    public String getKeystoreFile() {
        return settings.getProperty("hpac.keystore.file");
    }

    public String getKeystorePass() {
        return settings.getProperty("hpac.keystore.pass");
    }

    public String getTrustStoreFile() {
        return settings.getProperty("hpac.truststore.file");
    }

    public String getTrustStorePass() {
        return settings.getProperty("hpac.truststore.pass");
    }

    public String getApplicationWSRequestPath() {
        return settings.getProperty("hpac.application.requestpath");
    }

    public String getEnquiryWSRequestPath() {
        return settings.getProperty("hpac.enquiry.requestpath");
    }
}
