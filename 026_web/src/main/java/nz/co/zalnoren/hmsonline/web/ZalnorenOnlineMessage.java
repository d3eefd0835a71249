/*
 * Converts one message exchange between SAAJ SOAP envelopes and in-memory beans. fromSoapEnvelope
 * walks the SOAP body, either directly or inside an "invoke" wrapper, and fills the command, user
 * and message beans by matching element local names without regard to case. toSoapEnvelope writes
 * either a SOAP fault or the message bean back out. A fault copied from a remote server takes
 * precedence over a locally built fault; only when neither is set is the message written, in RPC
 * style (style 2) or document style (style 1), and any other style adds nothing to the body. The
 * writers read zalnorenMessage, so it must be set by a setter or by fromSoapEnvelope before
 * writing without a fault.
 */
package nz.co.zalnoren.hmsonline.web;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.TransformerException;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenCommand;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.web.bean.MessageType;
import nz.co.zalnoren.hmsonline.web.bean.Sender;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the request/response beans plus fault state for one exchange; parsing fills the beans in
 * place and writing reads them, so one instance can be parsed and later re-emitted.
 */
public class ZalnorenOnlineMessage implements Serializable {
    public static final String ATTR_SENDER = "sender";
    public static final String ATTR_RECIPIENT = "recipient";
    public static final String ATTR_MESSAGE_ID = "messageID";
    public static final String ATTR_TIME_STAMP = "timeStamp";
    public static final String ATTR_MESSAGE_TYPE = "messageType";
    public static final String ATTR_MESSAGE_SIZE = "messageSize";
    public static final String ATTR_SESSION_ID = "sessionID";
    private static final long serialVersionUID = -3881854609273615103L;
    private static Log log = LogFactory.getLog(ZalnorenOnlineMessage.class);
    /**
     * Starts as an empty HttpParameters, so getHttpParameters returns non-null unless a caller
     * passes null to the setter.
     */
    private HttpParameters httpParameters = new HttpParameters();
    private ZalnorenCommand zalnorenCommand;
    private ZalnorenUser zalnorenUser;
    private ZalnorenMessage zalnorenMessage;
    /**
     * Raw untyped map; getAttributes hands out this same instance, so callers add and read entries
     * on it directly.
     */
    private Map attributes = new HashMap();
    /**
     * Either fault field being non-null makes hasError true; toSoapEnvelope checks the remote
     * fault first, so when both are set only the remote one is written.
     */
    private SOAPFault faultFromRemoteServer=null;
    private SoapFaultMessage faultFromLocal=null;
    
    
    /**
     * Returns the field itself rather than a copy, so changes made by the caller are seen by every
     * later caller.
     */
    public Map getAttributes() {
        return attributes;
    }

    /**
     * @return Returns the httpParameters.
     */
    public HttpParameters getHttpParameters() {
        return httpParameters;
    }
    
    /**
     * @param httpParameters The httpParameters to set.
     */
    public void setHttpParameters(HttpParameters httpParameters) {
        this.httpParameters = httpParameters;
    }
    
    /**
     * @return Returns the zalnorenCommand.
     */
    public ZalnorenCommand getZalnorenCommand() {
        return zalnorenCommand;
    }
    
    /**
     * @param zalnorenCommand The zalnorenCommand to set.
     */
    public void setZalnorenCommand(ZalnorenCommand zalnorenCommand) {
        this.zalnorenCommand = zalnorenCommand;
    }
    
    /**
     * @return Returns the zalnorenUser.
     */
    public ZalnorenUser getZalnorenUser() {
        return zalnorenUser;
    }
    
    /**
     * @param zalnorenUser The zalnorenUser to set.
     */
    public void setZalnorenUser(ZalnorenUser zalnorenUser) {
        this.zalnorenUser = zalnorenUser;
    }
    
    /**
     * @return Returns the zalnorenMessage.
     */
    public ZalnorenMessage getZalnorenMessage() {
        return zalnorenMessage;
    }
    
    /**
     * @param zalnorenMessage The zalnorenMessage to set.
     */
    public void setZalnorenMessage(ZalnorenMessage zalnorenMessage) {
        this.zalnorenMessage = zalnorenMessage;
    }

   /**
    * True when either a remote or a local fault has been recorded; it does not inspect the message
    * beans.
    */
   public boolean hasError() {
        return faultFromLocal!=null || faultFromRemoteServer!=null;
    }

    public SOAPFault getFaultFromRemoteServer() {
        return faultFromRemoteServer;
    }

    public void setFaultFromRemoteServer(SOAPFault faultFromRemoteServer) {
        this.faultFromRemoteServer = faultFromRemoteServer;
    }

    public SoapFaultMessage getFaultFromLocal() {
        return faultFromLocal;
    }

    public void setFaultFromLocal(SoapFaultMessage faultFromLocal) {
        this.faultFromLocal = faultFromLocal;
    }

    /**
     * Writes into the body of the given envelope. Order of checks: a remote fault, then a local
     * fault, then style 2 (RPC wrapper) or style 1 (document element). For example, with no faults
     * and style 1 the body gets a single zalnorenMessage element; with a local fault set, style is
     * ignored and only a fault is added.
     */
    public void toSoapEnvelope(SOAPEnvelope envelope, int style) throws SOAPException {
        SOAPBody body = envelope.getBody();
        if(faultFromRemoteServer!=null) {
            // The fault is added to the body before any of its parts are copied, so a failure
            // part-way leaves a partially filled fault in the envelope.
            SOAPFault fault = body.addFault();
            if(faultFromRemoteServer!=null) {
                try {
                    // Copying the code as a qualified Name keeps its namespace; if that call
                    // throws for any reason, the plain code string is re-qualified under the
                    // "fromRemoteServer" prefix and a fixed namespace URI instead.
                    Name faultCodeName = faultFromRemoteServer.getFaultCodeAsName();
                    fault.setFaultCode(faultCodeName);
                } catch(Exception ex) {
                    String faultCode = faultFromRemoteServer.getFaultCode();
                    Name faultCodeName = envelope.createName(faultCode, "fromRemoteServer", "http://www.zalnoren.net/hmsonline/rhapsody");
                    fault.setFaultCode(faultCodeName);
                }
                // Actor and string are copied only when the remote fault has them, leaving the new
                // fault's defaults otherwise.
                String remoteFaultActor = faultFromRemoteServer.getFaultActor();
                if (remoteFaultActor != null) {
                    fault.setFaultActor(faultFromRemoteServer.getFaultActor());
                }
                String remoteFaultString = faultFromRemoteServer.getFaultString();
                if (remoteFaultString != null) {
                    fault.setFaultString(remoteFaultString);
                }
                // A detail element is always added, so the written fault carries one even when the
                // remote fault had none (it is then empty).
                Detail detail = fault.addDetail();
                Detail remoteDetail = faultFromRemoteServer.getDetail();
                if (remoteDetail != null) {
                    // Each remote detail entry is recreated under the same element name, with its
                    // value taken through DOMUtils.getStringValue and added as a single text node.
                    for (Iterator it = remoteDetail.getDetailEntries(); it.hasNext();) {
                        DetailEntry remoteEntry = (DetailEntry) it.next();
                        Name entryName = remoteEntry.getElementName();
                        String entryValue = DOMUtils.getStringValue(remoteEntry);
                        DetailEntry entry = detail.addDetailEntry(entryName);
                        entry.addTextNode(entryValue);
                    }
                }
            } else { 
                //we received a soap fault from the remote server with the fault actor to client
                Name faultCode = envelope.createName("Server", null, "http://schemas.xmlsoap.org/soap/envelope/");
                fault.setFaultCode(faultCode);
                fault.setFaultString("Processing error occured at ZalnoRen Quantum");
                fault.setFaultActor("http://www.zalnoren.net/hmsonline");
                StringBuffer faultSb =new StringBuffer();
                faultSb.append("SoapFault returned from remote server with fault actor to be client:\r\n");
                faultSb.append("faultCode=");
                faultSb.append(faultFromRemoteServer.getFaultCode());
                faultSb.append("\r\n");
                faultSb.append("faultActor=");
                faultSb.append(faultFromRemoteServer.getFaultActor());
                faultSb.append("\r\n");
                faultSb.append("faultString=");
                faultSb.append(faultFromRemoteServer.getFaultString());
                faultSb.append("\r\n");
                Detail remoteDetail = faultFromRemoteServer.getDetail();
                if (remoteDetail != null) {
                    Iterator it = remoteDetail.getDetailEntries();
                    faultSb.append("Details:\r\n");
                    while (it.hasNext()) {
                        DetailEntry remoteEntry = (DetailEntry) it.next();
                        Name entryName = remoteEntry.getElementName();
                        String entryValue = DOMUtils.getStringValue(remoteEntry);
                        faultSb.append(entryName.getLocalName());
                        faultSb.append("=");
                        faultSb.append(entryValue);
                        faultSb.append(";");
                    }
                }
                log.error(faultSb.toString());
            }
        } else if(faultFromLocal!=null){
            // Local faults come from a SoapFaultMessage built in this application rather than from
            // a received envelope.
            SOAPFault fault = body.addFault();
            Name faultCode=null;
            // The SoapFaultMessage builds the code Name against this envelope, so the prefix and
            // namespace it chooses are declared in the output.
            faultCode = faultFromLocal.getFaultCodeAsName(envelope);
            fault.setFaultCode(faultCode);
            fault.setFaultActor(faultFromLocal.getFaultActor());
            fault.setFaultString(faultFromLocal.getFaultString());
            Detail detail = fault.addDetail();
            // Each NameValuePair becomes one detail entry with an unqualified name; the value is
            // cast to String, so a non-String value throws ClassCastException.
            for(Iterator it=faultFromLocal.getDetails().iterator();it.hasNext();) {
                NameValuePair namevaluepair = (NameValuePair)it.next();
                Name entryName = envelope.createName(namevaluepair.getName());
                String entryValue = (String)namevaluepair.getValue();
                DetailEntry entry = detail.addDetailEntry(entryName);
                entry.addTextNode(entryValue);
            }
        } else if(style==2) {
            // add an RPC Style embeded ZalnorenMessage
            addRPCStyleEmbededMessage(envelope, style);
        } else if(style==1){
            // add a Document Style message
            addDocumentStyleMessage(envelope, style);
        }
    }

    /**
     * Builds invokeResponse/invokeReturn with SOAP encoding style and declares the xsd, xsi and
     * soapenc prefixes on the envelope so the xsi:type attribute below can refer to them.
     */
    private void addRPCStyleEmbededMessage(SOAPEnvelope envelope, int style) throws SOAPException {
        envelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
        envelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        envelope.addNamespaceDeclaration("soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
        SOAPBody body = envelope.getBody();
        Name outerEleName = envelope.createName("invokeResponse");
        SOAPBodyElement outerElem = body.addBodyElement(outerEleName);
        outerElem.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
        SOAPElement innerElem = outerElem.addChildElement("invokeReturn");
        innerElem.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");

        
        // The hol prefix is bound on invokeReturn itself, so the attribute value
        // "hol:ZalnorenMessage" resolves to the schema namespace returned by getSchemaNamespace.
        innerElem.addNamespaceDeclaration("hol", getSchemaNamespace());
        Name type = envelope.createName("type", "xsi", "http://www.w3.org/2001/XMLSchema-instance");
        innerElem.addAttribute(type, "hol:ZalnorenMessage");
        // child elements are written inline, without multiRef elements
        addZalnorenMessageElements(envelope, innerElem, 1);
    }

    /**
     * Writes the message fields in a fixed order: sender (EDIAccount, replyTo), recipient,
     * optional messageID, response (messageID, responseCode), optional messageType, optional
     * encoding, optional deliveryMode, then messageBody. Sender and response are dereferenced
     * without checks, so both must be set on the message bean.
     */
    private void addZalnorenMessageElements(SOAPEnvelope envelope, SOAPElement msgElem, int style)
            throws SOAPException {
        Name name = envelope.createName("sender");
        SOAPElement senderElem = msgElem.addChildElement(name);
        // With style 2 the sender element holds only an href to "#id1" and its children are
        // written into a separate multiRef body element with that id instead.
        if(style==2) {
            Name href = envelope.createName("href");
            String id="id1";
            senderElem.addAttribute(href,"#"+id);
            senderElem = createMultiRefElement(envelope, id, "Sender");
        }
        name = envelope.createName("EDIAccount");
        SOAPElement symbol = senderElem.addChildElement(name);
        symbol.addTextNode(getZalnorenMessage().getSender().getEDIAccount());
        name = envelope.createName("replyTo");
        symbol = senderElem.addChildElement(name);
        symbol.addTextNode(getZalnorenMessage().getSender().getReplyTo());
        name = envelope.createName("recipient");
        symbol = msgElem.addChildElement(name);
        symbol.addTextNode(getZalnorenMessage().getRecipient());
        // messageID is omitted when null or empty, whereas recipient is always written.
        String messageId = getZalnorenMessage().getMessageID();
        if(messageId!=null && messageId.length()>0) {
            name = envelope.createName("messageID");
            symbol = msgElem.addChildElement(name);
            symbol.addTextNode(messageId);
        }
        // response follows the same pattern as sender: inline, or with style 2 an href to "#id2"
        // pointing at a multiRef element.
        name = envelope.createName("response");
        SOAPElement responseElem = msgElem.addChildElement(name);
        if(style==2) {
            Name href = envelope.createName("href");
            String id="id2";
            responseElem.addAttribute(href,"#"+id);
            responseElem = createMultiRefElement(envelope, id, "Response");
        }
        name = envelope.createName("messageID");
        symbol = responseElem.addChildElement(name);
        // The response messageID element is always created, but it stays empty when the id is
        // null.
        String resMsgId = getZalnorenMessage().getResponse().getMessageID();
        if(resMsgId!=null) {
            symbol.addTextNode(getZalnorenMessage().getResponse().getMessageID());
        }
        name = envelope.createName("responseCode");
        symbol = responseElem.addChildElement(name);
        symbol.addTextNode(getZalnorenMessage().getResponse().getResponseCode());
        // The whole messageType block is skipped when the bean has no type; when present all four
        // children are written, each as a text node.
        MessageType msgType = getZalnorenMessage().getMessageType();
        if(msgType!=null) {
            name = envelope.createName("messageType");
            SOAPElement msgTypeElem = msgElem.addChildElement(name);
            if(style==2) {
                Name href = envelope.createName("href");
                String id="id3";
                msgTypeElem.addAttribute(href,"#"+id);
                msgTypeElem = createMultiRefElement(envelope, id, "MessageType");
            }
            name = envelope.createName("application");
            symbol = msgTypeElem.addChildElement(name);
            symbol.addTextNode(msgType.getApplication());
            name = envelope.createName("standard");
            symbol = msgTypeElem.addChildElement(name);
            symbol.addTextNode(msgType.getStandard());
            name = envelope.createName("version");
            symbol = msgTypeElem.addChildElement(name);
            symbol.addTextNode(msgType.getVersion());
            name = envelope.createName("event");
            symbol = msgTypeElem.addChildElement(name);
            symbol.addTextNode(msgType.getEvent());
        }
        // encoding and deliveryMode are each skipped when null or empty, so absent values produce
        // no empty elements.
        String encoding = getZalnorenMessage().getEncoding();
        if(encoding!=null && encoding.length()>0) {
            name = envelope.createName("encoding");
            symbol = msgElem.addChildElement(name);
            symbol.addTextNode(encoding);
        }
        String delivery = getZalnorenMessage().getDeliveryMode();
        if(delivery!=null && delivery.length()>0) {
            name = envelope.createName("deliveryMode");
            symbol = msgElem.addChildElement(name);
            symbol.addTextNode(delivery);
        }
        name = envelope.createName("messageBody");
        symbol = msgElem.addChildElement(name);
        ZalnorenMessage message = getZalnorenMessage();
        // Logs the whole message and its body at debug level before the body is written.
        log.debug("message:" + message);
        String body = message.getMessageBody();
        log.debug("message body:" + body);
        // The body is added as a text node, so any XML markup in it is escaped on serialization
        // rather than embedded as elements; a body parsed from child elements by
        // createMessageBodyElement therefore comes back out as escaped text.
        symbol.addTextNode(getZalnorenMessage().getMessageBody());
    }

	/**
	 * Adds a multiRef body element with the given id and type and returns it.
	 */
	private SOAPElement createMultiRefElement(SOAPEnvelope envelope, String id, String elementType)
            throws SOAPException {
		// The multiRef is appended as a new top-level body element after whatever the body already
		// holds.
		Name multirefName = envelope.createName("multiRef");
        SOAPBody body = envelope.getBody();
        SOAPBodyElement msgElem = body.addBodyElement(multirefName);
        msgElem.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
        Name idName = envelope.createName("id");
        msgElem.addAttribute(idName,id);
        Name root = envelope.createName("root", "soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
        // soapenc:root="0" marks the element, per SOAP 1.1 encoding, as not a serialization root
        // but a target of an href.
        msgElem.addAttribute(root,"0");
        msgElem.addNamespaceDeclaration("hol",getSchemaNamespace());
        Name type = envelope.createName("type", "xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // The xsi:type value combines the hol prefix declared just above with the given type name,
        // e.g. "Sender" gives "hol:Sender".
        msgElem.addAttribute(type, "hol:"+elementType);
		return msgElem;
	}

    /**
     * Document style puts the message directly in the body as one zalnorenMessage element, with
     * the schema namespace given as an xmlns attribute on it.
     */
    private void addDocumentStyleMessage(SOAPEnvelope envelope, int style) throws SOAPException {
        SOAPBody body = envelope.getBody();
        Name bodyName = envelope.createName("zalnorenMessage");
        SOAPBodyElement msgElem = body.addBodyElement(bodyName);
        Name defaultNS = envelope.createName("xmlns");
        msgElem.addAttribute(defaultNS,getSchemaNamespace());
        addZalnorenMessageElements(envelope, msgElem, style);
    }

    /**
     * Single source of the schema namespace used by the RPC type prefix, the multiRef prefix and
     * the document-style xmlns attribute.
     */
    private String getSchemaNamespace() {
        return "http://www.zalnoren.net/hmsonline/v2";
    }

    /**
     * Reads the body's element children; non-element nodes are skipped. An "invoke" child (any
     * case) has each of its element children dispatched, while any other child is dispatched
     * itself. Fields are only overwritten for elements found; anything absent keeps its earlier
     * value on this instance. Standalone sender and messageType elements are collected in
     * subElements and merged into the message afterwards.
     */
    public void fromSoapEnvelope(SOAPEnvelope soapEnvelope) throws SOAPException {
        Map subElements = new HashMap();
        SOAPBody replyBody = soapEnvelope.getBody();
        // get ReplyBody/Invoke
        Iterator iter1 = replyBody.getChildElements();
        while (iter1.hasNext()) {
            Object o = iter1.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement bodyElement = (SOAPBodyElement) o;
            String elementName = bodyElement.getElementName().getLocalName();
            if (elementName.equalsIgnoreCase("invoke")) {
                Iterator iter2 = bodyElement.getChildElements();
                while (iter2.hasNext()) {
                    Object nextElement = iter2.next();
                    if (!(nextElement instanceof SOAPElement)) {
                        continue;
                    }
                    populateZalnorenOnlineMessage((SOAPElement) nextElement, subElements);
                }
            } else {
                populateZalnorenOnlineMessage(bodyElement, subElements);
                // The merge runs after each non-invoke child, so order does not matter: if a
                // sender element comes before zalnorenMessage, it waits in subElements and is
                // merged when zalnorenMessage is processed.
                Sender sender = (Sender) subElements.get("sender");
                MessageType msgType = (MessageType) subElements.get("messageType");
                // A standalone messageType replaces the message's type only when it has an
                // application and the message's own type is missing or has a null or empty
                // application.
                if (msgType != null && msgType.getApplication() != null) {
                    if (zalnorenMessage != null) {
                        MessageType prevMsgType = zalnorenMessage.getMessageType();
                        if (prevMsgType == null 
                                || prevMsgType.getApplication() == null
                                || prevMsgType.getApplication().length() == 0
                        ) {
                            zalnorenMessage.setMessageType(msgType);
                        }
                    }
                }
                // Likewise a standalone sender is used only when it has an EDIAccount and the
                // message's sender is missing or has no non-empty EDIAccount; otherwise the
                // existing sender is kept.
                if (sender != null && sender.getEDIAccount() != null) {
                    if (zalnorenMessage != null) {
                        Sender prevSender = zalnorenMessage.getSender();
                        if ( prevSender != null
                             && prevSender.getEDIAccount()!=null
                             && prevSender.getEDIAccount().length()!=0)
                            continue;
                        zalnorenMessage.setSender(sender);
                    }
                }
            }
        }
        // The trace dump goes through toString, which masks the password.
        if (log.isTraceEnabled()) {
            log.trace("The ZalnorenOnlineMessage.fromSoapEnvelope() is:");
            log.trace(toString());
        }
    }

    /**
     * Dispatches on local name only, ignoring namespace and case. Command, message and user
     * replace their fields outright, so a repeated element means the last one wins; messageType
     * and sender go into subElements for merging; any other name is ignored.
     */
    private void populateZalnorenOnlineMessage(SOAPElement bodyElement, Map subElements) throws SOAPException {
        String elementName = bodyElement.getElementName().getLocalName();
        if (elementName.equalsIgnoreCase("zalnorenCommand")) {
            zalnorenCommand = createZalnorenCommandElement(bodyElement);
            return;
        }
        if (elementName.equalsIgnoreCase("zalnorenMessage")) {
            zalnorenMessage = createZalnorenMessageElement(bodyElement);
            return;
        }
        if (elementName.equalsIgnoreCase("zalnorenUser")) {
            zalnorenUser = createZalnorenUserElement(bodyElement);
            return;
        }
        if (elementName.equalsIgnoreCase("messageType")) {
            MessageType msgType = createMessageTypeElement(bodyElement);
            subElements.put("messageType", msgType);
            return;
        }
        if (elementName.equalsIgnoreCase("sender")) {
            Sender sender = createSenderElement(bodyElement);
            subElements.put("sender", sender);
        }
    }

    /**
     * Reads Command and TimeStamp children as text; other children are ignored and a missing one
     * leaves its setter uncalled.
     */
    private ZalnorenCommand createZalnorenCommandElement(SOAPElement bodyElement) {
        Iterator iter2 = bodyElement.getChildElements();
        ZalnorenCommand commandElement = new ZalnorenCommand();
        while (iter2.hasNext()) {
            Object o = iter2.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement child2 = (SOAPElement) o;
            String name = child2.getElementName().getLocalName();
            if (name.equalsIgnoreCase("Command")) {
                String command = DOMUtils.getStringValue(child2);
                commandElement.setCommand(command);
                continue;
            }
            if (name.equalsIgnoreCase("TimeStamp")) {
                String timeStamp = DOMUtils.getStringValue(child2);
                commandElement.setTimeStamp(timeStamp);
            }
        }
        return commandElement;
    }

    /**
     * Reads Username, EDIAccountName and Password as text; unmatched children are ignored.
     */
    private ZalnorenUser createZalnorenUserElement(SOAPElement bodyElement) {
        Iterator iter2 = bodyElement.getChildElements();
        ZalnorenUser element = new ZalnorenUser();
        while (iter2.hasNext()) {
            Object o = iter2.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement child2 = (SOAPElement) o;
            String name = child2.getElementName().getLocalName();
            if (name.equalsIgnoreCase("Username")) {
                String user = DOMUtils.getStringValue(child2);
                element.setUserName(user);
                continue;
            }
            if (name.equalsIgnoreCase("EDIAccountName")) {
                String value = DOMUtils.getStringValue(child2);
                element.setEDIAccountName(value);
                continue;
            }
            if (name.equalsIgnoreCase("Password")) {
                String password = DOMUtils.getStringValue(child2);
                element.setPassword(password);
            }
        }
        return element;
    }
    

    /**
     * Builds a fresh message bean, so earlier message fields are not carried over. Nested sender
     * and messageType are parsed inline and attached before being filled, so an empty sender
     * element still yields a non-null Sender with nothing set.
     */
    private ZalnorenMessage createZalnorenMessageElement(SOAPElement bodyElement) throws SOAPException {
        Iterator iter2 = bodyElement.getChildElements();
        ZalnorenMessage element = new ZalnorenMessage();
        while (iter2.hasNext()) {
            Object o = iter2.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement child2 = (SOAPElement) o;
            String name = child2.getElementName().getLocalName();
            if (name.equalsIgnoreCase("sender")) {
                Iterator iter3 = child2.getChildElements();
                Sender senderElement = new Sender();
                element.setSender(senderElement);
                while (iter3.hasNext()) {
                    Object o3 = iter3.next();
                    if (!(o3 instanceof SOAPElement)) {
                        continue;
                    }
                    SOAPElement child3 = (SOAPElement) o3;
                    String name1 = child3.getElementName().getLocalName();
                    if (name1.equalsIgnoreCase("EDIAccount")) {
                        String edi = DOMUtils.getStringValue(child3);
                        senderElement.setEDIAccount(edi);
                        continue;
                    }
                    if (name1.equalsIgnoreCase("replyTo")) {
                        String replyTo = DOMUtils.getStringValue(child3);
                        senderElement.setReplyTo(replyTo);
                    }
                }
            } else if (name.equalsIgnoreCase("recipient")) {
                String recipient = DOMUtils.getStringValue(child2);
                element.setRecipient(recipient);
            } else if (name.equalsIgnoreCase("messageID")) {
                String value = DOMUtils.getStringValue(child2);
                element.setMessageID(value);
            } else if (name.equalsIgnoreCase("messageType")) {
                Iterator iter3 = child2.getChildElements();
                MessageType messageTypeElement = new MessageType();
                element.setMessageType(messageTypeElement);
                while (iter3.hasNext()) {
                    Object o3 = iter3.next();
                    if (!(o3 instanceof SOAPElement)) {
                        continue;
                    }
                    SOAPElement child3 = (SOAPElement) o3;
                    String name1 = child3.getElementName().getLocalName();
                    if (name1.equalsIgnoreCase("application")) {
                        String application = DOMUtils.getStringValue(child3);
                        messageTypeElement.setApplication(application);
                        continue;
                    }
                    if (name1.equalsIgnoreCase("standard")) {
                        String standard = DOMUtils.getStringValue(child3);
                        messageTypeElement.setStandard(standard);
                        continue;
                    }
                    if (name1.equalsIgnoreCase("version")) {
                        String value = DOMUtils.getStringValue(child3);
                        messageTypeElement.setVersion(value);
                        continue;
                    }
                    if (name1.equalsIgnoreCase("event")) {
                        String value = DOMUtils.getStringValue(child3);
                        messageTypeElement.setEvent(value);
                    }
                }
            } else if (name.equalsIgnoreCase("encoding")) {
                String value = DOMUtils.getStringValue(child2);
                element.setEncoding(value);
            } else if (name.equalsIgnoreCase("deliveryMode")) {
                String deliveryMode = DOMUtils.getStringValue(child2);
                element.setDeliveryMode(deliveryMode);
            } else if (name.equalsIgnoreCase("failAction")) {
                String value = DOMUtils.getStringValue(child2);
                element.setFailAction(value);
            } else if (name.equalsIgnoreCase("messageBody")) {
                // messageBody may hold plain text or XML child elements; createMessageBodyElement
                // turns either into one string.
                String msgBodyValue = createMessageBodyElement(child2);
                element.setMessageBody(msgBodyValue);
            }
        }
        return element;
    }

    /**
     * With no element child the text value is returned; otherwise only the first child element is
     * serialized. For example, <messageBody><a/><b/></messageBody> returns the printed form of a
     * only.
     */
    private String createMessageBodyElement(SOAPElement messageBodyElement) throws SOAPException {
        NodeList nl = messageBodyElement.getChildNodes();
        boolean hasChildElements = false;
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                hasChildElements = true;
                break;
            }
        }
        // does not have child elements, this is string value 
        if (!hasChildElements) {
            String value = DOMUtils.getStringValue(messageBodyElement);
            return value;
            
        }
        // (hasChildElements)
        try {
            Element childElem = DOMUtils.getFirstChildElement(
                    messageBodyElement 
                    );
            // DOMUtils.prettyPrintDOM writes into memory; ByteArrayOutputStream.toString() then
            // decodes the bytes with the platform default charset.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DOMUtils.prettyPrintDOM(childElem,os,false);
            return os.toString();
        } catch (TransformerException ex) {
            // Serialization failures are rethrown as SOAPException, so callers of fromSoapEnvelope
            // see a single exception type.
            throw new SOAPException("failed to serialize the messageBody child elements.",ex);
        }
    }

    /**
     * Handles a standalone messageType element; since matching ignores case, the capitalised names
     * here accept the same children as the nested form in createZalnorenMessageElement.
     */
    private MessageType createMessageTypeElement(SOAPElement bodyElement) {
        Iterator iter2 = bodyElement.getChildElements();
        MessageType messageTypeElement = new MessageType();
        while (iter2.hasNext()) {
            Object o = iter2.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement child2 = (SOAPElement) o;
            String name1 = child2.getElementName().getLocalName();
            if (name1.equalsIgnoreCase("Application")) {
                String application = DOMUtils.getStringValue(child2);
                messageTypeElement.setApplication(application);
                continue;
            }
            if (name1.equalsIgnoreCase("Standard")) {
                String standard = DOMUtils.getStringValue(child2);
                messageTypeElement.setStandard(standard);
                continue;
            }
            if (name1.equalsIgnoreCase("Version")) {
                String value = DOMUtils.getStringValue(child2);
                messageTypeElement.setVersion(value);
                continue;
            }
            if (name1.equalsIgnoreCase("Event")) {
                String value = DOMUtils.getStringValue(child2);
                messageTypeElement.setEvent(value);
            }
        }
        return messageTypeElement;
    }

    /**
     * Handles a standalone sender element with the same EDIAccount and replyTo children as the
     * nested form.
     */
    private Sender createSenderElement(SOAPElement bodyElement) {
        Iterator iter2 = bodyElement.getChildElements();
        Sender sender = new Sender();
        while (iter2.hasNext()) {
            Object o = iter2.next();
            if (!(o instanceof SOAPElement)) {
                continue;
            }
            SOAPElement child2 = (SOAPElement) o;
            String name1 = child2.getElementName().getLocalName();
            if (name1.equalsIgnoreCase("EDIAccount")) {
                String edi = DOMUtils.getStringValue(child2);
                sender.setEDIAccount(edi);
                continue;
            }
            if (name1.equalsIgnoreCase("replyTo")) {
                String replyTo = DOMUtils.getStringValue(child2);
                sender.setReplyTo(replyTo);
            }
        }
        return sender;
    }

    /**
     * One-line summary for logs; each bean section appears only when that bean is non-null.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (getZalnorenCommand() != null) {
            sb.append("HealthinkCommand("); 
            sb.append(" command=");
            sb.append(getZalnorenCommand().getCommand());
            sb.append(", timestamp=");
            sb.append(getZalnorenCommand().getTimeStamp());
            sb.append("), ");
        }
        if (getZalnorenUser() != null) {
            sb.append("ZalnorenUser("); 
            sb.append(" userName=");
            sb.append(getZalnorenUser().getUserName());
            sb.append(", EdiAccountName=");
            sb.append(getZalnorenUser().getEDIAccountName());
            sb.append(", passphrase=");
            // The password is replaced by one asterisk per character, so "abc" prints as "***" and
            // a null password prints nothing.
            String password = getZalnorenUser().getPassword();
            if (password != null) {
                for (int i = 0; i < password.length(); i++) {
                    sb.append("*");
                }
            }
            sb.append("), ");
        }
        if (getZalnorenMessage() != null) {
            sb.append("ZalnorenMessage("); 
            // Sender
            sb.append(" Sender=");
            sb.append(getZalnorenMessage().getSender().getEDIAccount());
            sb.append(", Recipient=");
            sb.append(getZalnorenMessage().getRecipient());
            sb.append(", MessageID=");
            sb.append(getZalnorenMessage().getMessageID());
            if (getZalnorenMessage().getMessageType() != null) {
                sb.append(", MessageType(");
                sb.append(" Application=");
                sb.append(getZalnorenMessage().getMessageType().getApplication());
                sb.append(", Standard=");
                sb.append(getZalnorenMessage().getMessageType().getStandard());
                sb.append(", Version=");
                sb.append(getZalnorenMessage().getMessageType().getVersion());
                sb.append(", Event=");
                sb.append(getZalnorenMessage().getMessageType().getEvent());
                sb.append(")");
            }
            sb.append(", Encoding=");
            sb.append(getZalnorenMessage().getEncoding());
            sb.append(", DeliveryMode=");
            sb.append(getZalnorenMessage().getDeliveryMode());
            sb.append(", FailAction=");
            sb.append(getZalnorenMessage().getFailAction());
            sb.append(", MessageBody=");
            // The message body is appended in full, so large bodies make this string large.
            sb.append(getZalnorenMessage().getMessageBody());
            sb.append(")");
        }
        return sb.toString();
    }

}
