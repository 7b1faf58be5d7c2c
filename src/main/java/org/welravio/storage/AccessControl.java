/*
 * A process-wide map from serial number to role drives every file permission decision. Because the
 * map is a ConcurrentHashMap, bind and permit can run on different threads without extra locking.
 */
package org.welravio.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welravio.constant.UKeyPermission;
import org.welravio.constant.UKeyStatEnum;

/**
 * Role of each known key, by serial number. Bound whenever a key's role is (re)computed; the file
 * permission checks read it.
 */
public final class AccessControl {

    /**
     * No code in this class removes entries, so a serial number keeps the last role bound to it
     * until the process ends.
     */
    private static final Map<String, UKeyStatEnum> ROLES = new ConcurrentHashMap<>();

    private AccessControl() {
    }

    /**
     * Binds the role to the serial number, replacing an earlier one. Null arguments are ignored.
     */
    public static void bind(String serialNumber, UKeyStatEnum role) {
        // ConcurrentHashMap refuses null keys and values and would throw NullPointerException
        // here, so both are checked first.
        if (serialNumber == null || role == null) {
            return;
        }
        ROLES.put(serialNumber, role);
    }

    /**
     * Whether the key with this serial number may access files as asked: READ for the blue roles
     * KEY_BLUE_INITED, KEY_BLUE_REVIEW_INITED and KEY_BLUE_RECORD_REVIEW_INITED, WRITE for the
     * recorder roles KEY_BLUE_INITED and KEY_BLUE_RECORD_REVIEW_INITED. Red keys, unbound serial
     * numbers and null arguments are refused.
     */
    public static boolean permit(String serialNumber, UKeyPermission permission) {
        // The null check comes before get because ConcurrentHashMap.get(null) throws instead of
        // returning null.
        UKeyStatEnum role = serialNumber == null ? null : ROLES.get(serialNumber);
        if (role == null || permission == null) {
            return false;
        }
        // KEY_BLUE_REVIEW_INITED is left out of this flag, so such a key passes READ but fails
        // WRITE.
        boolean recorder = role == UKeyStatEnum.KEY_BLUE_INITED || role == UKeyStatEnum.KEY_BLUE_RECORD_REVIEW_INITED;
        switch (permission) {
            case READ:
                return recorder || role == UKeyStatEnum.KEY_BLUE_REVIEW_INITED;
            case WRITE:
                return recorder;
            default:
                // Any permission constant other than READ or WRITE is refused.
                return false;
        }
    }
}
