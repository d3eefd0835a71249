package nz.co.aldazo.hms2.server;

/*
 * Stand-in for the HMS messaging server (a SwiftMQ router, not on Maven Central): an embedded ActiveMQ
 * broker, in memory, on 127.0.0.1. Each mailbox is a queue of its name. Given users, it lets only them
 * connect, with their passwords. The client reaches it through com.swiftmq.jndi.InitialContextFactoryImpl
 * (profile settings messaging.url=smqp://127.0.0.1:<port>/, messaging.connectionfactory=ConnectionFactory).
 * Announcing counts (as the HMS server does for HMS Online's Hms6Agent), each receiver of a mailbox first
 * gets a text message with the number of messages waiting there; what it leaves is taken away as it goes.
 * Start: java nz.co.aldazo.hms2.server.MessagingBroker [-counts] <port> [<user>:<password> ...]
 *        (-counts announces counts, for HMS Online); it runs until stopped
 */

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.activemq.command.ConsumerInfo;
import org.apache.activemq.command.MessageId;
import org.apache.activemq.command.ProducerId;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.util.BrokerSupport;

public class MessagingBroker {

	private final BrokerService broker = new BrokerService();

	private TransportConnector connector;

	private final List<BrokerPlugin> plugins = new ArrayList<BrokerPlugin>();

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
			plugins.add(new SimpleAuthenticationPlugin(list));
		}
	}

	/** Each receiver of a mailbox first gets the number of messages waiting there (call before start). */
	public MessagingBroker announceCounts() {
		PolicyEntry queues = new PolicyEntry();
		queues.setQueue(">");
		queues.setPrioritizedMessages(true);
		PolicyMap policies = new PolicyMap();
		policies.setDefaultEntry(queues);
		broker.setDestinationPolicy(policies);
		plugins.add(new BrokerPlugin() {
			public Broker installPlugin(Broker next) {
				return new CountAnnouncer(next);
			}
		});
		return this;
	}

	private static class CountAnnouncer extends BrokerFilter {

		private final ProducerId producer = new ProducerId("count:1:1");

		private long sequence;

		CountAnnouncer(Broker next) {
			super(next);
		}

		public Subscription addConsumer(ConnectionContext context, ConsumerInfo info) throws Exception {
			ActiveMQDestination mailbox = info.getDestination();
			if (mailbox.isQueue() && !mailbox.isTemporary()) {
				long waiting = 0;
				for (Destination destination : getDestinations(mailbox)) {
					waiting += destination.getDestinationStatistics().getMessages().getCount();
				}
				ActiveMQTextMessage count = new ActiveMQTextMessage();
				count.setText(String.valueOf(waiting));
				count.setProperty("consumer", info.getConsumerId().toString());
				count.setPriority((byte) 9);
				count.setDestination(mailbox);
				synchronized (this) {
					count.setMessageId(new MessageId(producer, ++sequence));
				}
				BrokerSupport.resendNoCopy(BrokerSupport.getConnectionContext(this), count, mailbox);
			}
			return super.addConsumer(context, info);
		}

		public void removeConsumer(ConnectionContext context, ConsumerInfo info) throws Exception {
			super.removeConsumer(context, info);
			for (Destination destination : getDestinations(info.getDestination())) {
				if (destination instanceof Queue) {
					((Queue) destination).removeMatchingMessages("consumer = '" + info.getConsumerId() + "'");
				}
			}
		}
	}

	/** Starts the broker on the port (0: a free one) and gives the port. */
	public int start(int port) throws Exception {
		broker.setPlugins(plugins.toArray(new BrokerPlugin[plugins.size()]));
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
		int first = "-counts".equals(args[0]) ? 1 : 0;
		String[] users = new String[args.length - first - 1];
		System.arraycopy(args, first + 1, users, 0, users.length);
		MessagingBroker server = new MessagingBroker(users);
		if (first == 1) {
			server.announceCounts();
		}
		int port = server.start(Integer.parseInt(args[first]));
		System.out.println("HMS messaging broker on smqp://127.0.0.1:" + port + "/");
		server.broker.waitUntilStopped();
	}
}
