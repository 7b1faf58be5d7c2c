/*
 * JNA layout of a native RSA private-key record, used by SKF_GenExtRSAKey and
 * SKF_ExtRSAPriKeyOperation. The arrays have fixed sizes: 256 bytes for the modulus and the
 * private exponent, and 128 bytes for each prime-related part. ByValue and ByReference let the
 * same layout be passed by value or by pointer.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class Struct_RSAPRIVATEKEYBLOB extends Structure {

    public Struct_RSAPRIVATEKEYBLOB() {
        super(ALIGN_NONE);
    }

    public int AlgID;
    public int BitLen;
    public byte[] Modulus = new byte[256];
    public byte[] PublicExponent = new byte[4];
    public byte[] PrivateExponent = new byte[256];
    public byte[] Prime1 = new byte[128];
    public byte[] Prime2 = new byte[128];
    public byte[] Prime1Exponent = new byte[128];
    public byte[] Prime2Exponent = new byte[128];
    public byte[] Coefficient = new byte[128];

    @Override
    protected List<String> getFieldOrder() {
        // Order must match the native record; the 256-byte Modulus allows at most a 2048-bit key.
        return Arrays.asList("AlgID", "BitLen", "Modulus", "PublicExponent", "PrivateExponent", "Prime1", "Prime2", "Prime1Exponent", "Prime2Exponent", "Coefficient");
    }

    public static class ByValue extends Struct_RSAPRIVATEKEYBLOB implements Structure.ByValue {
    }

    public static class ByReference extends Struct_RSAPRIVATEKEYBLOB implements Structure.ByReference {
    }
}
