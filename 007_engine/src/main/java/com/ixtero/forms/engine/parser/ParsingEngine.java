package com.ixtero.forms.engine.parser;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.ParsedContent;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.SymphoniaContent;
import com.aldazo.symphonia3.MessageFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of the parsing engine. Uses symphonia to parse incoming content.
 */
public class ParsingEngine {

    private final XMLContentFactory xmlContentFactory;
    private final Map factoryCache;
    
    /**
     * Creates new instance of the parsing engine.
     */
    public ParsingEngine(final XMLContentFactory xmlContentFactory) {
        factoryCache = new HashMap();
        this.xmlContentFactory = xmlContentFactory;
    }
    
    /**
     * Parses the given content into symphonia.
     * @param content content to parse
     * @param messageDefinitionName definition to load
     * @return the parsed content
     * @throws IOException 
     * @throws FormsException  
     */
    public ParsedContent parse(final Content content, final String messageDefinitionName) throws IOException, FormsException {
        if (content instanceof ParsedContent) {
            return (ParsedContent) content;
        } else {
            final MessageFactory messageFactory = loadMessageFactory(messageDefinitionName);
            InputStream stream = content.getStream();
            try {
                return new SymphoniaContent(messageFactory.parse(stream));
            } finally {
                stream.close();
            }
        }
    }
    
    private MessageFactory loadMessageFactory(final String messageDefinitionName) throws IOException, FormsException {
        MessageFactory messageFactory = null;
        
        SoftReference factoryReference = (SoftReference) factoryCache.get(messageDefinitionName);
        
        if (factoryReference != null) {
            messageFactory = (MessageFactory) factoryReference.get();
        }
        
        if (messageFactory == null) {
            try {
                messageFactory = new MessageFactory();
                messageFactory.loadDefinition(XMLFileLoader.getFile(messageDefinitionName));
                factoryCache.put(messageDefinitionName, new SoftReference(messageFactory));
            } catch (FileNotFoundException e) {
                throw new FormsException("Error loading definition '" + messageDefinitionName + "'.", e);
            }
        }
        
        return messageFactory;
    }

    /**
     * Parses the given content into an XML DOM
     * @param content content to be transformed
     * @return the parsed xml
     * @throws FormsException 
     * @throws IOException 
     */
    public XMLContent parseXML(final Content content) throws FormsException, IOException {
        if (content instanceof XMLContent) {
            return (XMLContent) content;
        } else {
            InputStream stream = content.getStream();
            try {
                final XMLContent xmlContent = xmlContentFactory.createXMLContent(stream);
                return xmlContent;
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Returns the parsingEngine's <code>XMLContentFactory</code>.
     * @return the XMLContentFactory
     */
    public XMLContentFactory getXmlContentFactory() {
        return xmlContentFactory;
    }

}
