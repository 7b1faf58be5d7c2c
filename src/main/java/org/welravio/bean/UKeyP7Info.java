/*
 * A mutable holder filled field by field through setters; certSerialNumber and p7 have setters but
 * no getters, so code outside this class can store them but cannot read them back.
 */
package org.welravio.bean;

import java.math.BigInteger;

/**
 * Key material parsed from a key's P7 envelope: wrapped key, the two IVs and the recipient cert serial.
 */
public class UKeyP7Info {
    // 数字信封中的加密密钥（字段名沿用 ecrypted）
    private byte[] ecryptedKey;
    /**
     * contentIv and macIv are kept apart, and every setter stores the caller's array itself, not a
     * copy.
     */
    private byte[] contentIv;
    private byte[] macIv;
    // 用户加密证书序列号
    private BigInteger certSerialNumber;
    private byte[] p7;

    public byte[] getEcryptedKey() {
        return ecryptedKey;
    }

    public void setEcryptedKey(byte[] ecryptedKey) {
        this.ecryptedKey = ecryptedKey;
    }

    public byte[] getContentIv() {
        return contentIv;
    }

    public void setContentIv(byte[] contentIv) {
        this.contentIv = contentIv;
    }

    public byte[] getMacIv() {
        return macIv;
    }

    public void setMacIv(byte[] macIv) {
        this.macIv = macIv;
    }

    public void setCertSerialNumber(BigInteger certSerialNumber) {
        this.certSerialNumber = certSerialNumber;
    }

    public void setP7(byte[] p7) {
        this.p7 = p7;
    }
}
