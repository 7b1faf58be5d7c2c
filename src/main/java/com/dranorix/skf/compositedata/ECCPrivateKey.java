/*
 * Holds an ECC private key with its bit length and packs it into a fixed-width, zero-padded
 * buffer.
 */
package com.dranorix.skf.compositedata;

public class ECCPrivateKey {
    private final int BitLen;
    private final byte[] PrivateKey;

    public ECCPrivateKey(int BitLen, byte[] PrivateKey) {
        this.BitLen = BitLen;
        this.PrivateKey = PrivateKey;
    }

    public int getBitLen() {
        return this.BitLen;
    }

    public byte[] getPrivateKey() {
        return this.PrivateKey;
    }

    // Right-aligns the key in a BitLen-sized buffer; null if missing or too long.
    public byte[] getAllBytes() {
        byte[] out = null;
        // The width is BitLen rounded up to bytes: 256 bits gives 32, so a 31-byte key is copied
        // to offset 1 behind one zero byte.
        int byte8Len = (this.BitLen + 7) / 8;

        if ((this.PrivateKey != null) && (this.PrivateKey.length <= byte8Len)) {
            out = new byte[byte8Len];
            System.arraycopy(this.PrivateKey, 0, out, byte8Len - this.PrivateKey.length, this.PrivateKey.length);
        }

        return out;
    }
}
