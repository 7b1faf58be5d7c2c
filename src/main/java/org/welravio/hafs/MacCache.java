/*
 * One ConcurrentHashMap from encrypted name to plain name, usable from several threads without
 * outside locking.
 */
package org.welravio.hafs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain names and their encrypted (Base64) names. A name is encrypted with a fixed salt, so the
 * same plain name always gives the same encrypted one.
 */
public class MacCache {
    private final Map<String, String> plainByEncrypted = new ConcurrentHashMap<>();

    /**
     * The plain name of an encrypted one, or null when it is not known yet.
     */
    public String getKeyByValue(String encryptedName) {
        return plainByEncrypted.get(encryptedName);
    }

    /**
     * Stored reversed, keyed by encryptedName. ConcurrentHashMap throws NullPointerException for a
     * null name, and a later plain name with the same encrypted name replaces the first.
     */
    public void put(String plainName, String encryptedName) {
        plainByEncrypted.put(encryptedName, plainName);
    }
}
