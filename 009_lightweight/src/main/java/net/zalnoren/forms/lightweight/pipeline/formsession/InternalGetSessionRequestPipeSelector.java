package net.zalnoren.forms.lightweight.pipeline.formsession;

import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.ContextException;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.pipeline.Pipe;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class accepts a QuantumMessage as input. It uses the context to determine which pipe to
 * send the QuantumMessage to.
 */

public class InternalGetSessionRequestPipeSelector implements Pipe {

    private static final String[] strings;

    /*
     * Decodes the string table. The data is split into chunks, each chunk is followed by the
     * length of the next one, and every character is XOR-ed with a rotating 7-value key.
     */
    static {
        String[] decoded = new String[21];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0019';
        int offset = -1;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 1;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 123;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = '6';
            offset = -1;
        }
        strings = decoded;
    }

    private static Log log = LogFactory.getLog(InternalGetSessionRequestPipeSelector.class);
    private Pipe internalGetSessionParametersRequestPipePreHISO;
    private Pipe internalGetSessionParametersRequestPipeHISO;
    private Pipe internalGetSessionParametersRequestPipeAduro;

    /**
     * Constructor
     *
     * @param internalGetSessionParametersRequestPipePreHISO The pipe that processes PreHISO session types.
     * @param internalGetSessionParametersRequestPipeHISO The pipe that processes HISO session types.
     * @param internalGetSessionParametersRequestPipeAduro The pipe that processes Aduro session types.
     */
    public InternalGetSessionRequestPipeSelector(Pipe internalGetSessionParametersRequestPipePreHISO, Pipe internalGetSessionParametersRequestPipeHISO, Pipe internalGetSessionParametersRequestPipeAduro) {
        if (internalGetSessionParametersRequestPipePreHISO == null) {
            throw new NullPointerException(InternalGetSessionRequestPipeSelector.strings[19]);
        } else if (internalGetSessionParametersRequestPipeHISO == null) {
            throw new NullPointerException(InternalGetSessionRequestPipeSelector.strings[12]);
        } else if (internalGetSessionParametersRequestPipeAduro == null) {
            throw new NullPointerException(InternalGetSessionRequestPipeSelector.strings[11]);
        } else {
            this.internalGetSessionParametersRequestPipePreHISO = internalGetSessionParametersRequestPipePreHISO;
            this.internalGetSessionParametersRequestPipeHISO = internalGetSessionParametersRequestPipeHISO;
            this.internalGetSessionParametersRequestPipeAduro = internalGetSessionParametersRequestPipeAduro;
        }
    }

    /**
     * Delegate the processing to the appropriate pipe.
     *
     * @param quantumMessage input QuantumMessage
     * @return QuantumMessage output may or may not be different than input
     * @throws PipeExecutionException if the dispatching fails
     */
    @Override
    public QuantumMessage execute(QuantumMessage quantumMessage) throws PipeExecutionException {

        /*
         * Wrap the entire method so we can catch any kind of exception.
         */
        try {
            dispatch(quantumMessage);
            return quantumMessage;
        } catch (Exception e) {
            throw new PipeExecutionException(InternalGetSessionRequestPipeSelector.strings[16], e);
        }
    }

    private void dispatch(QuantumMessage quantumMessage) throws ContextException, PipeExecutionException {
        Map context = quantumMessage.getContext();
        boolean enabled = FormSessionWebServiceV1Pipe.enabled;
        if (context == null) {
            throw new ContextException(InternalGetSessionRequestPipeSelector.strings[13]);
        }

        String sessionType = (String) context.get(InternalGetSessionRequestPipeSelector.strings[5]);
        log.debug(InternalGetSessionRequestPipeSelector.strings[15] + sessionType);
        log.debug(InternalGetSessionRequestPipeSelector.strings[9] + context.get(InternalGetSessionRequestPipeSelector.strings[10]));
        log.debug(InternalGetSessionRequestPipeSelector.strings[18] + context.get(InternalGetSessionRequestPipeSelector.strings[6]));
        log.debug(InternalGetSessionRequestPipeSelector.strings[14] + context.get(InternalGetSessionRequestPipeSelector.strings[1]));
        log.debug(InternalGetSessionRequestPipeSelector.strings[8] + context.get(InternalGetSessionRequestPipeSelector.strings[17]));
        if (!StringUtils.isNotBlank(sessionType)) {
            return;
        }
        if (InternalGetSessionRequestPipeSelector.strings[7].equals(sessionType)) {
            getInternalGetSessionParametersRequestPipePreHISO().execute(quantumMessage);
            if (!enabled) {
                return;
            }
        }
        if (InternalGetSessionRequestPipeSelector.strings[20].equals(sessionType)) {
            getInternalGetSessionParametersRequestPipeHISO().execute(quantumMessage);
            if (!enabled) {
                return;
            }
        }
        if (InternalGetSessionRequestPipeSelector.strings[4].equals(sessionType)
                || InternalGetSessionRequestPipeSelector.strings[3].equals(sessionType)) {
            getInternalGetSessionParametersRequestPipeAduro().execute(quantumMessage);
            if (!enabled) {
                return;
            }
        }
        throw new PipeExecutionException(InternalGetSessionRequestPipeSelector.strings[2] + sessionType
                + InternalGetSessionRequestPipeSelector.strings[0]);
    }

    /**
     * Getter for the internalGetSessionParametersRequestPipePreHISO pipe
     * @return The internalGetSessionParametersRequestPipePreHISO pipe.
     */
    public Pipe getInternalGetSessionParametersRequestPipePreHISO() {
        return this.internalGetSessionParametersRequestPipePreHISO;
    }

    /**
     * Getter for the internalGetSessionParametersRequestPipeHISO pipe
     * @return The internalGetSessionParametersRequestPipeHISO pipe.
     */
    public Pipe getInternalGetSessionParametersRequestPipeHISO() {
        return this.internalGetSessionParametersRequestPipeHISO;
    }

    /**
     * Getter for the internalGetSessionParametersRequestPipeAduro pipe
     * @return The internalGetSessionParametersRequestPipeAduro pipe.
     */
    public Pipe getInternalGetSessionParametersRequestPipeAduro() {
        return this.internalGetSessionParametersRequestPipeAduro;
    }

    /**
     * Setter for the internalGetSessionParametersRequestPipePreHISO pipe
     * @param pipe The internalGetSessionParametersRequestPipePreHISO pipe.
     */
    public void setInternalGetSessionParametersRequestPipePreHISO(Pipe pipe) {
        this.internalGetSessionParametersRequestPipePreHISO = pipe;
    }

    /**
     * Setter for the internalGetSessionParametersRequestPipeHISO pipe
     * @param pipe The internalGetSessionParametersRequestPipeHISO pipe.
     */
    public void setInternalGetSessionParametersRequestPipeHISO(Pipe pipe) {
        this.internalGetSessionParametersRequestPipeHISO = pipe;

    }

    /**
     * Setter for the internalGetSessionParametersRequestPipeAduro pipe
     * @param pipe The internalGetSessionParametersRequestPipeAduro pipe.
     */
    public void setInternalGetSessionParametersRequestPipeAduro(Pipe pipe) {
        this.internalGetSessionParametersRequestPipeAduro = pipe;

    }

    public void clean() {
        if (this.internalGetSessionParametersRequestPipePreHISO != null) {
            this.internalGetSessionParametersRequestPipePreHISO = null;
        }
        if (this.internalGetSessionParametersRequestPipeHISO != null) {
            this.internalGetSessionParametersRequestPipeHISO = null;
        }
        if (this.internalGetSessionParametersRequestPipeAduro != null) {
            this.internalGetSessionParametersRequestPipeAduro = null;
        }

    }
}
