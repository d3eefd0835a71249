package nz.co.aldazo.hms2.client;

import nz.co.aldazo.hms2.Application;

/**
 * A messaging client: an application that is initialized before it is
 * started, runs in a mode, goes through states and performs batch operations.
 */
public interface Client extends Application {

	void initialize();

	/**
	 * How the client runs. <code>valueOf</code> gives null for an unknown
	 * name.
	 */
	final class Mode {

		public static final Mode ATTENDED = new Mode("ATTENDED");

		public static final Mode UNATTENDED = new Mode("UNATTENDED");

		public static final Mode UNATTENDED_AUTO_STARTUP = new Mode("UNATTENDED_AUTO_STARTUP");

		public static final Mode NT_SERVICE = new Mode("NT_SERVICE");

		private static final Mode[] VALUES = { ATTENDED, UNATTENDED, UNATTENDED_AUTO_STARTUP, NT_SERVICE };

		private final String name;

		private Mode(String name) {
			this.name = name;
		}

		public static Mode valueOf(String name) {
			for (Mode mode : VALUES) {
				if (mode.name.equalsIgnoreCase(name)) {
					return mode;
				}
			}
			return null;
		}

		public String toString() {
			return name;
		}
	}

	enum State {
		UNKNOWN, INITIALIZING, INITIALIZED, STARTING, STARTED, STOPPING, STOPPED
	}

	enum Operation {
		PERFORM_BATCH_PROCESSING, PROCESS_BATCH_MESSAGES, DEPROCESS_BATCH_MESSAGES, SEND_BATCH_MESSAGES, RECEIVE_BATCH_MESSAGES
	}

}
