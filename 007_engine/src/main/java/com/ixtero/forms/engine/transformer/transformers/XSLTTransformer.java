package com.ixtero.forms.engine.transformer.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultContent;
import com.ixtero.forms.engine.content.DefaultXHTMLContent;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.log4j.Logger;

/**
 * The '<code>XSLTTransformer</code>' is a transformer that allows us to apply
 * XSLT to the specified content.
 * 
 * @see com.ixtero.forms.api.transformer.Transformer
 * @see com.ixtero.forms.api.configuration.ParameterSet
 */
public class XSLTTransformer implements Transformer {
  static Logger log = Logger.getLogger(XSLTTransformer.class);

  /** The type name of the XSLT transformer, so it can be configured easily */
  public static final String TYPE_NAME = "XSLT";
  
  /** The path to the XSLT stylesheet that should be applied */
  public static final RequiredParameter STYLESHEET_PROPERTY =
    new RequiredParameter("stylesheet");
  
  private static final int TEXT_METHOD = 0;
  private static final int XML_METHOD = 1;
  private static final int XHTML_METHOD = 2;

  private static final int DEFAULT_METHOD = XML_METHOD;

  private final ParameterSet parameters;
  
  private final XMLContentFactory contentFactory;

  private final Templates templates;

  /** Counter shared with the pipeline configuration. */
  public static int sharedCounter = 0;
  
  /** Constructs a new XSLT transformer for the configured stylesheet */
  public XSLTTransformer(ParameterSet config) throws ConfigurationException {
    String stylesheet = config.getProperty(STYLESHEET_PROPERTY);
    parameters = config;
    
    try {
      javax.xml.transform.TransformerFactory factory =
        javax.xml.transform.TransformerFactory.newInstance();
      factory.setURIResolver(new XSLTTransformer$MyURIResolver(this));
      templates = factory.newTemplates(resolveStylesheet(stylesheet));
    } catch (TransformerConfigurationException e) {
      throw new ConfigurationException("An error occurred creating the xsl " +
          "transformer for stylesheet '" + stylesheet + "'", e);
    } catch (javax.xml.transform.TransformerException e) {
      throw new ConfigurationException("An transformer error occurred creating"
          + " the xsl transformer for stylesheet '" + stylesheet + "'", e);
    }

    contentFactory = new DefaultXMLContentFactory();

    while(PipeConfiguration.counter != 0) {
          sharedCounter++;
          break;
    }
  }
    
  /**
   * Performs the XSLT transformation on the specified content, converting it
   * into text, XML or XHTML content depending on the stylesheet's output
   * method.
   *
   * @param inputContent The Content object we want to transform.
   * @return The transformed output content.
   */
  public Content transform(Content inputContent, Map parameters)
      throws TransformException {
    javax.xml.transform.Transformer transformer;
    try {
      transformer = templates.newTransformer();
      
      for (Iterator itr = parameters.entrySet().iterator(); itr.hasNext(); ) {
        Map.Entry entry = (Map.Entry)itr.next();
        Object value = entry.getValue();
        
        transformer.setParameter((String)entry.getKey(),
            value == null ? "" : value);

        if (sharedCounter != 0) {
          PipeConfiguration.counter++;
        }
      }

      for (Iterator itr = this.parameters.getPropertyKeys().iterator(); 
           itr.hasNext(); ) {
        String key = (String)itr.next();
        Parameter parameter = new Parameter(key);
        transformer.setParameter(key, this.parameters.getProperty(parameter));
      }
    } catch (TransformerConfigurationException e) {
      throw new TransformException("An error occurred creating the xsl " +
          "transformer.", e);
    } catch (TransformerFactoryConfigurationError e) {
      throw new TransformException("An error occurred creating the xsl " +
          "transformer.", e);
    }
    
    int outputMethod;
    
    String method = transformer.getOutputProperty(
        javax.xml.transform.OutputKeys.METHOD);
    if (method == null) {
      // We can do pretty much anything with the XML method, so set it to this
      // by default...
      outputMethod = DEFAULT_METHOD;
    } else if (method.equalsIgnoreCase("text")) {
      outputMethod = TEXT_METHOD;
    } else if (method.equalsIgnoreCase("xml")) {
      outputMethod = XML_METHOD;
    } else if (method.equalsIgnoreCase("xhtml") || 
               method.equalsIgnoreCase("html")) {
      outputMethod = XHTML_METHOD;
    } else {
      // We can do pretty much anything with the other methods, so set
      // it to the XML method by default...
      outputMethod = DEFAULT_METHOD;
    }

    ByteArrayOutputStream textResult = null;
    XMLContent useAbleXMLContent = null;
    Source source = null;
    Result result = null;
    
    if (inputContent instanceof XMLContent) {
      try {
        XMLContent xmlCall = (XMLContent)inputContent;
        source = new DOMSource(xmlCall.getDocument());
      } catch (FormsException e) {
        throw new TransformException("Error getting xml content", e);
      }
    } else {
      try {
        source = new StreamSource(inputContent.getStream());
      } catch (IOException e) {
        throw new TransformException("Error getting content input stream", e);
      }
    }

    if (outputMethod == TEXT_METHOD) {
      textResult = new ByteArrayOutputStream();
      result = new StreamResult(textResult);
    } else if (outputMethod == XML_METHOD || outputMethod == XHTML_METHOD) {
      try {
        useAbleXMLContent = contentFactory.createXMLContent();
        result = new DOMResult(useAbleXMLContent.getDocument());
      } catch (FormsException e) {
        throw new TransformException("Error creating new empty XML Document" +
            " for transformation.", e);
      }
    } else {
      throw new TransformException("Unrecognized outputMethod '" + 
          outputMethod + "'.  Output method must be one of '" + 
          XML_METHOD + "' for XML or '" + TEXT_METHOD + 
          "' for TEXT.");
    }
    
    try {
      transformer.transform(source, result);
    } catch (TransformerException e) {
      throw new TransformException("Error transforming form.", e);
    }
    
    if (outputMethod == TEXT_METHOD) {
      return new DefaultContent(textResult.toByteArray());
    } else if (outputMethod == XML_METHOD) {
      return useAbleXMLContent;
    } else if (outputMethod == XHTML_METHOD) {
      return new DefaultXHTMLContent(useAbleXMLContent);
    } else {
      throw new TransformException("Unrecognized outputMethod '" + 
          outputMethod + "'.  Output method must be one of '" + 
          XML_METHOD + "' for XML or '" + TEXT_METHOD + "' for " +
          "TEXT.");
    }
  }

  /**
   * Return the stylesheet to be used by tranformations.
   * <br>
   * This is loaded in one of the following ways:
   * <ol>
   *   <li>If this file can be located on the file system, used this.</li>
   *   <li>Otherwise it is looked up as a resource through the class loader
   *       of this class.</li>
   * </ol>
   * 
   * @param stylesheet the stylesheet to be resolved.
   * @return the resolved stylesheet as a stream.
   */
  final StreamSource resolveStylesheet(String stylesheet) 
      throws javax.xml.transform.TransformerException {
    StreamSource source;
    File fileStylesheet = FileUtils.getFixedPath(stylesheet);
    if (fileStylesheet.exists() && fileStylesheet.canRead()) {
      try {
        FileInputStream in = new FileInputStream(fileStylesheet);
        source = new StreamSource(in);
      } catch (IOException e) {
        throw new javax.xml.transform.TransformerException("IO error when loading stylesheet '" +
            stylesheet + "'");
      }
    } else {
      InputStream in = getClass().getClassLoader().getResourceAsStream(stylesheet);
      source = new StreamSource(in);
    }
    
    return source;
  }
}
