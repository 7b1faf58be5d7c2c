/*
 * Immutable major and minor byte pair that formats itself as text.
 */
package com.dranorix.skf.compositedata;

public class Version {
    private final byte major;
    private final byte minor;

    public Version(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public String getVersion() {
        // %c treats each byte as a character code, not as a number: bytes 0x31 and 0x30 give
        // "1.0", and a negative byte makes String.format throw.
        return String.format("%c.%c", this.major, this.minor);
    }

    public byte getMajor() {
        return this.major;
    }

    public byte getMinor() {
        return this.minor;
    }
}
