package nz.co.zalnoren.hmsonline.startup;

import java.io.File;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.startup.Embedded;

/**
 * Starts HMS Online: the ROOT web application below the HMS Online base in an embedded
 * Tomcat on 127.0.0.1, at the port of the <code>server.port</code> setting.
 * <p>
 * Usage: <code>HmsOnlineLauncher [hmsonline base] [hms home]</code>
 */
public class HmsOnlineLauncher {

    public static Embedded start(String hmsonlineBase, String hmsHome) throws Exception {
        Environment.setHmsonlineBase(hmsonlineBase);
        Environment.setHmsHome(hmsHome);
        // the HMS core reads its system profile from the HMS home
        System.setProperty("hms.home", Environment.getHmsHome());
        String base = Environment.getHmsonlineBase();
        int port = Integer.parseInt(OnlineProfile.getInstance().getProfileSetting("server.port"));

        Embedded embedded = new Embedded();
        embedded.setCatalinaHome(base);
        embedded.setCatalinaBase(base);
        Engine engine = embedded.createEngine();
        engine.setName("Catalina");
        engine.setDefaultHost("localhost");
        Host host = embedded.createHost("localhost", new File(base, "webapps").getPath());
        engine.addChild(host);
        Context context = embedded.createContext("", new File(base, "webapps" + File.separator + "ROOT").getPath());
        host.addChild(context);
        embedded.addEngine(engine);
        embedded.addConnector(embedded.createConnector("127.0.0.1", port, false));
        embedded.start();
        return embedded;
    }

    public static void main(String[] args) throws Exception {
        String base = args.length > 0 ? args[0] : Environment.getHmsonlineBase();
        String hmsHome = args.length > 1 ? args[1] : base;
        final Embedded embedded = start(base, hmsHome);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    embedded.stop();
                } catch (Exception ex) {
                    // stopping anyway
                }
            }
        });
    }
}
