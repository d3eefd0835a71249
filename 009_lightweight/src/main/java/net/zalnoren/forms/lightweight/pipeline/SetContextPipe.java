/*
 * Copies a configured map of entries into each message's existing context, overwriting any keys
 * already present, and returns the same message object.
 */
package net.zalnoren.forms.lightweight.pipeline;

import java.util.Map;

import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * A pipe to that replace the context of the quantum message with the given set of contexts.
 * 
 */
public class SetContextPipe implements Pipe {

    private static final long serialVersionUID = 6574100612053439517L;

    private Map context;

    @SuppressWarnings("unchecked")
	@Override
    public QuantumMessage execute(QuantumMessage message) throws PipeExecutionException {

        Map messageContext = message.getContext();
        // A null message context fails the pipe; no new context is created.
        if(messageContext == null) {
            throw new PipeExecutionException(nullContextMessage);
        }
        // Entries are merged into the existing map, so keys absent from the configured map keep
        // their current values.
        messageContext.putAll(context);
        return message;
    }

    public Map getContext() {
        return context;
    }

    public void setContext(Map context) {
        this.context = context;
    }

    private static final String nullContextMessage;

    static {
        nullContextMessage = "The message has no context";
    }
}
