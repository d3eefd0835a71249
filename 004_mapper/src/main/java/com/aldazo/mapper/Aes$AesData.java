/*
 * Holds one cipher's key state: two length values, a mode byte, and 64-entry encryption and
 * decryption key tables.
 */
package com.aldazo.mapper;

public final class Aes$AesData {
    public long Nkey;
    public long Nrnd;
    public byte mode;
    public long[] e_key;
    public long[] d_key;
    private final AesCipher cipher;

    public Aes$AesData(AesCipher cipher) {
        this.cipher = cipher;
        this.e_key = new long[64];
        this.d_key = new long[64];
    }
}
