/*
 * Plain data mapped by JNA in getFieldOrder order. The two nested structures are laid out inline,
 * not as pointers.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of an enveloped ECC key pair for import: version, symmetric algorithm id and
 * key bits, the symmetrically encrypted private key, the public key, and the SM2-wrapped symmetric
 * key. With the default 16-byte cipher the native size is 388 bytes.
 */
public class Struct_ENVELOPEDKEYBLOB extends Structure {
    public Struct_ENVELOPEDKEYBLOB() {
        super(ALIGN_NONE);
    }

    public int Version;
    public int ulSymmAlgID;
    public int ulBits;
    public byte[] cbEncryptedPriKey = new byte[64];
    public Struct_ECCPUBLICKEYBLOB PubKey = new Struct_ECCPUBLICKEYBLOB();
    /**
     * The default blob has a 16-byte cipher, which gives 12 + 64 + 132 + 180 = 388 bytes in all.
     */
    public Struct_ECCCIPHERBLOB ECCCipherBlob = new Struct_ECCCIPHERBLOB();

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("Version", "ulSymmAlgID", "ulBits", "cbEncryptedPriKey", "PubKey", "ECCCipherBlob");
    }
}
