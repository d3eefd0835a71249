package net.zalnoren.forms.lightweight.pipeline;

import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * {@link PipeCondition} implementation that always returns true.
 * 
 * @see PipeCondition
 * 
 */
public class AlwaysTruePipeCondition implements PipeCondition {

	@Override
	public boolean match(QuantumMessage message) {
		return true;
	}
}
