/*
 * Sends session log entries to a connection client. Each entry is cast to the session request data
 * type, and the request it already holds is sent unchanged. The client is injected by setter and
 * must be set before log is called.
 */
package net.zalnoren.forms.lightweight.log;

import net.zalnoren.common.queue.LogData;
import net.zalnoren.common.queue.LogDataHandler;
import net.zalnoren.forms.lightweight.client.FdsConnectionClient;
import net.zalnoren.forms.lightweight.core.SessionLoggingRequest;
import net.zalnoren.forms.lightweight.core.SessionLoggingRequestData;

public class SessionLogDataHandler implements LogDataHandler{
    
    private FdsConnectionClient fdsClient;
    
    public int log(LogData logData) throws Exception {
        // Data of any other type fails here with a ClassCastException.
        SessionLoggingRequestData sessionLogData = (SessionLoggingRequestData)logData;
        SessionLoggingRequest request = sessionLogData.getSessionLoggingRequest();
        fdsClient.sendSessionLoggingRequest(request);
        return 0;
    }
    public FdsConnectionClient getFdsClient() {
        return fdsClient;
    }
    public void setFdsClient(FdsConnectionClient fdsClient) {
        this.fdsClient = fdsClient;
    }
}
