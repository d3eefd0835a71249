package nz.co.zalnoren.hmsonline.config;

import java.io.File;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.zalnoren.hmsonline.startup.Environment;

/**
 * The settings of the HealthPAC request composer: request templates, WS-Security and tracking.
 */
public class RequestComposerSettings {

    private final Properties settings;

    RequestComposerSettings(Properties settings) {
        this.settings = settings;
    }

    public String getApplicationTemplate() {
        return template("hpac.template.application");
    }

    public String getEnquiryHistoryTemplate() {
        return template("hpac.template.enquiryHistory");
    }

    public String getEnquiryReminderTemplate() {
        return template("hpac.template.enquiryReminder");
    }

    /** A template is absolute or below the HMS Online base, where conf/hpac ships. */
    private String template(String name) {
        String path = settings.getProperty(name);
        return path == null ? null : FileUtils.getFixedPath(new File(Environment.getHmsonlineBase()), path).getPath();
    }

    public boolean getSignRequired() {
        return QuantumConfig.getBoolean(settings, "hpac.sign.required", true);
    }

    public boolean getEncryptRequired() {
        return QuantumConfig.getBoolean(settings, "hpac.encrypt.required", false);
    }

    public String getHpacCertificateAlias() {
        return settings.getProperty("hpac.certificate.alias");
    }

    /** @return 0 for no tracking, 1 for a tracking comment, 2 for a tracking SOAP header. */
    public int getTrackingTypeShort() {
        return QuantumConfig.getInt(settings, "hpac.tracking.type", 0);
    }
}
