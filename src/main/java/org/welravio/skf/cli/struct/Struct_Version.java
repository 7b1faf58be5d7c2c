/*
 * Plain data mapped by JNA. The fields are signed Java bytes, so a value above 127 comes back
 * negative (200 reads as -56) unless masked with 0xFF.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mapping of the C VERSION struct: two bytes, major then minor, with no padding.
 */
public class Struct_Version extends Structure {
    public Struct_Version() {
        super(ALIGN_NONE);
    }

    public byte major;
    public byte minor;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("major", "minor");
    }
}
