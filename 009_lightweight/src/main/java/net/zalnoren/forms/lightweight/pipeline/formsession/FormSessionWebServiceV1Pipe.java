/*
 * Gives subclasses shared XML plumbing for the version 1 form-session service: its namespace,
 * schema and operation names, a dom4j SAXReader over a Xerces parser built on first use, and a
 * per-instance template cache. getDocument parses and closes a stream through getSaxReader, and
 * getTemplateXMLContent loads each classpath template once and returns a deep copy. The static
 * block decodes two encoded strings into one ten-entry table. getSaxReader and
 * getTemplateXMLContent read feature names and messages from that table, and SUPPORTED_WS_METHODS
 * is built from six of its entries.
 */
package net.zalnoren.forms.lightweight.pipeline.formsession;

import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;
import net.zalnoren.forms.lightweight.pipeline.WebServicePipe;

import org.apache.xerces.parsers.SAXParser;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * FormSession Web Service Pipe
 */
public abstract class FormSessionWebServiceV1Pipe extends WebServicePipe {

    protected static final String FORM_SESSION_WS_NAMESPACE = "http://www.zalnoren.net/forms/1.0/formsession";
    protected static final String FORM_SESSION_WS_SCHEMA = "formSession.xsd";
    public static final String FORM_SESSION_WS_METHOD_GET_VERSION = "getVersion";
    public static final String FORM_SESSION_WS_METHOD_GET_DATA = "getData";
    public static final String FORM_SESSION_WS_METHOD_GET_FORM_VIEWS = "getFormViews";
    public static final String FORM_SESSION_WS_METHOD_GET_SESSION_PARAMETERS = "getSessionParameters";
    public static final String FORM_SESSION_WS_METHOD_SAVE_DATA = "saveData";
    public static final String FORM_SESSION_WS_METHOD_ADD_FORM_VIEW = "addFormView";
    protected static final String FORM_SESSION_XPATH_PREFIX = "";
    /**
     * Assigned at the end of the static block from decoded entries 9, 7, 5, 4, 3 and 1, in that
     * order. It is not built from the FORM_SESSION_WS_METHOD_ constants above.
     */
    protected static final String[] SUPPORTED_WS_METHODS;

    /**
     * Keyed by resource name. Callers only ever get clones of the cached templates.
     */
    private Map templateXMLContentMap = new HashMap(); // cache of form XML templates
    private SAXReader saxReader;

    public static boolean enabled;


    /**
     * Parses the stream into a dom4j Document and always closes it afterwards. An IOException from
     * close is dropped so it cannot replace the parse result or the DocumentException.
     */
    protected Document getDocument(InputStream in) throws PipeConfigurationException, DocumentException {
        final SAXReader p = getSaxReader();
        try {
            return p.read(new InputSource(in));
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }

        }
    }

    /**
     * Builds the parser on the first call, switching off the features named by entries 6 and 8 and
     * all external entity loading. If setting a feature throws, saxReader stays null, so the next
     * call tries again. The false argument makes the reader non-validating.
     */
    public SAXReader getSaxReader() throws PipeConfigurationException {
        try {
            if (saxReader == null) {
                SAXParser r = new SAXParser(getXmlParserConfiguration());
                r.setFeature(xmlParserStrings[6], false);
                r.setFeature(xmlParserStrings[8], false);
                // external entities are not resolved
                r.setFeature("http://xml.org/sax/features/external-general-entities", false);
                r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader = new SAXReader(r, false);
            }
        } catch (SAXException e) {
            throw new PipeConfigurationException(xmlParserStrings[0], e);
        }
        return saxReader;
    }

    /**
     * Looks in the cache first. On a miss, loads the resource through the context class loader,
     * falling back to this class's loader, then parses and caches it. The result wraps a deep
     * clone of the cached DOM, so edits stay with the caller.
     */
    protected XMLContent getTemplateXMLContent(String templateName) throws PipeConfigurationException {
        try{
            XMLContent c = (XMLContent) templateXMLContentMap.get(templateName);
            XMLContentFactory f = getFactory();
            if (c == null) {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (null == cl) {
                     cl = getClass().getClassLoader();
                }

                InputStream in = cl.getResourceAsStream(templateName);
                try {
                    c = f.createXMLContent(in);
                } finally {
                    try {
                        if(in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                    }
                }
                templateXMLContentMap.put(templateName, c);
            }
            return f.createXMLContent((org.w3c.dom.Document) c.getDocument().cloneNode(true));
        } catch(Exception e) {
            // The message is entry 2, followed by the template name and a closing quote, so the
            // failing resource is named.
            throw new PipeConfigurationException(xmlParserStrings[2] + templateName + "'", e);
        }
    }

    /**
     * Filled by the static block; x keeps counting across both encoded strings, so the second
     * string's entries follow the first's.
     */
    private static final String[] xmlParserStrings;

    // Decodes the two XOR-encoded strings; after the first chunk of each, every chunk is preceded by its length.
    static {
        String[] encodedStrings = {"", ""};
        // Length of the first chunk of each encoded string, in the same order as encodedStrings.
        char[] firstLengths = {'>', '0'};
        String partStringArray;
        String[] partStringArrays = new String[10];
        char xorKey[] = {'\032', 'i', '4', 'D', '!', 'i', ','};
        int x = 0;

        // Each string restarts index and next, but partStringArrays and x carry on. Breaking out
        // of decode only ends the current string, so the outer loop moves on to the next one.
        for (int part = 0; part < encodedStrings.length; part++) {
            String encodedString = encodedStrings[part];
            int index = -1;
            int next = firstLengths[part];
            char charArray[] = encodedString.substring(++index, index + next).toCharArray();
            char decodedChars[] = charArray;

            boolean flag = (decodedChars.length > 1);
            decode:
            for (int decodedLength = 0;; decodedLength++) {

                // Once the whole chunk has been XORed, it is interned and stored. The loop then
                // reads the next chunk's length from the char before it and restarts decodedLength
                // at 0.
                while (flag && charArray.length <= decodedLength) {
                    partStringArray = new String(decodedChars).intern();

                    partStringArrays[x++] = partStringArray;
                    // index += next lands on the following chunk's length char. For example, a
                    // chunk of 4 chars from index 0 puts index at 4, and ++index starts the next
                    // chunk at 5.
                    if ((index += next) >= encodedString.length()) {
                        break decode;
                    }

                    next = encodedString.charAt(index);
                    charArray = encodedString.substring(++index, index + next).toCharArray();
                    decodedChars = charArray;
                    flag = (decodedChars.length > 1);
                    decodedLength = 0;
                }

                // The key index is decodedLength % 7 and starts again with each chunk, so a
                // chunk's eighth char reuses key char 0.
                decodedChars[decodedLength] = (char) (decodedChars[decodedLength] ^ xorKey[(decodedLength % 7)]);

                flag = true;
            }
        }

        // Published only after both strings are decoded, so SUPPORTED_WS_METHODS can index into
        // the full table.
        xmlParserStrings = partStringArrays;
        SUPPORTED_WS_METHODS = new String[]{xmlParserStrings[9],
                xmlParserStrings[7],
                xmlParserStrings[5],
                xmlParserStrings[4],
                xmlParserStrings[3],
                xmlParserStrings[1]};
    }
}
