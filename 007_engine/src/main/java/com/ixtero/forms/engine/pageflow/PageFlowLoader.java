/*
 * Turns a page-flow XML element into a PageFlow. Each response-handler child is keyed by its
 * response-code attribute, and an optional default child is stored under the null key.
 * loadResponseHandler picks the handler type by probing for raw-content, redirect, forward and
 * form-request children, in that order. Each private loader returns null when its child is absent,
 * so the next one is tried. PageFlowRepository also calls loadResponseHandler directly to build
 * the engine-wide default.
 */
package com.ixtero.forms.engine.pageflow;

import com.ixtero.forms.api.configuration.Configuration;
import com.ixtero.forms.api.configuration.ConfigurationException;
import com.ixtero.forms.api.configuration.ParameterSet;
import com.ixtero.forms.engine.configuration.ConfigurationLoader;
import com.ixtero.forms.engine.configuration.ConfigurationLoaderUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.Namespace;

public class PageFlowLoader
implements ConfigurationLoader
{
    public Configuration load(
            final Element elem,
            final Namespace ns)
    throws ConfigurationException
    {
        // The flow id comes from the element's id attribute.
        final String pageFlowId = elem.getAttributeValue("id");
        final Map responseHandlers = this.loadResponseHandlers(elem.getChildren("response-handler", ns), ns);
        final Element defaultHandlerElem = elem.getChild("default", ns);
        if(defaultHandlerElem != null)
        {
            // The null key marks the flow default that the engine uses when no handler matches. It
            // also replaces any response-handler that lacked a response-code attribute, since that
            // one was keyed by null too.
            responseHandlers.put(null, this.loadResponseHandler(defaultHandlerElem, ns));
        }
        return new PageFlow(pageFlowId, responseHandlers);
    }

    /**
     * Same as the other load, except the id is supplied by the caller instead of an attribute.
     */
    public Configuration load(
            final String id,
            final Element elem,
            final Namespace ns)
    throws ConfigurationException
    {
        final Map responseHandlers = this.loadResponseHandlers(elem.getChildren("response-handler", ns), ns);
        final Element defaultHandlerElem = elem.getChild("default", ns);
        if(defaultHandlerElem != null)
        {
            responseHandlers.put(null, this.loadResponseHandler(defaultHandlerElem, ns));
        }
        return new PageFlow(id, responseHandlers);
    }

    private Map loadResponseHandlers(
            final List elems,
            final Namespace ns)
    throws ConfigurationException
    {
    	// Captured once; when set, only the first response-handler element is loaded.
    	boolean stopAfterFirst = PageFlow.stopAfterFirst;
        final Map responseHandlers = new HashMap();
        for(Iterator i = elems.iterator(); i.hasNext();)
        {
            final Element elem = (Element) i.next();
            final ResponseHandler query = this.loadResponseHandler(elem, ns);
            final String responseCode = elem.getAttributeValue("response-code");
            // Duplicates are rejected rather than overwritten; two elements without a
            // response-code attribute also clash, because both key to null.
            if(responseHandlers.containsKey(responseCode))
            {
                throw new ConfigurationException("Cannot have multiple handlers for the same response code: '"+ responseCode +"'.");
            }
            else
            {
                responseHandlers.put(responseCode, query);
                if(stopAfterFirst==true)
                	break;
            }
        }

        return responseHandlers;
    }

    /**
     * Only the first matching child type counts, so an element with both redirect and forward
     * children yields a redirect handler. If none of the four is present, the element is rejected,
     * so this never returns null.
     */
    public ResponseHandler loadResponseHandler(
            final Element elem,
            final Namespace ns)
    throws ConfigurationException
    {
        ResponseHandler ret;
        if((ret = loadRawContentHandler(elem.getChild("raw-content", ns), ns)) != null)
        {
            return ret;
        }
        else if((ret = loadRedirectHandler(elem.getChild("redirect", ns), ns)) != null)
        {
            return ret;
        }
        else if((ret = loadForwardHandler(elem.getChild("forward", ns), ns)) != null)
        {
            return ret;
        }
        else if((ret = loadFormRequestHandler(elem.getChild("form-request", ns), ns)) != null)
        {
            return ret;
        }
        else
        {
            throw new ConfigurationException("Unrecognised response handler : "+ elem.getChildren());
        }
    }

    private ResponseHandler loadRawContentHandler(
            final Element elem,
            final Namespace ns)
    throws ConfigurationException
    {
        if(elem != null)
        {
            // context-data names the context key whose value must be Content when the handler
            // runs.
            final String contextData = ConfigurationLoaderUtils.getChildText(elem, "context-data", ns);
            final String contentType = elem.getChildText("content-type", ns);
            return new RawContentResponseHandler(contextData, contentType);
        }
        else
        {
            return null;
        }
    }

    private RedirectingResponseHandler loadRedirectHandler(
            final Element elem,
            final Namespace ns)
    throws ConfigurationException
    {
        if(elem != null)
        {
            return new RedirectingResponseHandler(ConfigurationLoaderUtils.getChildText(elem, "url", ns));
        }
        else
        {
            return null;
        }
    }

    private ForwardingResponseHandler loadForwardHandler(
            final Element elem,
            final Namespace ns)
    throws ConfigurationException
    {
        if(elem != null)
        {
            return new ForwardingResponseHandler(ConfigurationLoaderUtils.getChildText(elem, "url", ns));
        }
        else
        {
            return null;
        }
    }

    private FormRequestingResponseHandler loadFormRequestHandler(
            final Element elem,
            final Namespace ns)
    throws ConfigurationException
    {
        if(elem != null)
        {
            // Read with plain getChildText, so a missing workflow-id element gives a null workflow
            // id.
            final String workflowId = elem.getChildText("workflow-id", ns);
            final ParameterSet literalParamSet = ConfigurationLoaderUtils.getParameterSet(elem.getChild("literal-parameters", ns), ns);
            final ParameterSet contextParamSet = ConfigurationLoaderUtils.getParameterSet(elem.getChild("context-parameters", ns), ns);
            // The context-parameters map becomes the mapping from request-parameter name to
            // context key, and the literal parameters are passed as fixed values.
            return new FormRequestingResponseHandler(workflowId, contextParamSet.map(), literalParamSet);
        }
        else
        {
            return null;
        }
    }
}
