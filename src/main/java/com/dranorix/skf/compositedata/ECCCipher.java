/*
 * Holds an elliptic-curve ciphertext as separate X, Y, hash and cipher byte arrays and packs them
 * into one contiguous buffer in getAllBytes. The constructor fixes the bit length at 256, which
 * makes each coordinate slot 32 bytes, and the hash slot is 32 bytes regardless.
 */
package com.dranorix.skf.compositedata;

public class ECCCipher {
    private final int BitLen;
    private final byte[] XCoordinate;
    private final byte[] YCoordinate;
    private final byte[] HASH;
    private final byte[] Cipher;

    public ECCCipher(byte[] XCoordinate, byte[] YCoordinate, byte[] HASH, byte[] Cipher) {
        // BitLen is not a parameter, so every instance uses 32-byte coordinate slots.
        this.BitLen = 256;
        this.XCoordinate = XCoordinate;
        this.YCoordinate = YCoordinate;
        this.HASH = HASH;
        this.Cipher = Cipher;
    }

    public int getBitLen() {
        return this.BitLen;
    }

    public byte[] getXCoordinate() {
        return this.XCoordinate;
    }

    public byte[] getYCoordinate() {
        return this.YCoordinate;
    }

    public byte[] getHASH() {
        return this.HASH;
    }

    public byte[] getCipher() {
        return this.Cipher;
    }

    // Packs X | Y | HASH | Cipher, each fixed-size field right-aligned; null if a field is missing or too long.
    public byte[] getAllBytes() {
        byte[] out = null;
        // Rounds bits up to whole bytes: 256 gives 32.
        int byte8Len = (this.BitLen + 7) / 8;
        
        if (( this.XCoordinate != null)
                && (this.YCoordinate != null) 
                && (this.HASH != null)
                && (this.Cipher != null) 
                && (this.XCoordinate.length <= byte8Len)
                && (this.YCoordinate.length <= byte8Len)
                && (this.HASH.length <= 32)
                && (this.Cipher.length != 0)
                ) {
                    // The size is 32 + 32 + 32 + Cipher.length; for a 16-byte cipher that is 112,
                    // with the cipher starting at offset 96. An empty Cipher fails the check
                    // above, so it packs to null.
                    out = new byte[2*byte8Len+32+this.Cipher.length];
                    // A shorter field lands at the end of its slot behind zero bytes: a 31-byte X
                    // is copied to offset 1.
                    System.arraycopy(this.XCoordinate, 0, out, byte8Len-this.XCoordinate.length, this.XCoordinate.length);
                    System.arraycopy(this.YCoordinate, 0, out, 2*byte8Len-this.YCoordinate.length, this.YCoordinate.length);
                    System.arraycopy(this.HASH, 0, out, 2*byte8Len+32-this.HASH.length, this.HASH.length);
                    System.arraycopy(this.Cipher,0,out,2*byte8Len+32,this.Cipher.length);
                }
        
        return out;
    }

}
