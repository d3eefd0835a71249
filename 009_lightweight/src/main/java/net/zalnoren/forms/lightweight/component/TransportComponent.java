/*
 * Base class for components that end the chain by sending the message and returning the reply.
 * service traces the message, hands it to send and traces whatever send returns.
 */
package net.zalnoren.forms.lightweight.component;

import net.zalnoren.forms.lightweight.QuantumMessage;

public abstract class TransportComponent extends AbstractComponent 
{
	@Override
	public QuantumMessage service(QuantumMessage message) throws ComponentServiceException 
	{
		trace(message);
		message = this.send(message);
		trace(message);
		return message;
	}
	/**
	 * Subclasses return the reply, which service passes back to the caller as the result.
	 */
	public abstract QuantumMessage send(QuantumMessage message) throws TransportException;
}
