// Stand-in of the install4j runtime (not on Maven Central): the installer host that evaluates the 001 scripts.
package com.install4j.runtime.installer.helper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

/**
 * Plays the installer's part: holds the installer variables, messages and
 * directories, and evaluates scripts with them.
 * Usage: ScriptHost DIR [-q] [-c] [-upgrade] [-appid ID] [-update INSTALLED:NEW:SIZE] [name=value ...]
 * evaluates every I4jScript_Internal_n class with DIR as installation directory
 * and prints what each returns.
 */
public class ScriptHost implements InstallerContext, UninstallerContext {
	private static final ResourceBundle messages = ResourceBundle.getBundle("install4j.messages");

	public final Map compilerVariables = new HashMap();
	public final List classPath = new ArrayList();
	public boolean unattended, console, uninstallForUpgrade;
	public File contentDirectory = new File(".");
	private final Map variables = new HashMap();
	private final File installationDirectory;

	public ScriptHost(File installationDirectory) {
		this.installationDirectory = installationDirectory;
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public boolean getBooleanVariable(String name) {
		return Boolean.parseBoolean(String.valueOf(variables.get(name)));
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public String getCompilerVariable(String name) {
		return (String) compilerVariables.get(name);
	}

	public String getMessage(String key) {
		return messages.getString(key);
	}

	public String getMessage(String key, Object[] arguments) {
		return MessageFormat.format(messages.getString(key), arguments);
	}

	public boolean isUnattended() {
		return unattended;
	}

	public boolean isConsole() {
		return console;
	}

	public boolean isUninstallForUpgrade() {
		return uninstallForUpgrade;
	}

	public File getInstallationDirectory() {
		return installationDirectory;
	}

	public File getContentDirectory() {
		return contentDirectory;
	}

	public void addToClassPath(File file) {
		classPath.add(file);
	}

	/** The stand-in has no screens to create. */
	public void initializeLazilyCreatedScreens() {
	}

	/** Evaluates a script: each parameter of its eval method gets this context, the given file or null. */
	public Object evaluate(String scriptClass, File file) throws Exception {
		Class type = Class.forName(scriptClass);
		Class[] types = evalMethod(type).getParameterTypes();
		Object[] parameters = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			parameters[i] = types[i].isInstance(this) ? this : types[i] == File.class ? file : null;
		return ((Script) type.getDeclaredConstructor().newInstance()).evaluate(parameters);
	}

	private static Method evalMethod(Class type) {
		for (Method method : type.getDeclaredMethods())
			if (method.getName().equals("eval"))
				return method;
		throw new IllegalArgumentException(type.getName() + " is no script");
	}

	public static void main(String[] args) throws Exception {
		ScriptHost host = new ScriptHost(new File(args[0]));
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-q"))
				host.unattended = true;
			else if (arg.equals("-c"))
				host.console = true;
			else if (arg.equals("-upgrade"))
				host.uninstallForUpgrade = true;
			else if (arg.equals("-appid"))
				host.compilerVariables.put("sys.applicationId", args[++i]);
			else if (arg.equals("-update")) {
				String[] update = args[++i].split(":");
				UpdateDescriptor descriptor = new UpdateDescriptor(update[0],
						new UpdateDescriptorEntry[] { new UpdateDescriptorEntry(update[1], Long.parseLong(update[2])) });
				host.setVariable("updateDescriptor", descriptor);
				host.setVariable("updateDescriptorEntry", descriptor.getPossibleUpdateEntry());
			} else {
				String name = arg.substring(0, arg.indexOf('=')), value = arg.substring(arg.indexOf('=') + 1);
				host.setVariable(name, value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
						: value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
			}
		}
		for (int n = 0; n < 1000; n++) {
			String name = "I4jScript_Internal_" + n;
			try {
				Class type = Class.forName(name);
				if (!Arrays.asList(evalMethod(type).getParameterTypes()).contains(File.class))
					host.print(name, null);
				else if (host.installationDirectory.isDirectory())
					for (File file : host.installationDirectory.listFiles())
						host.print(name, file);
			} catch (ClassNotFoundException e) {
			}
		}
	}

	private void print(String name, File file) {
		Object result;
		try {
			result = evaluate(name, file);
		} catch (Exception e) {
			result = e;
		}
		System.out.println(name + (file == null ? "" : " " + file.getName()) + ": " + result);
	}
}
