package nz.co.aldazo.hms2.connection.global.response;

public interface ConnectionServiceResponse
{
    /**
     * Retrieves the response status.
     * 
     * @return The response status.
     */
    public ResponseType getResponseType();

    /**
     * Retrieves the error message returned by the ConnectionService.
     * 
     * @return The error message returned by the ConnectionService.
     */
    public String getErrorMessage();
}
