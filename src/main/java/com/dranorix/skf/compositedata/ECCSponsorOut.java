/*
 * Immutable pair of an agreement handle and a temporary ECC public key, set once by the
 * constructor and read back through getters; neither value is checked here.
 */
package com.dranorix.skf.compositedata;

public class ECCSponsorOut {
    private final long hAgreementHandle;
    private final ECCPublicKey tempECCPubKeyBlob;

    public ECCSponsorOut(long hAgreementHandle, ECCPublicKey tempECCPubKeyBlob) {
        this.hAgreementHandle = hAgreementHandle;
        this.tempECCPubKeyBlob = tempECCPubKeyBlob;
    }

    public long gethAgreementHandle() {
        return this.hAgreementHandle;
    }

    public ECCPublicKey getTempECCPubKeyBlob() {
        return this.tempECCPubKeyBlob;
    }
}
