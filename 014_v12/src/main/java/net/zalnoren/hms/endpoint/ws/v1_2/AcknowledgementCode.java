package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AcknowledgementCode.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="AcknowledgementCode">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="AA"/>
 *     &lt;enumeration value="AE"/>
 *     &lt;enumeration value="AR"/>
 *     &lt;enumeration value="CA"/>
 *     &lt;enumeration value="CR"/>
 *     &lt;enumeration value="CE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "AcknowledgementCode")
@XmlEnum
public enum AcknowledgementCode {


    /**
     * Application Accept - Enhanced mode only
     * 
     */
    AA,

    /**
     * Application Error - Enhanced mode only
     * 
     */
    AE,

    /**
     * Application Reject - Enhanced mode only
     * 
     */
    AR,

    /**
     * Commit Accept
     * 
     */
    CA,

    /**
     * Commit Reject
     * 
     */
    CR,

    /**
     * Commit Error
     * 
     */
    CE;

    public String value() {
        return name();
    }

    public static AcknowledgementCode fromValue(String v) {
        return valueOf(v);
    }

}
