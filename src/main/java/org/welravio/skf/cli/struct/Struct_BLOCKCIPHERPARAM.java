/*
 * Plain data mapped by JNA, which lays out native memory in the order getFieldOrder lists.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of the block cipher parameters, 44 bytes: a 32-byte IV buffer of which the
 * first IVLen bytes are used, then the padding type (0 = none, 1 = PKCS#5) and the feedback bit
 * length. EncryptInit and DecryptInit take it by value ({@link ByValue}), MacInit by pointer.
 */
public class Struct_BLOCKCIPHERPARAM extends Structure {
    public Struct_BLOCKCIPHERPARAM() {
        // No padding between fields, so the native size is exactly 32 + 4 + 4 + 4 = 44 bytes.
        super(ALIGN_NONE);
    }

    public byte[] IV = new byte[32];
    public int IVLen;
    public int PaddingType;
    public int FeedBitLen;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("IV", "IVLen", "PaddingType", "FeedBitLen");
    }

    /**
     * Marks the struct to be copied into the call itself instead of passed as a pointer.
     */
    public static class ByValue extends Struct_BLOCKCIPHERPARAM implements Structure.ByValue {
    }
}
