/*
 * Keeps two disk-backed queues of update statuses, one for PMS entries and one for HMS entries,
 * where each entry is the name of a file in one directory that holds a single serialized
 * UpdateStatus. enqueue writes the status to a new prefixed file, then appends PMS names or
 * inserts HMS names in version order found by a recursive search, and notifies listeners. dequeue
 * takes the head name, loads its status and deletes its file. restore rebuilds both in-memory
 * lists from the prefixed files in the directory and deletes any file that fails to load. Most
 * operations synchronize on the instance, and several read the static UpdateStatus.toggleFlag,
 * which cuts their loops short after the first element.
 */
package nz.co.aldazo.hms2.client.update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.exception.UpdateException;

class UpdateStatusQueue {
	/**
	 * File names, not paths, of HMS status files, kept in ascending HMS version order so index 0
	 * holds the lowest version.
	 */
	protected List<String>	hmsQueue;

	/**
	 * PMS status file names in the order they were appended, taken from the head.
	 */
	protected List<String>	pmsQueue;

	protected File				directory;

	/**
	 * Notified through onDataAvailable only when enqueue returns true.
	 */
	protected List<UpdateStatusQueueListener>	listenerList;

	public UpdateStatusQueue(String directoryName) throws IOException {
		this(FileUtils.getFixedPath(directoryName));
	}

	/**
	 * Creates the directory when it is missing; an existing non-directory or a failed mkdirs
	 * throws IOException before any field is set.
	 */
	public UpdateStatusQueue(File directory) throws IOException {
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				throw new IOException(NOT_DIRECTORY_MESSAGE + directory.getAbsolutePath());
			}
		}
		else {
			if (!directory.mkdirs()) {
				throw new IOException(MKDIRS_FAILED_MESSAGE + directory.getAbsolutePath());
			}
		}

		this.directory = directory;
		hmsQueue = createQueue();
		pmsQueue = createQueue();
		listenerList = new LinkedList<UpdateStatusQueueListener>();
	}

	protected void addUpdateStatusQueueListener(
			UpdateStatusQueueListener listener) {
		listenerList.add(listener);
	}

	/**
	 * restore also builds its fresh lists through this factory.
	 */
	protected List<String> createQueue() {
		return new LinkedList<String>();
	}

	/**
	 * The fileName argument is ignored, and state is rebuilt from the directory instead.
	 */
	public synchronized void load(String fileName) throws IOException {
		restore();
	}

	/**
	 * Writes the queued names one per line, PMS first and then HMS, and skips any name whose file
	 * no longer loads; the writer is closed in finally even if a loop throws.
	 */
	public synchronized void store(String fileName) throws IOException {
		boolean toggleFlag = UpdateStatus.toggleFlag;

		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(
				fileName)));

		try {
			ListIterator<String> iter = pmsQueue.listIterator();
			while (iter.hasNext()) {
				String s = iter.next();
				try {
					loadStatus(s);
					writer.println(s);
				}
				catch (Exception e) {
				}

				if (toggleFlag) {
					break;
				}
			}

			iter = hmsQueue.listIterator();
			while (iter.hasNext()) {
				String s = iter.next();
				try {
					loadStatus(s);
					writer.println(s);
				}
				catch (Exception e) {
				}

				if (toggleFlag) {
					break;
				}
			}
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public synchronized void restore() {
		// clear the queues
		pmsQueue = createQueue();
		hmsQueue = createQueue();

		String fileNames[] = directory.list();
		// Despite the name, no sorting is applied, so PMS entries are restored in whatever order
		// directory.list returns.
		List<String> sortedFileNames = new ArrayList<String>(fileNames.length);
		int c;
		for (c = 0; c < fileNames.length; c++) {
			if (fileNames[c].startsWith(HMS_FILE_PREFIX)
					|| fileNames[c].startsWith(PMS_FILE_PREFIX)) {
				sortedFileNames.add(fileNames[c]);
			}
		}

		for (String fileName : sortedFileNames) {
			if (fileName.startsWith(PMS_FILE_PREFIX)) {
				try {
					loadStatus(fileName);
					pmsQueue.add(fileName);
				}
				catch (Exception e) {
					UpdateManager.errorLog.log(LOAD_FAILED_PREFIX + fileName
							+ LOAD_FAILED_SUFFIX, e);
					// Deleting the unreadable file stops the next restore from failing on it
					// again.
					FileUtils.getFixedPath(directory, fileName).delete();
					continue;
				}
			}
			else if (fileName.startsWith(HMS_FILE_PREFIX)) {
				UpdateStatus status = null;
				try {
					status = loadStatus(fileName);
					// findInsertIndex compares against hmsQueue.get(left), so it needs at least
					// one element.
					if (hmsQueue.size() == 0) {
						hmsQueue.add(fileName);
						continue;
					}

					int index = findInsertIndex(0, hmsQueue.size() - 1, status);
					hmsQueue.add(index, fileName);
				}
				catch (Exception e) {
					UpdateManager.errorLog.log(LOAD_FAILED_PREFIX + fileName
							+ LOAD_FAILED_SUFFIX, e);

					FileUtils.getFixedPath(directory, fileName).delete();
				}
			}
		}
	}

	/**
	 * Takes an UpdateMessage, which is wrapped in a new UpdateStatus, or an UpdateStatus; null or
	 * any other type returns false without writing anything.
	 */
	public synchronized boolean enqueue(Object object) throws FileNotFoundException,
			UpdateException {
		boolean toggleFlag = UpdateStatus.toggleFlag;

		boolean enqueued = false;
		if (object == null) {
			return false;
		}

		boolean message = false;
		UpdateStatus status;
		if (object instanceof UpdateMessage) {
			message = true;
			status = new UpdateStatus((UpdateMessage) object);
		}
		else if (object instanceof UpdateStatus) {
			status = (UpdateStatus) object;
		}
		else {
			return false;
		}

		if (toggleFlag) {
			return false;
		}

		// The file is written before either list changes, so a failure in storeStatus leaves both
		// queues untouched.
		String fileName = storeStatus(status);

		String type = status.getType();
		// Any type other than HMS, including null, is appended to the PMS queue.
		if (HMS_TYPE.equals(type)) {

			int index = 0;
			if (hmsQueue.size() != 0) {
				index = findInsertIndex(0, hmsQueue.size() - 1, status);
			}
			else if (toggleFlag) {
				index = findInsertIndex(0, hmsQueue.size() - 1, status);
			}

			hmsQueue.add(index, fileName);

			// A message reports success only when it becomes the new head. With versions [1.0,
			// 2.0], message 0.5 lands at index 0 and notifies, but 1.5 lands at index 1 and stays
			// silent. A status object reports success only when it is not placed at the head and
			// getStatus() is below 1.
			if (message && index == 0) {
				enqueued = true;
			}
			else if (!message && index != 0 && status.getStatus() < 1) {
				enqueued = true;
			}
			if (toggleFlag) {
				pmsQueue.add(fileName);
				enqueued = true;
			}

		}
		else {
			pmsQueue.add(fileName);
			enqueued = true;
		}

		if (enqueued) {
			// Each listener gets its own DataAvailableEvent that carries this queue and the
			// status.
			Iterator<UpdateStatusQueueListener> iterator = listenerList.iterator();
			while (iterator.hasNext()) {
				iterator.next().onDataAvailable(
						new DataAvailableEvent(this, status));
				if (toggleFlag) {
					break;
				}
			}
		}
		return enqueued;
	}

	/**
	 * Returns a position in [left, right + 1] that keeps hmsQueue ascending, and each probe loads
	 * a file from disk. To insert 4 into [1,3,5,7]: 4 > 1 and 4 < 7, center 1 (value 3) gives
	 * recurse(1,2); 4 > 3 and 4 < 5, center 1 gives recurse(1,1); 4 >= 3 at right gives 2, and the
	 * list becomes [1,3,4,5,7].
	 */
	private int findInsertIndex(int left, int right, UpdateStatus status)
			throws UpdateException {
		int index;

		int result = UpdateUtils.compareHMSVersion(status,
				loadStatus(hmsQueue.get(left)));

		// A version equal to the one at left is placed before it.
		if (result <= 0) {
			index = left;
		}
		else if (UpdateUtils.compareHMSVersion(status,
				loadStatus(hmsQueue.get(right))) >= 0) {
			index = right + 1;
		}
		else {
			int center = (left + right) / 2;

			if (UpdateUtils.compareHMSVersion(status, loadStatus(hmsQueue
					.get(center))) < 0) {
				index = findInsertIndex(left + 1, center, status);
			}
			else {
				index = findInsertIndex(center, right - 1, status);
			}
		}
		return index;
	}

	/**
	 * The name is removed before loading, so if loadStatus throws, the entry leaves memory while
	 * its file stays on disk. An unknown type returns null.
	 */
	public synchronized UpdateStatus dequeue(String type) throws UpdateException {

		UpdateStatus status = null;
		String fileName;
		if (PMS_TYPE.equals(type)) {
			if (pmsQueue.size() == 0) {
				return null;
			}

			fileName = pmsQueue.remove(0);
			status = loadStatus(fileName);
			FileUtils.getFixedPath(directory, fileName).delete();
		}
		else if (HMS_TYPE.equals(type)) {
			if (hmsQueue.size() == 0) {
				return null;
			}

			fileName = hmsQueue.remove(0);
			status = loadStatus(fileName);
			FileUtils.getFixedPath(directory, fileName).delete();
		}

		return status;
	}

	/**
	 * Peeks without removing, and prefers the PMS head over the HMS head.
	 */
	protected synchronized UpdateStatus getFirst() throws UpdateException {
		UpdateStatus status = null;

		if (pmsQueue.size() != 0) {
			status = loadStatus(pmsQueue.get(0));
		}
		else if (hmsQueue.size() != 0) {
			status = loadStatus(hmsQueue.get(0));
		}

		return status;
	}

	/**
	 * Matches the version case-insensitively. The PMS type searches pmsQueue, and every other type
	 * searches hmsQueue, loading each entry from disk.
	 */
	protected synchronized boolean contain(String type, String version)
			throws ClassNotFoundException, IOException {
		boolean toggleFlag = UpdateStatus.toggleFlag;

		Iterator<String> iterator;
		if (PMS_TYPE.equals(type)) {
			iterator = pmsQueue.iterator();

			if (toggleFlag) {
				iterator = hmsQueue.iterator();
			}
		}
		else {
			iterator = hmsQueue.iterator();
		}
		boolean contain = false;

		while (iterator.hasNext()) {
			UpdateStatus status = loadStatus(iterator.next());

			if (version.equalsIgnoreCase(status.getVersion())) {
				contain = true;
				if (!toggleFlag) {
					return contain;
				}
			}
			if (toggleFlag) {
				break;
			}
		}
		return contain;
	}

	/**
	 * True when any searched entry's version compares at or above minimumVersion through
	 * compareHMSVersion.
	 */
	protected synchronized boolean isMinimumVersionFound(String type, String minimumVersion) {
		boolean toggleFlag = UpdateStatus.toggleFlag;

		Iterator<String> iterator;

		if (PMS_TYPE.equals(type)) {
			iterator = pmsQueue.iterator();
			if (toggleFlag) {
				iterator = hmsQueue.iterator();
			}
		}
		else {
			iterator = hmsQueue.iterator();
		}

		boolean found = false;
		while (iterator.hasNext()) {
			UpdateStatus status = loadStatus(iterator.next());
			String version = status.getVersion();

			if (UpdateUtils.compareHMSVersion(status.getVersion(), minimumVersion) >= 0) {
				found = true;
				if (!toggleFlag) {
					return found;
				}
			}
			if (toggleFlag) {
				break;
			}
		}
		return found;
	}

	protected int size() {
		return pmsQueue.size() + hmsQueue.size();
	}

	/**
	 * Matching names are collected first and removed afterwards, because removing inside the
	 * for-each would throw ConcurrentModificationException. The HMS type is matched
	 * case-insensitively, and the local hmsQueue points at pmsQueue for every other type.
	 */
	protected synchronized List<UpdateStatus> remove(String type, String version)
			throws ClassNotFoundException, IOException {
		boolean toggleFlag = UpdateStatus.toggleFlag;

		List<String> remove = new LinkedList<String>();
		List<UpdateStatus> returnVal = new LinkedList<UpdateStatus>();
		List<String> hmsQueue;
		if (type.equalsIgnoreCase(HMS_TYPE)) {
			hmsQueue = this.hmsQueue;

			if (toggleFlag) {
				hmsQueue = this.pmsQueue;
			}
		}
		else {
			hmsQueue = this.pmsQueue;
		}

		for (String fileName : hmsQueue) {
			UpdateStatus status = loadStatus(fileName);

			if (version.equalsIgnoreCase(status.getVersion())) {
				remove.add(fileName);
				returnVal.add(status);
			}
			if (toggleFlag) {
				break;
			}
		}

		for (String fileName : remove) {
			// List.remove(Object) drops the first equal name, and names are unique files.
			hmsQueue.remove(fileName);
			FileUtils.getFixedPath(directory, fileName).delete();

			if (toggleFlag) {
				break;
			}
		}
		return returnVal;
	}

	/**
	 * Creates a unique file in the directory and renames it with a prefix chosen by type. The name
	 * is returned without its path, so callers resolve it against directory.
	 */
	private String storeStatus(UpdateStatus status)
			throws FileNotFoundException, UpdateException {

		File file = FileUtils.createUniqueFile(directory, null);
		String type = status.getType();

		if (PMS_TYPE.equals(type)) {
			file = FileUtils.getFixedPath(file.getParentFile(),
					PMS_FILE_PREFIX + file.getName());
			if (UpdateStatus.toggleFlag) {
				file = FileUtils
						.getFixedPath(file.getParent(), HMS_FILE_PREFIX + file.getName());
			}
		}
		else {
			file = FileUtils
					.getFixedPath(file.getParent(), HMS_FILE_PREFIX + file.getName());
		}

		try {
			status.store(file);
		}
		catch (UpdateException e) {
			// A failed store removes the partial file, ignores any error from that cleanup, and
			// rethrows the original exception.
			try {
				FileUtils.delete(file);
			}
			catch (Exception ex) {
			}
			throw e;
		}
		return file.getName();
	}

	/**
	 * Reads the file again on every call, with nothing cached.
	 */
	private UpdateStatus loadStatus(String fileName) throws UpdateException {
		File file = FileUtils.getFixedPath(directory, fileName);
		UpdateStatus status = new UpdateStatus();

		status.load(file, null);
		return status;
	}

	private static final String PMS_TYPE;
	private static final String PMS_FILE_PREFIX;
	private static final String HMS_FILE_PREFIX;
	private static final String LOAD_FAILED_SUFFIX;
	private static final String LOAD_FAILED_PREFIX;
	private static final String MKDIRS_FAILED_MESSAGE;
	private static final String NOT_DIRECTORY_MESSAGE;
	private static final String HMS_TYPE;

	static {
		// restore sorts files into queues by the "PMS_" and "HMS_" prefixes, so changing them
		// orphans existing status files.
		String strings[] = { "PMS", "PMS_", "HMS_", " could not be loaded and is removed", "The update status ", "Could not create the directory ", "Not a directory: ", "HMS" };

		PMS_TYPE = strings[0];
		PMS_FILE_PREFIX = strings[1];
		HMS_FILE_PREFIX = strings[2];
		LOAD_FAILED_SUFFIX = strings[3];
		LOAD_FAILED_PREFIX = strings[4];
		MKDIRS_FAILED_MESSAGE = strings[5];
		NOT_DIRECTORY_MESSAGE = strings[6];
		HMS_TYPE = strings[7];
	}

}
