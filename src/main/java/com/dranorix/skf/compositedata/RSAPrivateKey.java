/*
 * Holds an RSA private key as separate byte arrays for the modulus, both exponents, the two
 * primes, their exponents and the coefficient, and packs them into one fixed-layout buffer in
 * getAllBytes. Slot sizes derive from BitLen: the modulus and the private exponent each take
 * BitLen rounded up to bytes, the public exponent takes 4, and the five prime-sized parts each
 * take half the modulus slot, rounded up. Every part is right-aligned in its slot, so a shorter
 * value gets leading zero bytes.
 */
package com.dranorix.skf.compositedata;

public class RSAPrivateKey {
    private final int AlgID;
    private final int BitLen;
    private final byte[] Modulus;
    private final byte[] PublicExponent;
    private final byte[] PrivateExponent;
    private final byte[] Prime1;
    private final byte[] Prime2;
    private final byte[] Prime1Exponent;
    private final byte[] Prime2Exponent;
    private final byte[] Coefficient;

    public RSAPrivateKey(int AlgID, int BitLen, byte[] Modulus, byte[] PublicExponent, byte[] PrivateExponent,
            byte[] Prime1, byte[] Prime2, byte[] Prime1Exponent, byte[] Prime2Exponent, byte[] Coefficient) {
        this.AlgID = AlgID;
        this.BitLen = BitLen;
        this.Modulus = Modulus;
        this.PublicExponent = PublicExponent;
        this.PrivateExponent = PrivateExponent;
        this.Prime1 = Prime1;
        this.Prime2 = Prime2;
        this.Prime1Exponent = Prime1Exponent;
        this.Prime2Exponent = Prime2Exponent;
        this.Coefficient = Coefficient;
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

    public byte[] getPrivateExponent() {
        return this.PrivateExponent;
    }

    public byte[] getPrime1() {
        return this.Prime1;
    }

    public byte[] getPrime2() {
        return this.Prime2;
    }

    public byte[] getPrime1Exponent() {
        return this.Prime1Exponent;
    }

    public byte[] getPrime2Exponent() {
        return this.Prime2Exponent;
    }

    public byte[] getCoefficient() {
        return this.Coefficient;
    }

    // Packs n | e | d | p | q | dp | dq | qinv, each right-aligned in its fixed-size slot;
    // missing private parts are zero-filled, null if n or e is missing or any field is too long.
    public byte[] getAllBytes() {
        byte[] out = null;
        int byte8Len = (this.BitLen + 7) / 8;
        // Half the modulus width, rounded up: 2048 bits gives 256 and 128, and 1025 bits gives 129
        // and 65.
        int byte16Len = (byte8Len + 1) / 2;
        // These zero arrays replace any null private part below, so a key with only n and e still
        // packs, with zeros in the private slots. A single bytes16 array serves all five
        // prime-sized parts because it is only read.
        byte[] bytes8 = new byte[byte8Len];
        byte[] bytes16 = new byte[byte16Len];

        byte[] tempd = this.PrivateExponent == null ? bytes8 : this.PrivateExponent;
        byte[] tempp = this.Prime1 == null ? bytes16 : this.Prime1;
        byte[] tempq = this.Prime2 == null ? bytes16 : this.Prime2;
        byte[] tempdp = this.Prime1Exponent == null ? bytes16 : this.Prime1Exponent;
        byte[] tempdq = this.Prime2Exponent == null ? bytes16 : this.Prime2Exponent;
        byte[] tempc = this.Coefficient == null ? bytes16 : this.Coefficient;

        if ((this.Modulus != null) && (this.PublicExponent != null) && (this.Modulus.length <= byte8Len)
                && (this.PublicExponent.length <= 4)
                && tempd.length <= byte8Len
                && tempp.length <= byte16Len
                && tempq.length <= byte16Len
                && tempdp.length <= byte16Len
                && tempdq.length <= byte16Len
                && tempc.length <= byte16Len
        ) {
            // For 2048 bits the result is 2*256 + 5*128 + 4 = 1156 bytes: n at 0, e at 256, d at
            // 260, p at 516, q at 644, dp at 772, dq at 900 and the coefficient at 1028.
            out = new byte[2 * byte8Len + 5 * byte16Len + 4];
            // Each copy targets the end of its slot minus the field length; a 255-byte modulus
            // starts at offset 1.
            System.arraycopy(this.Modulus, 0, out, byte8Len - this.Modulus.length, this.Modulus.length);
            System.arraycopy(this.PublicExponent, 0, out, byte8Len + 4 - this.PublicExponent.length,
                    this.PublicExponent.length);
            System.arraycopy(tempd, 0, out, byte8Len + 4 + byte8Len - tempd.length, tempd.length);
            System.arraycopy(tempp, 0, out, byte8Len + 4 + byte8Len + byte16Len - tempp.length, tempp.length);
            System.arraycopy(tempq, 0, out, byte8Len + 4 + byte8Len + byte16Len + byte16Len - tempq.length, tempq.length);
            System.arraycopy(tempdp, 0, out, byte8Len + 4 + byte8Len + byte16Len + byte16Len + byte16Len - tempdp.length, tempdp.length);
            System.arraycopy(tempdq, 0, out, byte8Len + 4 + byte8Len + byte16Len + byte16Len + byte16Len + byte16Len
                    - tempdq.length, tempdq.length
            );
            System.arraycopy(tempc, 0, out, byte8Len + 4 + byte8Len + byte16Len + byte16Len + byte16Len + byte16Len
                    + byte16Len - tempc.length, tempc.length
            );
        }

        return out;
    }
}
