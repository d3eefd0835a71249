package nz.co.aldazo.hms2.connection.global.request;

/**
 * Data to register the download of a schema file.
 *
 */
public class UpdateFileDownloadData extends UpdateConnectionData
{
    /**
     * The URL used to download the schema file.
     */
	private RequestProperty url;

    /**
     * The number of downloaded files completed as part of the overall download.
     */
	private int downloadedFileCount;

	/**
	 * @return the url
	 */
	public RequestProperty getUrl()
	{
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(RequestProperty url)
	{
		this.url = url;
	}

	/**
	 * @return the downloadedFileCount
	 */
	public int getDownloadedFileCount()
	{
		return downloadedFileCount;
	}

	/**
	 * @param downloadedFileCount the downloadedFileCount to set
	 */
	public void setDownloadedFileCount(int downloadedFileCount)
	{
		this.downloadedFileCount = downloadedFileCount;
	}
    
}
