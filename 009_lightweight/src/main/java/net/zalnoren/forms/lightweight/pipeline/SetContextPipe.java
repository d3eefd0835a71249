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
        if(messageContext == null) {
            throw new PipeExecutionException(nullContextMessage);
        }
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

    // decodes the exception message
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 9;
                    break;
                case 4:
                    key = 10;
                    break;
                case 5:
                    key = 98;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        nullContextMessage = new String(chars).intern();
    }
}
