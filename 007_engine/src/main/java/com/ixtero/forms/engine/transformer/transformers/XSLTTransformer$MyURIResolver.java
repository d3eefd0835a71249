/*
 * Adapts JAXP URI resolution to the owning XSLTTransformer by handing every href a stylesheet
 * references to its resolveStylesheet method. The base URI is only logged and plays no part in the
 * lookup.
 */
package com.ixtero.forms.engine.transformer.transformers;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * Resolves URIs referenced from stylesheets through the owning
 * XSLTTransformer.
 */
public class XSLTTransformer$MyURIResolver implements URIResolver {
  final XSLTTransformer transformer;
    
  public XSLTTransformer$MyURIResolver(XSLTTransformer transformer) {
    this.transformer = transformer;
  }

  public Source resolve(String href,
                        String base) throws TransformerException {
    // The guard skips building the debug strings when debug logging is off.
    if (XSLTTransformer.log.isDebugEnabled()) {
      XSLTTransformer.log.debug("URIRESOLVER CALLED");
      XSLTTransformer.log.debug("URIRESOLVER href: " + href);
      XSLTTransformer.log.debug("URIRESOLVER base: " + base);
    }
    
    return transformer.resolveStylesheet(href);
  }
}
