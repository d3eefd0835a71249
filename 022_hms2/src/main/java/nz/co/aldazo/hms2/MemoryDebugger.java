package nz.co.aldazo.hms2;

/**
 * Writes the memory use of the JVM to the debug output every minute, and when asked with a note.
 */
public class MemoryDebugger extends Thread {

	public MemoryDebugger() {
		super("MemoryDebugger");
		setDaemon(true);
	}

	public void run() {
		while (!isInterrupted()) {
			log("memory");
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void log(String note) {
		Runtime runtime = Runtime.getRuntime();
		Debug.debug(note + ": used " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB, free " + runtime.freeMemory() / 1024
				+ " KB, max " + runtime.maxMemory() / 1024 + " KB");
	}
}
