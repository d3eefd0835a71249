package nz.co.zalnoren.hmsonline.config;

import java.util.Properties;

/**
 * The settings of the HealthPAC request composer: request templates, WS-Security and tracking.
 */
public class RequestComposerSettings {

    private final Properties settings;

    RequestComposerSettings(Properties settings) {
        this.settings = settings;
    }

    public String getApplicationTemplate() {
        return settings.getProperty("hpac.template.application");
    }

    public String getEnquiryHistoryTemplate() {
        return settings.getProperty("hpac.template.enquiryHistory");
    }

    public String getEnquiryReminderTemplate() {
        return settings.getProperty("hpac.template.enquiryReminder");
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
