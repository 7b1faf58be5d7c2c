/*
 * Holds an ECC signature as two 64-byte arrays, r and s.
 */
package org.welravio.skf.bean;

public class SKFEccSignatureBlob {
    public byte[] r = new byte[64];
    public byte[] s = new byte[64];
}
