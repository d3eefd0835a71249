/*
 * Sends error log entries to a connection client as error logging requests. Each entry is cast to
 * the error log type and wrapped in a request stamped with the current time, then sent at once.
 * The client is injected by setter and shared by every call.
 */
package net.zalnoren.forms.lightweight.log;

import java.io.IOException;
import java.util.Date;

import net.zalnoren.common.queue.LogData;
import net.zalnoren.common.queue.LogDataHandler;
import net.zalnoren.forms.lightweight.client.FdsConnectionClient;
import net.zalnoren.forms.lightweight.core.ErrorLogData;
import net.zalnoren.forms.lightweight.core.ErrorLoggingRequest;

public class ErrorLogDataHandler implements LogDataHandler{

	private FdsConnectionClient fdsClient;
	
	public int log(LogData logData) throws Exception {
	    // Any other log data type fails here with a ClassCastException.
	    ErrorLogData errorLogData = (ErrorLogData)logData;
	    ErrorLoggingRequest errorLoggingRequest = createRequest(errorLogData);
	    // The client must be set first, or this call throws a NullPointerException.
	    fdsClient.sendErrorLoggingRequest(errorLoggingRequest);
		return 0;
	}

	private ErrorLoggingRequest createRequest(ErrorLogData errorLogData) throws IOException {
	    ErrorLoggingRequest request = new ErrorLoggingRequest();
	    request.setErrorLogData(errorLogData);
        // The stamp is the time the request is built, not when the error happened.
        request.setDate(new Date());
        return request;
    }
	
	public FdsConnectionClient getFdsClient() {
        return fdsClient;
    }

    public void setFdsClient(FdsConnectionClient fdsClient) {
        this.fdsClient = fdsClient;
    }
}
