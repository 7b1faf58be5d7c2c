/*
 * One static helper that reads four bytes as a big-endian int.
 */
package org.welravio.common.util.bytes;

/**
 * Big-endian int packing, as in the length field of an ECC cipher blob.
 */
public final class BitOperator {

    private BitOperator() {
    }

    public static int fourBytesToInteger(byte[] fourBytes) {
        // Each byte is masked with 0xFF so a negative byte does not sign-extend: {0,0,1,2} gives
        // 258, and {0,0,0,(byte)0x80} gives 128, not -128. Only indexes 0 to 3 are read.
        return ((fourBytes[0] & 0xFF) << 24) | ((fourBytes[1] & 0xFF) << 16)
                | ((fourBytes[2] & 0xFF) << 8) | (fourBytes[3] & 0xFF);
    }
}
