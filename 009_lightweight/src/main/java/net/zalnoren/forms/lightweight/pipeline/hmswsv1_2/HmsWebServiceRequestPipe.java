package net.zalnoren.forms.lightweight.pipeline.hmswsv1_2;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import net.zalnoren.common.lang.Base64;
import net.zalnoren.forms.lightweight.QuantumMessage;
import net.zalnoren.forms.lightweight.Session;
import net.zalnoren.forms.lightweight.SessionManager;
import net.zalnoren.forms.lightweight.pipeline.Pipe;
import net.zalnoren.forms.lightweight.pipeline.PipeExecutionException;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.exception.ConfigurationException;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.lang.StringUtils;

/**
 * Stores the HMS web-service URL, built from the configured profile, into the message context and,
 * when authentication is supported, adds the authentication cookies taken from the user's session.
 */
public class HmsWebServiceRequestPipe implements Pipe {

	private static final long serialVersionUID = -3335152143844019012L;
	
    private boolean supportAuthentication = true;
    
    private boolean encryptPassword = true;
    
    private SessionManager sessionManager;
    
    private String hmsWebServiceUrl;

    
    public HmsWebServiceRequestPipe() throws ConfigurationException {
		hmsWebServiceUrl = buildServiceUrl();
	}
    
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    @SuppressWarnings({"unchecked"})
	public QuantumMessage execute(QuantumMessage message) throws PipeExecutionException {
        Map context = message.getContext();
        if(context == null)
        	throw new PipeExecutionException(decodedStrings[17]);
        
        context.put(decodedStrings[6], hmsWebServiceUrl);
        
        if(supportAuthentication)
        {
        	MultiValuedMap cs = (MultiValuedMap)context.get(decodedStrings[3]);
        	String domainParam = (String)context.get(decodedStrings[13]);
        	cs.put(decodedStrings[9], domainParam);
        	String token = getAuthToken(context);
        	byte[] b = token.getBytes();
        	if(encryptPassword)
        	{
        		try {
					b = PropertiesUtils.hash(b);
					token = Base64.encode(b);
				} catch (IOException e) {
					throw new PipeExecutionException(decodedStrings[11], e);
				}
				cs.put(decodedStrings[4], token);
				return message;
        	}
			token = Base64.encode(b);
        	cs.put(decodedStrings[20], token);
        }
        
        return message;
    }
    
    
    private String buildServiceUrl() throws ConfigurationException {
		String fileName = SystemProfile.getProfileSetting(decodedStrings[2]);
		Properties props = new Properties();
		try {
			PropertiesUtils.loadProfile(props, FileUtils.getFixedPath(fileName));
		} catch (IOException e1) {
			throw new ConfigurationException(decodedStrings[18] + fileName + "");
		}		
		
		String code = props.getProperty(decodedStrings[8]);
		if(StringUtils.isBlank(code))
			throw new ConfigurationException(decodedStrings[21]);
		
      	String schema = props.getProperty(decodedStrings[19]);
      	if(StringUtils.isBlank(schema))
      		throw new ConfigurationException(decodedStrings[22]);
      	
      	String host = props.getProperty(decodedStrings[16]);
      	if(host  == null || host.trim().length() == 0)
      	{
          	try {
    			host = InetAddress.getLocalHost().getHostName();
    		} catch (Exception e) {
    			try {
    				host = InetAddress.getLocalHost().getHostAddress();
    			} catch (Exception e1) {
    				host = decodedStrings[15];
    			}
    		}
      	}
		
      	String url = schema + decodedStrings[0] + host +"" + code;       	
      	url = url + decodedStrings[5];
      	return url;
	}

	/**
	 * @param encryptPassword the encryptPassword to set
	 */
	public void setEncryptPassword(boolean encryptPassword) {
		this.encryptPassword = encryptPassword;
	}

	/**
	 * @return the encryptPassword
	 */
	public boolean isEncryptPassword() {
		return encryptPassword;
	}

	/**
	 * @return the supportAuthentication
	 */
	public boolean isSupportAuthentication() {
		return supportAuthentication;
	}

	/**
	 * @param supportAuthentication the supportAuthentication to set
	 */
	public void setSupportAuthentication(boolean supportAuthentication) {
		this.supportAuthentication = supportAuthentication;
	}

	@SuppressWarnings({"unchecked"})
	private String getAuthToken(Map context) throws PipeExecutionException {
		Session session = findSession(context);
		String token = (String)session.getAttribute(decodedStrings[10]);
		if(StringUtils.isBlank(token))
			throw new PipeExecutionException(decodedStrings[7]);
		return token;
	}

	@SuppressWarnings({"unchecked"})
	private Session findSession(Map context) throws PipeExecutionException {
		Session sess = (Session)context.get(decodedStrings[14]);
		if(sess == null)
			throw new PipeExecutionException(decodedStrings[12]);
		String sid = sess.getId();
		Session s = sessionManager.getSessionById(sid);
		if(s ==  null)
			throw new PipeExecutionException(decodedStrings[1]);
		return s;
	}


    public static boolean enabled = false;

    // Decodes the length-prefixed, XOR-encoded string table: all entries of the first input, then of the second.
    static {
        String[] encoded = new String[23];
        int index = 0;

        String input = "";
        int inputLen = input.length();
        int chunkLen = '\u0003';
        int position = 0;
        boolean secondInput = false;

        while (true) {
            encoded[index++] = decodeChunk(input.substring(position, position + chunkLen));
            position += chunkLen;
            if (position < inputLen) {
                chunkLen = input.charAt(position);
                position++;
                continue;
            }
            if (secondInput)
                break;
            input = "";
            inputLen = input.length();
            chunkLen = '/';
            position = 0;
            secondInput = true;
        }

        decodedStrings = encoded;
    }

    private static final String[] decodedStrings;

    private static String decodeChunk(String chunk) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ keyAt(i % 7));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private static int keyAt(int position) {
        switch (position) {
            case 0:
                return 51;
            case 1:
                return 66;
            case 2:
                return 90;
            case 3:
                return 122;
            case 4:
                return 101;
            case 5:
                return 23;
            default:
                return 70;
        }
    }
    
}
