package com.ixtero.forms.engine.retrieval.pipeline.pipes;

import com.ixtero.forms.api.FormsException;
import com.ixtero.forms.api.XMLContent;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.Parameter;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.api.configuration.RequiredParameter;
import com.ixtero.forms.api.retrieval.Form;
import com.ixtero.forms.api.retrieval.pipe.Pipe;
import com.ixtero.forms.api.retrieval.pipe.PipeCondition;
import com.ixtero.forms.api.retrieval.pipe.PipeException;
import com.ixtero.forms.api.retrieval.pipe.PipelineContext;
import com.ixtero.forms.engine.retrieval.datasource.DatasourceException;
import com.ixtero.forms.engine.retrieval.datasource.XMLDatasource;
import com.ixtero.forms.engine.retrieval.datasource.xml.PipelineContextXMLDatasource;
import com.ixtero.forms.engine.xml.DomException;
import com.ixtero.forms.engine.xml.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p><code>XMLDatasourcePipe</code> is a <code>Pipe</code> that copies the data
 * in an XML source system into the current XForms instance.</p>
 * 
 */

public class XMLDatasourcePipe implements Pipe {
	
	/**
	 * Pipe key, for static configuration.
	 */
	public static final String KEY = "xml-datasource";
	/**
	 * The parameter holding the XML datasource name.
	 */
	public static final RequiredParameter XML_DATASOURCE = 
		new RequiredParameter("xml-datasource");
	/**
	 * The XPath to the destination data (within the form XML document) from 
	 * the instance root.
	 */
	public static final RequiredParameter INSERTION_ROOT = 
		new RequiredParameter("insertion-root");
	/**
	 * The XPath to the source data from the root of the XML source. 
	 * Optional defaults to '.'.
	 * Absolute XPaths should not given.
	 */
	public static final Parameter SOURCE_ROOT = 
		new Parameter("source-root", ".");
	/**
	 * References the XForms model into which the external XML data will
	 * be inserted. If no value is given, the data will be inserted into the
	 * first model.
	 */
	public static final Parameter INSERTION_MODEL = 
		new Parameter("insertion-model");
	/**
	 * References the instance within the XForms model into which the external  
	 * XML data will be inserted. If no value is given, the data will be 
	 * inserted into the first instance.
	 */
	public static final Parameter INSERTION_INSTANCE = 
		new Parameter("insertion-instance");
	/**
	 * Specifies the operation to be performed by the pipe.
	 * Use 'update' to replace the destination node with the source node.
	 * Use 'append' to merge the source element attributes and copy its node
	 * and their chidren to the append to the destination node.  
	 */
	public static final Parameter OPERATION =
		new Parameter("operation", Operation.UPDATE.toString());
	/**
	 * XPath to the model element in the form document.
	 */
	public static final String MODEL_XPATH = "default:models/xforms:model";
	/**
	 * XPath to the instance element in the model.
	 */	
	public static final String INSTANCE_XPATH = "xforms:instance";
	/**
	 * The next pipe in the pipeline.
	 */
	private final Pipe next;
	/**
	 * The XPath to the source data from the root of the XML source.
	 */
	private final String sourceRootXPath;
	/**
	 * The XPath to the  destination data (within the form XML document) from 
	 * the instance root.
	 */	
	private final String insertionRootXPath;
	/**
	 * XPath to the model element in the form document.
	 */
	private String modelXPath;
	/**
	 * XPath to the instance element in the model.
	 */	
	private String instanceXPath;	
	/**
	 * The operation that the pipe will perform.
	 */
	private final Operation operation;
	/**
	 * The xml data source used by the pipe.
	 */
	private final XMLDatasource xmlDatasource;
	/**
	 * The condition that will dynamically stop the pipe from being executed.
	 */
	private final PipeCondition condition;
	
	/**
	 * Default contructor.
	 */

	public XMLDatasourcePipe(
		final ParameterSet parameters,
		final PipeCondition condition,
		final Pipe next) throws ConfigurationException {
		
		super();
		
		if (next == null) {
			throw new ConfigurationException("Next pipe cannot be null");	
		}
		this.next = next;
		
		this.condition = condition;
		
		this.sourceRootXPath = parameters.getProperty(SOURCE_ROOT);		
		
		this.insertionRootXPath = parameters.getProperty(INSERTION_ROOT);
		
		this.operation = Operation.getOperation(parameters.getProperty(OPERATION));
		
		/* Get the datasource */
		final String datasourceName = parameters.getProperty(XML_DATASOURCE);
		if (datasourceName.startsWith("context:")) {
			this.xmlDatasource = 
				new PipelineContextXMLDatasource(
					datasourceName.substring("context:".length()));
		} else {
			throw new ConfigurationException(
				"The xml data source name must start with context:");
		}
		
		
		/* Get the target model to be used and insert the data into */
		final String modelName = parameters.getProperty(INSERTION_MODEL);
		
		/* Get the target instance and insert the data into */
		final String instanceName = parameters.getProperty(INSERTION_INSTANCE);
		
		/* Locate the model */
		this.modelXPath = MODEL_XPATH;
		if (modelName != null) {
			this.modelXPath += "[@id='" + modelName + "']";
		} else {
			this.modelXPath += "[1]";	// Pick the first model
		}
			
		/** Locate the instance */
		this.instanceXPath = INSTANCE_XPATH;
		if (instanceName != null) {
			this.instanceXPath += "[@id='" + instanceName + "']" + "/*";	
		} else {
			this.instanceXPath += "[1]" + "/*";	// Pick the first instance root	
		}		
	}
			
	/**
	 * Executes the functionality of the pipe and calls the next pipe in the 
	 * pipeline.
	 * <P>All content is currently handled as though it is XML. Other content
	 * rendering mechanisms would need to be added here to render additional 
	 * data formats.</P>
	 * 
	 * @param context The pipeline context
	 * @param form the retrieved form.
	 * 
	 * @return The output of the next pipe in the pipeline if it is 
	 * the terminating pipe then the pipeline result.
	 * 
	 * @throws InterruptedException Operation was interrupted.
	 * @throws PipeException Error executing pipeline.
	 * @see com.ixtero.forms.api.retrieval.pipe.Pipe#execute(
	 * com.ixtero.forms.api.retrieval.pipe.PipelineContext,
	 * com.ixtero.forms.api.retrieval.Form)
	 */

	@Override
	public Form execute(
		final PipelineContext context, 
		final Form form) 
		throws InterruptedException, PipeException {
		
		if (!condition.holds(context)) {
			return next.execute(context, form);	
		}
			
		/* Grab the XML content */
		final XMLContent content;
		try {
			content = (XMLContent)form.getContent();
		} catch (ClassCastException e) {
			throw new PipeException("Form content must be xml.");	
		}
			
		/* Get the source document */
		final Element formRoot;
		try {
			formRoot = content.getDocument().getDocumentElement();	
		} catch (FormsException e) {
			throw new PipeException("Error executing pipe.", e);
		}
		
		/* Select the model node */
		final Node modelNode;
		try {
			modelNode = DomUtil.selectUniqueNode(formRoot, modelXPath);
		} catch (DomException e) {
			throw new PipeException("Error selecting model node.", e);
		}
		
		/* Select the instance root node */
		final Node instanceNode;
		try {
			instanceNode = DomUtil.selectUniqueNode(modelNode, instanceXPath);
		} catch (DomException e) {
			throw new PipeException(
					"Error selecting instance node.", e);
		}
		
		/* Select the source data node */
		final Node xmlData;
		try {
			xmlData = xmlDatasource.query(context)
				.getNode(sourceRootXPath).getW3CNode();
		} catch (FormsException e) {
			throw new PipeException(
				"Error executing pipe.", e);
		} catch (DatasourceException e) {
			throw new PipeException(
				"Error executing pipe.", e);
		}
		
		/* Get the insertion point */
		final Node insertionPoint;
		try {
			insertionPoint = 
				DomUtil.selectUniqueNode(instanceNode, insertionRootXPath);	
		} catch (DomException e) {
			e.addNote(content.toString());
			throw new PipeException("Error selecting destination data root.", e);
		}
				
		/* Load the data */
		loadData(xmlData, insertionPoint);
		
		/* Pass on to next pipe */
		return next.execute(context, form);	
	}


	/**
	 * This loads data into into the given document.
	 * 
	 * @param source Data to be loaded into document.
	 * @param destination Location to insert retrieved data into.
	 * 
	 */
	
	private void loadData(final Node source, final Node destination) {
		
		if (operation == Operation.UPDATE) {
			
			/* Replace the destination node with the imported source node */
			destination.getParentNode().replaceChild(
				destination.getOwnerDocument().importNode(source, true),
				destination);
			
		} else if (operation == Operation.APPEND) {
		
			/* Copy child source nodes into destination */
			DomUtil.importChildren(
				destination,
				source);
			
			/* Copy source element attributes into destination element attributes */
			if ((source instanceof Element) && (destination instanceof Element)) {
				DomUtil.copyAttributes(
					(Element)source,
					(Element)destination,
					null);
			}
			
		} else {
			
			throw new IllegalStateException();
			
		}
	}

	/**
	 * Get the condition
	 * @return Returns the condition.
	 */
	public PipeCondition getCondition() {
		return condition;
	}

}
