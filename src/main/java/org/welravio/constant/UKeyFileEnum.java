/*
 * Maps each key file to the name getFileName returns; only the two HAFS names carry an extension,
 * and a changed string points to a different file on the key.
 */
package org.welravio.constant;

/**
 * Files a key holds: HAFS_* in the root of its hidden file area, SKF_* in its applications.
 */
public enum UKeyFileEnum {
    HAFS_UKEY_MAIN_ALL_KEY_FILE("MAIN_ALL_KEY.p7"),
    HAFS_UKEY_MAIN_REVIEW_KEY_FILE("MAIN_REVIEW_KEY.p7"),
    SKF_UKEY_OWN_FILE("UKEY_OWNER"),
    SKF_UKEY_TAG_FILE("UKEY_TAG"),
    SKF_ADMIN_REVIEW_FILE("ADMIN_REVIEW"),
    SKF_UKEY_CERT_FILE("ADMIN_CERT"),
    SKF_UKEY_REVIEW_CERT_FILE("REVIEW_CERT");

    private final String fileName;

    UKeyFileEnum(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
