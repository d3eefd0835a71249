package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings HMS shares with the local Quantum service: "quantum.properties" in the HMS home, with
 * "filetransfer.enabled", "senddownload.directory" and "senddownloaderror.directory".
 */
public class QuantumRepresentative {

	private static Properties settings() throws IOException {
		Properties properties = new Properties();
		File file = FileUtils.getFixedPath("quantum.properties");
		if (file.isFile()) {
			PropertiesUtils.loadProperties(properties, file);
		}
		return properties;
	}

	public static boolean isFileTransferServerEnabled() throws IOException {
		return Utils.getBooleanValue(settings().getProperty("filetransfer.enabled"), false);
	}

	public static String getSendDownloadDir() {
		try {
			return settings().getProperty("senddownload.directory", "quantum/senddownload");
		} catch (IOException e) {
			return "quantum/senddownload";
		}
	}

	public static String getSendDownloadErrorDir() {
		try {
			return settings().getProperty("senddownloaderror.directory", "quantum/senddownloaderror");
		} catch (IOException e) {
			return "quantum/senddownloaderror";
		}
	}
}
