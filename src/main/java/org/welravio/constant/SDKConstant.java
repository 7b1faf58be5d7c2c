package org.welravio.constant;

/**
 * SDK-wide limits.
 */
public class SDKConstant {

    /**
     * A directory path with this many segments or more is refused: each encrypted segment is
     * Base64 of 16 bytes or more, and the whole path must stay within the HAFS name length.
     */
    public static final int PATH_LIMIT = 8;

    private SDKConstant() {
    }
}
