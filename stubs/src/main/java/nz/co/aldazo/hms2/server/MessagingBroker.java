package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the HMS messaging server (a SwiftMQ router, not on Maven Central): an embedded ActiveMQ
 * broker, in memory, on 127.0.0.1. Each mailbox is a queue of its name. Given users, it lets only them
 * connect, with their passwords. The client reaches it through com.swiftmq.jndi.InitialContextFactoryImpl
 * (profile settings messaging.url=smqp://127.0.0.1:<port>/, messaging.connectionfactory=ConnectionFactory).
 * Start: java nz.co.aldazo.hms2.server.MessagingBroker <port> [<user>:<password> ...]
 */

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;

public class MessagingBroker {

	private final BrokerService broker = new BrokerService();

	private TransportConnector connector;

	/**
	 * @param users "user:password" of each user that may connect; none lets anyone connect
	 */
	public MessagingBroker(String... users) {
		broker.setBrokerName("hms-" + System.identityHashCode(this));
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setAdvisorySupport(false);
		if (users.length > 0) {
			List<AuthenticationUser> list = new ArrayList<AuthenticationUser>();
			for (String user : users) {
				int colon = user.indexOf(':');
				list.add(new AuthenticationUser(user.substring(0, colon), user.substring(colon + 1), "users"));
			}
			broker.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(list) });
		}
	}

	/** Starts the broker on the port (0: a free one) and gives the port. */
	public int start(int port) throws Exception {
		connector = broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return connector.getPublishableConnectURI().getPort();
	}

	public void stop() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}

	public static void main(String[] args) throws Exception {
		String[] users = new String[args.length - 1];
		System.arraycopy(args, 1, users, 0, users.length);
		int port = new MessagingBroker(users).start(Integer.parseInt(args[0]));
		System.out.println("HMS messaging broker on smqp://127.0.0.1:" + port + "/");
	}
}
