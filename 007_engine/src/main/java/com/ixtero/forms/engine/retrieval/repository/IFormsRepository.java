package com.ixtero.forms.engine.retrieval.repository;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.retrieval.Form;

/**
 * FormsRepository provides the functionality for retrieving
 * form definitions by their identifier.
 * 
 */

public interface IFormsRepository {
	
	/**
	 * Retrieve an xform given its form identifier.
	 * 
	 * @param formId identifies the form to retrieve.
	 * 
	 * @return the form specified by the given identifier.
	 * 
	 * @throws FormsException Error retrieving the form.
	 */
	public Form getForm(final String formId) 
		throws FormsException;
	
}
