/*
 * Immutable PIN status: the maximum and remaining retry counts and whether the PIN is the default
 * one. Nothing here keeps the remaining count between zero and the maximum.
 */
package com.dranorix.skf.compositedata;

public class PINInfo {
    private final int MaxRetryCount;
    private final int RemainRetryCount;
    private final boolean IsDefaultPin;

    public PINInfo(int MaxRetryCount, int RemainRetryCount, boolean IsDefaultPin) {
        this.MaxRetryCount = MaxRetryCount;
        this.RemainRetryCount = RemainRetryCount;
        this.IsDefaultPin = IsDefaultPin;
    }

    public int getMaxRetryCount() {
        return this.MaxRetryCount;
    }

    public int getRemainRetryCount() {
        return this.RemainRetryCount;
    }

    public boolean getIsDefaultPin() {
        return this.IsDefaultPin;
    }
}
