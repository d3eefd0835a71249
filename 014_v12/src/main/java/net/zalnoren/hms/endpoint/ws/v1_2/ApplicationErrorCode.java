package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ApplicationErrorCode.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ApplicationErrorCode">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UNEXPECTED"/>
 *     &lt;enumeration value="TEMPORARYFAIL"/>
 *     &lt;enumeration value="VALIDATIONFAIL"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ApplicationErrorCode")
@XmlEnum
public enum ApplicationErrorCode {


    /**
     * The WebService implementation experienced an unexpected error that is not due to the state of the external service.
     * 
     */
    UNEXPECTED,

    /**
     * Similar to Unexpected but the WebService Implementation experienced a problem with the state of an
     * external service. This may be caused by:
     * 	(SEAMLESS) A requested resource not being available
     *     	- The UTA has not downloaded the certificate
     *   	(ASYNC & ENHANCED) Internal resources being unavailable
     *     	- e.g. there are not enough database connections
     * 
     */
    TEMPORARYFAIL,

    /**
     * The WebService Implementation validated message that was received and returned errors. This was
     * probably an EnhancedMode Message.
     * 
     */
    VALIDATIONFAIL;

    public String value() {
        return name();
    }

    public static ApplicationErrorCode fromValue(String v) {
        return valueOf(v);
    }

}
