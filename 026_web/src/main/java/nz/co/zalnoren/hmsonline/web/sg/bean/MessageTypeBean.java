/*
 * Holds the application, version and event that describe a message's type, read from a messageType
 * SOAP element or given directly, and writes them back as a messageType element. The getters turn
 * missing values into empty strings, which the SOAP writer relies on to emit all three child
 * elements with text. toString shows the raw fields instead.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import net.zalnoren.common.xml.DOMUtils;

/**
 * Message type related values
 * 
 *
 */
public class MessageTypeBean {

    private String application;

    private String version;

    private String event;

    /**
     * Child local names are matched case-insensitively. Unknown and non-element children are
     * ignored, a repeated child replaces the earlier value, and a missing child leaves its field
     * null.
     */
    public MessageTypeBean(SOAPElement msgTypeElement) {
        Iterator iterator = msgTypeElement.getChildElements();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement child = (SOAPElement) o;
            String name = child.getElementName().getLocalName();
            if (name.equalsIgnoreCase("application")) {
                application = DOMUtils.getStringValue(child);
            } else if (name.equalsIgnoreCase("version")) {
                version = DOMUtils.getStringValue(child);
            } else if (name.equalsIgnoreCase("event")) {
                event = DOMUtils.getStringValue(child);
            }
        }
    }

    public MessageTypeBean(String application, String version, String event) {
        this.application = application;
        this.version = version;
        this.event = event;
    }
    /**
     * @return the application
     */
    public String getApplication() {
        // Null becomes "", so a type read without an application child still serializes an empty
        // application element.
        return application == null? "" : application;
    }

    /**
     * @param aApplication the application to set
     */
    public void setApplication(String aApplication) {
        this.application = aApplication;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version == null? "" : version;
    }

    /**
     * @param aVersion the version to set
     */
    public void setVersion(String aVersion) {
        this.version = aVersion;
    }

    /**
     * @return the event
     */
    public String getEvent() {
        return event == null? "" : event;
    }

    /**
     * @param aEvent the event to set
     */
    public void setEvent(String aEvent) {
        this.event = aEvent;
    }

    /**
     * Appends messageType with application, version and event children in that order, all under
     * the sg prefix in urn:submissionGateway; values come from the getters, so null fields become
     * empty text.
     */
    public void toSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {

        Name msgTypeElemName = envelope.createName("messageType", "sg", "urn:submissionGateway");
        SOAPElement msgTypeElem = parentElem.addChildElement(msgTypeElemName);
        
        Name name = envelope.createName("application", "sg", "urn:submissionGateway");
        SOAPElement symbol = msgTypeElem.addChildElement(name);
        symbol.addTextNode(getApplication());
        
        name = envelope.createName("version", "sg", "urn:submissionGateway");
        symbol = msgTypeElem.addChildElement(name);
        symbol.addTextNode(getVersion());

        name = envelope.createName("event", "sg", "urn:submissionGateway");
        symbol = msgTypeElem.addChildElement(name);
        symbol.addTextNode(getEvent());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Reads the fields directly, so a missing value prints as null here, for example
        // application=null, while getApplication returns "".
        StringBuffer sb = new StringBuffer();
        sb.append("messageType (");
        sb.append("application=").append(application);
        sb.append(",version=").append(version);
        sb.append(",event=").append(event);
        sb.append(" )");
        return sb.toString();
    }

}
