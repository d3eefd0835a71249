/*
 * Derives a route name from the request path stored in the message context and writes it back to
 * the context under the route key, changing the message in place. Any failure, including a missing
 * context, is rethrown as a PipeExecutionException that wraps the cause.
 */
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

    static {
        decodedStrings = new String[] {
            "forms", "/SubmissionGateway", "route", "The message has no context",
            "fileUpload", "Cannot populate the route", "submission", "/SubmissionGatewayRPC",
            "/FileUpload", "requestPath", "pms", "route",
            "/FormSession/",
        };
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
        
        // The checks run in order and the first match wins. A path starting with /FormSession/
        // gives pms, either gateway path matched exactly but ignoring case gives submission, and a
        // path starting with /FileUpload gives fileUpload.
        String uri = (String)context.get(decodedStrings[9]);
        if(StringUtils.isNotBlank(uri)) {
            if(uri.startsWith(decodedStrings[12])) {
                context.put(decodedStrings[2], decodedStrings[10]);
            } else if (uri.equalsIgnoreCase(decodedStrings[1]) || uri.equalsIgnoreCase(decodedStrings[7])){
                context.put(decodedStrings[11], decodedStrings[6]);
            } else if (uri.startsWith(decodedStrings[8])){
                context.put(decodedStrings[11], decodedStrings[4]);
            } else{
                // The prefix checks are case-sensitive and the gateway match is exact, so
                // /formsession/ and /SubmissionGateway/x both end up here as forms.
                context.put(decodedStrings[11], decodedStrings[0]);
            }
        } else {
            // A missing or blank request path also yields forms.
            context.put(decodedStrings[11], decodedStrings[0]);
        }
    }
}
