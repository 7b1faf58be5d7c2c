/*
 * Holds an RSA public key as modulus and public-exponent byte arrays with an algorithm ID and bit
 * length. It packs the two arrays into one buffer whose layout matches the first two slots of
 * RSAPrivateKey.getAllBytes.
 */
package com.dranorix.skf.compositedata;

public class RSAPublicKey {
    private final int AlgID;
    private final int BitLen;
    private final byte[] Modulus;
    private final byte[] PublicExponent;

    public RSAPublicKey(int AlgID, int BitLen, byte[] Modulus, byte[] PublicExponent) {
        this.AlgID = AlgID;
        this.BitLen = BitLen;
        this.Modulus = Modulus;
        this.PublicExponent = PublicExponent;
    }

    public int getAlgID() {
        return this.AlgID;
    }

    public int getBitLen() {
        return this.BitLen;
    }

    public byte[] getModulus() {
        return this.Modulus;
    }

    public byte[] getPublicExponent() {
        return this.PublicExponent;
    }

    // Packs n | e, each right-aligned in its fixed-size slot; null if a part is missing or too long.
    public byte[] getAllBytes() {
        byte[] out = null;
        int byte8Len = (this.BitLen + 7) / 8;
        
        if (( this.Modulus != null) && (this.PublicExponent != null) 
                && (this.Modulus.length <= byte8Len) 
                && (this.PublicExponent.length <= 4)) {
            // For 1024 bits the result is 128 + 4 = 132 bytes; an exponent of {1,0,1} fills
            // offsets 129 to 131 and leaves offset 128 zero.
            out = new byte[byte8Len+4];
            System.arraycopy(this.Modulus, 0, out, byte8Len-this.Modulus.length, this.Modulus.length);
            System.arraycopy(this.PublicExponent, 0, out, byte8Len+4-this.PublicExponent.length, this.PublicExponent.length);
        }
        
        return out;
    }
}
