/*
 * Supplies the commons-httpclient HttpClient used for SOAP calls. It resolves the server address
 * and an optional user profile from the properties, gets and opens the matching
 * HttpConnectionClient, and makes sure the returned client is backed by a
 * MultiThreadedHttpConnectionManager. A client whose manager is already multi-threaded is returned
 * unchanged.
 */
package net.zalnoren.forms.lightweight.component.http;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.ContextException;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;

public class SoapClientTransportComponent
        extends HttpClientTransportComponent {

    /**
     * Property key whose value names the mailbox used to look up the caller's user profile.
     */
    private final static String mailboxKey;

    static {
        mailboxKey = "user";
    }

    @Override
    protected HttpClient getHttpClient(Map props)
            throws ContextException, IOException, GeneralSecurityException,
            nz.co.aldazo.hms2.exception.SecurityException {

        String url = getServerAddress(props);
        UserProfile userProfile = null;
        // A blank or absent mailbox leaves userProfile null, so the connection client is requested
        // without a user profile.
        String mailbox = (String) props.get(mailboxKey);
        if (StringUtils.isNotBlank(mailbox)) {
            userProfile = SystemProfile.getUserProfileByMailbox(mailbox);
        }
        HttpConnectionClient httpClient = HttpConnectionClient.getHttpConnectionClient(url, true, userProfile);
        try {
            // The connection is opened only when it is not already connected, so repeated calls do
            // not reopen it.
            if (!httpClient.isConnected()) {
                httpClient.openConnection();
            }
        } catch (RuntimeException e) {
            throw e;
        }
        HttpClient client = (httpClient).getHttpClient();
        // Once the multi-threaded manager is installed this check fails, so the swap happens at
        // most once per client.
        if (!(client.getHttpConnectionManager() instanceof MultiThreadedHttpConnectionManager)) {
            // Before the old manager is replaced, its connections that have been idle for more
            // than 1 millisecond are closed.
            client.getHttpConnectionManager().closeIdleConnections(1);
            HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
            try {
                // The new manager takes over the old manager's parameters, then gets stale
                // checking and a per-host connection limit for this client's host configuration.
                connectionManager.setParams(client.getHttpConnectionManager().getParams());
                connectionManager.getParams().setStaleCheckingEnabled(true);
                connectionManager.getParams().setMaxConnectionsPerHost(client.getHostConfiguration(), getMaxConnectionsPerHost());
                client.setHttpConnectionManager(connectionManager);
                // Registering lets the idle-connection thread close this manager's idle
                // connections; when no thread is set, this step is skipped.
                if (getIdleConnectionTimeoutThread() != null) {
                    getIdleConnectionTimeoutThread().addConnectionManager(connectionManager);
                }
            } catch (RuntimeException e) {
                throw e;
            }
        }
        return client;
    }
}
