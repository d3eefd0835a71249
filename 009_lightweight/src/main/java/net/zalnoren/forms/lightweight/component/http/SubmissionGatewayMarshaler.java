/*
 * Converts between the forms engine's QuantumMessage and a SAAJ SOAPMessage for a submission
 * gateway. fromQuantumMessage reads the mailbox and session id from the message context and fills
 * the login user of a SendBean built over the given SOAP message. It returns the rebuilt SOAP
 * message, adding a session cookie header when a session id is present. toQuantumMessage goes the
 * other way: it stores the serialized SOAP message as content and records an XML content-type
 * response header, plus any SOAP fault string, in a fresh context.
 */
package net.zalnoren.forms.lightweight.component.http;

import com.ixtero.forms.engine.content.DefaultContent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.forms.lightweight.NoContentException;
import net.zalnoren.forms.lightweight.QuantumMessage;

import nz.co.zalnoren.hmsonline.web.sg.bean.LoginUserBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.SendBean;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang.StringUtils;

public class SubmissionGatewayMarshaler {

    /**
     * Holds the header names, context keys and fixed values used by both conversions. Indexes 3
     * and 10 both hold the context key for the mailbox.
     */
    private final static String[] STRINGS;

    static {
        STRINGS = new String[] {
            "Cookie", "FORMS_DIRECTOR_SESSION_ID=", "FORMS_DIRECTOR_SESSION_ID", "user",
            "responseHeaders", "text/xml; charset=utf-8", "Content-Type", "sender",
            "error", "SOAP fault: ", "user",
        };
    }

    public SOAPMessage fromQuantumMessage(QuantumMessage message, SOAPMessage soapMessage)
            throws NoContentException, IOException, SOAPException {

        Map context = message.getContext();
        // The mailbox read under the user key is copied into the context under the sender key, so
        // later readers of the context find it there too.
        String senderId = (String) context.get(STRINGS[3]);
        context.put(STRINGS[7], senderId);
        SendBean sendBean = new SendBean(soapMessage);
        LoginUserBean loginUserBean = sendBean.getLoginUser();
        String mailbox = (String) context.get(STRINGS[10]);
        loginUserBean.setUserName(mailbox);
        // The password is taken from the profile's passphrase only when the profile is active;
        // otherwise no password is set here.
        UserProfile userProfile = nz.co.aldazo.hms2.SystemProfile.getUserProfileByMailbox(mailbox);
        if (userProfile.isActive()) {
            loginUserBean.setPassword(new String(userProfile.getPassphrase()));
        }
        SOAPMessage message1 = sendBean.toSoapMessage();
        String sendResponse = (String) context.get(STRINGS[2]);
        // With a session id such as abc, this adds the header Cookie:
        // FORMS_DIRECTOR_SESSION_ID=abc. A blank or absent id adds no cookie.
        if (StringUtils.isNotBlank(sendResponse)) {
            String contentType = STRINGS[1] + sendResponse;
            message1.getMimeHeaders().addHeader(STRINGS[0], contentType);
        }
        return message1;
    }

    public QuantumMessage toQuantumMessage(SOAPMessage msg)
            throws SOAPException, IOException {
        QuantumMessage message = new QuantumMessage();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The full serialized SOAP message becomes the message content as a byte array.
        msg.writeTo(b);
        byte[] buf = b.toByteArray();
        final DefaultContent content = new DefaultContent(buf);
        b.close();
        message.setContent(content);
        Map context = new HashMap();
        message.setContext(context);

        // A multi-valued map lets one header name carry several values. Here only Content-Type
        // text/xml; charset=utf-8 is set, and the map is stored under the responseHeaders key.
        MultiValuedMap headers = new ArrayListValuedHashMap();
        headers.put(STRINGS[6], STRINGS[5]);

        // A fault in the SOAP body is reported as an error entry. For example, the fault string
        // Server busy becomes SOAP fault: Server busy.
        if (msg.getSOAPBody().getFault() != null) {
            String fault = msg.getSOAPBody().getFault().getFaultString();
            context.put(STRINGS[8], STRINGS[9] + fault);
        }
        context.put(STRINGS[4], headers);
        return message;
    }
}
