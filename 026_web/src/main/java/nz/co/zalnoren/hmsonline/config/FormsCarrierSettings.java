package nz.co.zalnoren.hmsonline.config;

import java.util.Properties;

/**
 * The settings of the forms carrier: the Quantum forms server, its connection and the forms it takes.
 */
public class FormsCarrierSettings {

    private final Properties settings;

    FormsCarrierSettings(Properties settings) {
        this.settings = settings;
    }

    public String getQuantumServerBaseURL() {
        return settings.getProperty("forms.server.baseURL");
    }

    public String getProxyHost() {
        return settings.getProperty("forms.proxy.host");
    }

    public int getProxyPort() {
        return QuantumConfig.getInt(settings, "forms.proxy.port", 0);
    }

    public String getProxyUserName() {
        return settings.getProperty("forms.proxy.username");
    }

    public String getProxyPassword() {
        return settings.getProperty("forms.proxy.password");
    }

    public int getConnectionTimeout() {
        return QuantumConfig.getInt(settings, "forms.connection.timeout", 60000);
    }

    public int getSoTimeout() {
        return QuantumConfig.getInt(settings, "forms.so.timeout", 60000);
    }

    public int getConnectionPoolTimeout() {
        return QuantumConfig.getInt(settings, "forms.connectionpool.timeout", 60000);
    }

    public int getMaxConnectionPerHost() {
        return QuantumConfig.getInt(settings, "forms.maxconnectionperhost", 10);
    }

    public boolean getVerifyHostname() {
        return QuantumConfig.getBoolean(settings, "forms.verifyhostname", true);
    }

    public int getMaxMessageSize() {
        return QuantumConfig.getInt(settings, "forms.maxmessagesize", 2 * 1024 * 1024);
    }

    /**
     * @return the request path of a form on the Quantum server:
     *         setting <code>forms.requestpath.&lt;application&gt;.&lt;version&gt;.&lt;event&gt;</code>.
     */
    public String getFormsRequestPath(String application, String version, String event) {
        return settings.getProperty("forms.requestpath." + application + "." + version + "." + event);
    }

    /**
     * @return whether a form is validated before it is sent:
     *         setting <code>forms.requirevalidation.&lt;application&gt;.&lt;version&gt;.&lt;form&gt;</code>.
     */
    public boolean getRequireValidation(String application, String version, String formName) {
        return QuantumConfig.getBoolean(settings,
                "forms.requirevalidation." + application + "." + version + "." + formName, false);
    }
}
