/*
 * Plain data mapped by JNA in getFieldOrder order, with no padding. SKFCryptHandler.digest reads a
 * BitLen of 0 as the no-key case.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of an ECC public key, 132 bytes: the bit length (256 for SM2), then X and Y as
 * unsigned big-endian values right-aligned in 64-byte fields. An all-zero blob means "no key".
 */
public class Struct_ECCPUBLICKEYBLOB extends Structure {
    public Struct_ECCPUBLICKEYBLOB() {
        super(ALIGN_NONE);
    }

    public int BitLen;
    public byte[] XCoordinate = new byte[64];
    public byte[] YCoordinate = new byte[64];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("BitLen", "XCoordinate", "YCoordinate");
    }

    /**
     * JNA marker: where this type is a structure field, it is stored as a pointer rather than
     * inline.
     */
    public static class ByReference extends Struct_ECCPUBLICKEYBLOB implements Structure.ByReference {
    }
}
