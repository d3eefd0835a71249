/*
 * Base class for form-session web-service pipes that parses XML input into dom4j documents and
 * supplies copies of XML template resources. getDocument parses a stream with the SAXReader from
 * getSaxReader, which is built on first use with several parser features turned off and then
 * reused. getTemplateXMLContent loads each named template only once into a per-instance cache and
 * returns a deep copy on every call, so callers can change the result without touching the cached
 * template. The namespace and element-name constants are shared with subclasses.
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

public abstract class FormSessionWebServiceAduroPipe extends WebServicePipe {
    protected static final String FORM_SESSION_NAMESPACE_WS = "http://www.forms-consortium.example/eforms/1.0/formsession";
    protected static final String FORM_SESSION_META_WS = "http://www.forms-consortium.example/eforms/1.0/formInstanceMeta";
    protected static final String FORM_SESSION_NAMESPACE1_1_WS = "http://www.forms-consortium.example/eforms/1.1/formsession";
    protected static final String FORM_SESSION_META1_1_WS = "http://www.forms-consortium.example/eforms/1.1/formInstanceMeta";
    protected static final String FORM_SESSION_WS_SCHEMA = "aduroFormSession.xsd";
    
    // element names and xpath prefixes for the form session documents
    protected static final String FORM_SESSION_ELEMENT_SESSION_KEY = "sessionKey";
    protected static final String FORM_SESSION_ELEMENT_DATA_CONTAINER = "dataContainer";
    protected static final String FORM_SESSION_XPATH_PREFIX = "for";
    protected static final String FORM_SESSION_META_XPATH_PREFIX = "for1";    
    
    /**
     * Maps resource names to parsed templates. Entries are added on the first request for a name
     * and are never removed.
     */
    private Map templateXMLContentMap = new HashMap();
    private SAXReader saxReader;
    
    protected Document getDocument(InputStream input) throws PipeConfigurationException, DocumentException {
        SAXReader dom4JReader = getSaxReader();
        try {
            Document doc = dom4JReader.read(new InputSource(input));
            return doc;
        }
        finally {
            // The stream is closed whether or not parsing succeeds. A failure while closing is
            // ignored so that it cannot replace a parse error.
            try {
                if (input != null) {
                    input.close();
                }
            }
            catch(IOException e) {
            }
        }
    }
    
    public SAXReader getSaxReader() throws PipeConfigurationException {
        try {
            // The first call builds the reader; later calls return the same instance with the same
            // parser features.
            if (saxReader == null) {
                SAXParser parser = new SAXParser(getXmlParserConfiguration());
                parser.setFeature(resourceStrings[1], false);
                parser.setFeature(resourceStrings[0], false);
                // external entities are not resolved
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // The second argument turns dom4j's own validation off.
                saxReader = new SAXReader(parser, false);
            }
            return saxReader;
        } 
        catch (SAXException e) {
            // A parser that refuses one of the features is reported as a configuration error.
            throw new PipeConfigurationException(resourceStrings[2], e);
        }

    }
    
    protected XMLContent getTemplateXMLContent(String resourceName) throws PipeConfigurationException {
        try {
            XMLContent temp = (XMLContent) templateXMLContentMap.get(resourceName);
            // The factory is fetched even on a cache hit because it also creates the returned
            // copy.
            XMLContentFactory factory = getFactory();
    
            if (temp == null) {
                // The thread's context class loader is tried first, and the class's own loader is
                // used only when that is null.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
    
                if (loader == null) {
                    loader = getClass().getClassLoader();
                }
    
                InputStream in = loader.getResourceAsStream(resourceName);
                try {
                    temp = factory.createXMLContent(in);
                }
                finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    }
                    catch(IOException e) {
                    }
                }
                templateXMLContentMap.put(resourceName, temp);
            }
            
            // Cloning the whole DOM tree keeps the cached template unchanged by any edits made to
            // the returned content.
            return factory.createXMLContent((org.w3c.dom.Document) temp.getDocument().cloneNode(true));
        } 
        catch (Exception e) {
            e.printStackTrace();
            throw new PipeConfigurationException("", e);
        }
    }
    
    private static final String[] resourceStrings;

    static {
        String[] arr = new String[3];
        int idx = 0;
        // the strings are kept in one encoded block of length-prefixed chunks
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '0';

        char[] bytes;
        int offset1 = -1;
        while (true) {
            // The pre-increment steps past the length character of the previous chunk. For the
            // first chunk it moves from -1 to 0, and the length comes from chunkLength's initial
            // value.
            String s = encoded.substring(++offset1, offset1 + chunkLength);
            bytes = s.toCharArray();
            for (int idx1 = 0, len1 = bytes.length; idx1 < len1; idx1++) {
                // Each character is XOR-ed with a key that repeats every seven positions and is
                // chosen by the character's index within the chunk.
                bytes[idx1] = (char) (bytes[idx1] ^ (idx1 % 7 == 6 ? 6 : (idx1 % 7 == 5 ? 92 : (idx1 % 7 == 4 ? 95 : (idx1 % 7 == 3 ? 7 : (idx1 % 7 == 2 ? 103 : (idx1 % 7 == 1 ? 108 : 29)))))));
            }
            arr[idx++] = new String(bytes).intern();
            // After this step, offset1 points at the character holding the next chunk's length.
            // The loop ends once offset1 reaches the end of the block.
            offset1 += chunkLength;
            if (offset1 >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(offset1);
        }
        resourceStrings = arr;
    }
}
