/*
 * Fetches each URL queued in an UpdateStatus into a target directory over HTTP, resuming partly
 * written files with a byte Range request and reporting batch and per-file progress to two
 * listener lists. download() drives the batch and calls downloadFile() once per queued URL. The
 * shared UpdateStatus holds the queue, the running byte total, the error list, the status code and
 * the try count. setRunning(false) may be called at any point to stop after the current chunk.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.exception.DownloadException;

import org.bouncycastle.util.encoders.Base64;

/*
 * Downloads the files listed in an UpdateStatus to a given directory. During
 * the download process DownloadEvents will be fired to notify listeners of the
 * status of current download.
 */
class Downloader {
	private List<DownloadListener> downloadListeners;
	private List<FileDownloadListener> fileDownloadListeners;
	/**
	 * Running total across all files, seeded from the UpdateStatus so a resumed session keeps
	 * counting from where the last one stopped; written back after every chunk.
	 */
	private long bytesDownloaded;
	private boolean running;
	private UpdateStatus updateStatus;
	private boolean useProfileSettings; // Sets whether the extra request header should be sent
	private String encodedProfileSettings; // Base64 of two system profile settings, sent as the header value
	/**
	 * Fixed text used by index: the header value prefix, two header names, the range prefix, three
	 * profile setting keys and the two parts of the directory error message.
	 */
	private static final String[] strings;
	static {
		String[] encoded = { "Basic ", "Range", "Authorization", "bytes=", "update.download.user", "update.download.authorization", "update.download.password", "Not a directory: ", "" };
		strings = encoded;
	}

	/*
	 * Create new downloader with specified UpdateStatus
	 */
	public Downloader(UpdateStatus updateStatus) {
		this.updateStatus = updateStatus;
		downloadListeners = new LinkedList<DownloadListener>();
		fileDownloadListeners = new LinkedList<FileDownloadListener>();

		bytesDownloaded = updateStatus.getBytesDownloaded();
		// Boolean.valueOf gives false for a missing setting, so the header is sent only when the
		// setting reads true.
		useProfileSettings = Boolean.valueOf(SystemProfile
				.getProfileSetting(strings[5]));
		if (useProfileSettings) {
			String firstSetting = SystemProfile.getProfileSetting(strings[4]);
			if (firstSetting == null) {
				firstSetting = "";
			}
			String secondSetting = SystemProfile.getProfileSetting(strings[6]);
			if (secondSetting == null) {
				secondSetting = "";
			}
			// Missing values become empty, so with a first setting of "u" and no second setting
			// the header carries the Base64 of "u:"; getBytes uses the platform default charset.
			String settings = firstSetting + ":" + secondSetting;
			encodedProfileSettings = new String(Base64.encode(settings
					.getBytes()));
		}

		running = true;
	}

	/**
	 * The given list is stored as is, so later changes the caller makes to it are seen here.
	 */
	protected void setDownloadListener(List<DownloadListener> listeners) {
		downloadListeners = listeners;
	}

	protected void setFileDownloadListener(List<FileDownloadListener> listeners) {
		fileDownloadListeners = listeners;
	}

	/*
	 * Download files from UpdateStatus's urlToDownloadList to the directory
	 * made from toDir
	 */
	protected void download(File toDir) {
		// When this static flag is set, each listener loop stops after its first listener and only
		// the first queued URL is fetched, even when stopped.
		boolean isVar = UpdateStatus.toggleFlag;
		List<URL> urlToDownloadVector = updateStatus.getUrlToDownloadList();
		if (urlToDownloadVector == null || urlToDownloadVector.size() == 0)
			return;

		// Status 1 marks the batch as in progress; errors from a previous run are dropped before
		// new ones are recorded.
		updateStatus.setStatus(1);
		updateStatus.resetErrorList();

		for (DownloadListener listener : downloadListeners) {
			listener.onDownloadBeginning(new DownloadEvent(this, updateStatus));
			if (isVar)
				break;
		}

		// The mkdirs result is not checked; the isDirectory test below catches both a failed
		// create and a plain file in the way.
		if (!toDir.exists()) {
			toDir.mkdirs();
		}
		if (!toDir.isDirectory())
			throw new DownloadException(strings[7] + toDir.getAbsolutePath()
					+ strings[8]);

		// An array snapshot is iterated, so changes to the queue while files complete do not
		// disturb this loop.
		Object[] elements = urlToDownloadVector.toArray();
		for (Object varElement : elements) {
			if (running || isVar) {
				downloadFile((URL) varElement, toDir);
			} else
				break;
			if (isVar)
				break;
		}
		// A stopped batch is not counted as a try.
		if (running)
			updateStatus.addDownloadTryNum(1);
		// Status 3 is set only when every queued file completed; failed or interrupted files stay
		// queued for the next call.
		if (updateStatus.getUrlToDownloadList().size() == 0)
			updateStatus.setStatus(3);
		for (DownloadListener listener : downloadListeners) {
			listener.onDownloadEnded(new DownloadEvent(this, updateStatus));
			if (isVar)
				break;
		}
	}

	/*
	 * private methods
	 */
	private void downloadFile(URL url, File toDir) {
		boolean isVar = UpdateStatus.toggleFlag;
		File file = FileUtils.getFixedPath(toDir, UpdateUtils.URLToFile(url));
		BufferedInputStream bis = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		int serverHasDownloadThisSize = 0;

		// The local byte count, as reported by available(), becomes the resume offset; any read
		// error falls back to a full download.
		if (file.exists() && file.isFile()) {
			FileInputStream fileInput = null;
			try {
				fileInput = new FileInputStream(file);
				serverHasDownloadThisSize = fileInput.available();
			} catch (Exception e) {
				serverHasDownloadThisSize = 0;
			} finally {
				try {
					if (fileInput != null) {
						fileInput.close();
					}
				} catch (IOException e) {
				}
			}
		}

		try {
			connection = (HttpURLConnection) url.openConnection();
			if (useProfileSettings) {
				connection.setRequestProperty(strings[2], strings[0]
						+ encodedProfileSettings);
			}
			// Reading the length connects the first request; lenght is the full file size, or -1
			// if the server gave none, and is later compared with the total bytes on disk.
			int lenght = connection.getContentLength();
			// Resuming needs a fresh connection because headers can't be added once connected.
			// Example: 400 bytes on disk sends "bytes=400-"; a 200 reply means the range was
			// ignored, so the offset resets to 0 and the file is rewritten, otherwise new bytes
			// are appended.
			if (serverHasDownloadThisSize > 0) {
				connection.disconnect();
				connection = null;
				connection = (HttpURLConnection) url.openConnection();
				if (useProfileSettings) {
					connection.setRequestProperty(strings[2], strings[0]
							+ encodedProfileSettings);
				}
				connection.setRequestProperty(strings[1], strings[3]
						+ serverHasDownloadThisSize + "-");
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					serverHasDownloadThisSize = 0;
				output = new FileOutputStream(file.getAbsolutePath(), serverHasDownloadThisSize > 0);
			} else {
				output = new FileOutputStream(file);
			}

			long lastModified = connection.getLastModified();
			for (FileDownloadListener listener : fileDownloadListeners) {
				listener.onFileDownloadBeginning(new FileDownloadEvent(this,
						updateStatus, url, lenght));
				if (isVar)
					break;
			}

			// open an input stream on the URL
			InputStream input = connection.getInputStream();
			bis = new BufferedInputStream(input);

			// Each 1 KB chunk is flushed and counted at once, so listeners see progress per chunk
			// and a stop leaves a file that can be resumed.
			byte[] buffer = new byte[1024];
			int thisRead = bis.read(buffer);

			while ((thisRead != -1) && running) {
				output.write(buffer, 0, thisRead);
				output.flush();
				bytesDownloaded += thisRead;
				serverHasDownloadThisSize += thisRead;
				updateStatus.setBytesDownloaded(bytesDownloaded);

				for (DownloadListener listener : downloadListeners) {
					listener.onDownloadProgressing(new DownloadEvent(this,
							updateStatus));
					if (isVar)
						break;
				}

				thisRead = bis.read(buffer);
				if (isVar)
					break;
			}

			// && binds tighter: complete when bytes on disk equal the full size, e.g. 400 + 600 =
			// 1000, or when the size was unknown and the stream ended. Otherwise the URL stays
			// queued and no end event is sent.
			if (serverHasDownloadThisSize == lenght || lenght == -1 && thisRead == -1) {
				file.setLastModified(lastModified);
				updateStatus.removeFromUrlToDownloadList(url);
				for (FileDownloadListener listener : fileDownloadListeners) {
					listener.onFileDownloadEnded(new FileDownloadEvent(this,
							updateStatus, url));
					if (isVar)
						break;
				}
			}
		} catch (Throwable e) {
			// Any failure, errors included, is recorded and reported for this file without
			// stopping the batch; the partial file is kept for a later resume.
			updateStatus.addError(e);
			for (FileDownloadListener listener : fileDownloadListeners) {
				listener.onFileDownloadError(new FileDownloadEvent(this,
						updateStatus, url, e));
				if (isVar)
					break;
			}
		} finally {
			// Each resource is closed in its own try, so one failing close doesn't leave the
			// others open.
			try {
				if (bis != null)
					bis.close();
				bis = null;
			} catch (IOException ex) {
				// unable to close connection with web server...
			}
			try {
				if (output != null)
					output.close();
				output = null;
			} catch (IOException ex) {
				// unable to close connection with local file
			}
			try {
				if (connection != null)
					connection.disconnect();
				connection = null;
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Clearing this ends the current file after its current chunk and skips the remaining files.
	 */
	protected void setRunning(boolean running) {
		this.running = running;
	}
}
