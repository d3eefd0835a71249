/*
 * Holds an account name and password, read either from a SOAP element's children or passed in
 * directly. It can write them back as a loginUser element in the sg namespace.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import net.zalnoren.common.xml.DOMUtils;

public class LoginUserBean {
    private String userName;
    private String password;

    /**
     * Reads the EDIAccountName and Password children, matched by local name in any case. Other
     * children are ignored, and a missing child leaves its field null.
     */
    public LoginUserBean(SOAPElement bodyElement) {
        Iterator iterator = bodyElement.getChildElements();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof SOAPElement == false) {
                continue;
            }

            SOAPElement childElement = (SOAPElement) obj;
            String name = childElement.getElementName().getLocalName();
            if (name.equalsIgnoreCase("EDIAccountName")) {
                String value = DOMUtils.getStringValue(childElement);
                userName = value;
            } else if (name.equalsIgnoreCase("Password")) {
                password = DOMUtils.getStringValue(childElement);
            }
        }
    }

    public LoginUserBean(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * A null or empty password is left out, so an empty password reads back as null. The child is
     * written as password in lower case, which the reading constructor still matches because it
     * ignores case.
     */
    public void toSoapElement(SOAPEnvelope envelope, SOAPElement parentElem) throws SOAPException {
        Name loginUserElemName = envelope.createName("loginUser", "sg", "urn:submissionGateway");
        SOAPElement loginUserElem = parentElem.addChildElement(loginUserElemName);

        Name name = envelope.createName("EDIAccountName", "sg", "urn:submissionGateway");
        SOAPElement childElem = loginUserElem.addChildElement(name);
        childElem.addTextNode(getUserName());

        // password is optional
        if (password != null && password.length() > 0) {
            name = envelope.createName("password", "sg", "urn:submissionGateway");
            childElem = loginUserElem.addChildElement(name);
            childElem.addTextNode(getPassword());
        }
    }

    /**
     * Writes one asterisk per password character: password abc gives "loginUser
     * (userName=u1,password=*** )". A null password writes nothing after the equals sign.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("loginUser (");
        sb.append("userName=").append(userName);
        sb.append(",password=");
        if (password != null) {
            for (int i = 0; i < password.length(); i++) {
                sb.append("*");
            }
        }
        sb.append(" )");
        return sb.toString();
    }

}
