package com.ixtero.forms.engine.retrieval.repository;

import com.ixtero.forms.api.Content;
import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.XMLContentFactory;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.transformer.TransformException;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.content.DefaultXMLContentFactory;
import com.ixtero.forms.engine.retrieval.form.DefaultForm;
import com.ixtero.forms.engine.retrieval.form.FormFactory;
import com.ixtero.forms.engine.transformer.TransformationEngine;
import com.ixtero.forms.engine.xml.DomUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

/**
 * FormLoader is resposible for creating new form instances.
 * 
 */

public class FormLoader implements FormFactory {

	private static final String STANDARD_TRANSFORM = "standardFormTransform";
	
	/**
	 * Transformation Engine used to transform forms.
	 */
	private final TransformationEngine transformationEngine;
	
	/**
	 * Factory used to create XML content from form definitions.
	 */
	private final XMLContentFactory xmlContentFactory;

	/**
	 * Default constructor.
	 * 
	 * @param transformationEngine TransformationEngine used to transform forms.
	 * @param namespace the namespace of the form schema.
	 * @param schemaPath the path to the form schema.
	 * @throws ConfigurationException If an error occurs resolving the schema file.
	 */
   public FormLoader(
		final TransformationEngine transformationEngine,
		final String namespace,
		final String schemaPath) throws ConfigurationException {
  	   
  	   super();
  	   
  	   try {
	      this.transformationEngine = transformationEngine;
	   
 	      this.xmlContentFactory = 
			  new DefaultXMLContentFactory(
			  	namespace,
		        XMLFileLoader.getFile(schemaPath).toURI().toString()); 
  	   } catch (FileNotFoundException e) {
  	   	   throw new ConfigurationException(
  	   	   	"The form schema could not be located.", e);
  	   }
   }
    
	/**
	 * Creates a Form instance from the given input stream.
	 * 
	 * @param input Source of the form data.
	 * @param formId the form id.
	 *
	 * @return A form instance.
	 * 
	 * @throws IOException If an error occurs accessing the XML data.
	 * @throws FormsException If an error occurs.
	 *
	 * @see com.ixtero.forms.engine.retrieval.form.FormFactory#createForm(
	 * java.io.InputStream, java.lang.String)
	 */
	@Override
	public Form createForm(final InputStream input, final String formId) 
		throws IOException, FormsException {
	   	
		final Form rawForm = createRawForm(input, formId);	
		
		return transformForm(rawForm);
	}
	
	Form createRawForm(final InputStream input, final String formId)
		throws IOException, FormsException {
		
		return new DefaultForm(
			xmlContentFactory.createXMLContent(input), 
			formId);
	}
	
	Form transformForm(final Form rawForm) throws FormsException {
		
		/* Run standard transforms */
		try {
			return createForm(
				transformationEngine.transform(
					STANDARD_TRANSFORM, 
					rawForm.getContent(),
					new HashMap()),
					rawForm.getId());
		} catch (TransformException e) {
			throw new FormsException(
				"There was an error transforming the " +
				"form '" + rawForm.getId() + "'", e);
		}
	}
	
	/**
	 * Creates a form object given some populated content and an id.
	 * 
	 * @param content the forms content.
	 * @param formId the form identifier.
	 * 
	 * @return the form represented by the content and identifier.
	 * 
	 * @see com.ixtero.forms.engine.retrieval.form.FormFactory#createForm(
	 *  com.ixtero.forms.api.Content, java.lang.String) 
	 */
	@Override
	public Form createForm(
		final Content content, 
		final String formId) {
		
		return new DefaultForm(content, formId);
	}
	
	/**
	 * Creates a clone (deep copy) of the given form.  Used to preserve the
	 * cached instance.
	 * 
	 * @param form the form to be cloned.
	 * 
	 * @return a clone (deep copy) of the given form.
	 * 
	 * @throws FormsException If an error occurs using the form.
	 * 
	 * @see com.ixtero.forms.engine.retrieval.form.FormFactory#cloneForm(
	 * com.ixtero.forms.api.retrieval.Form)
	 */
	@Override
	public Form cloneForm(final Form form) throws FormsException {
		
		if (form.getContent() instanceof XMLContent) {
			/* Clone XML content */
			try {				
				return new DefaultForm(
					xmlContentFactory.createXMLContent(
						DomUtil.cloneDocument(
							((XMLContent)form.getContent()).getDocument())),	
					form.getId());
			} catch (TransformerException e) {
				throw new FormsException(
					"There was an error creating the form definition.", e);
			}
		} else {
			/* Clone raw content and put through the loading pipeline */
			try {
				return transformForm(
					createRawForm(
						form.getContent().getStream(), 
						form.getId()));
			} catch (IOException e) {
				throw new FormsException(
					"There was an error creating the form definition.", e);
			} 
		}
	}
}
