/*
 * Plain data mapped by JNA in getFieldOrder order; ALIGN_NONE keeps the int and the array back to
 * back.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of an ECC private key, 68 bytes: the bit length, then the private value
 * right-aligned in a 64-byte field.
 */
public class Struct_ECCPRIVATEKEYBLOB extends Structure {
    public Struct_ECCPRIVATEKEYBLOB() {
        super(ALIGN_NONE);
    }

    public int BitLen;
    /**
     * For a 256-bit key, only the last 32 of the 64 bytes hold the value.
     */
    public byte[] PrivateKey = new byte[64];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("BitLen", "PrivateKey");
    }
}
