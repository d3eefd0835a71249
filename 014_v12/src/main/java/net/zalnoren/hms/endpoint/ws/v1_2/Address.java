package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Address complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Address">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="namespaceId" type="HD255" minOccurs="0"/>
 *         &lt;element name="universalId" type="HD255" minOccurs="0"/>
 *         &lt;element name="universalIdType" type="HD6" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Address", propOrder = {
        "namespaceId",
        "universalId",
        "universalIdType"
})
public class Address {

    protected String namespaceId;
    protected String universalId;
    protected String universalIdType;

    /**
     * Gets the value of the namespaceId property.
     *
     * @return possible object is {@link String }
     */
    public String getNamespaceId() {
        return namespaceId;
    }

    /**
     * Sets the value of the namespaceId property.
     *
     * @param value allowed object is {@link String }
     */
    public void setNamespaceId(String value) {
        this.namespaceId = value;
    }

    /**
     * Gets the value of the universalId property.
     *
     * @return possible object is {@link String }
     */
    public String getUniversalId() {
        return universalId;
    }

    /**
     * Sets the value of the universalId property.
     *
     * @param value allowed object is {@link String }
     */
    public void setUniversalId(String value) {
        this.universalId = value;
    }

    /**
     * Gets the value of the universalIdType property.
     *
     * @return possible object is {@link String }
     */
    public String getUniversalIdType() {
        return universalIdType;
    }

    /**
     * Sets the value of the universalIdType property.
     *
     * @param value allowed object is {@link String }
     */
    public void setUniversalIdType(String value) {
        this.universalIdType = value;
    }

}
