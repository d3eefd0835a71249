package net.zalnoren.forms.lightweight.pipeline;

import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * Interface for classes that checks for a certain condition that determines if a message matches a condition.
 * 
 * 
 */

public interface PipeCondition {

	/**
	 * Execute the condition against the given {@link QuantumMessage}.
	 * 
	 * @param message the message
	 * @return true if the given message matched this condition.
	 */
	boolean match(QuantumMessage message);
}
