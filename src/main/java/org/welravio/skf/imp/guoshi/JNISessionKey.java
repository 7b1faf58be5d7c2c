/*
 * Holds a native handle as a long, an algorithm id and an ECC cipher blob, all set once in the
 * constructor. The blob is returned by reference through SKFSessionKeyInfo.
 */
package org.welravio.skf.imp.guoshi;

import org.welravio.skf.bean.SKFEccCipherBlob;
import org.welravio.skf.bean.SKFSessionKeyInfo;

public class JNISessionKey implements SKFSessionKeyInfo {
    private final long handle;
    private final int algId;
    private final SKFEccCipherBlob ecccipherblob;

    public JNISessionKey(long handle, int algId, SKFEccCipherBlob ecccipherblob) {
        this.handle = handle;
        this.algId = algId;
        this.ecccipherblob = ecccipherblob;
    }

    public long getHandle() {
        return handle;
    }

    public int getAlgId() {
        return algId;
    }

    @Override
    public SKFEccCipherBlob getEcccipherblob() {
        return ecccipherblob;
    }
}
