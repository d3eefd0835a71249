package net.zalnoren.forms.lightweight.component;

import java.util.Map;

import net.zalnoren.forms.lightweight.QuantumMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the Forms Director components: a name and a trace switch that logs the messages
 * passing through.
 */
public abstract class AbstractComponent implements Component {

	private static Log log = LogFactory.getLog(AbstractComponent.class);
	private String name;
	private boolean trace;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isTrace() {
		return trace;
	}

	public void setTrace(boolean trace) {
		this.trace = trace;
	}

	protected void trace(QuantumMessage message) {
		if (isTrace()) {
			addTrace(message, getName());
		}
	}

	public static void addTrace(QuantumMessage message, String name) {
		Map context = message == null ? null : message.getContext();
		log.info("trace " + name + ": " + (context == null ? null : context.keySet()));
	}

	public abstract QuantumMessage service(QuantumMessage message) throws ComponentServiceException;
}
