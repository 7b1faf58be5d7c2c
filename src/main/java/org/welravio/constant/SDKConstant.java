/*
 * Holds constants only; the private constructor stops instantiation.
 */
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

    /**
     * HAFS folders outside every file type's root: the signature file of each encrypted file, and
     * the plain copies written by writePlainFile until they are encrypted. Both are flat, their
     * names a digest of the file's path.
     */
    public static final String SIGN_DIR = "\\sign";
    /**
     * Starts with a backslash like other HAFS full paths, so it can be passed straight as a
     * directory path; normalizePath leaves it unchanged.
     */
    public static final String PLAIN_DIR = "\\plain";

    private SDKConstant() {
    }
}
