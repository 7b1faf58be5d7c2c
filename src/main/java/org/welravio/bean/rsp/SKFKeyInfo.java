/*
 * Holds the key type read from a key's tag file. It stays null until set, and the setter accepts
 * any string, not only the two documented ones.
 */
package org.welravio.bean.rsp;

/**
 * JSON tag file of a key; keyType is "RED" or "BLUE", and other properties are ignored.
 */
public class SKFKeyInfo {
    private String keyType;

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }
}
