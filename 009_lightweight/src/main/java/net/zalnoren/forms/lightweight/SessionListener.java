package net.zalnoren.forms.lightweight;

/**
 * Told when a Forms Director session starts and ends.
 */
public interface SessionListener {

	void onSessionStarted(SessionStartedEvent event);

	void onSessionEnded(SessionEndedEvent event);
}
