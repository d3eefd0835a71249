/*
 * Decides whether a message should be handled by checking that its payload, read as XML, lacks one
 * namespaced element and that certain context entries hold expected values. match reads the
 * payload content type from the context and passes it to checkContent. checkContent takes XML
 * content directly or parses default content through a lazily created factory, and
 * hasVersionElement then searches the DOM. Any PipeExecutionException raised along the way makes
 * the condition return false instead of propagating.
 */
package net.zalnoren.forms.lightweight.pipeline;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.content.DefaultContent;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.util.Map;

import net.zalnoren.forms.lightweight.QuantumMessage;

import org.w3c.dom.Document;

/**
 * Matches when the payload does not contain the version element and the
 * message context holds the expected values.
 *
 */
public class GetFDVersionPipeCondition implements PipeCondition {

    /**
     * Created on first use by getContentFactory and reused afterwards; nothing else in this class
     * assigns it.
     */
    private XMLContentFactory contentFactory;

    /**
     * Holds the context keys, expected values, element namespace and name, and error messages,
     * indexed by position below; filled once by the static initializer.
     */
    private static final String[] decodedStrings;

    // decodes the string table from two encoded parts
    static {
        String[] decoded = new String[15];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = '\u001e';
        int offset = -1;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 9;
                        break;
                    case 1:
                        key = 42;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 64;
                        break;
                    case 4:
                        key = 76;
                        break;
                    case 5:
                        key = 52;
                        break;
                    default:
                        key = 92;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            // Each entry is interned so that match can compare context values against it by
            // reference.
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\r';
            offset = -1;
            secondPart = true;
        }
        decodedStrings = decoded;
    }

    @Override
    public boolean match(QuantumMessage message) {
        Map context = message.getContext();
        // A null content type is not guarded: checkContent calls indexOf on it, and the resulting
        // NullPointerException is not one of the exceptions caught here.
        String payloadContentType = (String)context.get(decodedStrings[8]);
        boolean xmlContent;
        
        try {
            xmlContent = checkContent(message.getContent(), payloadContentType);
        } catch (PipeExecutionException e) {
            // A failed check is treated as if the element were present, so every error path ends
            // in no match.
            xmlContent = true;
        }

        // only a payload without the version element can match
        if (xmlContent || context.get(decodedStrings[11]) != decodedStrings[1]) {
            // Context values are compared with != and ==, that is by reference, so a match needs
            // the same String instance as the interned table entry.
            return false;
        }

        // Once the first context check passes, either of these two key/value pairs is enough.
        return context.get(decodedStrings[13]) == decodedStrings[6]
                || context.get(decodedStrings[2]) == decodedStrings[5];
    }

    private boolean checkContent(Content content, String payloadContentType) throws PipeExecutionException {

        // The content type must contain a given substring before the payload is inspected at all.
        if(payloadContentType.indexOf(decodedStrings[14]) == -1) throw new PipeExecutionException(decodedStrings[7]);
        if(content instanceof XMLContent) {
            return hasVersionElement((XMLContent) content);
        }
        // Default content is re-read from its stream and parsed into XML; any failure there,
        // including factory configuration, is wrapped.
        if(content instanceof DefaultContent) {
            try {
                return hasVersionElement(getContentFactory().createXMLContent(content.getStream()));
            } catch (Exception e) {
                throw new PipeExecutionException(decodedStrings[10], e);
            }
        }
        // Content of any other kind is rejected.
        throw new PipeExecutionException(decodedStrings[4]);
    }

    private boolean hasVersionElement(XMLContent xmlContent) throws PipeExecutionException {
        int flag = ConditionalPipe.controlFlag;
        try {
            Document doc = xmlContent.getDocument();
            if (doc != null) {
                boolean hasElement = doc.getElementsByTagNameNS(decodedStrings[9], decodedStrings[3]).item(0) != null;
                // A result is returned only when a document exists and ConditionalPipe.controlFlag
                // was zero; otherwise the method throws, which match turns into false.
                if (flag == 0) {
                    return hasElement;
                }
            }
            throw new PipeExecutionException(decodedStrings[12]);
        } catch (FormsException fe) {
            throw new PipeExecutionException(decodedStrings[0], fe);
        }
    }

    private XMLContentFactory getContentFactory() throws ConfigurationException {
        // Not synchronized, so concurrent first calls may each build a factory, and the last
        // assignment is kept.
        if(contentFactory == null) {
            contentFactory = new DefaultXMLContentFactory();
        }
        return contentFactory;
    }
}
