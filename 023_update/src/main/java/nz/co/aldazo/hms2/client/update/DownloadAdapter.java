package nz.co.aldazo.hms2.client.update;

/**
 * A <code>DownloadListener</code> that does nothing, to be extended.
 */
public class DownloadAdapter implements DownloadListener {

	public void onDownloadBeginning(DownloadEvent event) {
	}

	public void onDownloadProgressing(DownloadEvent event) {
	}

	public void onDownloadEnded(DownloadEvent event) {
	}

}
