/*
 * Gives subclasses the shared XML plumbing for version 2 of the HISO form-session service:
 * namespace, schema and element constants, a dom4j SAXReader over a Xerces parser built on first
 * use, and a per-instance cache of classpath templates. getDocument parses a stream through
 * getSaxReader and closes it. getTemplateXMLContent parses each template once and returns deep
 * copies. The static block decodes xmlParserStrings at class load, and getSaxReader reads its
 * three entries as feature names and an error message.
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
 * FormSession HISO version 2 Web Service Pipe
 * Base class for pipes using the HISO form session namespaces.
 */
public abstract class FormSessionWebServiceV2Pipe extends WebServicePipe {

    private static final long serialVersionUID = 4177288819976354810L;

    protected static final String FORM_SESSION_NAMESPACE_WS = "http://www.hiso.govt.nz/10014.2/1.0/formsession";
    protected static final String FORM_SESSION_WS_META = "http://www.hiso.govt.nz/10014.2/1.0/formInstanceMeta";

    protected static final String FORM_SESSION_WS_SCHEMA = "hiso_formSession.xsd";

    protected static final String FORM_SESSION_ELEMENT_SESSION_KEY = "sessionKey";
    protected static final String FORM_SESSION_ELEMENT_DATA_CONTAINER = "dataContainer";

    protected static final String FORM_SESSION_XPATH_PREFIX = "for";
    protected static final String FORM_SESSION_META_XPATH_PREFIX = "for1";

    /**
     * Keyed by resource name. Cached templates are only handed out as clones, so the cache itself
     * never changes after a put.
     */
    private Map templateXMLContentMap = new HashMap(); // cache of form XML templates
    /**
     * Built by the first getSaxReader call and reused for every parse by this instance.
     */
    private SAXReader saxReader;


    /**
     * Reads the entire stream into a dom4j Document. The finally closes the stream on success and
     * on failure, swallowing an IOException from close so the parse outcome is what the caller
     * sees. A null stream is not closed.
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
     * Creates the parser from the inherited configuration. It turns off the features named by
     * entries 2 and 1 and external general and parameter entity loading, then wraps the parser in
     * a non-validating SAXReader. A SAXException leaves saxReader null, so a later call rebuilds
     * it.
     */
    public SAXReader getSaxReader() throws PipeConfigurationException {
        try {
            if (saxReader == null) {
                SAXParser r = new SAXParser(getXmlParserConfiguration());
                r.setFeature(xmlParserStrings[2], false);
                r.setFeature(xmlParserStrings[1], false);
                // external entities are not resolved
                r.setFeature("http://xml.org/sax/features/external-general-entities", false);
                r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader = new SAXReader(r, false);
            }
        } catch (SAXException e) {
            // Entry 0 is the message used when the parser rejects a feature.
            throw new PipeConfigurationException(xmlParserStrings[0], e);
        }
        return saxReader;
    }

    /**
     * A miss loads the resource through the thread context class loader, or this class's loader if
     * the thread has none, then parses it and caches it. Every return wraps a deep clone of the
     * cached DOM. Any exception is printed and rethrown with an empty message.
     */
    protected XMLContent getTemplateXMLContent(String templateName) throws PipeConfigurationException {
        try {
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
                // Only reached after createXMLContent returns, so a failed load is not cached and
                // is retried.
                templateXMLContentMap.put(templateName, c);
            }
            return f.createXMLContent((org.w3c.dom.Document) c.getDocument().cloneNode(true));
        } catch (Exception e) {
            e.printStackTrace();
            throw new PipeConfigurationException("", e);
        }
    }

    /**
     * Assigned once inside the static block when its last chunk is stored.
     */
    private static final String[] xmlParserStrings;

    // Decodes the XOR-encoded strings; after the first chunk each chunk is preceded by its length.
    static {
        // The first chunk's length is the starting value of next, and each later chunk is preceded
        // by a char giving its length. Every chunk is XORed in place and stored as one entry.
        String encodedString = "";
        String partStringArray;
        String[] partStringArrays = new String[3];
        int index = -1;
        int next = '>';
        char charArray[] = encodedString.substring(++index, index + next).toCharArray();
        char decodedChars[] = charArray;

        char xorKey[] = {'m', '8', 'd', '\007', '\177', '\023', '\''};

        // flag turns true after the first XOR, so a one-char chunk gets decoded before the emit
        // loop stores it.
        boolean flag = (decodedChars.length > 1);
        decode:
        for (int x = 0, decodedLength = 0;; decodedLength++) {

            // Runs once decodedLength passes the chunk's end. It interns and stores the chunk,
            // then advances to the next length char and restarts decodedLength at 0.
            while (flag && charArray.length <= decodedLength) {
                partStringArray = new String(decodedChars).intern();

                partStringArrays[x++] = partStringArray;
                // Example: with index at 0 and a chunk of 6, index moves to 6, the length char,
                // and ++index starts the next chunk at 7.
                if ((index += next) >= encodedString.length()) {
                    xmlParserStrings = partStringArrays;
                    break decode;
                }

                next = encodedString.charAt(index);
                charArray = encodedString.substring(++index, index + next).toCharArray();
                decodedChars = charArray;
                flag = (decodedChars.length > 1);
                decodedLength = 0;
            }

            // The key repeats every seven chars and restarts with each chunk, so char 10 of a
            // chunk uses key char 3.
            decodedChars[decodedLength] = (char) (decodedChars[decodedLength] ^ xorKey[(decodedLength % 7)]);

            flag = true;
        }
    }
}
