package nz.co.aldazo.hms2.connection.global.request;

import java.beans.PropertyEditorManager;

/**
 * Base class for all the data supplied with a update request
 * that is used to update the user's connection record in the
 * directory.
 * 
 */
public class UpdateConnectionData
{
    static
    {
        PropertyEditorManager.registerEditor( RequestProperty[].class, RequestPropertyArrayEditor.class);
    }   
    
    /**
     * An array of mailbox values to update in to the directory.
     */
    private RequestProperty[] mailboxes;

   
    /**
     * The version of the downloaded content.
     */
    private RequestProperty version;
    
    /**
     * The directory URL.
     */
    private RequestProperty urlDirectory;
    
    /**
     * The content.
     */
    private RequestProperty content;

	public RequestProperty[] getMailboxes()
	{
		return mailboxes;
	}

	public RequestProperty getVersion()
	{
		return version;
	}

	public void setMailboxes(RequestProperty[] mailboxes)
	{
		this.mailboxes = mailboxes;
	}

	public void setVersion(RequestProperty version)
	{
		this.version = version;
	}

	public void setUrlDirectory(RequestProperty urlDirectory)
	{
		this.urlDirectory = urlDirectory;
	}

	public RequestProperty getUrlDirectory()
	{
		return urlDirectory;
	}
    
}
