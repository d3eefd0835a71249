package nz.co.aldazo.hms2.client.update;

import java.util.EventListener;

/**
 * Listens to the download of the files of an update.
 */
public interface DownloadListener extends EventListener {

	void onDownloadBeginning(DownloadEvent event);

	void onDownloadProgressing(DownloadEvent event);

	void onDownloadEnded(DownloadEvent event);

}
