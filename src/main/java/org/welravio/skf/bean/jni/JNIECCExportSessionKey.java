/*
 * Pairs an ECC cipher blob with a native session-key handle held as a long, both in final fields.
 * getEcccipherblob and getEccCipher return the same stored blob reference, so changes through one
 * are seen through the other.
 */
package org.welravio.skf.bean.jni;

import org.welravio.skf.bean.SKFEccCipherBlob;
import org.welravio.skf.bean.SKFSessionKeyInfo;

public class JNIECCExportSessionKey  implements SKFSessionKeyInfo {
    private final SKFEccCipherBlob eccCipher;
    private final long hSessionKey;

    public JNIECCExportSessionKey(SKFEccCipherBlob eccCipher, long hSessionKey) {
        this.eccCipher = eccCipher;
        this.hSessionKey = hSessionKey;
    }

    @Override
    public SKFEccCipherBlob getEcccipherblob() {
        return eccCipher;
    }

    public long gethSessionKey() {
        return hSessionKey;
    }

    public SKFEccCipherBlob getEccCipher() {
        return eccCipher;
    }
}
