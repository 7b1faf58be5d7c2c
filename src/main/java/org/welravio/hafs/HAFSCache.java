/*
 * Three lookup maps for one root, each set separately and null until set: cryptedMatchMap for
 * whole paths, and cryptedCache and revertCryptedCache for single segments in opposite directions.
 */
package org.welravio.hafs;

import java.util.Map;

/**
 * The decrypted view of one storage root: decrypted full path to encrypted full path, plain name
 * segment to encrypted segment, and encrypted segment back to plain.
 */
public class HAFSCache {
    private Map<String, String> cryptedMatchMap;
    /**
     * The setters replace each segment map on its own, so the two stay inverses of each other only
     * if the caller sets both.
     */
    private Map<String, String> cryptedCache;
    private Map<String, String> revertCryptedCache;

    public Map<String, String> getCryptedMatchMap() {
        return cryptedMatchMap;
    }

    public void setCryptedMatchMap(Map<String, String> cryptedMatchMap) {
        this.cryptedMatchMap = cryptedMatchMap;
    }

    public Map<String, String> getCryptedCache() {
        return cryptedCache;
    }

    public void setCryptedCache(Map<String, String> cryptedCache) {
        this.cryptedCache = cryptedCache;
    }

    public Map<String, String> getRevertCryptedCache() {
        return revertCryptedCache;
    }

    public void setRevertCryptedCache(Map<String, String> revertCryptedCache) {
        this.revertCryptedCache = revertCryptedCache;
    }
}
