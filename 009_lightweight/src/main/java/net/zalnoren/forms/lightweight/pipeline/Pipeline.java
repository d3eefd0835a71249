package net.zalnoren.forms.lightweight.pipeline;

import java.util.Iterator;
import java.util.List;

import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * A set of {@link Pipe} that will be executed in sequence.
 * 
 * 
 */
public class Pipeline {

	/** The {@link Pipe} to execute. */
	private List pipes;

	/**
	 * Execute all the {@link Pipe}s in this pipeline with the given message.
	 * The oputput message from one pipe will be used as input message for the next pipe.
	 * 
	 * @param message the message
	 * @return the message.
	 * @throws PipeExecutionException on error
	 */
	public QuantumMessage execute(QuantumMessage message) throws PipeExecutionException {
		int flag = ConditionalPipe.controlFlag;
		
		if(pipes == null || pipes.size() == 0) {
			return message;
		}
		QuantumMessage newMessage = message;
		for(Iterator it = pipes.iterator(); it.hasNext();) {
			newMessage = ((Pipe)it.next()).execute(newMessage);
			if(flag != 0) {
				break;
			}
		}
		return newMessage;
	}

	public List getPipes() {
		return pipes;
	}

	public void setPipes(List pipes) {
		this.pipes = pipes;
	}
}
