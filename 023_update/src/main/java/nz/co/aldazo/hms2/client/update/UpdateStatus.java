package nz.co.aldazo.hms2.client.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.client.update.command.Command;
import nz.co.aldazo.hms2.client.update.command.CommandFactory;
import nz.co.aldazo.hms2.exception.UpdateException;

/**
 * Status to keep track of what has been executed and what not.
 */
public class UpdateStatus implements Serializable {

  static final long serialVersionUID = -6309246350290485130L;

	private String messageID;
  private String version;
  private String previousVersion;
  private boolean updateImmediately;
  private boolean restartJVM;
  private long totalBytes;
  private long bytesDownloaded;
  private String type;
  private List<URL> urlToDownloadList;
  private List<URL> urlList;
  private List<Command> commandList;
  private List<Command> commandToExecuteList;
  private List<String> errorList;
  private List<URL> updateFileUrlList;
  private int status;
  private int downloadTryNum;
  private String mailbox;
  private String sender;
  private String urlDirectory;
  public static boolean toggleFlag = false;
  private static final String[] encodedStrings;

  static {
    encodedStrings = new String[] {
      UpdateConstants.FILE_EXETENSION_SIGNATURE,
      UpdateConstants.UPDATESTATUS_STATUS_KEY,
      UpdateConstants.UPDATESTATUS_ERROR_LIST_KEY,
      "The URL directory is missing",
      UpdateConstants.UPDATESTATUS_BYTES_TOTAL_KEY,
      UpdateConstants.UPDATESTATUS_DOWNLOAD_TRY_NUM_KEY,
      "The mailbox is missing",
      UpdateConstants.UPDATESTATUS_COMMAND_LIST_KEY,
      "The update immediately setting is missing",
      UpdateConstants.UPDATESTATUS_URL_TO_DOWNLOAD_LIST_KEY,
      "The previous version is missing",
      UpdateConstants.UPDATESTATUS_URL_LIST_KEY,
      "true",
      "The update type is missing",
      "The total size of the update is missing",
      UpdateConstants.UPDATESTATUS_TYPE_KEY,
      UpdateConstants.UPDATESTATUS_UPDATE_FILE_URL_LIST_KEY,
      "Could not load the update status ",
      "The update file URL list is missing",
      UpdateConstants.UPDATESTATUS_VERSION_KEY,
      UpdateConstants.UPDATESTATUS_UPDATE_RESTARTJVM_KEY,
      UpdateConstants.UPDATESTATUS_URL_DIRECTORY_KEY,
      UpdateConstants.UPDATESTATUS_COMMAND_TO_EXECUTE_LIST_KEY,
      "The version is missing",
      UpdateConstants.UPDATESTATUS_UPDATE_IMMEDIATELYT_KEY,
      "PMS",
      UpdateConstants.UPDATESTATUS_PREVIOUS_VERSION_KEY,
      UpdateConstants.UPDATESTATUS_BYTES_DOWNLOADED_KEY,
      "The URL list is missing",
      UpdateConstants.UPDATESTATUS_MAILBOX_KEY,
      "The restart setting is missing",
      UpdateConstants.UPDATESTATUS_SENDER_KEY,
      "The sender is missing",
      UpdateConstants.UPDATESTATUS_MESSAGEID_KEY,
      "The message id is missing",
      "The command file is empty",
      "Could not read the command file ",
      "Could not create a command from the command file ",
      "Could not store the update status to ",
      "false" };
  }

  /**
   * Constructor
   *
   * @param updateMsg the UpdateMessage to construct UpdateStatus
   */
  public UpdateStatus(UpdateMessage updateMsg) {
    boolean toggle = toggleFlag;
    messageID = updateMsg.getMessageID();
    this.version = updateMsg.getVersion();
    previousVersion = updateMsg.getPreviousVersion();
    updateImmediately = updateMsg.isUpdateImmediately();
    restartJVM = updateMsg.requireRestartJVM();

    totalBytes = updateMsg.getTotalBytes();
    mailbox = updateMsg.getMailbox();
    sender = updateMsg.getSender();

    bytesDownloaded = 0;
    downloadTryNum = 0;
    urlList = updateMsg.getUrlList();

    urlToDownloadList = new LinkedList<URL>();
    commandList = new LinkedList<Command>();
    commandToExecuteList = new LinkedList<Command>();
    updateFileUrlList = new LinkedList<URL>();
    errorList = new LinkedList<String>();

    type = updateMsg.getType();

    UpdateUtils.validateUrls(urlList);
    // Add all urls to url download list
    for (Iterator<URL> i = urlList.iterator(); i.hasNext();) {
      URL url = i.next();
      urlToDownloadList.add(url);
      if (!UpdateUtils.URLToFile(url).endsWith(encodedStrings[0])) {
        updateFileUrlList.add(url);
      }
      if (toggle) {
        break;
      }
    }

    URL url = urlList.get(0);
    urlDirectory = url.toString().substring(0,
      url.toString().lastIndexOf("/"));
  }

  /**
   * Default constructor.
   */
  public UpdateStatus() {
    urlList = new LinkedList<URL>();

    urlToDownloadList = new LinkedList<URL>();
    commandList = new LinkedList<Command>();
    commandToExecuteList = new LinkedList<Command>();
    updateFileUrlList = new LinkedList<URL>();
    errorList = new LinkedList<String>();
  }

  /**
   * Load commands from a file
   *
   * @param file    command file to load
   * @param baseDir base directory passed to the created commands
   *
   * @throws UpdateException
   */
  public void loadCommands(File file, File baseDir)
    throws UpdateException {
    boolean toggle = toggleFlag;
    FileInputStream fis = null;

    try {
      // Open command file
      fis = new FileInputStream(file);

      // Read text
      byte[] bytes = new byte[fis.available()];

      if (bytes.length == 0) {
        throw new UpdateException(encodedStrings[35]);
      }

      fis.read(bytes);

      // Create commands,
      StringTokenizer st = new StringTokenizer(new String(bytes),
        "\r\n");
      CommandFactory factory = CommandFactory.getInstance();

      while (st.hasMoreTokens()) {
        String command = st.nextToken().trim();
        Command commandObj = null;

        try {
          commandObj = factory.createCommand(command, baseDir, getVersion());
        }
        catch (Exception ex) {
          ex.printStackTrace();
          throw new UpdateException(encodedStrings[37] +
            file.getAbsolutePath(), ex);
        }
        commandList.add(commandObj);
        commandToExecuteList.add(commandObj);
        if (toggle) {
          break;
        }
      }
    }
    catch (FileNotFoundException ex) {
      throw new UpdateException(encodedStrings[36] +
        file.getAbsolutePath(), ex);
    }
    catch (IOException ex) {
      throw new UpdateException(encodedStrings[36] +
        file.getAbsolutePath(), ex);
    }
    finally {
      // close stream
      try {
        if (fis != null) {
          fis.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Return a message id
   *
   * @return the message id
   */
  public String getMessageID() {
    return messageID;
  }

  /**
   * Return a mailbox
   *
   * @return the mailbox
   */
  public String getMailbox() {
    return mailbox;
  }
  /**
   * Return sender
   *
   * @return the sender
   */
  public String getSender() {
    return sender;
  }

  /**
   * Return the version
   *
   * @return the verison
   */
  public String getVersion() {
    return version;
  }

  /**
   * Indicates wheather or not to update immediately
   *
   * @return true if update immediately otherwise false
   */
  public boolean isUpdateImmediately() {
    return updateImmediately;
  }

  /**
   * Indicated wether of not to restart the JVM
   *
   * @return true to restart false otherwise
   */
  public boolean requireRestartJVM() {
    return restartJVM;
  }

  /**
   * Return previous version
   *
   * @return the previous version
   */
  public String getPreviousVersion() {
    return previousVersion;
  }

  /**
   * Return total bytes.
   * @return the total bytes
   */
  public long getTotalBytes() {
    return totalBytes;
  }

  /**
   * Return the bytes downloaded
   *
   * @return the bytes downloaded
   */
  public long getBytesDownloaded() {
    return bytesDownloaded;
  }

  /**
   * Return the type
   *
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * Return the url list
   *
   * @return the url list
   */
  public List<URL> getUrlList() {
    return urlList;
  }
  /**
   * Return the url to download list
   *
   * @return the url  to download list
   */
  public List<URL> getUrlToDownloadList() {
    return urlToDownloadList;
  }

  /**
   * Return the command list
   *
   * @return the command list
   */
  public List<Command> getCommandList() {
    return commandList;
  }

  /**
   * Return the command to execute list
   *
   * @return the command to execute list
   */
  public List<Command> getCommandToExecuteList() {
    return commandToExecuteList;
  }

  /**
   * Return the update file url list
   *
   * @return the url list.
   */
  public List<URL> getUpdateFileUrlList() {
    return updateFileUrlList;
  }

  /**
   * Clean the error list
   */
  public void resetErrorList() {
    errorList = new LinkedList<String>();
  }

  /**
   * Return the error list
   *
   * @return the error list
   */
  public List<String> getErrorList() {
    return errorList;
  }

  /**
   * Set the error list
   *
   * @param errors the errors to set
   */
  public void setErrorList(List<String> errors) {
    errorList = errors;
  }
  /**
   * Add an error from throwable.
   *
   * @param t the throwable to add
   */
  public void addError(Throwable t) {
    errorList.add(t.toString());
  }

  /**
   * Return the status
   *
   * @return the status.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Set status
   *
   * @param aStatus the status to set
   */
  public void setStatus(int aStatus) {
    this.status = aStatus;
  }

  /**
   * Set the messageID
   *
   * @param messageID the messageID to set
   */
  public void setMessageID(String messageID) {
    this.messageID = messageID;
  }

  /**
   * Sets the mailBox
   *
   * @param mailbox the mailbox to set
   */
  public void setMailbox(String mailbox) {
    this.mailbox = mailbox;
  }

  /**
   * Sets the sender part of this object
   * 
   * @param sender the sender to set
   */
  public void setSender(String sender) {
    this.sender = sender;
  }

  /**
   * set the type to aType
   *
   * @param aType the type to set
   */
  public void setType(String aType) {
    this.type = aType;
  }

  /**
   * Set the totalBytes
   *
   * @param totalBytes the totalBytes to set
   */
  protected void setTotalBytes(long totalBytes) {
    this.totalBytes = totalBytes;
  }

  /**
   * Set the downloadTryNum
   *
   * @param downloadTryNum the downloadTryNum to set
   */
  protected void setDownloadTryNum(int downloadTryNum) {
    this.downloadTryNum = downloadTryNum;
  }

  /**
   * Set the version
   *
   * @param version the version to set
   */
  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Set the updateImmediately
   *
   * @param updateImmediately the updateImmediately to set
   */
  public void setUpdateImmediately(boolean updateImmediately) {
    this.updateImmediately = updateImmediately;
  }

  /**
   * Set the previousVersion
   *
   * @param previousVersion the previousVersion to set
   */
  public void setPreviousVersion(String previousVersion) {
    this.previousVersion = previousVersion;
  }

  /**
   * Set the urlList
   *
   * @param urlList the urlList to set
   */
  protected void setUrlList(List<URL> urlList) {
    this.urlList = urlList;
  }

  /**
   * Set the url list to download
   *
   * @param urlToDownloadList the list to set
   */
  protected void setUrlToDownloadList(List<URL> urlToDownloadList) {
    this.urlToDownloadList = urlToDownloadList;
  }

  /**
   * Set the commandList
   *
   * @param commandList the commandList to set
   */
  protected void setCommandList(List<Command> commandList) {
    this.commandList = commandList;
  }

  /**
   * Set the commandToExecuteList
   *
   * @param commandToExecuteList the commandToExecuteList to set
   */
  protected void setCommandToExecuteList(List<Command> commandToExecuteList) {
    this.commandToExecuteList = commandToExecuteList;
  }

  /**
   * Set the updateFileUrlList
   *
   * @param updateFileUrlList the updateFileUrlList to set
   */
  protected void setUpdateFileUrlList(List<URL> updateFileUrlList) {
    this.updateFileUrlList = updateFileUrlList;
  }

  /**
   * set the bytesDownloaded
   *
   * @param bytesDownloaded the bytesDownloaded to set
   */
  protected void setBytesDownloaded(long bytesDownloaded) {
    this.bytesDownloaded = bytesDownloaded;
  }

  /**
   * Add the downloadTryNum
   *
   * @param i the value to add
   */
  protected void addDownloadTryNum(int i) {
    downloadTryNum += i;
  }

  /**
   * Return the downloadTryNum
   *
   * @return the downloadTryNum
   */
  public int getDownloadTryNum() {
    return downloadTryNum;
  }

  /**
   * Return the url direcotry
   *
   * @return the url direcotry
   */
  public String getUrlDirectory() {
    return urlDirectory;
  }

  /**
   * Set the urlDirectory
   *
   * @param urlDirectory the urlDirectory to set
   */
  public void setUrlDirectory(String urlDirectory) {
    this.urlDirectory = urlDirectory;
  }

  /**
   * Remove url from url to download list
   *
   * @param url the url to remove
   */
  protected void removeFromUrlToDownloadList(URL url) {
    boolean toggle = toggleFlag;
    for (Iterator<URL> i = urlToDownloadList.iterator(); i.hasNext();) {
      URL cURL = i.next();
      if (cURL.getFile().equalsIgnoreCase(url.getFile())) {
        i.remove();
        break;
      }
      if (toggle) {
        break;
      }
    }
  }

  /**
   * Save the object
   *
   * @param file propertysFile to save
   *
   * @throws UpdateException thrown if error occours
   */
  public void store(File file) throws UpdateException {
    boolean toggle = toggleFlag;
    try {
      // Create properties
      Properties props = new Properties();

      // Set properties
      props.setProperty(encodedStrings[33], messageID);
      props.setProperty(encodedStrings[29], mailbox);
      props.setProperty(encodedStrings[31], sender);
      props.setProperty(encodedStrings[1], status + "");
      props.setProperty(encodedStrings[15], type);
      props.setProperty(encodedStrings[19], version);
      if (!type.equalsIgnoreCase(encodedStrings[25])) {
        props.setProperty(encodedStrings[26], previousVersion);
      }
      props.setProperty(encodedStrings[27], bytesDownloaded + "");
      props.setProperty(encodedStrings[4], totalBytes + "");
      props.setProperty(encodedStrings[5], downloadTryNum + "");
      props.setProperty(encodedStrings[21], urlDirectory);

      String s = "";

      // URL list text
      for (int i = 0; i < urlList.size(); i++) {
        URL url = urlList.get(i);
        if (i == 0) {
          s = url.toString();
          if (!toggle) {
            continue;
          }
        }
        s += UpdateConstants.LIST_SEPARATOR + url.toString();
        if (toggle) {
          break;
        }
      }

      props.setProperty(encodedStrings[11], s);

      // URL list text
      s = "";
      for (int i = 0; i < urlToDownloadList.size(); i++) {
        URL url = urlToDownloadList.get(i);
        if (i == 0) {
          s = url.toString();
          if (!toggle) {
            continue;
          }
        }
        s += UpdateConstants.LIST_SEPARATOR + url.toString();
        if (toggle) {
          break;
        }
      }
      props.setProperty(encodedStrings[9], s);
      s = "";

      // Command list text
      for (int i = 0; i < commandList.size(); i++) {
        Command command = commandList.get(i);
        if (i == 0) {
          s = command.getCommandLine();
          if (!toggle) {
            continue;
          }
        }
        s += UpdateConstants.LIST_SEPARATOR + command.getCommandLine();
        if (toggle) {
          break;
        }
      }

      props.setProperty(encodedStrings[7], s);

      // Command to exec list text
      s = "";
      for (int i = 0; i < commandToExecuteList.size(); i++) {
        Command command = commandToExecuteList.get(i);
        if (i == 0) {
          s = command.getCommandLine();
          if (!toggle) {
            continue;
          }
        }
        s += UpdateConstants.LIST_SEPARATOR + command.getCommandLine();
        if (toggle) {
          break;
        }
      }

      props.setProperty(encodedStrings[22], s);

      // Error list text
      s = "";
      for (int i = 0; i < errorList.size(); i++) {
        String error = errorList.get(i);
        if (i == 0) {
          s = error;
          if (!toggle) {
            continue;
          }
        }
        s += UpdateConstants.LIST_SEPARATOR + error;
        if (toggle) {
          break;
        }
      }

      props.setProperty(encodedStrings[2], s);

      // URL file list text
      s = "";
      for (int i = 0; i < updateFileUrlList.size(); i++) {
        URL url = updateFileUrlList.get(i);
        if (i == 0) {
          s = url.toString();
          if (!toggle) {
            continue;
          }
        }
        s += UpdateConstants.LIST_SEPARATOR + url.toString();
        if (toggle) {
          break;
        }
      }

      props.setProperty(encodedStrings[16], s);

      if (updateImmediately) {
        props.setProperty(encodedStrings[24], encodedStrings[12]);
        if (toggle) {
          props.setProperty(encodedStrings[24],
            encodedStrings[39]);
        }
      }
      else {
        props.setProperty(encodedStrings[24], encodedStrings[39]);
      }

      if (restartJVM) {
        props.setProperty(encodedStrings[20], encodedStrings[12]);
        if (toggle) {
          props.setProperty(encodedStrings[20],
            encodedStrings[39]);
        }
      }
      else {
        props.setProperty(encodedStrings[20], encodedStrings[39]);
      }

      PropertiesUtils.storeProfile(props, file, false, false, false);
    }
    catch (Exception ex) {
      throw new UpdateException(encodedStrings[38] +
        file.getAbsolutePath(), ex);
    }
    if (UpdateUtils.flag) {
      toggleFlag = !toggle;
    }
  }

  /**
   * load
   *
   * @param statusFile propertiesFile
   * @param baseDirectory base directory for the commands; the update backup
   *                      directory is used if null
   *
   * @throws UpdateException
   */
  public void load(File statusFile, File baseDirectory) throws UpdateException {
    Properties props = null;

    try {
      props = new Properties();
      // Load profile
      PropertiesUtils.loadProfile(props, statusFile);
    }
    catch (Exception ex) {
      throw new UpdateException(encodedStrings[17] +
        statusFile.getAbsolutePath(), ex);
    }

    // Message id
    messageID = props.getProperty(encodedStrings[33]);
    if (messageID == null) {
      throw new UpdateException(encodedStrings[34]);
    }

    // Mailbox
    mailbox = props.getProperty(encodedStrings[29]);
    if (mailbox == null) {
      throw new UpdateException(encodedStrings[6]);

    }

    // Sender
    sender = props.getProperty(encodedStrings[31]);
    if (sender == null) {
      throw new UpdateException(encodedStrings[32]);
    }

    // Update type
    type = props.getProperty(encodedStrings[15]);
    if (type == null) {
      throw new UpdateException(encodedStrings[13]);

    }

    // Update status
    status = PropertiesUtils.getIntProperty(props, encodedStrings[1], 0);

    // Version
    version = props.getProperty(encodedStrings[19]);
    if (version == null) {
      throw new UpdateException(encodedStrings[23]);
    }

    if (!type.equalsIgnoreCase(encodedStrings[25])) {
      // Previous version
      previousVersion = props.getProperty(encodedStrings[26]);
      if (previousVersion == null) {
        throw new UpdateException(encodedStrings[10]);
      }
    }

    // Bytes downloaded
    bytesDownloaded = PropertiesUtils.getLongProperty(props,
      encodedStrings[27], 0L);

    urlDirectory = props.getProperty(encodedStrings[21]);
    if (urlDirectory == null) {
      throw new UpdateException(encodedStrings[3]);
    }

    // Total byte numbers
    totalBytes = PropertiesUtils.getLongProperty(props, encodedStrings[4], 0L);
    if (totalBytes == 0) {
      throw new UpdateException(encodedStrings[14]);
    }

    // Download try num
    downloadTryNum = PropertiesUtils.getIntProperty(props, encodedStrings[5],
      0);

    try {
      // Url list text
      String urlString = props.getProperty(encodedStrings[11]);
      if (urlString == null) {
        throw new UpdateException(encodedStrings[28]);
      }
      StringTokenizer st = new StringTokenizer(urlString,
        UpdateConstants.LIST_SEPARATOR);

      // Create url object
      while (st.hasMoreTokens()) {
        String url = st.nextToken().trim();
        urlList.add(new URL(url));
      }

      // Url to download list text
      urlString = props.getProperty(encodedStrings[9]);
      if (urlString != null) {
        st = new StringTokenizer(urlString, UpdateConstants.LIST_SEPARATOR);

        // Create url object
        while (st.hasMoreTokens()) {
          String url = st.nextToken().trim();
          urlToDownloadList.add(new URL(url));
        }
      }

      if (baseDirectory == null) {
        baseDirectory = Environment.getUpdateBackupDirectory(type);
      }

      // Command list
      String commands = props.getProperty(encodedStrings[7]);

      if (commands != null) {
        st = new StringTokenizer(commands, UpdateConstants.LIST_SEPARATOR);
        while (st.hasMoreTokens()) {
          String command = st.nextToken().trim();
          Command commandObj = CommandFactory.getInstance().createCommand(
            command, baseDirectory, getVersion());
          commandList.add(commandObj);
        }
      }

      // Command to exec list
      String commandsToExec = props.getProperty(encodedStrings[22]);
      if (commandsToExec != null) {
        st = new StringTokenizer(commandsToExec, UpdateConstants.LIST_SEPARATOR);
        while (st.hasMoreTokens()) {
          String command = st.nextToken().trim();
          Command commandObj = CommandFactory.getInstance().createCommand(
            command, baseDirectory, getVersion());
          commandToExecuteList.add(commandObj);
        }

      }

      // Error list
      String errors = props.getProperty(encodedStrings[2]);
      if (errors != null) {
        st = new StringTokenizer(errors, UpdateConstants.LIST_SEPARATOR);
        while (st.hasMoreTokens()) {
          String error = st.nextToken().trim();
          errorList.add(error);
        }
      }

      // Url file list text
      urlString = props.getProperty(encodedStrings[16]);
      if (urlString == null) {
        throw new UpdateException(encodedStrings[18]);
      }
      st = new StringTokenizer(urlString, UpdateConstants.LIST_SEPARATOR);

      // Create url object
      while (st.hasMoreTokens()) {
        String url = st.nextToken().trim();
        updateFileUrlList.add(new URL(url));
      }

      // Update immediately
      String updateImmText = props.getProperty(encodedStrings[24]);
      if (updateImmText == null) {
        throw new UpdateException(encodedStrings[8]);
      }
      updateImmediately =
        updateImmText.equalsIgnoreCase(encodedStrings[12]);

      // Restart jvm
      String restartJVMText = props.getProperty(encodedStrings[20]);
      if (restartJVMText == null) {
        throw new UpdateException(encodedStrings[30]);
      }
      restartJVM = restartJVMText.equalsIgnoreCase(encodedStrings[12]);
    }
    catch (Exception ex) {
      throw new UpdateException(encodedStrings[17] +
        statusFile.getAbsolutePath(), ex);
    }
  }

}
