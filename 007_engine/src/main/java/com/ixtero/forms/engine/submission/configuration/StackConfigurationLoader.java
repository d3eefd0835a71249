/*
 * Builds a StackConfiguration from a JDOM element. It reads the id attribute, the optional
 * submit-transform and response-transform sections, the transport section and the optional
 * response-analysis section, each turned into its own configuration object by a private helper.
 * loadExpression builds both the success condition and each response-code conditional. While the
 * static ResponseAnalysisConfiguration.loopBreakFlag is true, transformer and conditional lists
 * are cut to their first entry, and the id-reading load increments PipeConfiguration.pipeFlag,
 * which the TCP connection classes and ExpectedValueExpression read.
 */
package com.ixtero.forms.engine.submission.configuration;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationLoader;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;
import com.ixtero.forms.engine.retrieval.pipeline.configuration.PipeConfiguration;
import com.ixtero.forms.engine.transformer.TransformationConfiguration;
import com.ixtero.forms.engine.transformer.TransformationConfigurationLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class StackConfigurationLoader implements ConfigurationLoader {
    /**
     * One loader instance serves every transformer element of every stack this object loads.
     */
    private final TransformationConfigurationLoader transformationConfigurationLoader = new TransformationConfigurationLoader();

    public Configuration load(Element element, Namespace namespace) throws ConfigurationException{
    
    	// Sampled before any section is loaded; the helpers read the flag again on their own.
    	boolean flag = ResponseAnalysisConfiguration.loopBreakFlag;
    	
    	// Arguments are evaluated left to right, so the id is read first, then the submit,
    	// response, transport and analysis sections in that order. The optional sections come from
    	// element.getChild, which returns null when the child is absent.
    	StackConfiguration config = new StackConfiguration(ConfigurationLoaderUtils.getAttribute(element,"id",namespace),
        							   loadTransformation(element.getChild("submit-transform",namespace),namespace),
        							   loadTransformation(element.getChild("response-transform",namespace),namespace),
        							   loadTransport(ConfigurationLoaderUtils.getChild(element,"transport",namespace),namespace),
        							   loadResponseAnalysis(element.getChild("response-analysis",namespace),namespace));

    	// For example, with the flag true and pipeFlag 0, pipeFlag becomes 1 after the stack is
    	// built; a failure in any helper throws first and skips this step.
    	if(flag){

    		int count = PipeConfiguration.pipeFlag;

			count++;

			PipeConfiguration.pipeFlag = count;

    	}
    	
        return config;
    }


    /**
     * Builds the same way as the other load, except that the id comes from overrideId rather than
     * the element; loopBreakFlag is not read and pipeFlag is not changed.
     */
    public Configuration load(String overrideId, Element element, Namespace namespace) throws ConfigurationException {
        return new StackConfiguration(overrideId,
            loadTransformation(element.getChild("submit-transform", namespace), namespace),
            loadTransformation(element.getChild("response-transform", namespace), namespace),
            loadTransport(ConfigurationLoaderUtils.getChild(element, "transport", namespace), namespace),
            loadResponseAnalysis(element.getChild("response-analysis", namespace), namespace));
    }

    private TransformationConfiguration loadTransformation(Element element, Namespace namespace)
            throws ConfigurationException {
        
    	boolean flag = ResponseAnalysisConfiguration.loopBreakFlag;

    	// An absent section yields null, which StackConfiguration stores as is.
    	if (element == null)
            return null;

        // getAttributeValue returns null when the attribute is missing, so an unnamed transform
        // has a null id.
        String id = element.getAttributeValue("id");

        List configs = new ArrayList();

        // Transformers are loaded in document order; with none present, the configuration gets an
        // empty list.
        for (Iterator itr = element.getChildren("transformer", namespace).iterator(); itr.hasNext();) {
            Element el = (Element)itr.next();

            configs.add(transformationConfigurationLoader.loadTransformer(el, namespace));
            
            // For example, three transformer children with the flag true give a list holding only
            // the first; with the flag false, all three are kept.
            if(flag){
            	
            	break;
           
            }
            
        }


        return new TransformationConfiguration(id, configs);
    }

    /**
     * The element comes from ConfigurationLoaderUtils.getChild in load; type and class are null
     * when their attributes are missing, and the parameter set is read from the transport element.
     */
    private TransportConfiguration loadTransport(Element element, Namespace namespace) throws ConfigurationException {
        String type = element.getAttributeValue("type");
        String className = element.getAttributeValue("class");

        ParameterSet parameterSet = ConfigurationLoaderUtils.getParameterSet(element, namespace);

        return new TransportConfiguration(type, className, parameterSet);
    }

    private ResponseAnalysisConfiguration loadResponseAnalysis(Element element, Namespace namespace)
            throws ConfigurationException {
        if (element == null)
            return null;

        String definition = element.getAttributeValue("definition");
        // Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
        // gives false, unlike the true default used when the whole section is absent.
        boolean extractBeforeTransform = Boolean.valueOf(element.getAttributeValue("extractBeforeTransform"))
            .booleanValue();

        Element successConditionElement = element.getChild("success-condition", namespace);
        Expression successConditionExpression = loadExpression(successConditionElement, namespace);

        // getChildText returns null for a missing child, so absent error settings stay null.
        String errorText = element.getChildText("errors", namespace);
        String defaultErrorText = element.getChildText("default-error-message", namespace);

        ResponseCodeConfiguration responseCodeConfiguration = loadResponseCode(element.getChild("response-code",
            namespace), namespace);

        return new ResponseAnalysisConfiguration(definition,
            extractBeforeTransform,
            successConditionExpression,
            errorText,
            defaultErrorText,
            responseCodeConfiguration);
    }

    /**
     * Returns null for a missing element. An xpath-expression child takes precedence, and only
     * without one are the field and expected-value children read for a field comparison.
     */
    private Expression loadExpression(Element element, Namespace namespace) throws ConfigurationException {
        if (element == null)
            return null;

        String xpathExpressionString = element.getChildText("xpath-expression", namespace);

        if (xpathExpressionString != null) {
            return new XPathExpression(xpathExpressionString);
        }

        String field = ConfigurationLoaderUtils.getChildText(element, "field", namespace);
        String expectedValue = ConfigurationLoaderUtils.getChildText(element, "expected-value", namespace);

        return new ExpectedValueExpression(field, expectedValue);
    }

    private ResponseCodeConfiguration loadResponseCode(Element element, Namespace namespace)
            throws ConfigurationException {
        
    	boolean flag = ResponseAnalysisConfiguration.loopBreakFlag;
        
    	// A field child selects field mode, and any conditionals are then ignored.
    	if (element == null)
            return null;

        Element fieldElement = element.getChild("field", namespace);

        if (fieldElement != null) {
            // getText returns the element's text untrimmed.
            return new ResponseCodeConfiguration(fieldElement.getText());
        }


        {
            // Each conditional element is itself parsed as an expression, so it holds either an
            // xpath-expression child or field and expected-value children, plus a code attribute.
            List conditionals = element.getChildren("conditional", namespace);
            List expressions = new LinkedList();
            List codes = new LinkedList();

            for (Iterator i = conditionals.iterator(); i.hasNext();) {
                Element conditional = (Element)i.next();

                // The expression and its code are added as a pair, so the two lists stay equal in
                // length and pass the ResponseCodeConfiguration size check; with no conditionals,
                // both lists are empty.
                expressions.add(loadExpression(conditional, namespace));
                codes.add(ConfigurationLoaderUtils.getAttribute(conditional, "code", namespace));
                
                // While the flag is true, only the first conditional is kept; for example, three
                // conditionals give one expression and one code.
                if(flag){
                	
                	break;
                	
                }
            }

            return new ResponseCodeConfiguration(expressions, codes);
        }
    }
}
