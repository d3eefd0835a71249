package nz.co.aldazo.hms2.client.standard;

import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.client.Client;
import nz.co.aldazo.hms2.client.task.Task;

/**
 * Base of the clients: the mode and state of the client, the tasks it
 * performs (so they can be cancelled), and a shutdown hook while it is
 * started.
 */
public abstract class AbstractClient implements Client {

	/** Flags of the obfuscator; zero keeps the code's behaviour. */
	public static int controlFlag;

	public static int debug;

	private Client.Mode mode;

	private Client.State state = Client.State.UNKNOWN;

	private final List<Task> tasks = new ArrayList<Task>();

	private Thread shutdownHook;

	public Client.Mode getMode() {
		return mode;
	}

	protected void setMode(Client.Mode mode) {
		this.mode = mode;
	}

	public synchronized Client.State getState() {
		return state;
	}

	protected synchronized void setState(Client.State state) {
		this.state = state;
	}

	/**
	 * Shut the client down when the virtual machine ends without it.
	 */
	public abstract void shutdownByHook();

	protected void doStart() {
		shutdownHook = new Thread("client shutdown") {
			public void run() {
				shutdownByHook();
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	protected void doStop() {
		cancelTasks();
		if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (IllegalStateException e) {
				// the virtual machine is shutting down already
			}
		}
		shutdownHook = null;
	}

	/**
	 * Perform a task and wait for it.
	 */
	protected void performTask(Task task) {
		synchronized (tasks) {
			tasks.add(task);
		}
		try {
			task.perform();
		} finally {
			synchronized (tasks) {
				tasks.remove(task);
			}
		}
	}

	protected void cancelTasks() {
		Task[] running;
		synchronized (tasks) {
			running = tasks.toArray(new Task[tasks.size()]);
		}
		for (Task task : running) {
			task.cancel();
		}
	}

}
