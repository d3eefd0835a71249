package com.swiftmq.jndi;

/*
 * Stand-in for SwiftMQ's JNDI initial context factory (no SwiftMQ router is on Maven Central).
 * StandardClient installs it for every JNDI context of the client; it hands on to the JNDI of the served
 * broker, ActiveMQ (see nz.co.aldazo.hms2.server.MessagingBroker): the SwiftMQ provider URL
 * "smqp://[user@]host:port/[options]" becomes "tcp://host:port", and the connection factories
 * ("ConnectionFactory", "QueueConnectionFactory", ...) are the broker's. Like SwiftMQ, it takes any
 * serialized object in an ObjectMessage. A receiver is handed a message only when it asks for one (no
 * prefetch), so that it gets the mailbox in the broker's order (the HMS server's count announcement first).
 */

import java.net.URISyntaxException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class InitialContextFactoryImpl extends ActiveMQInitialContextFactory {

	private static final String SCHEME = "smqp://";

	public Context getInitialContext(Hashtable environment) throws NamingException {
		Hashtable env = new Hashtable(environment);
		Object url = env.get(Context.PROVIDER_URL);
		if (url instanceof String && ((String) url).startsWith(SCHEME)) {
			env.put(Context.PROVIDER_URL, toBrokerUrl((String) url));
		}
		return super.getInitialContext(env);
	}

	static String toBrokerUrl(String url) {
		String address = url.substring(SCHEME.length());
		int slash = address.indexOf('/');
		if (slash >= 0) {
			address = address.substring(0, slash);
		}
		int at = address.lastIndexOf('@');
		if (at >= 0) {
			address = address.substring(at + 1);
		}
		return "tcp://" + address;
	}

	protected ActiveMQConnectionFactory createConnectionFactory(Hashtable environment) throws URISyntaxException {
		ActiveMQConnectionFactory factory = super.createConnectionFactory(environment);
		factory.setTrustAllPackages(true);
		factory.getPrefetchPolicy().setQueuePrefetch(0);
		return factory;
	}
}
