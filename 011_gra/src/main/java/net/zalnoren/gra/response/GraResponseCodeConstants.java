/*
 * Integer result codes for this module, added to the codes inherited from ResponseCodeConstants.
 * The values fall in three bands: small codes from 2 to 18, codes from 101 to 112, and SQL result
 * codes near 50000. 50006, 50105 and 50004 equal 50000 plus CA_NOT_ACTIVE, CERTIFICATE_NOT_FOUND
 * and USER_NOT_FOUND, but nothing here converts between the two forms. The values declared here
 * are all distinct, and a new one should also be checked against the inherited codes.
 */
package net.zalnoren.gra.response;

import net.zalnoren.ResponseCodeConstants;

public class GraResponseCodeConstants extends ResponseCodeConstants {

    /**
     * Codes 7 and 10 to 13 are not declared in this class.
     */
    public static final int AUTHENTICATION_FAILED = 2;
    public static final int CERTIFICATE_VERIFICATION_FAILED = 3;
    public static final int USER_NOT_FOUND = 4;
    public static final int CA_NOT_FOUND = 5;
    public static final int CA_NOT_ACTIVE = 6;
    public static final int CA_ERROR = 8;
    public static final int INTERNAL_ERROR = 9;
    public static final int CERTIFICATE_PENDING = 14;
    public static final int CA_NOT_SUPPORTED = 15;
    public static final int CA_TX_PENDING = 16;
    public static final int CRL_NOT_FOUND = 17;
    public static final int CRL_NOT_MODIFIED = 18;

    /**
     * This band runs from 101 to 112 without gaps.
     */
    public static final int ALREADY_EXISTS = 101;
    public static final int CERTIFICATE_EXPIRED = 102;
    public static final int CERTIFICATE_INACTIVE = 103;
    public static final int CERTIFICATE_INVALID = 104;
    public static final int CERTIFICATE_NOT_FOUND = 105;
    public static final int CERTIFICATE_REVOKED = 106;
    public static final int THIRD_PARTY_CA = 107;
    public static final int UNTRUSTED_ISSUER = 108;
    public static final int CERTIFICATE_ILLEGAL_DUAL_USE = 109;
    public static final int CERTIFICATE_NOT_YET_VALID = 110;
    public static final int CONNECTED_CA = 111;
    public static final int UNMATCHING_USER = 112;


    /* SQL result codes */
    public static final int SQL_CODE_CA_NOT_ACTIVE = 50006;
    public static final int SQL_CODE_CERTIFICATE_NOT_FOUND = 50105;
    public static final int SQL_CODE_USER_NOT_FOUND = 50004;
    public static final int SQL_CODE_INVALID_ARGUMENT = 50001;

}
