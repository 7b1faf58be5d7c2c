/*
 * Adds and strips block padding for SM4 data.
 */
package org.welravio.common.util.pki;

import java.util.Arrays;

/**
 * PKCS#5/7 padding to the 16-byte SM4 block: 1 to 16 bytes, each holding the pad length.
 */
public final class PKCS5PaddingUtils {

    private static final int BLOCK_SIZE = 16;

    private PKCS5PaddingUtils() {
    }

    public static byte[] padPKCS5(byte[] data) {
        // At least one byte is always added: length 20 gets 12 bytes of 0x0C, while length 32, and
        // also empty input, gets a whole block of sixteen 0x10.
        int padding = BLOCK_SIZE - data.length % BLOCK_SIZE;
        byte[] padded = Arrays.copyOf(data, data.length + padding);
        Arrays.fill(padded, data.length, padded.length, (byte) padding);
        return padded;
    }

    /**
     * Data whose last byte is no valid pad length (a wrong key, say) is returned unchanged.
     */
    public static byte[] removePadding(byte[] data) {
        if (data.length == 0) {
            return data;
        }
        // Only the last byte is read to learn the pad length; the pad bytes before it are not
        // compared.
        int padding = data[data.length - 1] & 0xFF;
        if (padding < 1 || padding > BLOCK_SIZE || padding > data.length) {
            return data;
        }
        // For 32 bytes ending in 0x0C this returns the first 20.
        return Arrays.copyOf(data, data.length - padding);
    }
}
