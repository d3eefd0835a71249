package nz.co.aldazo.hms2;

import java.net.URL;

/**
 * Images and other resources of the application, from the class path.
 */
public class Resources {

	public static URL getResourceAsURL(String name) {
		return Resources.class.getResource(name.startsWith("/") ? name : "/" + name);
	}
}
