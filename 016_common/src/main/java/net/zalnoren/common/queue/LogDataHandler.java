package net.zalnoren.common.queue;

/**
 * Handles (sends, stores) the records taken from a {@link FileQueue}.
 */
public interface LogDataHandler {

	/**
	 * @return 0 when the record was handled
	 */
	int log(LogData logData) throws Exception;
}
