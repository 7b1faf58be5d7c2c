/*
 * Plain data mapped by JNA in getFieldOrder order; without padding the size is 4 + 4 + 256 + 4 =
 * 268 bytes. BitLen tells how much of Modulus a key uses.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of an RSA public key, 268 bytes; the 256-byte modulus fits keys up to 2048
 * bits. The fields are the first four of {@link Struct_RSAPRIVATEKEYBLOB}.
 */
public class Struct_RSAPUBLICKEYBLOB extends Structure {
    public Struct_RSAPUBLICKEYBLOB() {
        super(ALIGN_NONE);
    }

    public int AlgID;
    public int BitLen;
    public byte[] Modulus = new byte[256];
    public byte[] PublicExponent = new byte[4];

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("AlgID", "BitLen", "Modulus", "PublicExponent");
    }
}
