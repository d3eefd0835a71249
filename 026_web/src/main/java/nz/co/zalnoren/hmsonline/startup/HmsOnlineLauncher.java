package nz.co.zalnoren.hmsonline.startup;

import java.io.File;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Embedded;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * Starts HMS Online: the ROOT web application below the HMS Online base in an embedded
 * Tomcat on 127.0.0.1, at the port of the <code>server.port</code> setting (and over HTTPS
 * at <code>server.secure.port</code> when that is set).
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
        String securePort = OnlineProfile.getInstance().getProfileSetting("server.secure.port");
        if (securePort != null && securePort.length() > 0) {
            // HTTPS through the HMS Online SSL implementation (its key from the GRA signature key store)
            Connector https = embedded.createConnector("127.0.0.1", Integer.parseInt(securePort), true);
            IntrospectionUtils.setProperty(https, "SSLImplementation", "nz.co.zalnoren.hmsonline.web.ssl.JSSEImplementation");
            embedded.addConnector(https);
        }
        embedded.start();
        return embedded;
    }

    public static void main(String[] args) throws Exception {
        String base = args.length > 0 ? args[0] : Environment.getHmsonlineBase();
        String hmsHome = args.length > 1 ? args[1] : System.getProperty("hms.home", base);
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
