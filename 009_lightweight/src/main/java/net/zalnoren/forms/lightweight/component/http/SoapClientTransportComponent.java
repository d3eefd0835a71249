package net.zalnoren.forms.lightweight.component.http;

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

    private final static String mailboxKey;

    static {
        // the key is stored XOR-masked with a repeating seven-value pattern
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 7;
                    break;
                case 4:
                    mask = 67;
                    break;
                case 5:
                    mask = 70;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        mailboxKey = new String(chars).intern();
    }

    @Override
    protected HttpClient getHttpClient(Map props)
            throws ContextException, URIException, GeneralSecurityException,
            nz.co.aldazo.hms2.exception.SecurityException {

        String url = getServerAddress(props);
        UserProfile userProfile = null;
        String mailbox = (String) props.get(mailboxKey);
        if (StringUtils.isNotBlank(mailbox)) {
            userProfile = SystemProfile.getUserProfileByMailbox(mailbox);
        }
        HttpConnectionClient httpClient = HttpConnectionClient.getHttpConnectionClient(url, true, userProfile);
        try {
            if (!httpClient.isConnected()) {
                httpClient.openConnection();
            }
        } catch (ContextException e) {
            throw e;
        }
        HttpClient client = (httpClient).getHttpClient();
        if (!(client.getHttpConnectionManager() instanceof MultiThreadedHttpConnectionManager)) {
            client.getHttpConnectionManager().closeIdleConnections(1);
            HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
            try {
                connectionManager.setParams(client.getHttpConnectionManager().getParams());
                connectionManager.getParams().setStaleCheckingEnabled(true);
                connectionManager.getParams().setMaxConnectionsPerHost(client.getHostConfiguration(), getMaxConnectionsPerHost());
                client.setHttpConnectionManager(connectionManager);
                if (getIdleConnectionTimeoutThread() != null) {
                    getIdleConnectionTimeoutThread().addConnectionManager(connectionManager);
                }
            } catch (ContextException e) {
                throw e;
            }
        }
        return client;
    }
}
