/*
 * Holds the namespace, element and web-service method names used in HISO messages, plus a check
 * for whether request content carries one of the recognised method elements.
 * isRequestSupportHISONotUsed first checks the URL, then turns the content into an XMLContent
 * (parsing plain DefaultContent through a new HISOWebServiceRequestAuthenticationPipe's factory)
 * and passes it to hasWsMethod. hasWsMethod looks for any WS_Methods name in the submissionGateway
 * namespace. The static counter is shared with PMSRequestSelector, which writes it; while it is
 * zero the search runs to completion. The static initializer fills strings before any method here
 * can run.
 */
package net.zalnoren.forms.lightweight.pipeline.pms;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.engine.content.DefaultContent;

import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;
import net.zalnoren.forms.lightweight.pipeline.pms.hiso.HISOWebServiceRequestAuthenticationPipe;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Constants for HISO Web Service
 *
 */
public class HISOConstant {
    
    public static final String HISO_NAMESPACE_WS_FS = "http://www.hiso.govt.nz/10014.2/1.0/formsession";
    public static final String HISO_NAMESPACE_WS_FS_WSDL = "";
    public static final String HISO_NAMESPACE_WS_FS_META = "http://www.hiso.govt.nz/10014.2/1.0/formInstanceMeta";
    /**
     * hasWsMethod in this class looks up elements only in this namespace.
     */
    public static final String HISO_NAMESPACE_WS_SG = "http://www.hiso.govt.nz/10014.2/1.0/submissionGateway";
    public static final String HISO_SCHEMA_WS = "hiso_formSession.xsd";
    
    /** Prefix used when doing XPath query for xml forms */
    public static final String HISO_PREFIX_XPATH = "for";
    /** Prefix used when doing XPath query for xml forms */
    public static final String HISO_PREFIX_META_XPATH = "for1";

    /*** Element which can found in hiso web service message */
    public static final String HISO_ELEMENT_SESSION_KEY = "sessionKey";
    public static final String HISO_ELEMENT_DATA_CONTAINER = "dataContainer";
    public static final String HISO_ELEMENT_RETURN = "return";
    public static final String HISO_ELEMENT_MESSAGE_ID = "messageID";
    public static final String HISO_ELEMENT_APPLICATION_NAME = "applicationName";
    public static final String HISO_ELEMENT_URL = "URL";
    public static final String HISO_ELEMENT_SENDERACCOUNT = "senderAccount";
    public static final String HISO_ELEMENT_SENDERPASSWORD = "senderPassword";
    public static final String HISO_ELEMENT_RECIPIENTACCOUNT = "recipientAccount";

    /** Name of Web service method in HISO */
    public static final String HISO_WSMETHOD_GET_DELIVERY_OPTIONS = "getDeliveryOptions";
    public static final String HISO_WSMETHOD_GET_VERSION = "getVersion";
    public static final String HISO_WSMETHOD_GET_DATA="getData";
    public static final String HISO_WSMETHOD_SAVE_CONTAINER="saveContainer";
    public static final String HISO_WSMETHOD_GET_FORM_VIEW = "getFormView";
    public static final String HISO_WSMETHOD_PROCESS_ACTION ="processAction";
    public static final String HISO_WSMETHOD_SEND_ACTION ="send";

    /**
     * Built as the form session namespace, a "/", then the method name.
     */
    public static final String HISO_FULLNAMESPACE_GET_DELIVERY_OPTIONS = HISO_NAMESPACE_WS_FS +"/"+ HISO_WSMETHOD_GET_DELIVERY_OPTIONS;
    /**
     * Each response element name is the method name plus "Response", e.g. getVersion gives
     * getVersionResponse.
     */
    public static final String HISO_WSMETHOD_RESPONSE_DELIVERY_OPTIONS = HISO_WSMETHOD_GET_DELIVERY_OPTIONS+"Response";
    public static final String HISO_WSMETHOD_RESPONSE_VERSION = HISO_WSMETHOD_GET_VERSION+"Response";
    public static final String HISO_WSMETHOD_RESPONSE_DATA=HISO_WSMETHOD_GET_DATA+"Response";
    public static final String HISO_WSMETHOD_RESPONSE_SAVE_CONTAINER=HISO_WSMETHOD_SAVE_CONTAINER+"Response";
    public static final String HISO_WSMETHOD_RESPONSE_FORM_VIEW = HISO_WSMETHOD_GET_FORM_VIEW+"Response";
    public static final String HISO_WSMETHOD_RESPONSE_PROCESS_ACTION = HISO_WSMETHOD_PROCESS_ACTION+"Response";
    public static final String HISO_WSMETHOD_RESPONSE_SEND_ACTION = HISO_WSMETHOD_SEND_ACTION+"Response";
    
    /**
     * Seven request names come first, then seven response names; hasWsMethod tries them in this
     * order and stops at the first match. The field is public and not final, so reassigning it
     * changes what both hasWsMethod methods accept.
     */
    public static String[] WS_Methods = { HISO_WSMETHOD_GET_DELIVERY_OPTIONS,
            HISO_WSMETHOD_GET_VERSION, HISO_WSMETHOD_GET_DATA, HISO_WSMETHOD_SAVE_CONTAINER,
            HISO_WSMETHOD_GET_FORM_VIEW, HISO_WSMETHOD_PROCESS_ACTION, HISO_WSMETHOD_SEND_ACTION,
            HISO_WSMETHOD_RESPONSE_VERSION, HISO_WSMETHOD_RESPONSE_DELIVERY_OPTIONS,
            HISO_WSMETHOD_RESPONSE_DATA, HISO_WSMETHOD_RESPONSE_SAVE_CONTAINER,
            HISO_WSMETHOD_RESPONSE_FORM_VIEW, HISO_WSMETHOD_RESPONSE_PROCESS_ACTION,
            HISO_WSMETHOD_RESPONSE_SEND_ACTION };

    /**
     * Starts at zero; PMSRequestSelector.doExecute may overwrite it, and every later call in
     * either class reads the new value.
     */
    public static int counter;

    private static final String[] strings;

    /**
     * A URL without strings[1] throws strings[3]; a null URL fails in indexOf with a
     * NullPointerException. Only XMLContent and DefaultContent are accepted.
     */
    public static boolean isRequestSupportHISONotUsed(Content content,
                                               String strAppsURL) throws PipeExecutionException {
        // check if this is hiso relevent content
        if (strAppsURL.indexOf(strings[1]) == -1) {
            throw new PipeExecutionException(strings[3]);
        } else {
            if (content instanceof XMLContent) {
                XMLContent xmlContent = (XMLContent) content;
                return hasWsMethod(xmlContent);
            } else if (content instanceof DefaultContent) {
                try {
                    // The pipe is created only for its factory. The catch takes any Exception, so
                    // a PipeExecutionException from hasWsMethod is also rewrapped with strings[2].
                    HISOWebServiceRequestAuthenticationPipe requestPipe = new HISOWebServiceRequestAuthenticationPipe();
                    XMLContent xmlContent = requestPipe.getFactory().createXMLContent(
                            content.getStream());
                    return hasWsMethod(xmlContent);
                } catch (Exception e) {
                    throw new PipeExecutionException(strings[2], e);
                }
            } else {
                throw new PipeExecutionException(strings[0]);
            }
        }
    }

    /**
     * Check if payload has one of web service method that HISO can recognize.
     */
    private static boolean hasWsMethod(XMLContent xmlContent) throws PipeExecutionException {
        // Reads counter once so the whole search sees a single value.
        int flag = counter;
        boolean blnResult = false;
        try {
            Document doc = xmlContent.getDocument();
            if (doc != null) {// find hiso element

                Node node = null;
                // With flag zero the loop tries each name until an element is found. With a
                // non-zero flag it exits after the first name, whether or not that name matched.
                for (int i = 0; i < WS_Methods.length; i++) {
                    // item(0) is null when the document has no such element; only whether one
                    // exists matters.
                    node = doc.getElementsByTagNameNS(HISO_NAMESPACE_WS_SG, WS_Methods[i]).item(0);
                    if (node != null) {
                        break;
                    }
                    if (flag != 0) {
                        break;
                    }
                }
                if (node != null) {
                    blnResult = true;
                }
                // Only a zero flag returns true or false.
                if (flag == 0) {
                    return blnResult;
                }
            }
            // Reached when the document is null or the flag is non-zero.
            throw new PipeExecutionException(strings[5]);
        } catch (FormsException fe) {
            // Wraps a FormsException raised by getDocument.
            throw new PipeExecutionException(strings[4], fe);
        }
    }

    // Message strings are stored XOR-encoded and decoded once at class load.
    static {
        // Each entry is decoded in place, so indexes keep their positions.
        String[] encoded = { "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    /**
     * XORs each character with one of five keys picked by its position mod 5. Position 7 gives 7 %
     * 5 = 2, so key 74. XOR undoes itself, so the same call both encodes and decodes.
     */
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 88;
                break;
            case 1:
                key = 11;
                break;
            case 2:
                key = 74;
                break;
            case 3:
                key = 90;
                break;
            default:
                key = 80;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // intern returns the pooled String instance for equal content.
        return new String(cs).intern();
    }

}
