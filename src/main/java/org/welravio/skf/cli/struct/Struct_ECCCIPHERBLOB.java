/*
 * Plain data mapped by JNA in getFieldOrder order. Unlike the other blobs, its size varies per
 * instance with the Cipher array.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of an SM2 ciphertext: C1 as X and Y right-aligned in 64-byte fields, C3 in
 * HASH, then the C2 length and C2 itself. The native size is 164 plus the Cipher buffer length,
 * fixed when the object is built. The length field keeps the misspelt name ChiperLen.
 */
public class Struct_ECCCIPHERBLOB extends Structure {

    /**
     * Cipher of 16 bytes, the size of a wrapped SM4 session key (180 bytes in total).
     */
    public Struct_ECCCIPHERBLOB() {
        this(16);
    }

    /**
     * Cipher of exactly len bytes; ChiperLen starts at the same value.
     */
    public Struct_ECCCIPHERBLOB(int len) {
        super(ALIGN_NONE);
        // Cipher has no field initializer, so it must be set here, before JNA first computes the
        // layout. Example: len 100 gives 64 + 64 + 32 + 4 + 100 = 264 bytes.
        Cipher = new byte[len];
        ChiperLen = len;
    }

    public byte[] XCoordinate = new byte[64];
    public byte[] YCoordinate = new byte[64];
    public byte[] HASH = new byte[32];
    public int ChiperLen;
    public byte[] Cipher;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("XCoordinate", "YCoordinate", "HASH", "ChiperLen", "Cipher");
    }
}
