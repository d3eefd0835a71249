// Stand-in of the install4j runtime (not on Maven Central): only what the 001 scripts call.
package com.install4j.api.context;

import java.io.File;

/** Installer variables, messages and directories shared by the installer and the uninstaller. */
public interface Context {

	Object getVariable(String name);

	boolean getBooleanVariable(String name);

	void setVariable(String name, Object value);

	String getCompilerVariable(String name);

	String getMessage(String key);

	String getMessage(String key, Object[] arguments);

	boolean isUnattended();

	boolean isConsole();

	File getInstallationDirectory();

	File getContentDirectory();
}
