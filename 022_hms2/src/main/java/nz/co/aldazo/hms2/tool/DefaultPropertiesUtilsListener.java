package nz.co.aldazo.hms2.tool;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.Log;

/**
 * Writes the profile files that could not be read to the error log.
 */
public class DefaultPropertiesUtilsListener {

	public void onLoadFailed(File file, IOException e) {
		Log log = Log.getDefaultErrorLog();
		if (log != null) {
			log.log("Cannot read the profile " + file, e);
		}
	}
}
