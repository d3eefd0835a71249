package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateMessageSpec;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Command used to delete a named message spec from every user profile.
 * <p>
 * Expects a single parameter holding the name of the message spec.
 */
public class DeleteMessageSpecCommand extends AbstractCommand {

    private static final long serialVersionUID = 8830938748057452042L;
    
    private UpdateMessageSpec[] messageSpecs; // Message spec we are deleting
    
    private final static String[] stringTable;

    static {
        stringTable = new String[] {
            "DeleteMessageSpec",
            " after deleting message spec ",
            "",
            "Could not store the profile of ",
            "Name",
            " to the profile of ",
            "",
            "Could not add message spec " };
    }
    
    /**
     * Default constructor
     * @throws CommandException 
     */
    public DeleteMessageSpecCommand() throws CommandException {
        super();
        commandParameters = createNewCommandParameters();
    }

    /**
     * Constructor with command parameters
     * @param paremeters
     * @throws CommandException 
     */
    public DeleteMessageSpecCommand(String[] paremeters) throws CommandException {
        this();
        populateCommandParameters(paremeters);
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#validateParameters()
     */
    public void validateParameters() throws CommandException {
        // The name is mandatory for this command
    	checkParameterFieldIsNotNullOrEmpty(commandParameters, 0);
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#execute()
     */
    public void execute() throws CommandException {
        int flag = CommandParameter.executionFlag;
        
        // Validate the parameter
        validateParameters();
        
        UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        
        messageSpecs = new UpdateMessageSpec[userProfiles.length];
        
        int i=0;
        
        // Attempt to delete all message specs in all the users profiles which 
        // match the specified name
        for(UserProfile userProfile : userProfiles) {
            
            // First fetch the message spec to save it so we can undo it later
            messageSpecs[i] = UpdateUtils.
                        getMessageSpecByName(commandParameters[0].getValue(), userProfile);
            
            // If the message spec is not found no action is required
            if(messageSpecs[i] != null) {
                // Message spec found so go ahead and delete it
                UpdateUtils.removeMessageSpec(commandParameters[0].getValue(), userProfile);
                
                // Attempt to store the user profile changes
                try {
                    userProfile.store();
                    executed = true;
                } 
                catch (Exception e) {
                    throw new CommandException(stringTable[3] + userProfile.getName() + 
                            stringTable[1] + commandParameters[0].getValue() + 
                            stringTable[2], e);
                }
            }
            i++;
            if(flag != 0) {
                break;
            }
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
        
        UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        
        // Add the set of message specs into the respective user profiles of which they
        // were deleted
        int i=0;
        for(UserProfile userProfile : userProfiles) {
            // We do not attempt to re-set the profile if it was not deleted to begin with
            if(messageSpecs[i] != null || flag != 0) {
                try {
                    UpdateUtils.setMessageSpec(messageSpecs[i], userProfile);
                    userProfile.store();
                } 
                catch (Exception e) {
                    throw new CommandException(stringTable[7] + 
                            commandParameters[0].getValue() + stringTable[5] + 
                            userProfile.getName() + stringTable[6], e);
                }
            }
            i++;
            if(flag != 0) {
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#getName()
     */
    public String getName() {
        return stringTable[0];
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#getNumberOfParametersExpected()
     */
    public int getNumberOfParametersExpected() {
        return 1;
    }

    /*
     * (non-Javadoc)
     * @see nz.co.aldazo.hms2.client.update.command.AbstractCommand#createNewCommandParameters()
     */
    protected CommandParameter[] createNewCommandParameters() {
        CommandParameter[] params = new CommandParameter[getNumberOfParametersExpected()];
        
        params[0] = new CommandParameter(stringTable[4], null);      
        
        return params;
    }

}
