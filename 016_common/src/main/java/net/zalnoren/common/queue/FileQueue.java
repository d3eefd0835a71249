package net.zalnoren.common.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A queue of {@link LogData} kept as one file per record in a directory, so that it outlives the program.
 * Records that can't be read are moved to the error directory.
 */
public class FileQueue {

	private static final String SUFFIX = ".dat";

	private final File directory;
	private final File errorDirectory;
	private long sequence;

	public FileQueue(String directory, String errorDirectory) {
		this.directory = new File(directory);
		this.errorDirectory = new File(errorDirectory);
		this.directory.mkdirs();
		this.errorDirectory.mkdirs();
	}

	public File getErrorDirectory() {
		return errorDirectory;
	}

	public synchronized void enqueue(LogData data) throws IOException {
		String name = System.currentTimeMillis() + "-" + (sequence++);
		File temp = new File(directory, name + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
		try {
			out.writeObject(data);
		} finally {
			out.close();
		}
		if (!temp.renameTo(new File(directory, name + SUFFIX)))
			throw new IOException("Could not add to queue " + directory);
		notifyAll();
	}

	/**
	 * Waits up to the time given for a record.
	 *
	 * @return the file of the oldest record, or null if there is none
	 */
	public synchronized File next(long timeout) throws InterruptedException {
		File file = oldest();
		if (file == null && timeout > 0) {
			wait(timeout);
			file = oldest();
		}
		return file;
	}

	public LogData read(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (LogData) in.readObject();
		} finally {
			in.close();
		}
	}

	public void remove(File file) {
		file.delete();
	}

	public void moveToError(File file) {
		file.renameTo(new File(errorDirectory, file.getName()));
	}

	private File oldest() {
		File[] files = directory.listFiles();
		if (files == null)
			return null;
		File oldest = null;
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().endsWith(SUFFIX))
				continue;
			if (oldest == null || compare(files[i], oldest) < 0)
				oldest = files[i];
		}
		return oldest;
	}

	private static int compare(File a, File b) {
		long[] x = order(a), y = order(b);
		if (x[0] != y[0])
			return x[0] < y[0] ? -1 : 1;
		return x[1] < y[1] ? -1 : (x[1] == y[1] ? 0 : 1);
	}

	private static long[] order(File file) {
		String name = file.getName();
		String[] parts = name.substring(0, name.length() - SUFFIX.length()).split("-");
		try {
			return new long[] { Long.parseLong(parts[0]), parts.length > 1 ? Long.parseLong(parts[1]) : 0 };
		} catch (NumberFormatException e) {
			return new long[] { Long.MAX_VALUE, 0 };
		}
	}
}
