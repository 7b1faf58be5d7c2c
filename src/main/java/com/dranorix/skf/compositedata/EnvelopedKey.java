/*
 * Groups the parts of an enveloped key: a symmetric algorithm ID, a bit length, an encrypted
 * private key, its ECC public key and an ECC-encrypted blob, all fixed after construction.
 */
package com.dranorix.skf.compositedata;

public class EnvelopedKey {
    private final int Version;
    private final int ulSymAlgID;
    private final int ulBits;
    private final byte[] cbEncryptedPriKey;
    private final ECCPublicKey PubKey;
    private final ECCCipher ECCCipherBlob;

    public EnvelopedKey(int ulSymAlgID, int ulBits, byte[] cbEncryptedPriKey, ECCPublicKey PubKey, ECCCipher ECCCipherBlob) {
        // Version is not a constructor argument; every instance reports 1.
        this.Version = 1;
        this.ulSymAlgID = ulSymAlgID;
        this.ulBits = ulBits;
        // The encrypted key bytes and both key objects are kept as passed; this class neither
        // checks nor packs them.
        this.cbEncryptedPriKey = cbEncryptedPriKey;
        this.PubKey = PubKey;
        this.ECCCipherBlob = ECCCipherBlob;
    }

    public int getVersion() {
        return this.Version;
    }

    public int getSymAlgID() {
        return this.ulSymAlgID;
    }

    public int getBitsLen() {
        return this.ulBits;
    }

    public byte[] getEncryptedPriKey() {
        return this.cbEncryptedPriKey;
    }

    public ECCPublicKey getPubKey() {
        return this.PubKey;
    }

    public ECCCipher getECCCipherBlob() {
        return this.ECCCipherBlob;
    }
}
