/*
 * Response bean describing one CA: a type string, two requirement flags, an issuer DN and a
 * symbolic name, each read and set through plain accessors. The class declares CONNECTED and
 * THIRD_PARTY as string constants, but it stores type as given without comparing it to them.
 */
package net.zalnoren.gra.response;

import net.zalnoren.ResponseImpl;

public class GetCaInfoResponse extends ResponseImpl {

    public static final String CONNECTED = "connected";
    public static final String THIRD_PARTY = "external";
    private String type;
    /**
     * Both flags default to false, so a response whose setters were never called reads as neither
     * required.
     */
    private boolean differentCertsRequired;
    private boolean reIssuerRequired;
    private String issuerDN;
    private String symbolicName;

    public boolean isDifferentCertsRequired() {
        return differentCertsRequired;
    }

    public void setDifferentCertsRequired(boolean differentCertsRequired) {
        this.differentCertsRequired = differentCertsRequired;
    }

    public boolean isReIssuerRequired() {
        return reIssuerRequired;
    }

    public void setReIssuerRequired(boolean reIssuerRequired) {
        this.reIssuerRequired = reIssuerRequired;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }
}
