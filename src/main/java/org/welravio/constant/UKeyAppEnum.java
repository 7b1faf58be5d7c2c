/*
 * Each constant carries a fixed string that getValue returns; the application names and the PIN
 * are compiled in.
 */
package org.welravio.constant;

/**
 * Applications on a key, and the fixed PIN of its hidden file area. APP2 is the working
 * application whose container holds the user's certificates; APP3 the admin application.
 */
public enum UKeyAppEnum {
    APP2_NAME("JITAPPLICATION_SM2"),
    APP3_NAME("ADMINAPPLICATION_SM2"),
    HAFS_PIN("HAFS_USER_PIN");

    private final String value;

    UKeyAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
