/*
 * Fixed once built through the three-argument constructor, since there are no setters; the
 * no-argument constructor leaves all three fields null, for deserialization to fill by tag. The
 * getters hand out the stored arrays themselves.
 */
package org.welravio.bean.crypted;

import org.welravio.common.util.serial.TVLTag;

/**
 * Review key parameters (two IVs and the SM4 key), serialized with SerialUtils TLV.
 */
public class CryptedReviewInfo {
    // SerialUtils corrupts the stream on a null field, so all three must be set before serial.
    @TVLTag(1)
    private byte[] macIv;
    @TVLTag(2)
    private byte[] contentIv;
    @TVLTag(3)
    private byte[] sm4Key;

    public CryptedReviewInfo() {
    }

    public CryptedReviewInfo(byte[] macIv, byte[] contentIv, byte[] sm4Key) {
        this.macIv = macIv;
        this.contentIv = contentIv;
        this.sm4Key = sm4Key;
    }

    public byte[] getMacIv() {
        return macIv;
    }

    public byte[] getContentIv() {
        return contentIv;
    }

    public byte[] getSm4Key() {
        return sm4Key;
    }
}
