/*
 * A send bean fixed to one schema namespace and the HISOFORMS application type. Constructing it
 * parses and validates the request at once, throwing SOAPException on bad input.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class HISOSendBean extends GenericSendBean {

    public HISOSendBean(SOAPMessage soapMessage) throws SOAPException {  /* validate the HISO Send Element */
        super(soapMessage,"http://www.hiso.govt.nz/10014.2/1.0/submissionGateway", "HISOFORMS");
        initBean();
    }
}
