/*
 * Collects the HTTP client settings for the submission gateway from the Quantum configuration
 * singleton's forms carrier settings. They go into a raw map keyed by HttpClientTransportBase
 * parameter names, which SubmissionGatewayTransport then wraps in a ParameterSet.
 */
package nz.co.zalnoren.hlinkForms.transports;

import java.util.HashMap;
import java.util.Map;

import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;

public class SubmissionGatewayTransportConfig {
    public Map getTransportParameters() {
        boolean transportFlag = HttpClientTransport.e;
        QuantumConfig config = QuantumConfig.getInstance();
        FormsCarrierSettings formsCarrierSettings = config.getFormsSettings();

        Map params = new HashMap();
        // The base URL is put without a null check, unlike the proxy host, user name and password
        // below, so a null value from the settings is still stored under its key.
        params.put(HttpClientTransportBase.BASE_URL.getName(), formsCarrierSettings.getQuantumServerBaseURL());

        // set the host
        if (formsCarrierSettings.getProxyHost() != null) {
            params.put(HttpClientTransportBase.PROXY_HOST.getName(), formsCarrierSettings.getProxyHost());
        }

        // set the port
        params.put(HttpClientTransportBase.PROXY_PORT.getName(), "" + formsCarrierSettings.getProxyPort());

        // set the username
        if (formsCarrierSettings.getProxyUserName() != null) {
            params.put(HttpClientTransportBase.PROXY_USERNAME.getName(), formsCarrierSettings.getProxyUserName());
        }

        // set the password
        if (formsCarrierSettings.getProxyPassword() != null) {
            params.put(HttpClientTransportBase.PROXY_PASSWORD.getName(), formsCarrierSettings.getProxyPassword());
        }

        // set the connection timeout
        params.put(HttpClientTransportBase.CONNECTION_TIMEOUT.getName(), "" + formsCarrierSettings.getConnectionTimeout());

        // set the socket timeout
        params.put(HttpClientTransportBase.SO_TIMEOUT.getName(), "" + formsCarrierSettings.getSoTimeout());

        // The pool timeout, per-host connection cap and hostname verification flag are always
        // added, in the same string form.
        params.put(HttpClientTransportBase.CONNECTION_POOL_TIMEOUT.getName(),
                "" + formsCarrierSettings.getConnectionPoolTimeout());

        params.put(HttpClientTransportBase.MAX_CONNECTION_PER_HOST.getName(),
                "" + formsCarrierSettings.getMaxConnectionPerHost());

        params.put(HttpClientTransportBase.VERIFY_HOSTNAME.getName(),
                "" + formsCarrierSettings.getVerifyHostname());

        if (transportFlag) {
            HttpClientTransportBase.a = !HttpClientTransportBase.a;
        }

        return params;
    }
}
