/*
 * Holds the message-type and routing values read from a send request's dataContainer element,
 * together with the element itself. populateDataContainer stores the element, then reads the
 * formMetaData children into the field values. It records only the prefix and local name of
 * submittedData, not its content. application is never read from XML and must be set separately,
 * because validateMessageType requires application, version and event to be non-blank.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import java.util.Iterator;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericDataContainer {
    private static Log log = LogFactory.getLog(GenericDataContainer.class);

    /**
     * Field names differ from the XML: businessTrxId comes from formEngineId, event from
     * formDefinitionId, version from formDefinitionVersion and recipient from recipientAccount.
     */
    private String businessTrxId;
    private String event;
    private String version;
    private String recipient;
    private String application;
    /**
     * The dataContainer element as received; GenericSendBean appends it to the messages it
     * rebuilds.
     */
    private SOAPElement dataElement;
    private String bodyLocalName;
    private String bodyPrefix;

    /**
     * The element is stored before any child is read, so getDataElement is non-null after this
     * call even when formMetaData is absent. Child names match in any case, unknown children are
     * ignored, and a repeated element overwrites the earlier value.
     */
    public void populateDataContainer(SOAPElement dataElement) throws SOAPException {
        setDataElement(dataElement);

        log.debug("set Object soap dataElement:" + dataElement);

        Iterator iterator = dataElement.getChildElements();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof SOAPElement == false) {
                continue;
            }

            SOAPElement childElement = (SOAPElement) obj;

            String name = childElement.getElementName().getLocalName();

            log.debug("Soap child Element:" + name);

            if (name.equalsIgnoreCase("formMetaData")) {
                Iterator metaDataIterator = childElement.getChildElements();
                while (metaDataIterator.hasNext()) {
                    Object childObj = metaDataIterator.next();
                    if (childObj instanceof SOAPElement == false) {
                        continue;
                    }
                    SOAPElement element = (SOAPElement) childObj;

                    String elementName = element.getElementName().getLocalName();
                    log.debug("Generic DataContainer Element:" + elementName);

                    if (elementName.equalsIgnoreCase("formEngineId")) {
                        // getValue returns the text of the element's text child, or null if there
                        // is none. A null event or version then fails validateMessageType.
                        setBusinessTrxId(element.getValue());
                    } else if (elementName.equalsIgnoreCase("formDefinitionId")) {
                        setEvent(element.getValue());
                    } else if (elementName.equalsIgnoreCase("formDefinitionVersion")) {
                        setVersion(element.getValue());
                    } else if (elementName.equalsIgnoreCase("recipientAccount")) {
                        setRecipient(element.getValue());
                    }
                }

            } else if (name.equalsIgnoreCase("submittedData")) {
                // Only the name parts of submittedData are kept; its contents stay inside
                // dataElement.
                setBodyPrefix(childElement.getPrefix());
                setBodyLocalName(childElement.getLocalName());
            }
        }
    }

    /**
     * Blank means null, empty or whitespace only, so a version of " " fails. The message shows all
     * three values so that the failing one can be found.
     */
    public void validateMessageType() throws SOAPException {
        if (StringUtils.isBlank(getApplication()) || StringUtils.isBlank(getVersion()) || StringUtils.isBlank(getEvent())) {
            throw new SOAPException("One of the Message Type properties is invalid; application [" + getApplication() + "], version [" + getVersion() + "], event [" + getEvent() + "]");
        }
    }

    public String getBusinessTrxId() {
        return businessTrxId;
    }

    public void setBusinessTrxId(String businessTrxId) {
        this.businessTrxId = businessTrxId;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public SOAPElement getDataElement() {
        return dataElement;
    }

    public void setDataElement(SOAPElement dataElement) {
        this.dataElement = dataElement;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getBodyLocalName() {
        return bodyLocalName;
    }

    public void setBodyLocalName(String bodyLocalName) {
        this.bodyLocalName = bodyLocalName;
    }

    public String getBodyPrefix() {
        return bodyPrefix;
    }

    public void setBodyPrefix(String bodyPrefix) {
        this.bodyPrefix = bodyPrefix;
    }

}
