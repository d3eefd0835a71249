package nz.co.aldazo.hms2;

import java.io.File;

/**
 * The XML configuration of the installation: "hms_config.xml" in the HMS home.
 */
public class XMLProfile {

	public static File getFile() {
		return FileUtils.getFixedPath("hms_config.xml");
	}
}
