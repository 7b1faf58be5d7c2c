package org.welravio.bean.crypted;

import org.welravio.skf.SKFInterface;

/**
 * The two steps in which HardwareCryptor's encrypt variants differ: choosing the MAC salt and laying out the output.
 */
public interface EncryptOperation {

    /**
     * Salt whose CBC MAC under the master key becomes the file key.
     */
    byte[] getMacSalt(byte[] contentIV, SKFInterface defaultSKF);

    /**
     * Builds the stored bytes from the ciphertext and the salt used.
     */
    byte[] concatFileByte(byte[] encryptedResultData, byte[] macSalt);
}
