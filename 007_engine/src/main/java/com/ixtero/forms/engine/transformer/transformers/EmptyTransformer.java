package com.ixtero.forms.engine.transformer.transformers;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.api.transformer.Transformer;

import java.util.Map;

/**
 * The '<code>EmptyTransformer</code>' is a transformer that does nothing, or, a
 * transformer that doesn't do any transformations.
 * 
 * @see com.ixtero.forms.api.transformer.Transformer
 */
public class EmptyTransformer implements Transformer {
  /** The type name of the empty transformer, so it can be easily configured. */
  public static final String TYPE_NAME = "no-op";

  /**
   * Performs no transformations on the specified content, just returns the
   * same content.
   * 
   * @param content The Content object we want to transform.
   * @return The same content.
   */
  public Content transform(Content content, Map parameters)
      throws TransformException {
    return content;
  }
}
