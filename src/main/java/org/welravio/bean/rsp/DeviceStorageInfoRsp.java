/*
 * A plain mutable pair with no constructor arguments; both sizes start at 0 until set, and the
 * setters accept any value, with no check that freeSize stays at or below totalSize.
 */
package org.welravio.bean.rsp;

/**
 * Free and total storage of a key, in bytes.
 */
public class DeviceStorageInfoRsp {
    private long freeSize;
    private long totalSize;

    public long getFreeSize() {
        return freeSize;
    }

    public void setFreeSize(long freeSize) {
        this.freeSize = freeSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
