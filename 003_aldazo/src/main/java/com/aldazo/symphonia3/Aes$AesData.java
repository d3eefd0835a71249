/*
 * Holds state for one AesCipher: the owning cipher, the 64-entry long arrays e_key and d_key,
 * Nkey, Nrnd and a mode byte.
 */
package com.aldazo.symphonia3;

final public class Aes$AesData {

    public Aes$AesData(AesCipher ac) {
        cipher = ac;
        e_key = new long[64];
        d_key = new long[64];
    }
    private final AesCipher cipher;

    public long Nkey;

    public long Nrnd;

    public long[] e_key;

    public long[] d_key;

    public byte mode;
}
