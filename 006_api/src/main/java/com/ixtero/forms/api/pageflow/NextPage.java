package com.ixtero.forms.api.pageflow;

/**
 * A representation of the next page in the workflow. Implementation is currently
 * not specified.
 *  
 */
public interface NextPage {

}
