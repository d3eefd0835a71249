package net.zalnoren.forms.lightweight.pipeline;

import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.ContextException;
import net.zalnoren.forms.lightweight.QuantumMessage;

/**
 * This pipe populates the route in the context of the message.
 *
 */
public class PopulateRoutePipe implements Pipe {

    private static final long serialVersionUID = -6367208142465014907L;

    public static final String CONTEXT_PATH_WS_PMS = "/FormSession/";
    public static final String CONTEXT_PATH_WS_SG_DOC = "/SubmissionGateway";
    public static final String CONTEXT_PATH_WS_SG_RPC = "/SubmissionGatewayRPC";
    public static final String CONTEXT_PATH_WS_HMS = "";

    private static final String[] decodedStrings;

    // decodes the string table from two encoded parts
    static {
        String[] decoded = new String[13];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = '\b';
        int offset = -1;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 49;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 93;
                        break;
                    case 3:
                        key = 99;
                        break;
                    case 4:
                        key = 47;
                        break;
                    case 5:
                        key = 45;
                        break;
                    default:
                        key = 64;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[index++] = new String(chars).intern();
            if ((offset += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '-';
            offset = -1;
            secondPart = true;
        }
        decodedStrings = decoded;
    }

    @Override
    public QuantumMessage execute(QuantumMessage message) throws PipeExecutionException {
        try {
            populateRoute(message);
        } catch(Exception e) {
            throw new PipeExecutionException(decodedStrings[5], e);
        }
        return message;
    }

    @SuppressWarnings("unchecked")
    private void populateRoute(QuantumMessage message) throws ContextException {
        Map context = message.getContext();
        
        if(context == null) {
            throw new ContextException(decodedStrings[3]);
        }
        
        String uri = (String)context.get(decodedStrings[9]);
        if(StringUtils.isNotBlank(uri)) {
            if(uri.startsWith(decodedStrings[12])) {
                context.put(decodedStrings[2], decodedStrings[10]);
            } else if (uri.equalsIgnoreCase(decodedStrings[1]) || uri.equalsIgnoreCase(decodedStrings[7])){
                context.put(decodedStrings[11], decodedStrings[6]);
            } else if (uri.startsWith(decodedStrings[8])){
                context.put(decodedStrings[11], decodedStrings[4]);
            } else{
                context.put(decodedStrings[11], decodedStrings[0]);
            }
        } else {
            context.put(decodedStrings[11], decodedStrings[0]);
        }
    }
}
