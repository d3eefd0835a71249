package net.zalnoren.forms.lightweight.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Embedded;

/**
 * Starts the Forms Director: the ROOT web application below the Forms Director path in an embedded
 * Tomcat on 127.0.0.1, with the settings of <code>conf/formsdirector.properties</code> there.
 * <p>
 * The HMS home (its system and user profiles, the users' keys) is the second argument, or the
 * <code>hms.home</code> system property.
 * <p>
 * Usage: <code>FormsDirectorLauncher [forms director path] [hms home]</code>
 */
public class FormsDirectorLauncher {

	private static FormsDirectorLauncher formsDirector;

	private final String formsDirectorPath;
	private final Properties settings = new Properties();
	private Embedded embedded;

	private FormsDirectorLauncher(String formsDirectorPath) throws IOException {
		this.formsDirectorPath = new File(formsDirectorPath).getAbsolutePath();
		InputStream in = new FileInputStream(new File(this.formsDirectorPath, "conf" + File.separator + "formsdirector.properties"));
		try {
			settings.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the running Forms Director.
	 */
	public static FormsDirectorLauncher getFormsDirector() {
		return formsDirector;
	}

	public String getFormsDirectorPath() {
		return formsDirectorPath;
	}

	public String getSetting(String name) {
		return settings.getProperty(name);
	}

	public int getPort() {
		return Integer.parseInt(settings.getProperty("formsdirector.port"));
	}

	public int getMaxFileUploadSize() {
		return Integer.parseInt(settings.getProperty("maxFileUploadSize"));
	}

	public int getMaxFormContentSize() {
		return Integer.parseInt(settings.getProperty("maxFormContentSize"));
	}

	public long getMaxTotalCacheSize() {
		return Long.parseLong(settings.getProperty("maxTotalCacheSize"));
	}

	public long getScavengePeriod() {
		return Long.parseLong(settings.getProperty("scavengePeriod"));
	}

	public long getMaxIdleTimeout() {
		return Long.parseLong(settings.getProperty("maxIdleTimeout"));
	}

	public static synchronized FormsDirectorLauncher start(String formsDirectorPath, String hmsHome) throws Exception {
		// the HMS core reads its system profile from the HMS home
		System.setProperty("hms.home", new File(hmsHome).getAbsolutePath());
		FormsDirectorLauncher launcher = new FormsDirectorLauncher(formsDirectorPath);
		formsDirector = launcher;
		String base = launcher.getFormsDirectorPath();
		Embedded embedded = new Embedded();
		embedded.setCatalinaHome(base);
		embedded.setCatalinaBase(base);
		Engine engine = embedded.createEngine();
		engine.setName("FormsDirector");
		engine.setDefaultHost("localhost");
		Host host = embedded.createHost("localhost", new File(base, "webapps").getPath());
		engine.addChild(host);
		Context context = embedded.createContext("", new File(base, "webapps" + File.separator + "ROOT").getPath());
		// JSPs are compiled against the class path of this process
		context.setLoader(embedded.createLoader(new URLClassLoader(classPath(), FormsDirectorLauncher.class.getClassLoader())));
		host.addChild(context);
		embedded.addEngine(engine);
		embedded.addConnector(embedded.createConnector("127.0.0.1", launcher.getPort(), false));
		embedded.start();
		launcher.embedded = embedded;
		return launcher;
	}

	private static URL[] classPath() throws IOException {
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i]).toURI().toURL();
		}
		return urls;
	}

	public void stop() throws Exception {
		embedded.stop();
	}

	public static void main(String[] args) throws Exception {
		String path = args.length > 0 ? args[0] : System.getProperty("user.dir");
		final FormsDirectorLauncher launcher = start(path, args.length > 1 ? args[1] : System.getProperty("hms.home", path));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					launcher.stop();
				} catch (Exception ex) {
					// stopping anyway
				}
			}
		});
	}
}
