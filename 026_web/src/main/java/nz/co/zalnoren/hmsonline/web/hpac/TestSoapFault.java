package nz.co.zalnoren.hmsonline.web.hpac;

import java.io.FileInputStream;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

/**
 *  Test the soap fault returned by HPAC. In fact, to test the soap fault, Any xml
 * file with a soap body generated from HPAC will be acceptable.
 *
 */
public final class TestSoapFault {

    private TestSoapFault(){
    }

	/**
	 * Main test entry
	 * @param args Strings
	 */
    public static void main(String[] args){
		try {

        MessageFactory mf=MessageFactory.newInstance();

        SOAPMessage msg=mf.createMessage();
        SOAPPart soapPart=msg.getSOAPPart();

        StreamSource ssrc=new StreamSource(new FileInputStream("d:/projects/hms6.4/illeagalcharTest.xml"));

        soapPart.setContent(ssrc);

    	System.out.println("Returned soap message is:");
    	msg.writeTo( System.out );

    	SOAPBody replyBody = soapPart.getEnvelope().getBody();


        Iterator iter1= replyBody.getChildElements();

        while( iter1.hasNext() ){
            Object o = iter1.next();
            if( !(o instanceof SOAPElement) ) continue;

            SOAPElement bodyElement = (SOAPBodyElement)o;

            String elementName = (bodyElement).getElementName().getLocalName();
            System.out.println("element: "+elementName+ bodyElement.getValue()  );
        }

		} catch (Exception ex) {
			ex.printStackTrace();
		}

    }//end of main

}
