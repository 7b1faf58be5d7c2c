/*
 * Pairs a session-key handle with the ECC-encrypted form of that key, as two values set once in
 * the constructor.
 */
package com.dranorix.skf.compositedata;

public class ECCExportSessionKey {
    private final long hSessionKey;
    private final ECCCipher eccCipher;

    public ECCExportSessionKey(long hSessionKey, ECCCipher eccCipher) {
        this.hSessionKey = hSessionKey;
        this.eccCipher = eccCipher;
    }

    public long gethSessionKey() {
        return this.hSessionKey;
    }

    public ECCCipher getEccCipher() {
        return this.eccCipher;
    }


}
