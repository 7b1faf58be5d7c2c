/*
 * Holds an ECC signature as r and s byte arrays with a fixed 256-bit length, and packs them into
 * one 64-byte buffer.
 */
package com.dranorix.skf.compositedata;

public class ECCSignature {
    private final int BitLen;
    private final byte[] r;
    private final byte[] s;

    public ECCSignature(byte[] r,byte[] s) {
        this.BitLen = 256;
        this.r = r;
        this.s = s;
    }

    public int getBitLen() {
        return this.BitLen;
    }

    public byte[] getR() {
        return this.r;
    }

    public byte[] getS() {
        return this.s;
    }

    // Packs r | s, each right-aligned in a BitLen-sized slot; null if a part is missing or too long.
    public byte[] getAllBytes() {
        byte[] out = null;
        // With BitLen fixed at 256 each slot is 32 bytes; a 31-byte r is written at offset 1,
        // leaving byte 0 zero.
        int byte8Len = (this.BitLen + 7) / 8;
        
        if ((this.r!=null && this.s!=null) && (this.r.length <= byte8Len) && (this.s.length<=byte8Len)) {
            out = new byte[2*byte8Len];
            System.arraycopy(this.r,0,out,byte8Len-this.r.length,this.r.length);
            System.arraycopy(this.s,0,out,2*byte8Len-this.s.length,this.s.length);
        }
        return out;
    }
}
