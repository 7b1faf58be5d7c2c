/*
 * Immutable pair of a session-key handle and a temporary ECC public key, both fixed at
 * construction and returned through getters.
 */
package com.dranorix.skf.compositedata;

public class ECCResponseOut {
    private final long hSessionKey;
    private final ECCPublicKey tempECCPubKeyBlob;

    public ECCResponseOut(long hSessionKey, ECCPublicKey tempECCPubKeyBlob) {
        this.hSessionKey = hSessionKey;
        this.tempECCPubKeyBlob = tempECCPubKeyBlob;
    }

    public long gethSessionKey() {
        return this.hSessionKey;
    }

    public ECCPublicKey getTempECCPubKeyBlob() {
        return this.tempECCPubKeyBlob;
    }
}
