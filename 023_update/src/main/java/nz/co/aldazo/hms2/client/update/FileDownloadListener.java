package nz.co.aldazo.hms2.client.update;

import java.util.EventListener;

/**
 * Listens to the download of a single file of an update.
 */
public interface FileDownloadListener extends EventListener {

	void onFileDownloadBeginning(FileDownloadEvent event);

	void onFileDownloadEnded(FileDownloadEvent event);

	void onFileDownloadError(FileDownloadEvent event);

}
