package com.ixtero.forms.engine.retrieval.form;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.retrieval.Form;

import java.io.IOException;
import java.io.InputStream;

/**
 * FormFactory is the interface used by other classes to create Form objects from the stored form definitions.
 */
public interface FormFactory 
{
    /**
     * Creates a new Form object based on the supplied form definition. 
     * @param inputStream An InputStream containing the form definition.
     * @param id The identifying name of the form
     * @return A Form object based on the form definition
     * @throws IOException If an <code>IOException</code> occurs while reading the data from the InputStream.
     * @throws FormsException If there is a problem creating the form object, such as an invalid form.
     */
    public Form createForm(InputStream inputStream, String id) throws IOException, FormsException;

    /**
     * Clones a Form object.
     * @param originalForm The original form object
     * @return A clone of the Form object
     * @throws FormsException 
     */
    public Form cloneForm(Form originalForm) throws FormsException;

    /**
     * Creates a new Form object based on the supplied form definition Content.
     * @param content Container with model of the form definition.
     * @param id The identifying name of the form
     * @return A Form object based on the form definition
     * @throws FormsException If there is a problem creating the form object, such as an invalid form.
     */
    public Form createForm(Content content, String id) throws FormsException;
}
