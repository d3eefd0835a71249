/*
 * Contract for converting a Content, given a map, that may fail with TransformException.
 */
package com.ixtero.forms.api.transformer;

import com.ixtero.forms.api.Content;

import java.util.Map;

public interface Transformer {

    public abstract Content transform(Content obj, Map map) throws TransformException;
}
