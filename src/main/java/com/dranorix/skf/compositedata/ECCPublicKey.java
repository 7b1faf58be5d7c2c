/*
 * Holds an ECC public key as separate X and Y coordinates plus a bit length, and packs them into
 * one fixed-width buffer in getAllBytes. Unlike ECCCipher and ECCSignature, the bit length here
 * comes from the constructor, so the slot size follows the key.
 */
package com.dranorix.skf.compositedata;

public class ECCPublicKey {
    private final int BitLen;
    private final byte[] XCoordinate;
    private final byte[] YCoordinate;

    public ECCPublicKey(int BitLen, byte[] XCoordinate, byte[] YCoordinate) {
        this.BitLen = BitLen;
        this.XCoordinate = XCoordinate;
        this.YCoordinate = YCoordinate;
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

    // Packs X | Y, each right-aligned in a BitLen-sized slot; null if a coordinate is missing or too long.
    public byte[] getAllBytes() {
        byte[] out = null;
        // BitLen 256 gives 32-byte slots and a 64-byte result; BitLen 521 rounds up to 66-byte
        // slots and a 132-byte result.
        int byte8Len = (this.BitLen + 7) / 8;

        if ((this.XCoordinate != null) && (this.YCoordinate != null) && (this.XCoordinate.length <= byte8Len)
                && (this.YCoordinate.length <= byte8Len)) {
            out = new byte[2 * byte8Len];
            System.arraycopy(this.XCoordinate, 0, out, byte8Len - this.XCoordinate.length, this.XCoordinate.length);
            System.arraycopy(this.YCoordinate, 0, out, 2 * byte8Len - this.YCoordinate.length,
                    this.YCoordinate.length);
        }

        return out;
    }

}
