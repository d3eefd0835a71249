package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ApplicationFaultMessage
 * complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="ApplicationFaultMessage">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="appErrorCode" type="ApplicationErrorCode"/>
 *         &lt;element name="details" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="nack" type="sendRequestMessage" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplicationFaultMessage", propOrder = {
        "appErrorCode",
        "details",
        "nack"
})
public class ApplicationFaultMessage {

    @XmlElement(required = true)
    protected ApplicationErrorCode appErrorCode;
    @XmlElement(required = true)
    protected String details;
    protected SendRequestMessage nack;

    /**
     * Gets the value of the appErrorCode property.
     *
     * @return possible object is
     * {@link ApplicationErrorCode }
     */
    public ApplicationErrorCode getAppErrorCode() {
        return appErrorCode;
    }

    /**
     * Sets the value of the appErrorCode property.
     *
     * @param value allowed object is
     *              {@link ApplicationErrorCode }
     */
    public void setAppErrorCode(ApplicationErrorCode value) {
        this.appErrorCode = value;
    }

    /**
     * Gets the value of the details property.
     *
     * @return possible object is {@link String }
     */
    public String getDetails() {
        return details;
    }

    /**
     * Sets the value of the details property.
     *
     * @param value allowed object is {@link String }
     */
    public void setDetails(String value) {
        this.details = value;
    }

    /**
     * Gets the value of the nack property.
     *
     * @return possible object is
     * {@link SendRequestMessage }
     */
    public SendRequestMessage getNack() {
        return nack;
    }

    /**
     * Sets the value of the nack property.
     *
     * @param value allowed object is
     *              {@link SendRequestMessage }
     */
    public void setNack(SendRequestMessage value) {
        this.nack = value;
    }

}
