/*
 * Defines a named processing step that turns one message into another and reports a trace flag.
 */
package net.zalnoren.forms.lightweight.component;

import net.zalnoren.forms.lightweight.QuantumMessage;

public interface Component {
	
	public String getName();
	
	public QuantumMessage service(QuantumMessage quantumMessage) throws ComponentServiceException;
	
	public boolean isTrace();
}
