/*
 * A send bean fixed to one schema namespace and one application form type. Constructing it parses
 * and validates the request straight away, throwing SOAPException on bad input.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class AduroSendBean extends GenericSendBean {
    
    public AduroSendBean(SOAPMessage soapMessage) throws SOAPException {  /* validate the Aduro Send Element */
        super(soapMessage,"http://www.aduroalliance.com/aduroforms/1.0/submissionGateway", "ADUROFORMS");
        initBean();
    }
}
