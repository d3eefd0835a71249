package com.ixtero.forms.api.retrieval.pipe;

/**
 * A marker to guard the access to some code constructs.
 * <p>
 * 
 *  
 */
class AccessMarker {
    
}
