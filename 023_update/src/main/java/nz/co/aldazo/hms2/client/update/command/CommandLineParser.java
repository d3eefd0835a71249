package nz.co.aldazo.hms2.client.update.command;

import java.util.LinkedList;
import java.util.List;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * The <code>CommandLineParetser</code> is responsible for parsing a command
 * line string into command name and related paramters. A command line is in
 * following format:
 * 
 * <pre>
 * 	<code>
 *   CommandName(param1, param2, param3, ......)
 *  </code>
 * </pre>
 * 
 * All spaces in front of and tail of command name, parameters will be removed
 * by parser.
 * 
 * All parameters will be treated as string by the parser. Any type covertion is
 * done in commands later.
 * 
 * 
 */
class CommandLineParser {

    private String commandLine;

    private String commandName;

    private String[] parameters;

    static {
        final String errout;
        {
            
            errout = ""; //$NON-NLS-1$
            
        }
        
        char[] chars = errout.toCharArray();
        
        int ln = chars.length;
        int min = 0;
        char[] strChars = chars;
        
        // every character is XORed with a key repeating every five positions
        while (min < 2 || min < ln) {
        	if (min > ln - 1) { break; }
        	strChars[min] = (char) 
        	    (strChars[min] ^ (min % 5 == 0 ? '6' : 
        	    	min % 5 == 1 ? '[' : 
        	    	min % 5 == 2 ? 'R' : 
        	    	min % 5 == 3 ? '!' : 'k'));
        	min++;
        }
        
        parseErrorPrefix = "Missing closing bracket in command line ";
    }
    
    private static final String parseErrorPrefix;

    /**
     * Construct a parser.
     * 
     * @param commandLine the input command line
     * @throws CommandException if command line is invalid
     */
    public CommandLineParser(
        final String commandLine) throws CommandException {

        this.commandLine = commandLine;

        int idx = commandLine.indexOf('(');

        if (idx == -1) {

            this.commandName = commandLine.trim();
            this.parameters = new String[0];
            return;

        }

        this.commandName = commandLine.substring(0, idx).trim();

        int idx2 = commandLine.lastIndexOf(')');
        if (idx2 == -1) {

            throw new CommandException(parseErrorPrefix + commandLine);

        }

        String tmp = commandLine.substring(idx + 1, idx2);
        List params = new LinkedList();
        idx = tmp.indexOf(',');

        while (idx != -1) {

            if (idx == 0) {

                params.add(""); //$NON-NLS-1$

            } else {

                params.add(tmp.substring(0, idx).trim());

            }
            tmp = tmp.substring(idx + 1, tmp.length());
            idx = tmp.indexOf(',');

        }

        params.add(tmp.trim());
        this.parameters = new String[params.size()];

        for (int i = 0; i < params.size(); i++) {

            this.parameters[i] = (String) params.get(i);

        }

    }

    /**
     * Return the name of the command.
     * 
     * @return the name of the command.
     */
    public String getCommandName() {

        return commandName;

    }

    /**
     * Return the parameters of the command.
     * 
     * @return the parameters of the command.
     */
    public String[] getParameters() {

        return parameters;

    }

    /**
     * Return the input command line.
     * 
     * @return the input command line.
     */
    public String getCommandLine() {

        return commandLine;

    }

}
