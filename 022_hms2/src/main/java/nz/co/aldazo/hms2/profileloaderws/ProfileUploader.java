package nz.co.aldazo.hms2.profileloaderws;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

/**
 * Uploads the profiles of an installation (a Base64 zip) to the profile loader service (system setting
 * "profileupload.url") for the user's mailbox; gives the service's answer.
 */
public class ProfileUploader {

	public static final String URL = "profileupload.url";

	private final UserProfile userProfile;

	public ProfileUploader(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public String uploadProfiles(String zippedProfiles) throws IOException {
		String url = SystemProfile.getProfileSetting(URL);
		if (url == null || url.trim().length() == 0) {
			throw new IOException("The system profile names no " + URL + ".");
		}
		PostMethod post = new PostMethod(url.trim());
		post.setRequestBody(new NameValuePair[] { new NameValuePair("mailbox", userProfile.getMessaging().getMailbox()),
				new NameValuePair("profiles", zippedProfiles) });
		try {
			int status = new HttpClient().executeMethod(post);
			String answer = post.getResponseBodyAsString();
			if (status != 200) {
				throw new IOException("The profile loader answered HTTP " + status + ": " + answer);
			}
			return answer;
		} finally {
			post.releaseConnection();
		}
	}
}
