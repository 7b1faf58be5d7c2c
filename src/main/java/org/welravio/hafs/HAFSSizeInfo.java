/*
 * The sizes are longs, so the unsigned 32-bit values the library reports fit without going
 * negative; both are zero until set.
 */
package org.welravio.hafs;

/**
 * Total and free size of a key's HAFS, in bytes.
 */
public class HAFSSizeInfo {
    private long totalSize;
    private long freeSize;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getFreeSize() {
        return freeSize;
    }

    public void setFreeSize(long freeSize) {
        this.freeSize = freeSize;
    }
}
