/*
 * Built either through the three-argument constructor or by deserialization into the no-argument
 * one; with no setters, the fields change only through those two paths, and the getters return the
 * stored arrays uncopied.
 */
package org.welravio.bean.crypted;

import org.welravio.common.util.serial.TVLTag;

/**
 * Review key file: wrap IV, the SM2-wrapped session key and the encrypted review info, as SerialUtils TLV.
 */
public class CryptedReviewWarp {
    // SerialUtils corrupts the stream on a null field, so all three must be set before serial.
    @TVLTag(1)
    private byte[] warpIv;
    @TVLTag(2)
    private byte[] encryptedKey;
    @TVLTag(3)
    private byte[] encryptedData;

    public CryptedReviewWarp() {
    }

    /**
     * The arguments are stored as given, unchecked, so a null here is carried through to
     * serialization.
     */
    public CryptedReviewWarp(byte[] warpIv, byte[] encryptedKey, byte[] encryptedData) {
        this.warpIv = warpIv;
        this.encryptedKey = encryptedKey;
        this.encryptedData = encryptedData;
    }

    public byte[] getWarpIv() {
        return warpIv;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
