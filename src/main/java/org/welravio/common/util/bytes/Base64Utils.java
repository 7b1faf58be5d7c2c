/*
 * Static shortcuts that forward to the CryptUtilManagement singleton. Base64 behaviour, including
 * on bad input, is whatever that instance does.
 */
package org.welravio.common.util.bytes;

import org.welravio.base.CryptUtilManagement;

/**
 * Standard Base64, as CryptUtilManagement encodes it.
 */
public final class Base64Utils {

    private Base64Utils() {
    }

    public static byte[] decode(String base64) {
        return CryptUtilManagement.getInstance().decodeBase64(base64);
    }

    public static String toBase64String(byte[] data) {
        return CryptUtilManagement.getInstance().toBase64String(data);
    }
}
