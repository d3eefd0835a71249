package nz.co.aldazo.hms2.startup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.Log;

/**
 * The class loader HMS is started through: <code>Launcher [ClientLauncher arguments]</code> loads the classes of the class
 * path itself (the Java runtime's and its own through its parent) and runs ClientLauncher; it restarts HMS (a new JVM with the
 * same options, class path and command) after an update.
 */
public class Launcher extends ClassLoader {

	private Launcher() {
		super(Launcher.class.getClassLoader());
	}

	public static void main(String[] args) throws Exception {
		Launcher launcher = new Launcher();
		Thread.currentThread().setContextClassLoader(launcher);
		launcher.loadClass("nz.co.aldazo.hms2.client.ClientLauncher").getMethod("main", String[].class).invoke(null, (Object) args);
	}

	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		URL url = getParent().getResource(name.replace('.', '/') + ".class");
		if (url == null || "jrt".equals(url.getProtocol()) || name.equals(Launcher.class.getName())) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			return loaded != null ? loaded : define(name, url);
		}
	}

	/** Also how the Java runtime finds a package's package-info class, so the classes loaded here see their package's annotations. */
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		URL url = getParent().getResource(name.replace('.', '/') + ".class");
		if (url == null) {
			throw new ClassNotFoundException(name);
		}
		return define(name, url);
	}

	private Class<?> define(String name, URL url) throws ClassNotFoundException {
		try (InputStream in = url.openStream()) {
			byte[] bytes = in.readAllBytes();
			return defineClass(name, bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	/**
	 * Starts HMS again in a new JVM and ends this one; when it cannot, the error is logged and this one goes on.
	 */
	public static void restart() {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		String main = System.getProperty("sun.java.command");
		try {
			if (main == null) {
				throw new IOException("The command HMS was started with is not known.");
			}
			String jar = System.getProperty("java.class.path");
			if (jar != null && jar.endsWith(".jar") && main.startsWith(jar)) {
				command.add("-jar");
				command.add(jar);
				main = main.substring(jar.length()).trim();
			}
			for (String part : main.split(" ")) {
				if (!part.isEmpty()) {
					command.add(part);
				}
			}
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			Log.getDefaultErrorLog().log("Cannot restart HMS", e);
			return;
		}
		System.exit(0);
	}
}
