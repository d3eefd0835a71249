package com.ixtero.forms.engine.retrieval.repository;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ConfigurationNotFoundException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.engine.cache.CachedObject;
import com.ixtero.forms.engine.configuration.ConfigurationRepository;
import com.ixtero.forms.engine.configuration.XMLFileLoader;
import com.ixtero.forms.engine.transformer.TransformationEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import net.sf.ehcache.Cache;

import nz.co.aldazo.hms2.FileUtils;

import org.apache.log4j.Logger;

/**
 * <p><code>QFileFormRepository</code> is an implementation of a 
 * <code>FormsRepository</code> that loads form definitions from flat files.</p>
 * 
 */

public class QFileFormRepository extends CachedObject 
	implements IFormsRepository {

	/**
	 * Property key to the directory from which to get form defintions.
	 */
	
	public static final RequiredParameter DIRECTORY = 
		ConfigurationRepository.DIRECTORY;	
	
	/**
	 * Property key to namespace assigned to the default xforms instance.
	 * Mandatory field.
	 */
	
	public static final RequiredParameter NAMESPACE = 
		ConfigurationRepository.NAMESPACE;
	
	/**
	 * Property key to the path to the schema to use for form definitions.
	 * Mandatory field.
	 */
	
	public static final RequiredParameter SCHEMA = ConfigurationRepository.SCHEMA;	

	/**
	 * Logger.
	 */
	
	private static final Logger LOGGER = 
		Logger.getLogger(QFileFormRepository.class);	
	
	/**
	 * Form factory used to create forms from definitions retrieved from the file system.
	 */
	private final FormLoader formLoader;
	
	/**
	 * The directory in which forms are stored.
	 */
	private final File directory;

	/**
	 * Default constructor to be used for static initialisation.
	 * 
	 * @param parameters Properties to configure the repository with.
	 * @param transformationEngine Transformation engine used to transform forms.
	 * @param cachedForms Forms manually placed into the cache.
	 * @param cache Cache to store loaded defintions in.
	 * 
	 * @throws ConfigurationException Error setting up QFileFormRepository.
	 */
	
	public QFileFormRepository(
		final ParameterSet parameters,
		final TransformationEngine transformationEngine,
		final Map cachedForms, 
		final Cache cache)
		throws ConfigurationException {
		super(cache);
		LOGGER.debug("Initialising file form repository...");

		/* Set up the directory to use */
		this.directory = 
			XMLFileLoader.getDirectory(parameters.getProperty(DIRECTORY));		

		/* Set up the namespace */
		final String namespace = parameters.getProperty(NAMESPACE);

		/* Set up the schema */
		final String schemaPath = parameters.getProperty(SCHEMA);

		/* Create the form loader */
		this.formLoader = new FormLoader(transformationEngine, namespace, schemaPath);
		
		/* Load forms manually put into the cache */
		loadCachedForms(cachedForms);
		
		LOGGER.info("File form repository created, using directory '" + directory.getAbsolutePath() + "'.");
	}

	/**
	 * Load forms manually put into the cache.
	 * 
	 * @param cachedForms the forms placed into the cache for the repository.
	 * 
	 * @throws ConfigurationException Error setting up QFileFormRepository.
	 */
	
	private void loadCachedForms(final Map cachedForms) throws ConfigurationException {
		Form form;

		/**
		 * get all of the forms that have been placed into the repository
		 * externally.  this method is called to avoid these forms being
		 * overwritten on the next cache access.
		 */
		
		
		for (final Iterator it = cachedForms.keySet().iterator(); it.hasNext();) {
			final String formId = (String)it.next();
			try {
				form = formLoader.transformForm((Form)cachedForms.get(formId));
			} catch (FormsException e) {
				throw new ConfigurationException(
					"There was an error to load the form '" + formId + "'", e);
			}
			addToCache(formId, form);
		}
	}
	
	/**
	 * Retrieves the form specified by the given identifier.
	 * 
	 * @param formId Identifies the form to retrieve.
	 * 
	 * @return The specified form.
	 * @see com.ixtero.forms.engine.retrieval.repository.IFormsRepository#getForm(
	 * java.lang.String)
	 */
	
	@Override
	public Form getForm(final String formId) throws FormsException {
		try {
			return (Form)super.get(formId);
		} catch (ConfigurationException e) {
			if (e.getCause() instanceof FormsException) {
				throw (FormsException)e.getCause();	
			}
			throw new FormsException(
				"There was an error loading the form definition.", e);
		}
	}

	/**
	 * Loads and transforms the form with the given id.
	 * @param formId The id of the form to retrieve.
	 * 
	 * @return The form
	 * @exception ConfigurationException Error attempting to load form.
	 * @see com.ixtero.forms.engine.cache.CachedObject#loadObject(
	 * java.lang.String)
	 */
	
	@Override
	protected Serializable loadObject(final String formId) 
		throws ConfigurationException {
		
		try {
			return formLoader.transformForm(loadRawForm(formId));
		} catch (FormsException e) {
			throw new ConfigurationException(
				"error loading form '" + formId + "'", e);
		}
	
	}
	
	/**
	 * Loads the raw form definition.  This form has not been transformed and
	 * no additional properties have been applied to it.
	 * 
	 * @param formId the id of the form to load.
	 * 
	 * @return the raw form definition.
	 * 
	 * @throws ConfigurationException If an error occurs retrieving the form.
	 */	
	
	public Form loadRawForm(final String formId) throws ConfigurationException {
		
		/* convert the form id into a file name */
		final String fileName = ConfigurationRepository.getFileNameFromId(formId);
		
		/* grab the file that matches this name */
		final File formFile = FileUtils.getFixedPath(directory, fileName);		 
				
		InputStream input;
		try {
			input = new FileInputStream(formFile);
		} catch (FileNotFoundException e) {
			throw new ConfigurationNotFoundException(
				"The requested form '" + formId + "'could not be found.", e, formFile);
		}
		
		try {
			return formLoader.createRawForm(input, formId);
		} catch (IOException e) {
			throw new ConfigurationException(
				"There was an error reading the '" + formId + "' form definition.", e);
		} catch (FormsException e) {
			throw new ConfigurationException(
				"There was an error reading the '" + formId + "'form definition.", e);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				// Not an issue
				LOGGER.warn("Error closing input stream", e);
			}
		}
	}
	
	/**
	 * Derives the form's id from the provided file. This is just the file's 
	 * name, with the file extension being removed.
	 * 
	 * @param file file to derive the form's id from.
	 * 
	 * @return the form id that should be used for the form file.
	 */	

	public static String getIdFromFileName(final File file) { 
		final String fileName = file.getName();
		final int extensionLength = "xml".length() + 1;
		
		return fileName.substring(0, fileName.length() - extensionLength);
	}
}
