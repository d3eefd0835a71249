/*
 * Logs a user on from the "user" and "password" entries of a message's context, using the
 * session's "clientState" attribute. The delegate first resolves the user name through an alias
 * lookup, then logs on with the resolved name. On success the session gets the resolved name and
 * the password, plus the original name under "alias" when an alias was involved. Each failure is
 * rethrown as an AuthenticationException whose text depends on the cause.
 */
package net.zalnoren.forms.lightweight.component;

import com.ixtero.forms.ClientState;

import java.util.Map;

import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.Session;

import nz.co.aldazo.hms2.exception.InvalidPassphraseException;
import nz.co.aldazo.hms2.exception.UnknownUsernameException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardAuthenticator implements Authenticator 
{
	/**
	 * Holds the attribute and context keys and the log and error texts; several keys appear more
	 * than once.
	 */
	private static final String[] STRINGS;

	static
	{
		STRINGS = new String[] {
			"user", "Unknown user", "Invalid passphrase", "password",
			"password", "user", "Authentication failed", "Logged on user ",
			"password", "alias", "clientState", "Logged on with alias ",
		};
	}

	private static final Log log = LogFactory.getLog(StandardAuthenticator.class);
	
	private AuthenticatorDelegate delegate;

	// Reads length-prefixed segments from the data, XOR-decodes each one and stores it in the table
	private static int unpackStrings(String data, int firstLength, String[] strings, int count)
	{
		int segmentLength = firstLength;
		int index = 0;
		while(true)
		{
			char[] chars = data.substring(index, index + segmentLength).toCharArray();
			int position = 0;
			do
			{
				int key;
				switch(position % 7)
				{
					case 0:
						key = 26;
						break;
					case 1:
						key = 19;
						break;
					case 2:
						key = 70;
						break;
					case 3:
						key = 120;
						break;
					case 4:
						key = 116;
						break;
					case 5:
						key = 1;
						break;
					default:
						key = 110;
						break;
				}
				chars[position] = (char)(chars[position] ^ key);
				position++;
			}
			while(position < chars.length);
			strings[count++] = new String(chars).intern();
			index += segmentLength;
			if(index >= data.length())
				return count;
			segmentLength = data.charAt(index);
			index++;
		}
	}

	public void setDelegate(AuthenticatorDelegate delegate) 
	{
		this.delegate = delegate;
	}

	@Override
	public QuantumMessage authenticate(QuantumMessage message, Session session) throws AuthenticationException 
	{
		try
		{
			ClientState clientState = (ClientState)session.getAttribute(STRINGS[10]);
			Map context = message.getContext();
			// A null context throws a NullPointerException here, which the general catch turns
			// into "Authentication failed".
			String username = (String)context.get(STRINGS[0]);
			String password = (String)context.get(STRINGS[3]);
			String originalUsername = username;
			// The name as typed is kept so that aliases can be detected and recorded after login.
			username = delegate.performAliasLookupIfRequired(originalUsername);
			try
			{
				// The fourth argument is always the constant "password".
				this.delegate.loginUser(clientState, username, password, STRINGS[4]);	
				if(this.isAliasNeeded(originalUsername, username))
				{
					this.logInfo(STRINGS[11] + originalUsername);
					session.setAttribute(STRINGS[9], originalUsername);
				}
				else
					this.logInfo(STRINGS[7] + username);
			}
			catch(UnknownUsernameException e)
			{
				throw e;
			}
			// These attributes are written only after loginUser returns normally, so a failed
			// logon leaves the session without them.
			session.setAttribute(STRINGS[5], username);
			session.setAttribute(STRINGS[8], password);
		}
		catch(UnknownUsernameException e)
		{
			// The specific catches come before the general one, so only an unknown user or a bad
			// passphrase get their own messages.
			throw new AuthenticationException(STRINGS[1], e);
		}
		catch(InvalidPassphraseException e)
		{
			throw new AuthenticationException(STRINGS[2], e);
		}
		catch(Exception e)
		{
			throw new AuthenticationException(STRINGS[6], e);
		}		
		return message;
	}
	/**
	 * "bob" resolved to "robert" needs an alias, "bob" resolved to "bob" does not, and any
	 * original name containing '^' always does, even when unchanged.
	 */
	private boolean isAliasNeeded(String originalUsername, String username)
	{
		if(originalUsername.indexOf('^') >= 0)
			return true;
		if(originalUsername.equals(username))
			return false;
		else
			return true;
	}
	/**
	 * Checking isInfoEnabled first skips the call to log.info when info logging is off.
	 */
	private void logInfo(String msg)
	{
		if(log.isInfoEnabled())
			log.info(msg);
	}
}
