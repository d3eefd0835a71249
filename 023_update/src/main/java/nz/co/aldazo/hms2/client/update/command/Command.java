package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * A step of an update command script, run by the updater and undone in
 * reverse order when a later step fails.
 */
public interface Command {

	/**
	 * Run the command.
	 * 
	 * @throws CommandException if the command fails
	 */
	void execute() throws CommandException;

	/**
	 * Undo what {@link #execute()} did.
	 * 
	 * @throws CommandException if the command cannot be undone
	 */
	void undo() throws CommandException;

	/**
	 * Return the command line the command was created from.
	 * 
	 * @return the command line
	 */
	String getCommandLine();

}
