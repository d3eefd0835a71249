package net.zalnoren.common.queue;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A thread that waits for records on a {@link FileQueue} and hands each to its {@link LogDataHandler}.
 * A record stays on the queue until the handler has taken it; a record that can't be read goes to the
 * queue's error directory.
 */
public class BlockedProcessingThread implements Runnable {

	private static final Log log = LogFactory.getLog(BlockedProcessingThread.class);

	private FileQueue fileQueue;
	private LogDataHandler logDataHandler;
	private static final long RETRY_INTERVAL = 30000;
	private volatile boolean running;
	private Thread thread;

	public void setFileQueue(FileQueue fileQueue) {
		this.fileQueue = fileQueue;
	}

	public void setLogDataHandler(LogDataHandler logDataHandler) {
		this.logDataHandler = logDataHandler;
	}

	public synchronized void startThread() {
		if (thread != null)
			return;
		running = true;
		thread = new Thread(this, "BlockedProcessingThread");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopThread() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	public void run() {
		while (running) {
			try {
				File file = fileQueue.next(1000);
				if (file == null)
					continue;
				LogData data;
				try {
					data = fileQueue.read(file);
				} catch (Exception e) {
					log.error("Could not read queued record " + file, e);
					fileQueue.moveToError(file);
					continue;
				}
				int result;
				try {
					result = logDataHandler.log(data);
				} catch (Exception e) {
					log.error("Could not handle queued record " + file + "; retrying later", e);
					result = -1;
				}
				if (result == 0)
					fileQueue.remove(file);
				else
					Thread.sleep(RETRY_INTERVAL);
			} catch (InterruptedException e) {
				// stopped
			}
		}
	}
}
