package nz.co.aldazo.hms2.largefile;

import java.util.EventListener;

/**
 * Told how a large-file transfer progresses.
 */
public interface FileTranProgressingListener extends EventListener {

	void onFileTransferProgressing(FileTranProgressingEvent event);
}
