package nz.co.aldazo.hms2.connection.global.request;

/**
 * Notification that a connection has been terminated for the user.
 */
public class UpdateDisconnectedNotificationRequest extends UpdateNotificationRequest
{
    /**
     * The connection status.
     */
	private ConnectionStatusType status;
   
    public UpdateDisconnectedNotificationRequest()
    {
    	status = new ConnectionStatusType();
    }

	/**
	 * @return the status
	 */
	public ConnectionStatusType getStatus()
	{
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(ConnectionStatusType status)
	{
		this.status = status;
	}
    
}
