/*
 * Response carrying an array of CaInfo entries; the array reference is stored and returned
 * unchanged.
 */
package net.zalnoren.gra.response;

import net.zalnoren.ResponseImpl;

public class GetCasResponse extends ResponseImpl {

    private CaInfo[] ca;

    public CaInfo[] getCa() {
        return ca;
    }

    public void setCa(CaInfo[] ca) {
        this.ca = ca;
    }
}
