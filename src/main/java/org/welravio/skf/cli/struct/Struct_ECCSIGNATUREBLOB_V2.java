/*
 * Plain data mapped by JNA in getFieldOrder order. For SM2, each 32-byte value fills the last 32
 * bytes of its 64-byte field, with zeros in front.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of an ECC signature, 128 bytes: r and s as unsigned big-endian values
 * right-aligned in 64-byte fields.
 */
public class Struct_ECCSIGNATUREBLOB_V2 extends Structure {
    public Struct_ECCSIGNATUREBLOB_V2() {
        super(ALIGN_NONE);
    }

    public byte[] r = new byte[64];
    public byte[] s = new byte[64];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("r", "s");
    }
}
