/*
 * Plain holder for one CA's DN string and symbolic value, used as the element type of
 * GetCasResponse.
 */
package net.zalnoren.gra.response;

public class CaInfo {

    private String dn;
    private String symbolic;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSymbolic() {
        return symbolic;
    }

    public void setSymbolic(String symbolic) {
        this.symbolic = symbolic;
    }
}
