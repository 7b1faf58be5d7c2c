/*
 * Pairs a session-key handle with the RSA-encrypted bytes of that key, both fixed at construction
 * and returned as given.
 */
package com.dranorix.skf.compositedata;

public class RSAExportSessionKey {
    private final long hSessionKey;
    private final byte[] cipherKey;

    public RSAExportSessionKey(long hSessionKey, byte[] cipherKey) {
        this.hSessionKey = hSessionKey;
        this.cipherKey = cipherKey;
    }

    public long gethSessionKey() {
        return this.hSessionKey;
    }

    public byte[] getCipherKey() {
        return this.cipherKey;
    }

}
