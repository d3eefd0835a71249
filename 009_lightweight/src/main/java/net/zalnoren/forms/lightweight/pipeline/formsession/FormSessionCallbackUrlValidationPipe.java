/*
 * Checks that the callback URL in a message's context belongs to a configured white-list,
 * comparing only a lowercased protocol and host. The constructor reads the settings once. When
 * white-listing is off, it sets a flag that makes execute pass every message through. Otherwise it
 * normalizes each listed URL into a set. execute normalizes the request URL the same way through
 * normalizeCallbackUrl and accepts the message only on an exact set match; a missing, malformed or
 * unlisted URL ends in an exception.
 */
package net.zalnoren.forms.lightweight.pipeline.formsession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.Pipe;
import net.zalnoren.forms.lightweight.pipeline.PipeConfigurationException;

import nz.co.zalnoren.hmsonline.config.FormsDirectorSettings;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Pipeline that validates that the callback url from the request is allowed, based on white listed configuration.
 * If white listing is disabled, all requests are allowed.
 * <p>
 * Validation is relaxed to disregard the port, path, user info, query string, and fragment.
 * 
 */
public class FormSessionCallbackUrlValidationPipe implements Pipe {    
    private static final long serialVersionUID = -5572659301846012368L;

    private static final String[] messages;
    private static final String INVALID_CALLBACK_URL_IN_THE_REQUEST_QUANTUM_MESSAGE;
    
    private Set<String> whitelist;
    private boolean doValidation;
    
    public FormSessionCallbackUrlValidationPipe() throws PipeConfigurationException {
        this(new FormsDirectorSettings());
    }
    
    /**
     * The public constructor passes in a freshly created FormsDirectorSettings; this package-level
     * one accepts any settings object.
     */
    FormSessionCallbackUrlValidationPipe(FormsDirectorSettings settings) throws PipeConfigurationException {
        if (!settings.isCallbackWhiteListingEnabled()) {
            doValidation = false;
            return;
        }
        
        // Enabling white-listing with a null or empty list is a configuration error rather than a
        // rule that rejects every request.
        if (settings.getCallbackWhiteList() == null || settings.getCallbackWhiteList().length == 0) {
            throw new PipeConfigurationException(messages[2]); 
        }
        
        doValidation = true;
        whitelist = new HashSet<String>();
        for (String unnormalizedCallbackUrl : settings.getCallbackWhiteList()) {
            try {
                whitelist.add(normalizeCallbackUrl(unnormalizedCallbackUrl));
            }
            catch(MalformedURLException e) {
                // expected callback url to be a valid URL
                throw new PipeConfigurationException(messages[12] + unnormalizedCallbackUrl + "", e);
            }
        }
    }
    
    @Override
    public QuantumMessage execute(QuantumMessage quantumMessage) throws CallbackUrlWhiteListingException {
        if (!doValidation) {
            return quantumMessage;
        }
        Map context = quantumMessage.getContext();
        if (context == null) {
            throw new CallbackUrlWhiteListingException(messages[11], null);
        }
        // The callback URL is read from the context under the "callback" key and cast to String.
        String unnormalizedCallbackUrl = (String) context.get(messages[5]);
        if (StringUtils.isBlank(unnormalizedCallbackUrl)) {
            throw new CallbackUrlWhiteListingException(messages[9], null);
        }
        
        String normalizedCallbackUrl = null;
        try {
            normalizedCallbackUrl = normalizeCallbackUrl(unnormalizedCallbackUrl);
        }
        catch (MalformedURLException e) {
            // expected callback url to be a valid URL
            throw new CallbackUrlWhiteListingException(messages[1] + unnormalizedCallbackUrl + "", e);
        }
        // Matching is exact on the normalized form, so a listed host does not admit its
        // subdomains.
        if (!whitelist.contains(normalizedCallbackUrl)) {
            // the host and protocol weren't part of the whitelist, so reject the request with an exception
            throw new CallbackUrlWhiteListingException(messages[4] + unnormalizedCallbackUrl + messages[6], null);
        }
        
        // validated successfully!
        return quantumMessage;
    }
    
    private String normalizeCallbackUrl(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        
        String protocol = url.getProtocol();
        if (!(messages[3].equalsIgnoreCase(protocol) || messages[8].equalsIgnoreCase(protocol))) {
            // only the two accepted protocols pass
            throw new MalformedURLException(messages[7]);
        }
        
        String host = url.getHost();
        if (StringUtils.isBlank(host)) {
            throw new MalformedURLException(messages[0]);
        }
        
        return protocol.toLowerCase() + messages[13] + host.toLowerCase();
    }
    
    static {
        // Message texts are looked up by index throughout the class, so reordering this array
        // changes which message each check reports.
        messages = new String[] {
            "The callback URL names no host", "Invalid callback URL: ", "Callback white-listing is on but the white-list is empty", "http",
            "The callback URL ", "callback", " is not in the white-list", "The callback URL is neither http nor https",
            "https", "The request names no callback URL", "Invalid callback URL in the request", "The message has no context",
            "Invalid white-listed callback URL: ", "://",
        };
        INVALID_CALLBACK_URL_IN_THE_REQUEST_QUANTUM_MESSAGE = FormSessionCallbackUrlValidationPipe.messages[10];
    }
}
