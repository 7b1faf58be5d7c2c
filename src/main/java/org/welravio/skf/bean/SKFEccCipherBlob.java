/*
 * Bean for an ECC ciphertext with 64-byte coordinate buffers and a 32-byte hash. The int
 * constructor sizes Cipher and sets ChiperLen to match; the default is 16 for both.
 */
package org.welravio.skf.bean;

public class SKFEccCipherBlob {
    public byte[] XCoordinate = new byte[64];
    public byte[] YCoordinate = new byte[64];
    public byte[] HASH = new byte[32];
    public int ChiperLen = 16;
    public byte[] Cipher = new byte[16];

    public SKFEccCipherBlob() {
    }

    public SKFEccCipherBlob(int len) {
        ChiperLen = len;
        Cipher = new byte[len];
    }


}
