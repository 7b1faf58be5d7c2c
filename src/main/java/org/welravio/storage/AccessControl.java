package org.welravio.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welravio.constant.UKeyStatEnum;

/**
 * Role of each known key, by serial number. Bound whenever a key's role is (re)computed; the file
 * permission checks read it.
 */
public final class AccessControl {

    private static final Map<String, UKeyStatEnum> ROLES = new ConcurrentHashMap<>();

    private AccessControl() {
    }

    /**
     * Binds the role to the serial number, replacing an earlier one. Null arguments are ignored.
     */
    public static void bind(String serialNumber, UKeyStatEnum role) {
        if (serialNumber == null || role == null) {
            return;
        }
        ROLES.put(serialNumber, role);
    }
}
