package nz.co.aldazo.hms2.connection.global.request;

/**
 * A Schema file has been downloaded.
 *
 */
public class UpdateFileDownloadedNotificationRequest extends UpdateNotificationRequest 
{
	public UpdateFileDownloadedNotificationRequest()
	{
		updateConnectionData = new UpdateFileDownloadData();
	}
}
