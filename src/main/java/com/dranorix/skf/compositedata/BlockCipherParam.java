/*
 * Immutable holder for the settings of a block-cipher operation: a padding type, a feedback bit
 * length and an IV, all fixed at construction and read back through getters.
 */
package com.dranorix.skf.compositedata;

public class BlockCipherParam {
    private final int PaddingType;
    private final int FeedBitLen;
    private final byte[] IV;

    public BlockCipherParam(int PaddingType, int FeedBitLen, byte[] IV) {
        this.PaddingType = PaddingType;
        this.FeedBitLen = FeedBitLen;
        this.IV = IV;
    }

    public BlockCipherParam(int PaddingType, byte[] IV) {
        this.PaddingType = PaddingType;
        this.IV = IV;
        // The shorter constructors set FeedBitLen to 0, and the one-argument form also leaves IV
        // null, so callers of getIV must handle null.
        this.FeedBitLen = 0;
    }

    public BlockCipherParam(int PaddingType) {
        this.PaddingType = PaddingType;
        this.IV = null;
        this.FeedBitLen  = 0;
    }

    public int getPaddingType() {
        return this.PaddingType;
    }

    public int getFeedBitLen() {
        return this.FeedBitLen;
    }

    public byte[] getIV() {
        return this.IV;
    }
}
