package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Command used to delete a property with the specified property name. Depending
 * on the operation parameter the property is deleted from the system profile,
 * from the configured properties file, or from all the users profiles.
 */
public class DeletePropertyCommand extends AbstractCommand {
    
    private static final long serialVersionUID = 39762508649372561L;
    private String[] values;   // Values we are deleting    
    private final static String[] stringTable;

    static {
        stringTable = new String[] {
            " in profile ",
            "online.profile",
            "Could not set property ",
            "OnlineProfile",
            "",
            " back to ",
            "SystemProfile",
            "online profile",
            "DeleteProperty: the profile type must be SystemProfile, UserProfile or OnlineProfile",
            "UserProfile",
            "DeleteProperty",
            "Could not delete property ",
            "ProfileType",
            "PropertyKey" };
    }
  
    /**
     * Default constructor
     */
    public DeletePropertyCommand() {
        super();
        commandParameters = createNewCommandParameters();
    }

    /**
     * Constructor with command parameters
     * @param paremeters
     * @throws CommandException 
     */
    public DeletePropertyCommand(String[] paremeters) throws CommandException {
        this();
        populateCommandParameters(paremeters);
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#validateParameters()
     */
    public void validateParameters() throws CommandException {
        // Two parameters are required for this command. The operation is mandatory
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
        
        if(commandParameters[0].getValue().equalsIgnoreCase(stringTable[6]) ||
           commandParameters[0].getValue().equalsIgnoreCase(stringTable[9]) ||
           commandParameters[0].getValue().equalsIgnoreCase(stringTable[3])) {
            // Operation is valid. Next check the property name
        }
        else {
            throw new CommandException(stringTable[8]);            
        }
        
        // Property must not be null
        checkParameterFieldIsNotNullOrEmpty(commandParameters, 1);
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#execute()
     */
    public void execute() throws CommandException {
        int flag = CommandParameter.executionFlag;
    	
    	try {
	        if(commandParameters[0].getValue().equalsIgnoreCase(stringTable[6])) {
	            // First the system profile item for the given profile setting is saved
	            // so it can be restored on undo
	            values = new String[1];
	            values[0] = SystemProfile.getProfileSetting(commandParameters[1].getValue());
	            
	            // Next the system profile item for the given profile setting is set to an
	            // empty string
	            SystemProfile.setProfileSetting(commandParameters[1].getValue(), "");
	            
	            SystemProfile.store();
	                    
	            // Nothing more to do so we return
	            if(flag == 0) {
	            	executed = true;
	            	return;
	            }
	        }
	        
	        if(commandParameters[0].getValue().equalsIgnoreCase(stringTable[3])) {
	            
	            // Need to check that the properties file setting has been set
	            File propFile = FileUtils.getFixedPath(SystemProfile.
	                                    getProfileSetting(stringTable[1]));
	          
	            // Check file 
	            Parameters.checkDirectory(propFile, stringTable[7]);
	            
	            Properties props = new Properties();
	            
	            PropertiesUtils.loadProfile(props, propFile);
	            
	            values = new String[1];
	            values[0] = props.getProperty(commandParameters[1].getValue());
	            
	            props.remove(commandParameters[1].getValue());
	            
	            PropertiesUtils.storeProfile(props, propFile);
	                    
	            // Nothing more to do so we return
	            if(flag == 0) {
	            	executed = true;
	            	return;
	            }
	        }
	        
	        // Both of the above have not been run if we get here so we must be deleteing
	        // the profile setting from all user profiles
	        // Fetch all the user profiles
	        UserProfile[] profiles = SystemProfile.getUserProfiles();
	        
	        values = new String[profiles.length];
	        
	        int i=0;
	        for(UserProfile profile : profiles) {
	            // Get the user profile settings
	            Properties properties = profile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
	
	            // The profile setting value is fetched and saved first
	            values[i] = properties.getProperty(commandParameters[1].getValue());

	            // The profile setting value is delete by setting the value to ""
	            profile.setProfileSetting(commandParameters[1].getValue(), "");
	            profile.store();	            
	            i++;
	            if(flag != 0) break;
	        }
	        executed = true;
        }
	    catch (Exception e) {
	    	throw new CommandException(stringTable[11]+commandParameters[1].getValue()
	    	                +stringTable[0]+commandParameters[0].getValue(), e);
	    }
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#undo()
     */
    public void undo() throws CommandException {
        int flag = CommandParameter.executionFlag;
    	   	
    	if(!executed) {
            // Nothing to undo if not executed
            return;
        }
    	
    	// This variable is set to help in the generation of the exception
    	String value = null;
    	
    	try{
	        if(commandParameters[0].getValue().equalsIgnoreCase(stringTable[6])) {
	            // For the above operation the undo will be to set the system profile
	            // setting to the previous value. Only do this if the original value was
	            // not null
	            if(values[0] != null) {
	            	value = values[0];
	                SystemProfile.setProfileSetting(commandParameters[1].getValue(), value);
	                SystemProfile.store();
	            }
	            
	            return;
	        }
	        
	        if(commandParameters[0].getValue().equalsIgnoreCase(stringTable[3])) {
	            // Again set the profile setting in the properties file to its previous value
	            if(values[0] != null) {
	            	value = values[0];
	
		            // Need to check that the properties file setting has been set
		            File propFile = FileUtils.getFixedPath(SystemProfile.
		                   getProfileSetting(stringTable[1]));
		            
		            // Check file 
		            Parameters.checkDirectory(propFile, stringTable[7]);
		        
		            Properties props = new Properties();
		            
		            PropertiesUtils.loadProfile(props, propFile);
		                    
		            props.setProperty(commandParameters[1].getValue(), value);
		                    
		            PropertiesUtils.storeProfile(props, propFile);

	            }
	            
	            return;
	        }
	        
	        // Fetch all the user profiles
	        UserProfile[] profiles = SystemProfile.getUserProfiles();
	        
	        // Add the value of the profile setting into all of the profiles
	        int i=0;
	        for(UserProfile profile : profiles) {
	            // Get the user profile settings
	            Properties properties = profile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
	            value = values[i];
	            if(value != null) {            
		            properties.setProperty(commandParameters[1].getValue(), value);
		            profile.setProfileSettings(properties);
		            profile.store();
	            }
	            i++;
	            if(flag != 0) return;
	        }
	        
    	}catch(Exception e) {
    		throw new CommandException(stringTable[2] 
				+commandParameters[1].getValue() + stringTable[5]
               + value + stringTable[0] + commandParameters[0].getValue() 
               + stringTable[4], e);
    	}
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#getName()
     */
    public String getName() {
        return stringTable[10];
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#getNumberOfParametersExpected()
     */
    public int getNumberOfParametersExpected() {
    	return 2;
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#createNewCommandParameters()
     */
    protected CommandParameter[] createNewCommandParameters() {
        CommandParameter[] params = new CommandParameter[getNumberOfParametersExpected()];      
        params[0] = new CommandParameter(stringTable[12], new String[] 
			  {stringTable[6], stringTable[9], stringTable[3]});
        
        params[1] = new CommandParameter(stringTable[13], null);        

        return params;
    }

}
