package nz.co.aldazo.hms2.client.update;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.exception.UpdateException;

public class UpdateMessage {

    /**
     * Unique Identifier of the Message
     */
    private String messageID;

    /**
     * Mailbox to which the acknowledgement should be send.
     */
    private String mailbox;

    /**
     * System sending the update message
     */
    private String sender;


    /**
     * New Version Number
     */
    private String version;


    /**
     * Do we update the New Version immediately (true)
     * or after the current Processing is finished (false)
     */
    private boolean updateImmediately;

    /**
     * Whether to restart the JVM after updating the files
     */
    private boolean restartJVM;


    /**
     * Type of the update
     */
    private String type;

    /**
     * Previous Version Number
     */
    private String previousVersion;

    /**
     * The total size of the update files to download in bytes
     */
    private long   totalBytes;

    /**
     * URLs from which to download the files over the VPN
     */
    private List<URL> vpnUrls;

    /**
     *  URLs from which to download the files over the internet
     */
    private List<URL> internetUrls;


    /**
     * Initialises each token from the message and converts each token to its
     * respective data type
     *
     * @param messageAsBytes the raw update message
     */
    public void parseMessage(byte[] messageAsBytes) throws UpdateException {
        if (messageAsBytes == null) {
            throw new UpdateException(messageTexts[12]);
        }

        String bufferContent = new String(messageAsBytes);

        StringTokenizer st = new StringTokenizer(
        		bufferContent, UpdateConstants.VALUE_SEPARATOR);

        String tokenName = "";

        try {
            /* Index 0 */
            tokenName = messageTexts[19];
            messageID = st.nextToken();

            tokenName = messageTexts[8];
            mailbox = st.nextToken();

            tokenName = messageTexts[7];
            type = st.nextToken();

            tokenName = messageTexts[13];
            version = st.nextToken();

            if(type.equalsIgnoreCase(messageTexts[4])){
                tokenName = messageTexts[18];
                previousVersion = st.nextToken();
            }else{
                previousVersion = "";
            }

            tokenName = messageTexts[11];
            totalBytes = Long.parseLong(st.nextToken());

            // Build DIAL VPN URL List
            tokenName = messageTexts[15];
            String vpnUrlsToks    = st.nextToken();
            vpnUrls = new LinkedList<URL>();
            StringTokenizer st2 = new StringTokenizer(vpnUrlsToks,UpdateConstants.LIST_SEPARATOR);

            while(st2.hasMoreTokens()){
            	String u = st2.nextToken().trim();
            	vpnUrls.add(new URL(u));
            }
            UpdateUtils.validateUrls(vpnUrls);

            // Build INTERNET URL List
            tokenName = messageTexts[9];
            String internetUrlsToks    = st.nextToken();
            internetUrls = new LinkedList<URL>();
            StringTokenizer st3 = new StringTokenizer(internetUrlsToks,UpdateConstants.LIST_SEPARATOR);

            while(st3.hasMoreTokens()){
            	String u = st3.nextToken().trim();
            	internetUrls.add(new URL(u));
            }
            UpdateUtils.validateUrls(internetUrls);

            tokenName = messageTexts[16];
            String updateToken = st.nextToken();
            updateImmediately = updateToken.equalsIgnoreCase(messageTexts[14]);

            // The restart token is optional
            if(st.hasMoreTokens()){
                String restartJVMToken = st.nextToken();
                restartJVM = restartJVMToken.equalsIgnoreCase(messageTexts[14]);
            }

        } catch (Exception ex) {
        		ex.printStackTrace();
            throw new UpdateException(
            		messageTexts[10] +
            		tokenName + 
            		messageTexts[17], ex);
        }
    }

    /**
     * Retrieve the ID of the Message
     *
     * @return messageID String
     */
    public String getMessageID() {
        return messageID;
    }

    /**
     * Return the version number
     *
     * @return version String
     */
    public String getVersion() {
        return version;
    }

    /**
     * Whether the version should be updated immediately or after current process completes
     */
    public boolean isUpdateImmediately() {
        return updateImmediately;
    }

    /**
     * Retrieve boolean value whether to shutdown the JVM after processing of the new update files
     * @return restartJVM
     */
    public boolean requireRestartJVM(){
        return restartJVM;
    }

    /**
     * Retrieve the previous Version Number
     *
     * @return String previousVersion
     */
    public String getPreviousVersion() {
        return previousVersion;
    }

    /**
     * @return totalBytes
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Get the Type of the Update Message
     * @return String
     */
    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    /**
     * Get the List of URLs to download the files from
     *
     * @return the VPN URLs when dialling over VPN, else the internet URLs
     */
    public List<URL> getUrlList() {
        if(Environment.IS_DIAL_VPN)
            return vpnUrls;
        else
            return internetUrls;
    }

    /**
     * @return the internetUrls
     */
    public List<URL> getInternetUrlList() {
        if(internetUrls == null)
            internetUrls = new LinkedList<URL>();
        return internetUrls;
    }

    /**
     * @return the vpnUrls
     */
    public List<URL> getVpnUrlList() {
        if(vpnUrls == null)
            vpnUrls = new LinkedList<URL>();
        return vpnUrls;
    }

    /**
     * @return the sender
     */
    public String getSender() {
        return sender;
    }


    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setMessageID(String messageID){
        this.messageID = messageID;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @param updateImmediately the updateImmediately to set
     */
    public void setUpdateImmediately(boolean updateImmediately) {
        this.updateImmediately = updateImmediately;
    }


    public void setRestartJVM(boolean restartJVM){
        this.restartJVM = restartJVM;
    }

    public void setPreviousVersion(String previousVersion) {
        this.previousVersion = previousVersion;
    }

    public void setTotalFileSize(long totalFileSize) {
        totalBytes = totalFileSize;
    }

    public void setVpnUrlList(List<URL> urlList) {
        vpnUrls = urlList;
    }

    /**
     * @param internetUrlList the internetUrlList to set
     */
    public void setInternetUrlList(List<URL> internetUrlList) {
        internetUrls = internetUrlList;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public String getMailbox(){
        return mailbox;
    }

    /**
     *
     * @return messageBytes
     */
    public byte[] getContent(){
        return this.toString().getBytes();
    }

    @Override
    public String toString(){
        validate();
        return serialize();
    }

    // Validation and transformation methods

    private void validate() {
        validateMessageId();
        validateMailbox();
        validateVersion();
        validatePreviousVersion();
        validateTotalBytes();
        validateVpnUrls();
        validateInternetUrls();
    }

    private String serialize(){
    	String s = messageID;
    	s += UpdateConstants.VALUE_SEPARATOR + mailbox;
    	s += UpdateConstants.VALUE_SEPARATOR + type;
    	s += UpdateConstants.VALUE_SEPARATOR + version;
    	if (type.equalsIgnoreCase(messageTexts[4]))
    		s += UpdateConstants.VALUE_SEPARATOR + previousVersion;
    	s += UpdateConstants.VALUE_SEPARATOR + totalBytes;
    	s += UpdateConstants.VALUE_SEPARATOR + urlsToString(vpnUrls);
    	s += UpdateConstants.VALUE_SEPARATOR + urlsToString(internetUrls);

    	// RestartJVM
        if (restartJVM)
            updateImmediately = false;

    	s += booleanToString(updateImmediately);
    	s += booleanToString(restartJVM);

        return s;
    }

    private String booleanToString(boolean b) {
		return b ? messageTexts[22] : messageTexts[21];
	}
    
    private String urlsToString(List<URL> urls) {
		String temp= "";
		for (int i=0; i<urls.size(); i++) {
			String s = urls.get(i).toString();
			temp = (i == 0) ? s : temp + UpdateConstants.LIST_SEPARATOR + s;
		}
		return temp;
	}

    private void validateInternetUrls() {
        try {
            UpdateUtils.validateUrls(internetUrls);
        } catch (UpdateException e) {
        	throw new UpdateException(messageTexts[1] +
        		e.getMessage());
        }
    }

    private void validateVpnUrls() {
        try {
            UpdateUtils.validateUrls(vpnUrls);
        } catch (UpdateException e) {
        		throw new UpdateException(messageTexts[0] +
        			e.getMessage());
        }
    }

    private void validateTotalBytes(){
        if(totalBytes == 0){
            throw new UpdateException(messageTexts[5]
            		);
        }
    }

    private void validatePreviousVersion(){
    	
        if((null == previousVersion) || (previousVersion.equals(""))){
            throw new UpdateException(messageTexts[24]
            		);
        }
        
		if(!((previousVersion.charAt(0) >= 48 && //0 (Zero)
				previousVersion.charAt(0) <= 57 )))
			throw new UpdateException(messageTexts[25]
        		  );
    }

    private void validateVersion(){
        if((null == version) || (version.equals(""))){
            throw new UpdateException(messageTexts[2]
            		);
        }

        // Only updates of this type need a version starting with a number.
        if (type.equalsIgnoreCase(messageTexts[4])) {
	        if(!((version.charAt(0) >= 48 && //0 (Zero)
					version.charAt(0) <= 57 )))
				throw new UpdateException(messageTexts[3]
	        		  );
        }
        
    }

    private void validateMailbox(){
        if((null == mailbox) || (mailbox.equals(""))){
            throw new UpdateException(messageTexts[20]
            		);
        }
    }

    private void validateMessageId(){
        if((null == messageID) || (messageID.equals(""))){
            throw new UpdateException(messageTexts[6]
            		);
        }

    }
    
	private static final String[] messageTexts;
	
	static {
		String[] s = new String[26];
		s[0] = "Invalid VPN URL list: ";
		s[1] = "Invalid internet URL list: ";
		s[2] = "The version is missing";
		s[3] = "The version must start with a number";
		s[4] = "HMS";
		s[5] = "The total size of the update is missing";
		s[6] = "The message id is missing";
		s[7] = "type";
		s[8] = "mailbox";
		s[9] = "internet URL list";
		s[10] = "Invalid update message: token ";
		s[11] = "total size";
		s[12] = "The update message is empty";
		s[13] = "version";
		s[14] = "true";
		s[15] = "VPN URL list";
		s[16] = "update immediately";
		s[17] = " is missing or invalid";
		s[18] = "previous version";
		s[19] = "message id";
		s[20] = "The mailbox is missing";
		s[21] = "|false";
		s[22] = "|true";
		s[23] = "|HMS";
		s[24] = "The previous version is missing";
		s[25] = "The previous version must start with a number";
		messageTexts =  s;
	}
	private static void decode(String[] strings, int index, String encoded) {
		char[] charArray = encoded.toCharArray();
		for (int i = 0; i < charArray.length ; i++) 
			charArray[i] ^= i % 5 == 0 ? 102 : i % 5 == 1 ? 123
					: i % 5 == 2 ? 38 : i % 5 == 3 ? 2 : 108;
		strings[index] = new String(charArray).intern();
	}

}
