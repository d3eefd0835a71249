/*
 * Turns an XML form submission into a PMS response document. It reads the session key, callback
 * URL and form name from the submitted XML, asks the PMS web service for delivery options,
 * authenticates the sender account named in those options, and then fetches the form XML through
 * the same service. Both results go under one PMSResponse root: the delivery options as child
 * elements, the form XML as pretty-printed text. The instance serves as its own connection and
 * keeps no per-call state, so one object handles every send.
 */
package nz.co.zalnoren.hlinkForms.transports;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.submission.transport.Transport;
import com.ixtero.forms.api.submission.transport.TransportConnection;
import com.ixtero.forms.api.submission.transport.TransportException;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import javax.xml.transform.TransformerException;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hlinkForms.pms.DeliveryOptionsBean;
import nz.co.zalnoren.hlinkForms.pms.PMSWebService;
import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;
import nz.co.aldazo.hms2.security.UserAuthenticator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestPMSTransport implements Transport, TransportConnection {
    public static final RequiredParameter FORM_DATA_NS = new RequiredParameter("form-data-ns");
    public static final RequiredParameter FORM_DATA_SCHEMA = new RequiredParameter("form-data-schema");

    /**
     * Built once in the constructor from the configured namespace and schema, and used only when
     * fetching the form XML.
     */
    private XMLContentFactory contentFactory;

    public TestPMSTransport(ParameterSet ps) throws ConfigurationException {
        String ns = ps.getProperty(FORM_DATA_NS);
        String schema = ps.getProperty(FORM_DATA_SCHEMA);

        try {
            // The schema location is resolved to a file and passed on as a URI string. A missing
            // file becomes a ConfigurationException, so a bad schema setting fails at construction
            // instead of on the first send.
            contentFactory = new DefaultXMLContentFactory(ns, XMLFileLoader.getFile(schema).toURI().toString());
        } catch (FileNotFoundException e) {
            throw new ConfigurationException("The form instance data schema could not be located.", e);
        }
    }

    /**
     * Hands back this same object, so close and closeSilently on the connection act on the
     * transport itself.
     */
    public TransportConnection getConnection() throws TransportException {
        return this;
    }

    public Content send(Content content) throws TransportException {
        boolean transportFlag = HttpClientTransport.e;
        if (!(content instanceof XMLContent)) {
            throw new TransportException("This transport can only send XML contents.");
        }

        String sessionKey = null;
        String callbackUrl = null;
        String formName = null;

        XMLContent xmlMessage = (XMLContent) content;

        try {
            // The "//" expressions match the element anywhere in the submitted document rather
            // than at a fixed path.
            sessionKey = xmlMessage.getFieldValue("//sessionKey");
            callbackUrl = xmlMessage.getFieldValue("//callbackURL");
            formName = xmlMessage.getFieldValue("//formName");

        } catch (FormsException e) {
            throw new TransportException("failed to extract PMS web serivces parameters.", e);
        }

        // Only the session key and callback URL are checked here; formName goes to the form XML
        // call even when it is null or empty.
        if (sessionKey == null || sessionKey.length() == 0 ||
                callbackUrl == null || callbackUrl.length() == 0) {
            throw new TransportException("sessionKey and callback URL are required.");
        }

        DeliveryOptionsBean deliveryOptions = null;
        try {
            PMSWebService pmsWS = PMSWebService.getInstance();
            deliveryOptions = pmsWS.callGetDeliveryOptions(sessionKey, callbackUrl);

            UserAuthenticator authenticator = new UserAuthenticator();
            // The account and password come from the delivery-options reply, so a failure in
            // either the lookup or the authentication stops the send before any form XML is
            // requested. The authentication failures keep only the message, not the cause.
            authenticator.authenticate(deliveryOptions.getFromAccount(), null, deliveryOptions.getFromPassword());
        } catch (FormsException e) {
            throw new TransportException("error occcurred when calling getDevliveryOptions web serivces.", e);
        } catch (UnknownUsernameException e) {
            throw new TransportException("Failed to authenticate user. " + e.getMessage());
        } catch (InvalidPassphraseException e) {
            throw new TransportException("Failed to authenticate user. " + e.getMessage());
        }

        // get the form XML data
        Element formXml;
        try {
            PMSWebService pmsWS = PMSWebService.getInstance();
            formXml = (Element) pmsWS.callGetFormXML(sessionKey, callbackUrl, formName, contentFactory);

        } catch (FormsException e) {
            throw new TransportException("error occurred when calling getFormXML web services.", e);
        }

        // compose the response DOM
        XMLContent response;
        try {
            // The factory is created without arguments, so unlike contentFactory the response is
            // not tied to the form-data namespace or schema.
            response = new DefaultXMLContentFactory().createXMLContent();
            Document doc = response.getDocument();

            Element natResponse = doc.createElement("PMSResponse");
            // Declares an empty default namespace on the root, so the unprefixed child elements
            // added below belong to no namespace.
            natResponse.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "");
            doc.appendChild(natResponse);
            // The children are appended in a fixed order: the delivery options first, then the
            // form XML.
            natResponse.appendChild(buildDeliveryOptionsElement(doc, deliveryOptions));
            natResponse.appendChild(buildFormXmlElement(doc, formXml));

        } catch (ConfigurationException e) {
            throw new TransportException("Error when composing the response DOM.", e);
        }
        catch (FormsException e) {
            throw new TransportException("Error when composing the response DOM.", e);
        } catch (TransformerException e) {
            throw new TransportException("Error when composing the response DOM.", e);
        }

        if (HttpClientTransportBase.a) {
            HttpClientTransport.e = !transportFlag;
        }

        return response;
    }

    /**
     * Produces getDeliveryOptionsResponse with messageID, from and to children, each holding one
     * text node taken from the bean.
     */
    private Element buildDeliveryOptionsElement(Document doc, DeliveryOptionsBean deliveryOptions) {
        Element doptionsElement = doc.createElement("getDeliveryOptionsResponse");

        Element tempElement = doc.createElement("messageID");
        tempElement.appendChild(doc.createTextNode(deliveryOptions.getMessageID()));
        doptionsElement.appendChild(tempElement);

        tempElement = doc.createElement("from");
        tempElement.appendChild(doc.createTextNode(deliveryOptions.getFromAccount()));
        doptionsElement.appendChild(tempElement);

        tempElement = doc.createElement("to");
        tempElement.appendChild(doc.createTextNode(deliveryOptions.getToAccount()));
        doptionsElement.appendChild(tempElement);

        return doptionsElement;
    }

    private Element buildFormXmlElement(Document doc, Element xmlElement) throws TransformerException {
        String xmlDataString = null;
        Element formXmlElement = doc.createElement("getFormXMLResponse");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DOMUtils.prettyPrintDOM(xmlElement, bos, false);
        // The bytes are decoded with the platform default charset. Because the result is added as
        // a text node, the form XML is carried as escaped text and not as nested elements.
        xmlDataString = new String(bos.toByteArray());

        formXmlElement.appendChild(doc.createTextNode(xmlDataString));

        return formXmlElement;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void close() throws TransportException {
    }

    public void closeSilently() {
    }
}
