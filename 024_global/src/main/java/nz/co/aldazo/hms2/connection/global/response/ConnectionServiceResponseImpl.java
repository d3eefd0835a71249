package nz.co.aldazo.hms2.connection.global.response;

import java.io.Serializable;

public class ConnectionServiceResponseImpl implements ConnectionServiceResponse, Serializable
{
    /**
     * The response status.
     */
    private ResponseType responseType;

    /**
     * The error message returned by the ConnectionService in the event of an error.
     */
    private String errorMessage;

    @Override
    public ResponseType getResponseType()
    {
        return responseType;
    }

    public void setResponseType(ResponseType responseType)
    {
        this.responseType = responseType;
    }
    
    public void setErrorMessage(String errorMessage)
    {
    	this.errorMessage = errorMessage;
    }
    
    @Override
    public String getErrorMessage()
    {
    	return errorMessage;
    }
    
}
