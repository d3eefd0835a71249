package nz.co.aldazo.hms2.client.update.command;

import nz.co.aldazo.hms2.exception.CommandException;

/**
 * ExecuteScript(script, arguments): starts a script through the
 * <code>CommandRunner</code>. A script cannot be undone.
 */
public class ExecuteScriptCommand extends ExecuteInstallerCommand {

	private static final long serialVersionUID = 2920350432637712164L;

	public ExecuteScriptCommand() {
	}

	public ExecuteScriptCommand(String[] params, String version) throws CommandException {
		super(params, version);
	}

	@Override
	public String getName() {
		return CommandFactory.AVAIABLE_COMMANDNAMES[27];
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		return new CommandParameter[] { new CommandParameter("Script", null), new CommandParameter("Arguments", null) };
	}

}
