/*
 * Notification request holding the connection details to update; the constructor supplies an empty
 * UpdateConnectionData, so the getter returns an object rather than null until the setter replaces
 * it.
 */
package nz.co.aldazo.hms2.connection.global.request;

/**
 * Information sent to update a user's connection details.
 *
 */
public class UpdateNotificationRequest extends NotificationRequest
{
    /**
     * The request data.
     */
    protected UpdateConnectionData updateConnectionData;    

	public UpdateNotificationRequest()
	{
		updateConnectionData = new UpdateConnectionData();
	}
    
	public UpdateConnectionData getUpdateConnectionData()
	{
		return updateConnectionData;
	}

	public void setUpdateConnectionData(UpdateConnectionData updateConnectionData)
	{
		this.updateConnectionData = updateConnectionData;
	}

}
