/*
 * JAXB-bound reply to getVersion, carrying three strings that name the application, its version
 * and the interface version. The setters store values unchanged and check nothing, and marshalling
 * writes the elements in the fixed order application, applicationVersion, interfaceVersion.
 */
package net.zalnoren.hms.endpoint.ws.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the fields directly, so logic added to the getters or
 * setters would not change the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetVersionResponseMessage", propOrder = {
    "application",
    "applicationVersion",
    "interfaceVersion"
})
public class GetVersionResponseMessage {

    @XmlElement(required = true)
    protected String application;
    @XmlElement(required = true)
    protected String applicationVersion;
    @XmlElement(required = true)
    protected String interfaceVersion;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

}
