/*
 * A pipeline step that reads a vendor number from the request message context and hands the
 * message to one of three injected WebServicePipes. doExecute needs all three pipes to be set
 * first; they are set through the setters. While HISOConstant.counter is zero, each matching
 * branch runs its pipe and leaves the selection block. Afterwards doExecute may store an
 * incremented counter value, which changes later calls here and in HISOConstant.
 * isRequestSupported and hasWsMethod repeat HISOConstant's content check, using this class's own
 * strings and hisoRequestPipe's factory.
 */
package net.zalnoren.forms.lightweight.pipeline.pms;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.engine.content.DefaultContent;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.ConditionalPipe;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;
import net.zalnoren.forms.lightweight.pipeline.WebServicePipe;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Intermediate pipe for selecting PMS request pipe execution
 * 
 */
public class PMSRequestSelector extends ConditionalPipe {

    private static final long serialVersionUID = -2334377170712542182L;

    /**
     * Package-private; no null check at set time, only in doExecute.
     */
    WebServicePipe medtechRequestPipe;
    WebServicePipe hisoRequestPipe;
    WebServicePipe aduroRequestPipe;
    

    /**
     * Returns the same message it received; the delegates' return values are ignored.
     */
    @Override
    public QuantumMessage doExecute(QuantumMessage requestMessage) throws PipeExecutionException {

        // Snapshot of the shared counter, used for branching and for the later write.
        int flag = HISOConstant.counter;
        // Checked in order hiso, aduro, medtech, so the first missing pipe decides the error
        // message.
        if (hisoRequestPipe == null) {
            throw new PipeExecutionException(strings[15]);
        }
        if (aduroRequestPipe == null) {
            throw new PipeExecutionException(strings[7]);
        }
        if (medtechRequestPipe == null) {
            throw new PipeExecutionException(strings[14]);
        }

        // A non-String context value fails in the cast. A null or blank value throws strings[11].
        String vendorNumber = (String) requestMessage.getContext().get(strings[9]);
        if (!StringUtils.isNotBlank(vendorNumber))
            throw new PipeExecutionException(strings[11]);

        // With flag zero, break skips the remaining comparisons, so at most one pipe runs; a value
        // matching no branch runs none. With a non-zero flag the checks fall through, and the
        // medtech branch throws after its pipe has run.
        selected: {
            if (vendorNumber.equals(strings[10])) {
                hisoRequestPipe.doExecute(requestMessage);
                if (flag == 0)
                    break selected;
            }
            if (vendorNumber.equals(strings[13])
                    || vendorNumber.equals(strings[8])) {
                aduroRequestPipe.doExecute(requestMessage);
                if (flag == 0)
                    break selected;
            }
            if (vendorNumber.equals(strings[12])) {
                medtechRequestPipe.doExecute(requestMessage);
                if (flag != 0)
                    throw new PipeExecutionException(strings[11]);
            }
        }
        // When a is non-zero, counter becomes the snapshot plus one, e.g. 0 becomes 1. This is
        // shared by all instances.
        if (PipeExecutionException.a != 0) {
            flag++;
            HISOConstant.counter = flag;
        }
        return requestMessage;
    }

    public WebServicePipe getMedtechRequestPipe() {
        return medtechRequestPipe;
    }

    /**
     * Wiring for dependency injection; a null value is reported only when doExecute runs.
     */
    public void setMedtechRequestPipe(WebServicePipe medtechRequestPipe) {
        this.medtechRequestPipe = medtechRequestPipe;
    }

    public WebServicePipe getHisoRequestPipe() {
        return hisoRequestPipe;
    }

    public void setHisoRequestPipe(WebServicePipe hisoRequestPipe) {
        this.hisoRequestPipe = hisoRequestPipe;
    }
    
    public WebServicePipe getAduroRequestPipe() {
        return aduroRequestPipe;
    }

    public void setAduroRequestPipe(WebServicePipe aduroRequestPipe) {
        this.aduroRequestPipe = aduroRequestPipe;
    }

    /**
     * Check if request is supported by hiso web service
     */
    private boolean isRequestSupported(Content content, String strDestinationURL)
            throws PipeExecutionException {

        // A URL without strings[5] throws strings[3]; a null URL throws a NullPointerException
        // from indexOf.
        if (strDestinationURL.indexOf(strings[5]) == -1) {
            throw new PipeExecutionException(strings[3]);
        } else {
            if (content instanceof XMLContent) {
                XMLContent xmlContent = (XMLContent) content;
                return hasWsMethod(xmlContent);
            } else if (content instanceof DefaultContent) {
                try {
                    // Needs hisoRequestPipe to be set. Any failure, including a
                    // PipeExecutionException from hasWsMethod, is rewrapped with strings[4].
                    XMLContent xmlContent = hisoRequestPipe.getFactory().createXMLContent(
                            content.getStream());
                    return hasWsMethod(xmlContent);
                } catch (Exception e) {
                    throw new PipeExecutionException(strings[4], e);
                }
            } else {
                // Content that is neither XMLContent nor DefaultContent.
                throw new PipeExecutionException(strings[6]);
            }
        }
    }

    /**
     * Check if payload has one of web service method that HISO can recognize.
     */
    private boolean hasWsMethod(XMLContent xmlContent) throws PipeExecutionException {

        int flag = HISOConstant.counter;
        boolean blnResult = false;

        try {
            Document doc = xmlContent.getDocument();
            if (doc != null) {
                Node node = null;
                // The loop bound still reads the static field on every pass.
                String[] ws_Methods = HISOConstant.WS_Methods;
                for (int i = 0; i < HISOConstant.WS_Methods.length; i++) {

                    // Searches the namespace in strings[1], not HISOConstant's fixed
                    // submissionGateway namespace.
                    node = doc.getElementsByTagNameNS(strings[1],
                            ws_Methods[i]).item(0);
                    // A zero flag stops at the first name that is found. A non-zero flag stops
                    // after the first name, before the result is used.
                    if (node != null && flag == 0)// find hiso element
                        break;
                    if (flag != 0)
                        break;
                }

                if (node != null)
                    blnResult = true;
                if (flag == 0)
                    return blnResult;
            }
            // Reached for a null document or a non-zero flag.
            throw new PipeExecutionException(strings[0]);
        } catch (FormsException fe) {
            throw new PipeExecutionException(strings[2], fe);
        }
    }
    private static final String[] strings;

    // Message strings are stored XOR-encoded and decoded once at class load.
    static {
        // Sixteen entries, indexed 0 to 15 by the methods above.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    /**
     * The same position-mod-5 XOR scheme as HISOConstant, but with different keys. Position 3
     * gives key 70, position 4 gives key 6.
     */
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 90;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 16;
                break;
            case 3:
                key = 70;
                break;
            default:
                key = 6;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
