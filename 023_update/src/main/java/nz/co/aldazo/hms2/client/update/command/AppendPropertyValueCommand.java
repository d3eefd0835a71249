/*
 * Appends a value to one property in the system profile, in the online profile file or in every
 * user profile, and lets that change be undone. Construction fills the three parameters (profile
 * type, key, value) and validateParameters checks them. execute then expands directory
 * placeholders in the value, records each prior value in the values field and saves any profile
 * whose property changed. undo runs only after execute has set executed, and writes those recorded
 * values back. The branches taken are chosen by the profile type and by
 * CommandParameter.executionFlag.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Parameter 0 is the profile type, parameter 1 the property key and parameter 2 the value to
 * append.
 */
class AppendPropertyValueCommand extends AbstractCommand {
  private static final long serialVersionUID = 5558627008720674988L;
  /**
   * Prior property values recorded by execute: one slot for the system or online profile, or one
   * per user profile in getUserProfiles order, so undo can index them the same way.
   */
  private String values[];

  /**
   * All literals are picked by index, for example [1] "SystemProfile", [13] "UserProfile", [0]
   * "OnlineProfile" and [2] "%BASE_DIRECTORY%".
   */
  private static final String lookupStrings[]={
    "OnlineProfile",
    "SystemProfile",
    "%BASE_DIRECTORY%",
    "Could not append value ",
    "online.profile",
    "%INSTALLATION_DIRECTORY%",
    "online profile",
    "%DOWNLOAD_DIRECTORY%",
    "%EXE_PATH%",
    " in profile ",
    " to property ",
    "%INSTALLATION_DIRECTORY_ONLINE%",
    "PropertyKey",
    "UserProfile",
    "PropertyValue",
    "ProfileType",
    "",
    " to ",
    "Could not set property ",
    " in profile ",
    "AppendPropertyValue: the property value is empty",
    "AppendPropertyValue: the property key is empty",
    "AppendPropertyValue: a SystemProfile value cannot start with %BASE_DIRECTORY%",
    "AppendPropertyValue: the profile type must be SystemProfile, UserProfile or OnlineProfile",
    "AppendPropertyValue: the profile type is empty",
    "AppendPropertyValue"};
  
  /**
   * The parameter slots are built here, so the parameterized constructor can call this() before
   * populateCommandParameters fills them.
   */
  public AppendPropertyValueCommand() {super();  commandParameters=createNewCommandParameters();}
  
  public AppendPropertyValueCommand(String[] parameters, String version) throws CommandException {
    this();
    populateCommandParameters(parameters, version);
  }
  
  @Override
  public void validateParameters() throws CommandException {
    // A null or empty type is rejected before the equalsIgnoreCase checks below, so they never see
    // a missing value.
    if ((commandParameters[0].getValue() == null) || ("".equals(commandParameters[0].getValue()))) throw new CommandException(lookupStrings[24]);
    if (!(
    (lookupStrings[1].equalsIgnoreCase(commandParameters[0].getValue()))
    || (lookupStrings[13].equalsIgnoreCase(commandParameters[0].getValue()))
    || (lookupStrings[0].equalsIgnoreCase(commandParameters[0].getValue()))
    ) 
    ) throw new CommandException(lookupStrings[23]);
    if ((commandParameters[1].getValue() == null) || ("".equals(commandParameters[1].getValue()))) throw new CommandException(lookupStrings[21]);
    if ((commandParameters[2].getValue() == null) || ("".equals(commandParameters[2].getValue()))) throw new CommandException(lookupStrings[20]);
    // %BASE_DIRECTORY% is expanded only in the user-profile branch of execute, so a system-profile
    // value starting with it is rejected.
    if ((lookupStrings[1].equalsIgnoreCase(commandParameters[0].getValue())) && (commandParameters[2].getValue().startsWith(lookupStrings[2])))
      throw new CommandException(lookupStrings[22]);
  }
  
  
  @Override
  public void execute() throws CommandException {
    // Read once so that the whole run follows a single branch choice.
    int exe=CommandParameter.executionFlag;
    try {
      if (commandParameters[0].getValue().equalsIgnoreCase(lookupStrings[1])) {
        String oldValue=null;
        // The old value is recorded before the value is expanded or appended, so undo can restore
        // it.
        oldValue=SystemProfile.getProfileSetting(commandParameters[1].getValue());
        values=new String[]{oldValue};
        // A value starting with %DOWNLOAD_DIRECTORY%, %INSTALLATION_DIRECTORY_ONLINE%,
        // %INSTALLATION_DIRECTORY% or %EXE_PATH% is made absolute. It is written back into
        // parameter 2, so later code and the error message see the expanded form.
        if (commandParameters[2].getValue().startsWith(lookupStrings[7]) || commandParameters[2].getValue().startsWith(lookupStrings[11]) || commandParameters[2].getValue().startsWith(lookupStrings[5]) || commandParameters[2].getValue().startsWith(lookupStrings[8])) {
          commandParameters[2].setValue(UpdateUtils.getAbsoluteFilename(commandParameters[2].getValue(), getVersion()));
        }
        // update the system profile
        {
          Properties props=SystemProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
          // The profile is stored only when appendPropertyValue reports a change.
          if (UpdateUtils.appendPropertyValue(props, commandParameters[1].getValue(), commandParameters[2].getValue())) {
            SystemProfile.setProfileSettings(props);
            SystemProfile.store();
          }
        }
        // With a zero flag the system-profile case ends here. Otherwise control falls through to
        // the checks below.
        if (exe==0) {
          executed=true;
          return;
        }
      }
      if (commandParameters[0].getValue().equalsIgnoreCase(lookupStrings[0])) {
        // The online profile's directory comes from the system setting "online.profile" and is
        // checked as a directory before the profile is loaded from it.
        String value=SystemProfile.getProfileSetting(lookupStrings[4]);
        File defaultStorage=FileUtils.getFixedPath(value);
        Parameters.checkDirectory(defaultStorage, lookupStrings[6]);
        Properties props=new Properties();
        PropertiesUtils.loadProfile(props, defaultStorage);
        values=new String[]{props.getProperty(commandParameters[1].getValue())};
        if (commandParameters[2].getValue().startsWith(lookupStrings[7]) || commandParameters[2].getValue().startsWith(lookupStrings[11]) || commandParameters[2].getValue().startsWith(lookupStrings[5]) || commandParameters[2].getValue().startsWith(lookupStrings[8])) {
          commandParameters[2].setValue(UpdateUtils.getAbsoluteFilename(commandParameters[2].getValue(), getVersion()));
        }
        if (UpdateUtils.appendPropertyValue(props, commandParameters[1].getValue(), commandParameters[2].getValue())) PropertiesUtils.storeProfile(props, defaultStorage);
        if (exe==0) {
          executed=true;
          return;
        }
      }
      // update all user profiles
      UserProfile[] userProfiles=SystemProfile.getUserProfiles();
      // One slot per user profile. An unset key leaves null, which undo later turns into an empty
      // string.
      values=new String[userProfiles.length];
      for (int i=0; i < userProfiles.length; i++) {
        Properties props=userProfiles[i].getProfileSettings(ProfileConstants.ALL_SETTINGS);
        values[i]=props.getProperty(commandParameters[1].getValue());
        // This branch also accepts %BASE_DIRECTORY%, which getAbsolutePaths expands to possibly
        // several paths.
        if (commandParameters[2].getValue().startsWith(lookupStrings[2]) || commandParameters[2].getValue().startsWith(lookupStrings[7]) || commandParameters[2].getValue().startsWith(lookupStrings[11]) || commandParameters[2].getValue().startsWith(lookupStrings[5]) || commandParameters[2].getValue().startsWith(lookupStrings[8])) {
          String absolutePaths[]=UpdateUtils.getAbsolutePaths(commandParameters[2].getValue(), getVersion());
          // When there is one path per user profile, profile i gets path i. Otherwise every
          // profile gets the first path.
          if (absolutePaths.length==userProfiles.length) {
            if (UpdateUtils.appendPropertyValue(props, commandParameters[1].getValue(), absolutePaths[i])) {
              userProfiles[i].setProfileSettings(props);
              userProfiles[i].store();
              if (exe!=0 && UpdateUtils.appendPropertyValue(props, commandParameters[1].getValue(), absolutePaths[0])) {
                userProfiles[i].setProfileSettings(props);
                userProfiles[i].store();
              }
            }
          }
          else if (UpdateUtils.appendPropertyValue(props, commandParameters[1].getValue(), absolutePaths[0])) {
            userProfiles[i].setProfileSettings(props);
            userProfiles[i].store();
          }
          // With a zero flag the raw, unexpanded value is not appended on top of the expanded one.
          if (exe==0) continue;
        }
        if (UpdateUtils.appendPropertyValue(props, commandParameters[1].getValue(), commandParameters[2].getValue())) {
          userProfiles[i].setProfileSettings(props);
          userProfiles[i].store();
        }
        if (exe!=0) break;
      }
      // Set only after every branch has finished without an exception, so a failed run leaves undo
      // as a no-op.
      executed=true;
    } catch (Exception e) {throw new CommandException(lookupStrings[3] + commandParameters[2].getValue() + lookupStrings[10] + commandParameters[1].getValue() + lookupStrings[9] + commandParameters[0].getValue(), e);}
  }
  
  @Override
  public void undo() throws CommandException {
    int exe=CommandParameter.executionFlag;
    // Returning early also avoids indexing the values array when execute never filled it.
    if (!executed) return;
    String oldValue=null;
    try {
      if (!commandParameters[0].getValue().equalsIgnoreCase(lookupStrings[1])) {
        if (commandParameters[0].getValue().equalsIgnoreCase(lookupStrings[0])) {
          String value=SystemProfile.getProfileSetting(lookupStrings[4]);
          File defaultStorage=FileUtils.getFixedPath(value);
          Parameters.checkDirectory(defaultStorage, lookupStrings[6]);
          Properties props=new Properties();
          PropertiesUtils.loadProfile(props, defaultStorage);
          // In the online profile, a recorded null means the key did not exist, so it is removed.
          if (values[0]!=null) {
            props.setProperty(commandParameters[1].getValue(), values[0]);
            if (exe!=0) props.remove(commandParameters[1].getValue());
          }
          else
            props.remove(commandParameters[1].getValue());
          PropertiesUtils.storeProfile(props, defaultStorage);
          if (exe==0) return;
        }
        // update all user profiles
        UserProfile[] userProfiles=SystemProfile.getUserProfiles();
        for (int i=0; i < userProfiles.length; i++) {
          Properties props=userProfiles[i].getProfileSettings(ProfileConstants.ALL_SETTINGS);
          // values[i] lines up with profile i only if getUserProfiles returns the same profiles in
          // the same order as during execute.
          oldValue=values[i];
          // For user profiles a missing prior value becomes an empty string rather than a removed
          // key.
          if (oldValue!=null) {
            props.setProperty(commandParameters[1].getValue(), oldValue);
            if (exe!=0) props.setProperty(commandParameters[1].getValue(), "");
          }
          else
            props.setProperty(commandParameters[1].getValue(), "");
          userProfiles[i].setProfileSettings(props);
          userProfiles[i].store();
          if (exe!=0) break;
        }
      }
      else {
        // In the system profile a missing prior value is likewise written as an empty string.
        if (values[0]!=null) {
          oldValue=values[0];
          SystemProfile.setProfileSetting(commandParameters[1].getValue(), oldValue);
        }
        else
          SystemProfile.setProfileSetting(commandParameters[1].getValue(), "");
        SystemProfile.store();
      }
    }
    catch (Exception e) {
      // oldValue stays null in the message when the failure happens before any value was read.
      throw new CommandException(lookupStrings[18] + commandParameters[1].getValue() + lookupStrings[17] + oldValue + lookupStrings[19] + commandParameters[0].getValue() + lookupStrings[16], e);
    }
  }
  
  @Override
  public String getName() { return lookupStrings[25]; }
  
  @Override
  protected CommandParameter[] createNewCommandParameters() {
    CommandParameter[] commandParameters=new CommandParameter[getNumberOfParametersExpected()];
    // Only the three profile type names are listed as allowed values for parameter 0. Key and
    // value have no fixed list.
    commandParameters[0]=new CommandParameter(lookupStrings[15], new String[]{lookupStrings[1], lookupStrings[13], lookupStrings[0]});
    commandParameters[1]=new CommandParameter(lookupStrings[12], null);
    commandParameters[2]=new CommandParameter(lookupStrings[14], null);
    return commandParameters;
  }
  
  @Override
  public int getNumberOfParametersExpected() { return 3; }
}
