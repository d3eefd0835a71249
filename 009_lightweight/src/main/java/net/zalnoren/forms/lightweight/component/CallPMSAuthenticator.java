/*
 * Authenticates a request by calling an injected service component and turning its reply into a
 * logged-in session. authenticate copies the request context, adds interface parameters and the
 * user name to the copy, sends it to the component, then passes the returned user id through the
 * delegate's alias lookup and login before storing identity attributes on the session. setDelegate
 * and setPmsWSComponent must both be called first, because authenticate uses both fields directly.
 * Any failure is rethrown as an AuthenticationException whose message depends on what caused it.
 * Keys and messages come from the lookupStrings table, which is filled once when the class loads.
 */
package net.zalnoren.forms.lightweight.component;

import com.ixtero.forms.ClientState;

import java.util.HashMap;
import java.util.Map;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.forms.lightweight.ContextException;
import net.zalnoren.forms.lightweight.InterfaceSelector;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.pipeline.formsession.CallbackUrlWhiteListingException;

import nz.co.aldazo.hms2.DotNetNaming;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CallPMSAuthenticator implements Authenticator {
    private static final Log log = LogFactory.getLog(CallPMSAuthenticator.class);

    /**
     * Performs alias lookup and the actual login.
     */
    private AuthenticatorDelegate delegate;
    /**
     * Receives the copied request; its reply context supplies the user id, token, display name and
     * nhi values.
     */
    private Component pmsWSComponent;

    /**
     * Keys, values and messages used throughout the class, referenced only by index; built in the
     * static block and only read afterwards.
     */
    private static final String[] lookupStrings;
    static {
        // Sized for the indices 0 through 35 that the class uses.
        String[] lookupStringArr = new String[36];
        int lookupStringsArrIndex = 0;

        // Encoded text: each segment is prefixed by its length and XOR-ed with a 7-step key
        String encoded = "";
        int encodedLength = encoded.length();
        int segmentLength = 11;
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            // The character after each segment holds the next segment's length, which the
            // pre-increment at the loop top steps over: the first segment spans 0 to 10, its
            // length character is at 11, and the next segment starts at 12.
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int charIndex = 0;
            do {
                int key;
                switch (charIndex % 7) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 13;
                        break;
                    case 5:
                        key = 15;
                        break;
                    default:
                        key = 35;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ key);
                charIndex++;
            } while (charIndex < chars.length);
            // Interning makes equal decoded strings share one instance, although the comparisons
            // below still use equals.
            lookupStringArr[lookupStringsArrIndex++] = new String(chars).intern();

            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            // When the first text runs out, the loop restarts on a second text, and lastBlock
            // makes it stop after that second pass.
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = '3';
            position = -1;
            lastBlock = true;
        }
        lookupStrings = lookupStringArr;
    }

    public void setDelegate(AuthenticatorDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPmsWSComponent(Component pmsWSComponent) {
        this.pmsWSComponent = pmsWSComponent;
    }

    @Override
    public QuantumMessage authenticate(QuantumMessage requestMsg, Session session) throws AuthenticationException {
        try {
            ClientState cs = (ClientState) session.getAttribute(lookupStrings[0]);

            // HashMap.putAll copies only references, so keys added to ctx stay out of the caller's
            // map, but the interface parameter map is shared and changes to it are visible to the
            // caller.
            QuantumMessage requestMsgCopy = new QuantumMessage();
            Map<String, Object> ctx = new HashMap<String,Object>();
            ctx.putAll(requestMsg.getContext());
            requestMsgCopy.setContext(ctx);

            // Runs before the service call and throws if no interface type can be found.
            resolveInterface(ctx);

            ctx.put(lookupStrings[34], lookupStrings[10]);

            String username;
            try {
                // A non-String value throws ClassCastException, which ends in an
                // AuthenticationException just as a blank name does.
                username = (String)ctx.get(lookupStrings[20]);

                if (StringUtils.isBlank(username)) {
                	throw new ContextException(lookupStrings[22]);
                }
            } catch (Exception ex) {
            	throw ex;
              }

            // The validated user name is stored again under a second key for the component.
            ctx.put(lookupStrings[31], username);

            QuantumMessage responseMessage = pmsWSComponent.service(requestMsgCopy);
            Map<String, Object> responseContext = responseMessage.getContext();

            // A missing reply context becomes an exception so that it takes the same wrapping path
            // as other failures.
            if (responseContext == null) {
            	Exception ex = new NullPointerException(lookupStrings[5]);
            	throw ex;
            }

            String internalUserId = (String)responseContext.get(lookupStrings[25]);
            String authToken = (String)responseContext.get(lookupStrings[13]);
            String displayName = (String)responseContext.get(lookupStrings[32]);
            String nhi = (String)responseContext.get(lookupStrings[19]);

            String pmsUserId;
            pmsUserId = internalUserId;

            // Keeps the id as returned so that isAliasRequired can compare it with the result of
            // the lookup.
            String origValue = pmsUserId;
            pmsUserId = delegate.performAliasLookupIfRequired(pmsUserId);

            delegate.loginUser(cs, pmsUserId, authToken, lookupStrings[16]);
            // When an alias applied, the original id is kept on the session alongside the mapped
            // one.
            if (isAliasRequired(origValue, pmsUserId)) {
                logInfo(lookupStrings[12] + origValue);
                session.setAttribute(lookupStrings[3], origValue);
            } else {
                logInfo(lookupStrings[7] + pmsUserId);
            }

            // The session stores the converted form of the id, while the token is stored as
            // returned.
            String internalUserName = DotNetNaming.fromDotNetName(pmsUserId);
            session.setAttribute(lookupStrings[17], internalUserName);
            session.setAttribute(lookupStrings[15], authToken);
            // Optional values are set only when not blank, so any earlier session value under
            // these keys stays in place.
            if (StringUtils.isNotBlank(displayName)) {
                session.setAttribute(lookupStrings[2], displayName);
            }
            if (StringUtils.isNotBlank(nhi)) {
                session.setAttribute(lookupStrings[8], nhi);
            }

            // Returns the caller's message rather than the reply; results reach callers only
            // through the session.
            return requestMsg;

        } catch(Exception e) {
        	// Wraps every exception, including an AuthenticationException from resolveInterface,
        	// so callers get a single type with the original as the cause.
        	throw new AuthenticationException(errorMessageFor(e), e);
        }
    }

    private String errorMessageFor(Exception e) {
        // Searches the whole cause chain, so a whitelisting failure wrapped by the component still
        // selects the specific message.
        if (ExceptionUtils.indexOfThrowable(e, CallbackUrlWhiteListingException.class) != -1) {
            return lookupStrings[26];
        }
        return lookupStrings[33];
    }

    private void resolveInterface(Map<String, Object> ctx) throws AuthenticationException {
        // An interface type named explicitly in the context takes priority over the SOAP action.
        String interfaceTypeId = (String) ctx.get(lookupStrings[18]);

        // fall back to the SOAP action when the context names no interface type
        if (StringUtils.isBlank(interfaceTypeId)) {
            InterfaceSelector sel = new InterfaceSelector();
            interfaceTypeId = sel.getTypeByHttpSoapAction(ctx);
        }
        if (StringUtils.isNotBlank(interfaceTypeId)) {
            @SuppressWarnings("unchecked")
            MultiValuedMap<String, String> interfaceParams = (MultiValuedMap<String, String>) ctx.get(lookupStrings[35]);

            try {
				// If the context has no parameter map, the type is accepted without being checked
				// against the known types.
				if (interfaceParams != null) {
				    putInterfaceParameters(interfaceTypeId, interfaceParams);
				}
			} catch (AuthenticationException ex1) {
				throw ex1;
			}
        }
        else{
            throw new AuthenticationException(lookupStrings[9]);
        }
    }

    private void putInterfaceParameters(String interfaceTypeId, MultiValuedMap<String, String> interfaceParams) throws AuthenticationException {
        try {
	        // Each of the four recognised types adds one value; the first uses a different key
	        // from the other three.
	        if (lookupStrings[21].equals(interfaceTypeId)) {
	            interfaceParams.put(lookupStrings[1], lookupStrings[23]);
	        } else if (lookupStrings[28].equals(interfaceTypeId)) {
	            interfaceParams.put(lookupStrings[6], lookupStrings[27]);
	        } else if (lookupStrings[11].equals(interfaceTypeId)) {
	            interfaceParams.put(lookupStrings[6], lookupStrings[14]);
	        } else if (lookupStrings[4].equals(interfaceTypeId)) {
	             interfaceParams.put(lookupStrings[6], lookupStrings[24]);
	        } else {
	           // The message places the unrecognised type between two fixed fragments.
	           throw new AuthenticationException(lookupStrings[29] + interfaceTypeId + lookupStrings[30]);
       	}
	} catch (AuthenticationException ex) {
		throw ex;
	}
    }

    /**
     * 'abc' mapped to 'abc' needs no alias, 'abc' mapped to 'xyz' does, and 'a^b' always does
     * because of the caret, even if it maps to itself.
     */
    private boolean isAliasRequired(String originallySuppliedUsername, String mappedPmsUserId) {

        if (originallySuppliedUsername.indexOf('^') >= 0) {
            return true;
        }

        if (originallySuppliedUsername.equals(mappedPmsUserId)) {
            // no alias applies
            return false;
        }

        return true;
    }

    private void logInfo(String message) {
    	try {
    		if (log.isInfoEnabled()) {
                log.info(message);
            }
    	} catch (NullPointerException e){
    		throw e;
    	}
    }
}
