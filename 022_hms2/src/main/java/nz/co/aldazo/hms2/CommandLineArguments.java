package nz.co.aldazo.hms2;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments of a command line: "-name value" pairs and "-flag" switches.
 */
public class CommandLineArguments {

	private final Map<String, String> arguments = new HashMap<String, String>();

	public CommandLineArguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("-")) {
				continue;
			}
			String name = args[i].substring(1);
			if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
				arguments.put(name, args[++i]);
			} else {
				arguments.put(name, null);
			}
		}
	}

	/** The value after "-name"; null when it is not given. */
	public String getStringArgument(String name) {
		return arguments.get(name);
	}

	/** Whether "-name" is given (and not followed by "false"). */
	public boolean getBooleanArgument(String name) {
		return arguments.containsKey(name) && !"false".equalsIgnoreCase(arguments.get(name));
	}
}
