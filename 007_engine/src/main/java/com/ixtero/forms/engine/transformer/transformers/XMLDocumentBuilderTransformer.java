package com.ixtero.forms.engine.transformer.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The '<code>XMLDocumentBuilderTransformer</code>' is a transformer that takes
 * an incoming document, and attempts to convert this into a w3c DOM document.
 * 
 * @see com.ixtero.forms.api.transformer.Transformer
 * @see com.ixtero.forms.api.configuration.ParameterSet
 */
public class XMLDocumentBuilderTransformer implements Transformer {
  /** The type name of the XML document builder transformer, so it can be easily configured. */
  public static final String TYPE_NAME = "XMLDocumentBuilder";
  
  private final XMLContentFactory xmlContentFactory;
  
  /** Constructs a new XML document builder transformer */
  public XMLDocumentBuilderTransformer(ParameterSet config)
    throws ConfigurationException {
    this.xmlContentFactory = new DefaultXMLContentFactory();
  }
  
  /**
   * Takes an incoming document, and attemps to convert this into a w3c
   * DOM document.
   * 
   * @param call The Content object we want to transform.
   * @return The same content if it is already XML, otherwise the XML content
   *         built from its stream.
   */
  public Content transform(Content call, Map parameters)
      throws TransformException {
    if (call instanceof XMLContent) {
      return call;
    }
    
    try {
      InputStream inputStream = call.getStream();
      try { 
        return xmlContentFactory.createXMLContent(inputStream);
      } finally {
        inputStream.close();
    }
    } catch (IOException e) {
      throw new TransformException("IO error creating an xml document from a" +
          " plain stream content", e);
    } catch (FormsException e) {
      throw new TransformException("Error occurred creating an xml document " +
          "from a plain stream content", e);
    }
  }
}
