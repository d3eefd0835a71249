package com.ixtero.forms.engine.content;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.utils.DefaultErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Is a content factory that creates default (XML) content. */
public class DefaultXMLContentFactory implements XMLContentFactory {

	/** Contains the builder used to create documents. */
	private final DocumentBuilder builder;	
	
	/** Contains the implementation that allows traversal of the document. */
	private final DOMImplementationLS implementation;
	
	/** When set, value loops stop after the first item. */
	public static boolean firstOnly = false;
	
	/** Creates a default content factory that is namespace aware and not validating. */
	public DefaultXMLContentFactory() throws ConfigurationException{
		this(null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param schemaLocation Namespace paired with the schema location.
	 * @param noNamespaceSchemaLocation Location of the schema to validate against.
	 */
	public DefaultXMLContentFactory(String schemaLocation, String noNamespaceSchemaLocation) throws ConfigurationException {	
		boolean firstOnly = DefaultXMLContentFactory.firstOnly;
		
		System.setProperty("org.w3c.dom.DOMImplementationSourceList", "org.apache.xerces.dom.DOMImplementationSourceImpl");
		
        // Get an implementation of the DOM Level 3 load and save interface.
		try {
			implementation = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS 3.0");
		} catch (ClassCastException e) {
			throw new ConfigurationException("Cannot get a DOM level 3 implementation. ", e);			
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Cannot get a DOM level 3 implementation.", e);	
		} catch (InstantiationException e) {
			throw new ConfigurationException("Cannot get a DOM level 3 implementation.", e);	
		} catch (IllegalAccessException e) {
			throw new ConfigurationException("Cannot get a DOM level 3 implementation.", e);	
		}
		if (implementation == null) {
			throw new ConfigurationException("Cannot get a DOM level 3 implementation.");
		}

		
		// Create a document builder.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);

		/** If we have a no namespace schema location we have to set a bunch 
		 * of other things to get validating to work */
		if (noNamespaceSchemaLocation != null) {
			factory.setValidating(true);
			factory.setAttribute("http://apache.org/xml/features/validation/schema",Boolean.TRUE);
			
			if (schemaLocation != null) {
				factory.setAttribute("http://apache.org/xml/properties/schema/external-schemaLocation" , schemaLocation + " " + noNamespaceSchemaLocation );
				if (firstOnly) {
					PipeConfiguration.counter++;
					factory.setAttribute("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", noNamespaceSchemaLocation);
				}
			} else {
				factory.setAttribute("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", noNamespaceSchemaLocation);
			}			
		}
		try {
			// Do not resolve external entities in parsed documents.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultErrorHandler());
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Error creating document builder", e);
		}

	}
	
	/** Inherits javadoc. */
	@Override
	public XMLContent createXMLContent(InputStream stream) throws IOException, FormsException {		
		synchronized (builder) {
			try {
				Document document = builder.parse(stream);
				return new DefaultXMLContent(document, implementation);
			} catch (SAXException e) {
				throw new FormsException("There was an error parsing the xml document.", e);
			} catch (IOException e) {
				throw new FormsException("There was an IO error parsing the xml document.", e);
			}
		}
	}

	/** Inherits javadoc. */
	@Override
	public XMLContent createXMLContent(Document document) {
		return new DefaultXMLContent(document, implementation);
	}

	/** Inherits javadoc. */
	@Override
	public XMLContent createXMLContent() {
		synchronized (builder) {
			return new DefaultXMLContent(builder.newDocument(), implementation);
		}
	}

	/** Creates an xml content object based on an xml string. */
	public XMLContent createXMLContent(String xml) throws FormsException {
		synchronized (builder) {
			try {
				Document document = builder.parse(new InputSource(new StringReader(xml)));
				return new DefaultXMLContent(document, implementation);
			} catch (SAXException e) {
				throw new FormsException("Error creating xml document from input, probably the document is not valid against its schema: " + xml, e);
			} catch (IOException e) {
				throw new FormsException("Error creating xml document", e);
			}
		}
	}

}
