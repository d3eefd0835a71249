package nz.co.aldazo.hms2.connection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nz.co.aldazo.hms2.exception.ConnectivityException;
import nz.co.aldazo.hms2.exception.GlobalConnectivityProfileException;
import nz.co.aldazo.hms2.exception.GlobalProfileException;
import nz.co.aldazo.hms2.exception.GlobalServerResponseErrorException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;
import nz.co.aldazo.hms2.security.SSLKeyStoreManager;
import nz.co.aldazo.hms2.exception.NestedProfileException;

/**
 * Checks that a profile server (GPS) can be reached: the given URL, and unless it overrides them the default
 * URLs before it. The first that answers HTTP is the last reachable one.
 */
public class ConnectivityChecker {

	private final String gpsUrl;

	private boolean overrideGpsUrl;

	private String[] defaultGpsUrls = new String[0];

	private URL lastReachableGpsUrl;

	public ConnectivityChecker(String gpsUrl) {
		this.gpsUrl = gpsUrl;
	}

	/** When set only the given URL is tried. */
	private static SSLContext sslContext() throws GeneralSecurityException, SecurityException {
		KeyStore trustStore = SSLKeyStoreManager.getInstance().getTrustStore();
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}

	public void setOverrideGpsUrl(boolean overrideGpsUrl) {
		this.overrideGpsUrl = overrideGpsUrl;
	}

	public void setDefaultGpsUrls(String[] defaultGpsUrls) {
		this.defaultGpsUrls = defaultGpsUrls == null ? new String[0] : defaultGpsUrls;
	}

	public URL getLastReachableGpsUrl() {
		return lastReachableGpsUrl;
	}

	/**
	 * Tries the URLs in turn; HTTPS is checked against the SSL trust store. A server that answers with a server
	 * error is reached but refuses.
	 */
	public void checkConnectivity() throws IOException, GeneralSecurityException, SecurityException, GlobalConnectivityProfileException,
			GlobalServerResponseErrorException, UserNotFoundException, ConnectivityException, GlobalProfileException {
		List<String> candidates = new ArrayList<String>();
		if (!overrideGpsUrl) {
			for (int i = 0; i < defaultGpsUrls.length; i++) {
				if (defaultGpsUrls[i] != null && defaultGpsUrls[i].trim().length() > 0) {
					candidates.add(defaultGpsUrls[i].trim());
				}
			}
		}
		if (gpsUrl != null && gpsUrl.trim().length() > 0) {
			candidates.add(gpsUrl.trim());
		}
		List<ConnectivityException> failures = new ArrayList<ConnectivityException>();
		for (String candidate : candidates) {
			URL url = new URL(candidate);
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				if (connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).setSSLSocketFactory(sslContext().getSocketFactory());
				}
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				int status = connection.getResponseCode();
				connection.disconnect();
				if (status >= 500) {
					throw new GlobalServerResponseErrorException("The profile server " + candidate + " answered HTTP " + status);
				}
				lastReachableGpsUrl = url;
				return;
			} catch (IOException e) {
				failures.add(new ConnectivityException("Cannot reach " + candidate + ": " + e.getMessage(), candidate, url.getProtocol().toUpperCase(), e));
			}
		}
		if (failures.size() == 1) {
			throw failures.get(0);
		}
		throw new NestedProfileException("None of the profile servers can be reached.", failures);
	}
}
