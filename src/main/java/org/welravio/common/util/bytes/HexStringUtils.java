/*
 * Converts between byte arrays and hex text. toHexString uses the DIGITS table and decode uses
 * Character.digit, so output is upper-case while input may be either case.
 */
package org.welravio.common.util.bytes;

/**
 * Hex text of bytes: two upper-case digits per byte, no separators.
 */
public final class HexStringUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexStringUtils() {
    }

    public static String toHexString(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The high nibble is shifted and then masked because a byte is signed: 0xAB is -85,
            // -85 >> 4 is -6, and -6 & 0x0F is 10, giving 'A'; the low nibble, 11, gives 'B'.
            chars[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Either case is accepted; odd length or a non-hex digit throws IllegalArgumentException.
     */
    public static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        // Two characters make one byte; an empty string gives an empty array.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for a character that is not a hex digit, so a negative
            // value marks bad input; the message gives the character index.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit at " + i * 2);
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
