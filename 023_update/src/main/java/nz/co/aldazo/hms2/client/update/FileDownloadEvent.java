package nz.co.aldazo.hms2.client.update;

import java.net.URL;

/**
 * A download event for one file: its URL, its length or the error.
 */
public class FileDownloadEvent extends DownloadEvent {

	private static final long serialVersionUID = 6216364125946009834L;

	private final URL url;

	private int length = -1;

	private Throwable error;

	public FileDownloadEvent(Object source, UpdateStatus updateStatus, URL url) {
		super(source, updateStatus);
		this.url = url;
	}

	public FileDownloadEvent(Object source, UpdateStatus updateStatus, URL url, int length) {
		this(source, updateStatus, url);
		this.length = length;
	}

	public FileDownloadEvent(Object source, UpdateStatus updateStatus, URL url, Throwable error) {
		this(source, updateStatus, url);
		this.error = error;
	}

	public URL getUrl() {
		return url;
	}

	public int getLength() {
		return length;
	}

	public Throwable getError() {
		return error;
	}

}
