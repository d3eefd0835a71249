package nz.co.zalnoren.hmsonline.web.wssecurity;

import javax.xml.namespace.QName;

/**
 * This interface defines the namespace URIs that are used by the web services
 * security APIs.
 *
 */
public interface WsSecurityConstants
{

    /**
     * Constant for the namespace URI used by attributes in the XML namespace.
     */
    public static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

    /**
     * Constant for the WSSE April 2002 namespace URI.
     */
    public static final String NS_WSSE200204 = "http://schemas.xmlsoap.org/ws/2002/04/secext"
            .intern();

    /**
     * Constant for the WSSE June 2003 namespace URI.
     */
    public static final String NS_WSSE200306 = "http://schemas.xmlsoap.org/ws/2003/06/secext"
            .intern();

    /**
     * Constant for the WSSE July 2002 namespace URI.
     */
    public static final String NS_WSSE200207 = "http://schemas.xmlsoap.org/ws/2002/07/secext"
            .intern();

    /**
     * Namespace URI used for WSS Elements. Fixed to use the June 2003
     * namespace.
     */
    public static final String NS_WSSE = "http://schemas.xmlsoap.org/ws/2003/06/secext"
            .intern();

    /** Namespace URI used for WSS Utility Elements. */
    public static final String NS_WSU =
            "http://schemas.xmlsoap.org/ws/2003/06/utility".intern();

    /**
     * Constant for the namespace URI used by the XML Signature elements.
     */
    public static final String NS_DSIG =
            "http://www.w3.org/2000/09/xmldsig#";

    /** Constant for the namespace URI used by the XML encryption elements. */
    public static final String NS_ENC = "http://www.w3.org/2001/04/xmlenc#";

    /**
     * Constant for the namespace URI to be used with the SOAP envelope.
     */
    public static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Configuration namespace URI; not set. */
    public static final String NS_CONFIG = null;
    
    /** Exclusive XML Canonicalization 1.0 */
    public static final String DSIG_EXCLUSIVE =
		"http://www.w3.org/2001/10/xml-exc-c14n#";

    /** Signature Properties (see DSIG) */
    public static final String DSIG_SIGPROPS =
    	"http://www.w3.org/2000/09/xmldsig#SignatureProperties";

    /** XPath filter transformation (see DSIG) */
	public static final String DSIG_XPATH =
		"http://www.w3.org/TR/1999/REC-xpath-19991116";
		
	/** X509 certificate type */
	public static final String STR_X509 = "X509Certificate";
    // The following declarations base on qualified name class defined in
    // JAX-RPC specification.
    
    public static final javax.xml.namespace.QName UNSUPPORTED_SECURITY_TOKEN = new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSSE, "UnsupportedSecurityToken");
    public static final javax.xml.namespace.QName UNSUPPORTED_ALGORITHM = new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSSE, "UnsupportedAlgorithm");
    public static final javax.xml.namespace.QName INVALID_SECURITY = new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSSE, "InvalidSecurity");
    public static final javax.xml.namespace.QName INVALID_SECURITY_TOKEN = new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSSE, "InvalidSecurityToken");
    public static final javax.xml.namespace.QName FAILED_AUTHENTICATION = new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSSE, "FailedAuthentication");
    public static final javax.xml.namespace.QName FAILED_CHECK = new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSSE, "FailedCheck");
    public static final javax.xml.namespace.QName SECURITY_TOKEN_UNAVAILABLE = new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSSE, "SecurityTokenUnavailable");
    public static final javax.xml.namespace.QName MESSAGE_EXPIRED =  new javax.xml.namespace.QName(
            WsSecurityConstants.NS_WSU, "MessageExpired");
    
    public static final QName PASSWORD_TEXT = new QName(NS_WSSE, "PasswordText");
    public static final QName PASSWORD_DIGEST = new QName(NS_WSSE, "PasswordDigest");

	/** Identifier for X.509v3 certificate */
	public static final QName X509V3 = new QName(NS_WSSE, "X509v3");
	
	/** Identifier for Kerberos ticket granting ticket */
	public static final QName KERBEROSV5_TGT = new QName(NS_WSSE, "Kerberosv5TGT");

	/** Identifier for Kerberos service ticket */
	public static final QName KERBEROSV5_ST = new QName(NS_WSSE, "Kerberosv5ST");

	/** Identifier for base64 encoding */
	public static final QName BASE64_BINARY = new QName(NS_WSSE, "Base64Binary");
	
	/** Identifier for hex encoding */
	public static final QName HEX_BINARY = new QName(NS_WSSE, "HexBinary");

    /** SHA-1 thumb print */
    public static final QName ITSHA1 = new QName(NS_WSSE, "ITSHA1");
 
    
    /** SHA-1 thumb print - 60 secs */
    public static final QName IT60SHA1 = new QName(NS_WSSE, "IT60SHA1"); 

}
