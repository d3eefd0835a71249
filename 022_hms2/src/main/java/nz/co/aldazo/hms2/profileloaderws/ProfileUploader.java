package nz.co.aldazo.hms2.profileloaderws;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;

/**
 * Client of the profile-upload web service (SOAP, JAX-WS, its WSDL at "&lt;url&gt;?wsdl"): sends the zipped profiles of the installation
 * (Base64) for the mailbox of a user. The system profile setting "profileloader.url" names the service.
 */
public class ProfileUploader {

	public static final String URL = "profileloader.url";

	public static final String NAMESPACE = "http://profileloaderws.hms2.aldazo.co.nz/";

	/** The port of the profile-upload web service. */
	@WebService(name = "ProfileLoader", targetNamespace = NAMESPACE)
	public interface ProfileLoader {
		@WebMethod
		String uploadProfiles(@WebParam(name = "mailbox") String mailbox, @WebParam(name = "profiles") String profiles);
	}

	private final UserProfile userProfile;

	public ProfileUploader(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	/**
	 * @param profiles the zipped profile files, Base64
	 * @return the answer of the service
	 */
	public String uploadProfiles(String profiles) throws ConnectionException, MalformedURLException {
		String url = SystemProfile.getProfileSetting(URL);
		if (url == null || url.trim().length() == 0) {
			throw new ConnectionException("The system profile names no " + URL, null);
		}
		Service service = Service.create(new URL(url.trim() + "?wsdl"), new QName(NAMESPACE, "ProfileLoaderService"));
		return service.getPort(ProfileLoader.class).uploadProfiles(userProfile.getMessaging().getMailbox(), profiles);
	}
}
