/*
 * Holds the four string fields of a message header: type, payload format, payload version and
 * payload compression. Values come in through the four-argument constructor or the setters.
 * Setting a non-null compression other than the not-compressed marker logs a warning, and the
 * value is stored either way.
 */
package nz.co.zalnoren.hmsonline.web.hpac;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class holds the MessageHeader
 * 
 */

public class HPACMessageHeader {
    /**
     * The logger is looked up by the fixed name "HPAC.log" rather than by class, so output goes
     * wherever that name is configured.
     */
    private static final Log LOG = LogFactory.getLog("HPAC.log");

    private static final String NOT_COMPRESSED = "NOT_COMPRESSED";

    private String messageType;

    private String payloadFormat;

    private String payloadVersion;

    private String payloadCompression;

    public HPACMessageHeader() {
    }

    /**
     * Goes through the setters so the compression warning also fires at construction.
     */
    public HPACMessageHeader(String messageType, String payloadFormat,
            String payloadVersion, String payloadCompression) {
        this.setMessageType(messageType);
        this.setPayloadFormat(payloadFormat);
        this.setPayloadVersion(payloadVersion);
        this.setPayloadCompression(payloadCompression);
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public void setPayloadFormat(String payloadFormat) {
        this.payloadFormat = payloadFormat;
    }

    public String getPayloadVersion() {
        return payloadVersion;
    }

    public void setPayloadVersion(String payloadVersion) {
        this.payloadVersion = payloadVersion;
    }

    public String getPayloadCompression() {
        return payloadCompression;
    }

    public void setPayloadCompression(String payloadCompression) {
        this.payloadCompression = payloadCompression;
        // Null or the marker in any letter case logs nothing; for example "not_compressed" is
        // silent, while "GZIP" logs "PayloadFormat is: GZIP".
        if (payloadCompression != null && !payloadCompression.equalsIgnoreCase(NOT_COMPRESSED)) {
            // the payload is compressed, but this isn't being taken into account.
            LOG.warn("PayloadFormat is: " + payloadCompression);
        }
    }

}
