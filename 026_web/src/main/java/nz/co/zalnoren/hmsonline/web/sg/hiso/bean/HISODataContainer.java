/*
 * Extracts form routing metadata from a HISO dataContainer element and keeps the element itself
 * for forwarding. The constructor scans the direct children once. A formMetaData child supplies
 * the transaction id, the form definition id and version, and the recipient account. A
 * submittedData child supplies the prefix and local name of the body wrapper. Values absent from
 * the request stay null.
 */
package nz.co.zalnoren.hmsonline.web.sg.hiso.bean;

import java.util.Iterator;

import javax.xml.soap.SOAPElement;

public class HISODataContainer {
    private String businessTrxId;
    private String event; // formDefinitionId
    private String version; // formDefinitionVersion
    private String recipient; 
    /**
     * There is no setter, so every container reports HISOFORMS as its application, which the
     * carriers pass to the forms settings for path and validation lookups.
     */
    private String application = "HISOFORMS";
    private SOAPElement dataElement;
    private String bodyLocalName; // HISO body wrapper element name (NOT forms wrapper)
    private String bodyPrefix; // HISO body wrapper prefix
    
    public HISODataContainer(SOAPElement dataContainer) {
        //datacontainer to HISODataContainer
        setDataElement(dataContainer);
        
        Iterator iterator = dataContainer.getChildElements();
        while(iterator.hasNext()) {
            Object obj = iterator.next();
            if(obj instanceof SOAPElement) {
                SOAPElement element = (SOAPElement) obj;
                String elementName = element.getElementName().getLocalName();
                // Names are compared ignoring case, so FORMMETADATA also matches. If several such
                // children appear, each is read and later values overwrite earlier ones.
                if (elementName.equalsIgnoreCase("formMetaData")) {
                    Iterator iter = element.getChildElements();
                    while(iter.hasNext()) {
                        Object object = iter.next();
                        if(object instanceof SOAPElement) {
                            SOAPElement used = (SOAPElement) object;
                            String usedNodeName = used.getElementName().getLocalName();
                            if (usedNodeName.equalsIgnoreCase("formEngineId")) {
                                // The formEngineId text is kept as businessTrxId, formDefinitionId
                                // as event and formDefinitionVersion as version.
                                setBusinessTrxId(used.getValue());
                            } else if (usedNodeName.equalsIgnoreCase("formDefinitionId")) {
                                setEvent(used.getValue());
                            } else if (usedNodeName.equalsIgnoreCase("formDefinitionVersion")) {
                                setVersion(used.getValue());
                            } else if (usedNodeName.equalsIgnoreCase("recipientAccount")) {
                                setRecipient(used.getValue());  
                            }
                        }                        
                    }
                } else if (elementName.equalsIgnoreCase("submittedData")) {
                    setBodyPrefix(element.getPrefix());
                    // Only the name is recorded, in the case the request used, for example
                    // submittedData with prefix ns1. The payload itself stays inside dataElement.
                    setBodyLocalName(element.getLocalName());
                }
            }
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
