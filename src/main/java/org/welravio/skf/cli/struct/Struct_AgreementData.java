/*
 * Mutable holder that the key agreement calls fill and return. The setters store references to the
 * handle, blob and id, not copies.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.ptr.PointerByReference;

/**
 * Not a native struct: what the sponsor step of ECC key agreement returns, the agreement handle
 * to pass to SKF_GenerateKeyWithECC, the temporary public key, and the id used.
 */
public class Struct_AgreementData {
    /**
     * From generateAgreementDataWithECC this is the agreement handle. From
     * generateAgreementDataAndKeyWithECC it is the session key handle, whatever the name says.
     */
    private PointerByReference phAgreementHandle;
    private Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob;
    private Struct_DATABLOB pbID;

    public PointerByReference getPhAgreementHandle() {
        return phAgreementHandle;
    }

    public void setPhAgreementHandle(PointerByReference phAgreementHandle) {
        this.phAgreementHandle = phAgreementHandle;
    }

    public Struct_ECCPUBLICKEYBLOB getTempECCPubKeyBlob() {
        return tempECCPubKeyBlob;
    }

    public void setTempECCPubKeyBlob(Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob) {
        this.tempECCPubKeyBlob = tempECCPubKeyBlob;
    }

    public Struct_DATABLOB getPbID() {
        return pbID;
    }

    public void setPbID(Struct_DATABLOB pbID) {
        this.pbID = pbID;
    }
}
