package nz.co.aldazo.hms2.connection.global;

import java.io.IOException;
import java.util.Collection;

import net.zalnoren.profile.client.OpenConnectionException;
import net.zalnoren.profile.exception.ErrorCodeBasedException;
import net.zalnoren.profile.exception.GpsServerRequestException;
import net.zalnoren.profile.model.ConnectivityProfileItem;
import net.zalnoren.profile.model.ProfileItem;
import nz.co.aldazo.hms2.UserProfile;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import com.thoughtworks.xstream.XStream;

/**
 * Client of the profile server (GPS) for the account migration of a user: each call POSTs its arguments as
 * form parameters to "&lt;gps url&gt;/&lt;operation&gt;" and reads the XStream XML answer. An answer with HTTP
 * status 422 carries an error code of the GPS ("&lt;code&gt; &lt;message&gt;"); another status than 200 is a
 * failed request whose message names the status.
 */
public class GpsConnectionClientWrapper {

	public static final int SC_ERROR_CODE = 422;

	private final UserProfile userProfile;

	private final String url;

	private HttpClient httpClient;

	public GpsConnectionClientWrapper(UserProfile userProfile, String url) {
		this.userProfile = userProfile;
		this.url = url;
	}

	public void openConnection() throws OpenConnectionException {
		if (url == null || url.trim().length() == 0) {
			throw new OpenConnectionException("No GPS address for " + userProfile.getName());
		}
		httpClient = new HttpClient();
		try {
			post("open", new NameValuePair[] { new NameValuePair("mailbox", userProfile.getMessaging().getMailbox()) });
		} catch (Exception e) {
			httpClient = null;
			throw new OpenConnectionException("Cannot connect to the GPS at " + url + ": " + e.getMessage(), e);
		}
	}

	public void closeConnection() {
		httpClient = null;
	}

	public boolean isMigrationRequired(String mailbox, String version) throws GpsServerRequestException, ErrorCodeBasedException {
		return ((Boolean) post("required", new NameValuePair[] { new NameValuePair("mailbox", mailbox), new NameValuePair("version", version) }))
				.booleanValue();
	}

	/** The profile items of the account after the migration to the version. */
	public Collection migrateEdiAccount(String mailbox, String password, String version) throws GpsServerRequestException, ErrorCodeBasedException {
		return (Collection) post("migrate", new NameValuePair[] { new NameValuePair("mailbox", mailbox), new NameValuePair("password", password),
				new NameValuePair("version", version) });
	}

	/** Tells the GPS the migration is over: done when the error code is empty, else failed with the error. */
	public void acknowledgeMigration(String mailbox, String errorCode, String errorMessage) throws GpsServerRequestException, ErrorCodeBasedException {
		post("acknowledge", new NameValuePair[] { new NameValuePair("mailbox", mailbox), new NameValuePair("errorCode", errorCode),
				new NameValuePair("errorMessage", errorMessage) });
	}

	private Object post(String operation, NameValuePair[] parameters) throws GpsServerRequestException, ErrorCodeBasedException {
		if (httpClient == null) {
			throw new GpsServerRequestException("The GPS connection is not open");
		}
		PostMethod post = new PostMethod(url + (url.endsWith("/") ? "" : "/") + operation);
		for (NameValuePair parameter : parameters) {
			if (parameter.getValue() != null) {
				post.addParameter(parameter);
			}
		}
		try {
			int status = httpClient.executeMethod(post);
			String body = post.getResponseBodyAsString();
			if (status == SC_ERROR_CODE) {
				int space = body.indexOf(' ');
				throw new ErrorCodeBasedException(Integer.parseInt(body.substring(0, space)), body.substring(space + 1));
			}
			if (status != 200) {
				throw new GpsServerRequestException("The GPS answered " + operation + " with HTTP " + status);
			}
			return xstream().fromXML(body);
		} catch (IOException e) {
			throw new GpsServerRequestException("The GPS request " + operation + " failed: " + e.getMessage(), e);
		} finally {
			post.releaseConnection();
		}
	}

	static XStream xstream() {
		XStream xstream = new XStream();
		xstream.allowTypes(new Class[] { ProfileItem.class, ConnectivityProfileItem.class });
		xstream.allowTypesByWildcard(new String[] { "java.util.**" });
		xstream.alias("profileItem", ProfileItem.class);
		xstream.alias("connectivityProfileItem", ConnectivityProfileItem.class);
		return xstream;
	}
}
