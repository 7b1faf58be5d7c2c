/*
 * One recipient of an envelope: the serial number that identifies its certificate, and the session
 * key encrypted for it.
 */
package org.welravio.common.util.pki.p7;

import java.math.BigInteger;

/**
 * 数字信封中单个接收者的信息：接收者证书序列号和加密后的对称密钥
 */
public class RecipientInfoPase {
    /**
     * A BigInteger, so it compares with equals against X509Certificate.getSerialNumber(), which
     * returns the same type.
     */
    private BigInteger recipientSerialNumber;
    private byte[] ecryptedKey;

    public BigInteger getRecipientSerialNumber() {
        return recipientSerialNumber;
    }

    public void setRecipientSerialNumber(BigInteger recipientSerialNumber) {
        this.recipientSerialNumber = recipientSerialNumber;
    }

    public byte[] getEcryptedKey() {
        return ecryptedKey;
    }

    public void setEcryptedKey(byte[] ecryptedKey) {
        this.ecryptedKey = ecryptedKey;
    }
}
