/*
 * Turns update commands into Command objects, either from a numeric id or from a text command
 * line. An id is a position in AVAIABLE_COMMANDNAMES, and both createCommand methods map the same
 * positions to the same command classes. The id form returns an empty command. The text form uses
 * CommandLineParser to split the line, matches the name case-insensitively against the array to
 * get an id, then passes the parsed parameters and, where the constructor takes them, the base
 * directory and file encoding. The single shared instance and all the arrays are built once in the
 * static initializer.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.io.Serializable;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * The <code>CommandFactory</code>class has factory methods to create any
 * command object used by application. It has a static field
 * <code>AVAIABLE_COMMANDNAMES</code> to declare all command names used in this
 * application.
 * 
 * 
 */
public class CommandFactory implements Serializable {

    private static final long serialVersionUID =
        -6309246350290485130L;

    /**
     * Each entry's index is its command id, so reordering, inserting or removing an entry changes
     * which class both switch statements build for a name. The 28 entries cover ids 0 to 27.
     */
    public static final String[] AVAIABLE_COMMANDNAMES;

    private static final CommandFactory INSTANCE;

    /**
     * The message fragments are used by position. Entry 0 is the suffix and entry 1 the prefix of
     * the unknown-name message, and entry 2 starts the out-of-range id message.
     */
    private static final String[] decodedStrings;

    static {

        decodedStrings = new String[] {
                " is unknown",
                "Command ",
                "The command id must be between 0 and "};

        AVAIABLE_COMMANDNAMES = new String[] {
                "CreateDirectory",
                "RenameDirectory",
                "DeleteDirectory",
                "CopyFile",
                "RenameFile",
                "DeleteFile",
                "SetProperty",
                "AppendPropertyValue",
                "RemovePropertyValue",
                "DeleteProperty",
                "SetWindowsRegistryKeyValue",
                "UpdateWindowsRegistryKeyValue",
                "CreateMessageSpec",
                "UpdateMessageSpec",
                "DeleteMessageSpec",
                "SetLaxProperty",
                "CreateWindowsShortcut",
                "UpdateWindowsShortcut",
                "DeleteWindowsShortcut",
                "ReplaceWindowsShortcutPropertyValue",
                "StartQuantum",
                "StopQuantum",
                "UnzipFile",
                "StartZalnoRenSystemTray",
                "StopZalnoRenSystemTray",
                "CheckConnectivity",
                "ExecuteInstaller",
                "ExecuteScript"};

        // Created after both arrays are assigned, so it exists as soon as the class is initialized
        // and getInstance returns this one object every time.
        INSTANCE = new CommandFactory();

    }

    /**
     * Return the singleton instance for the command factory.
     * 
     * @return Return the singleton instance for the command factory
     */
    public static CommandFactory getInstance() {

        return CommandFactory.INSTANCE;

    }

    /**
     * Create an empty Command object by its index in
     * <code>AVAIABLE_COMMANDNAMES</code>.
     * 
     * @param commandId
     *            the index of the command name
     * @return the Command object
     * @throws CommandException
     *             if the index is out of range
     */
    public Command createCommand(
        final int commandId)
        throws CommandException {

        // The case numbers line up with AVAIABLE_COMMANDNAMES. For example, id 3 is "CopyFile" in
        // the array and builds a CopyFileCommand here. The no-argument constructors give commands
        // with no parameters, base directory or encoding.
        switch (commandId) {

            case 0:
                return new CreateDirectoryCommand();

            case 1:
                return new RenameDirectoryCommand();

            case 2:
                return new DeleteDirectoryCommand();

            case 3:
                return new CopyFileCommand();

            case 4:
                return new RenameFileCommand();

            case 5:
                return new DeleteFileCommand();

            case 6:
                return new SetPropertyCommand();

            case 7:
                return new AppendPropertyValueCommand();

            case 8:
                return new RemovePropertyValueCommand();

            case 9:
                return new DeletePropertyCommand();

            case 10:
                return new SetWindowsRegistryKeyValueCommand();

            case 11:
                return new UpdateWindowsRegistryKeyValueCommand();

            case 12:
                return new CreateMessageSpecCommand();

            case 13:
                return new UpdateMessageSpecCommand();

            case 14:
                return new DeleteMessageSpecCommand();

            case 15:
                return new SetLaxPropertyCommand();

            case 16:
                return new CreateWindowsShortcutCommand();

            case 17:
                return new UpdateWindowsShortcutCommand();
                
            case 18:
                return new DeleteWindowsShortcutCommand();
                
            case 19:
                return new ReplaceWindowsShortcutPropertyValueCommand();
  
            case 20:
                return new StartQuantumCommand();
                
            case 21:
                return new StopQuantumCommand();
                
            case 22:
                return new UnzipFileCommand();

            case 23:
                return new StartZalnoRenSystemTrayCommand();

            case 24:
                return new StopZalnoRenSystemTrayCommand();
                
            case 25:
                return new CheckConnectivityCommand();

            case 26:
                return new ExecuteInstallerCommand();
                
            case 27:
                return new ExecuteScriptCommand();
                
            default:                
                // Negative ids and ids of 28 or more end up here. The upper bound comes from the
                // array length, so the message reads "between 0 and 27" for 28 names.
                throw new CommandException(
                	decodedStrings[2] + (AVAIABLE_COMMANDNAMES.length - 1));
        }

    }

    /**
     * Create a Command object by a given command line.
     * 
     * @param str
     *            the inputted command lien
     * @param baseDir
     *            the base direcotry of the command
     * @param fileEncoding
     *            the value passed on to the created command
     * @return the Command object
     * @throws CommandException
     *             if any error occours
     */
    public Command createCommand(
        final String str,
        final File baseDir,
        final String fileEncoding)
        throws CommandException {

        // The parser throws CommandException when the line has '(' but no ')'. A line without '('
        // gives the trimmed line as the name and an empty parameter array.
        final CommandLineParser parser = new CommandLineParser(str);
        final String commandName = parser.getCommandName();
        final String[] params = parser.getParameters();

        // -1 marks "no name matched". Any other value after the loop is a valid array index.
        int idx = -1;
        for (int i = 0; i < CommandFactory.AVAIABLE_COMMANDNAMES.length; i++) {

            // The comparison ignores case, so "copyfile(a, b)" resolves to index 3. The loop stops
            // at the first match.
            if (commandName.equalsIgnoreCase(
                CommandFactory.AVAIABLE_COMMANDNAMES[i])) {

                idx = i;
                break;

            }

        }

        if (idx == -1) {

            // For an unmatched name such as "Foo", the message is "Command Foo is unknown".
            throw new CommandException(decodedStrings[1] + commandName
                + decodedStrings[0]);

        }

        // Only DeleteDirectory, CopyFile, DeleteFile, SetLaxProperty and UnzipFile receive
        // baseDir. RemovePropertyValue, DeleteProperty, the registry commands and the message-spec
        // commands get only the parameters. Cases 20, 21, 23 and 24 use no-argument constructors,
        // so any parameters on those lines are dropped.
        switch (idx) {

        case 0:
            return new CreateDirectoryCommand(params, fileEncoding);

        case 1:
            return new RenameDirectoryCommand(params, fileEncoding);

        case 2:
            return new DeleteDirectoryCommand(params, baseDir, fileEncoding);

        case 3:
            return new CopyFileCommand(params, baseDir, fileEncoding);

        case 4:
            return new RenameFileCommand(params, fileEncoding);

        case 5:
            return new DeleteFileCommand(params, baseDir, fileEncoding);

        case 6:
            return new SetPropertyCommand(params, fileEncoding);

        case 7:
            return new AppendPropertyValueCommand(params, fileEncoding);

        case 8:
            return new RemovePropertyValueCommand(params);

        case 9:
            return new DeletePropertyCommand(params);

        case 10:
            return new SetWindowsRegistryKeyValueCommand(params);

        case 11:
            return new UpdateWindowsRegistryKeyValueCommand(params);

        case 12:
            return new CreateMessageSpecCommand(params);

        case 13:
            return new UpdateMessageSpecCommand(params);

        case 14:
            return new DeleteMessageSpecCommand(params);

        case 15:
            return new SetLaxPropertyCommand(params, baseDir, fileEncoding);

        case 16:
            return new CreateWindowsShortcutCommand(params, fileEncoding);
            
        case 17:
            return new UpdateWindowsShortcutCommand(params, fileEncoding);
            
        case 18:
            return new DeleteWindowsShortcutCommand(params, fileEncoding);
            
        case 19:
            return new ReplaceWindowsShortcutPropertyValueCommand(
        		params, fileEncoding);
            
        case 20:
            return new StartQuantumCommand();
            
        case 21:
            return new StopQuantumCommand();

        case 22:
            return new UnzipFileCommand(params, baseDir, fileEncoding);
            
        case 23:
            return new StartZalnoRenSystemTrayCommand();
            
        case 24:
            return new StopZalnoRenSystemTrayCommand();
            
        case 25:
            return new CheckConnectivityCommand(params, fileEncoding);        
            
        case 26:
            return new ExecuteInstallerCommand(params, fileEncoding);  
            
        case 27:
            return new ExecuteScriptCommand(params, fileEncoding);
            
        // After the lookup, idx lies between 0 and the array length minus 1. This branch, which
        // returns null, is reached only if a name is added to the array without a matching case
        // here.
        default:
            return null;

        }

    }

    /*
     * First decoding step: a single-character string gets its character
     * XORed with 0x5d.
     */
    private static char[] toCharXorArray(String str) {
    	// toCharArray gives a new array, so the caller's string is never altered. Strings of any
    	// length other than one come back as their plain characters.
    	char[] ret = str.toCharArray();
    	if (ret.length == 1) {
    		ret[0] = (char) (ret[0] ^ 0x5d);
    	}
    	return ret;
	}

    /*
     * Second decoding step: every character is XORed with a key repeating
     * every five positions.
     */
    private static String xorToString(char[] chars) {
    	// The key character depends on the position modulo 5, so positions 0, 5, 10 and so on
    	// share the first key character. The array passed in is changed in place.
    	for (int i = 0; i < chars.length; i++) {
    		chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 'f' : 
    			i % 5 == 1 ? '<' : 
    			i % 5 == 2 ? 'u' : 
    			i % 5 == 3 ? 'r' : ']'));
    	}
    	// intern returns the pooled instance, so equal results share one String object.
    	return new String(chars).intern();
	}

}
