package nz.co.aldazo.hms2.connection.global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import com.thoughtworks.xstream.XStream;

import net.zalnoren.profile.client.OpenConnectionException;
import net.zalnoren.profile.exception.ErrorCodeBasedException;
import net.zalnoren.profile.exception.GpsServerRequestException;
import net.zalnoren.profile.model.ConnectivityProfileItem;
import net.zalnoren.profile.model.ProfileItem;
import nz.co.aldazo.hms2.UserProfile;

/**
 * Client of the profile server (GPS), which migrates accounts: each call is a form POST to
 * "&lt;gps url&gt;/&lt;operation&gt;"; the answer is XStream XML (a Boolean, or a list of profile items), or
 * HTTP 409 with "code:message" when the server refuses.
 */
public class GpsConnectionClientWrapper {

	private final UserProfile userProfile;

	private final String gpsUrl;

	private HttpClient client;

	public GpsConnectionClientWrapper(UserProfile userProfile, String gpsUrl) {
		this.userProfile = userProfile;
		this.gpsUrl = gpsUrl;
	}

	public void openConnection() throws OpenConnectionException {
		if (gpsUrl == null || gpsUrl.trim().length() == 0) {
			throw new OpenConnectionException("No profile server is set (gps.url) for " + userProfile.getName());
		}
		client = new HttpClient();
	}

	public void closeConnection() {
		client = null;
	}

	private Object post(String operation, NameValuePair[] form) throws GpsServerRequestException, ErrorCodeBasedException {
		if (client == null) {
			throw new GpsServerRequestException("The connection to the profile server is not open.");
		}
		PostMethod post = new PostMethod(gpsUrl.trim() + (gpsUrl.trim().endsWith("/") ? "" : "/") + operation);
		post.setRequestBody(form);
		try {
			int status = client.executeMethod(post);
			String body = post.getResponseBodyAsString();
			if (status == 409 && body != null && body.indexOf(':') > 0) {
				int colon = body.indexOf(':');
				throw new ErrorCodeBasedException(Integer.parseInt(body.substring(0, colon).trim()), body.substring(colon + 1).trim());
			}
			if (status != 200) {
				throw new GpsServerRequestException("The profile server answered " + operation + " with HTTP " + status);
			}
			XStream xstream = new XStream();
			xstream.allowTypes(new Class[] { ProfileItem.class, ConnectivityProfileItem.class, ArrayList.class, Boolean.class });
			return xstream.fromXML(body);
		} catch (IOException e) {
			throw new GpsServerRequestException("Cannot reach the profile server " + gpsUrl + ": " + e.getMessage(), e);
		} finally {
			post.releaseConnection();
		}
	}

	public boolean isMigrationRequired(String mailbox, String version) throws GpsServerRequestException, ErrorCodeBasedException {
		return ((Boolean) post("migration-required", new NameValuePair[] { new NameValuePair("mailbox", mailbox),
				new NameValuePair("version", version) })).booleanValue();
	}

	/**
	 * The profile settings the server has for the account in the new version.
	 */
	public Collection migrateEdiAccount(String mailbox, String password, String version) throws GpsServerRequestException, ErrorCodeBasedException {
		return (Collection) post("migrate", new NameValuePair[] { new NameValuePair("mailbox", mailbox),
				new NameValuePair("password", password == null ? "" : password), new NameValuePair("version", version) });
	}

	/**
	 * Tells the server the migration is over: an empty error code for success, else the code and message.
	 */
	public void acknowledgeMigration(String mailbox, String errorCode, String errorMessage) throws GpsServerRequestException, ErrorCodeBasedException {
		post("acknowledge", new NameValuePair[] { new NameValuePair("mailbox", mailbox), new NameValuePair("errorCode", errorCode == null ? "" : errorCode),
				new NameValuePair("errorMessage", errorMessage == null ? "" : errorMessage) });
	}
}
