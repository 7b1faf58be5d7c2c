/*
 * Plain holder for block-cipher settings: a 32-byte IV buffer, its used length, and padding and
 * feedback values, all starting at zero.
 */
package org.welravio.skf.bean;

public class SKFBlockCipherParam {
    public byte[] IV = new byte[32];
    public int IVLen = 0;
    public int PaddingType = 0;
    public int FeedBitLen = 0;
}
