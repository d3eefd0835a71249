package nz.co.zalnoren.hmsonline.web.sg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.aldazo.hms2.FileUtils;

/**
 * Test harness to receive soap messages. Recieves a soap message and writes
 * out attachments to a folder.
 */
public class ReceiveSoap {


    /**
     *
     * @param args command line agruments
     */
    public static void main(String[] args) {
        processSoap();
        System.out.println("done");
    }

    /**
     * Process a soap file
     */
    private static void processSoap() {
        try {
            // create a MimeHeaders and add the headers to the mime header
            // object.
            MimeHeaders headers = new MimeHeaders();

            // Add the appropriate headers here.
            String headerName = "content-type";
            String headerValue = "multipart/related; type=\"text/xml\"; start=\"<59D4679CDD498C2CBE13B9363892E050>\"; " +
                    "\tboundary=\"----=_Part_0_8883276.1122869563828\"";
            headers.addHeader(headerName, headerValue);
            headerName = "content-length";
            headerValue = "35501";
            headers.addHeader(headerName, headerValue);

            File file = FileUtils.getFixedPath("P:/HMS/6.4.6/src/bin/request.msg.3");
            InputStream is = new FileInputStream(file);

            // create a message factory
            MessageFactory msgFactory = MessageFactory.newInstance();

            // create a message with the headers and the input stream.
            SOAPMessage msg = msgFactory.createMessage(headers, is);

            // Get the envelope
            SOAPEnvelope envelope = msg.getSOAPPart().getEnvelope();

            // get the header from the envelope
            envelope.getHeader();

            // get the body of the soap message
            SOAPBody body = envelope.getBody();

            System.out.println("here is the soap message:");
            DOMUtils.prettyPrintDOM(body.getOwnerDocument());

            // get attachments

            System.out.println("get iterator");
            Iterator iterator = msg.getAttachments();
            System.out.println("get next element");
            while (iterator.hasNext()) {
                AttachmentPart attachment = (AttachmentPart) iterator.next();

                String id = attachment.getContentId();
                String type = attachment.getContentType();
                System.out.print("Attachment " + id + " has content type " + type);
                String parts[] = type.split("/");
                String fileExt = "UNK";
                if (parts.length > 1) {
                    fileExt = parts[1];
                }
                InputStream ais = attachment.getDataHandler().getInputStream();
                FileOutputStream aos = new FileOutputStream("P:/HMS/6.4.6/src/bin/request_" + id + "." + fileExt);

                // Dump the content of the attachment to disk
                byte[] buff = new byte[1024];
                int read = 0;
                while ((read = ais.read(buff,0,buff.length)) != -1) {
                    aos.write(buff, 0, read);
                }
                aos.flush();
                aos.close();

                if ("text/plain".equals(type)) {
                    Object content = attachment.getContent();
                    System.out.println("Attachment contains:\n" + content);
                }
            }
            System.out.println("got your request.");
       } catch (SOAPException ex) {
            System.out.println("POST failed " + ex.getMessage());
            ex.printStackTrace();
        } catch (IOException ex) {
            System.out.println("IOException occurred.");
            ex.printStackTrace();
        }
    }
}
