/*
 * Maps each file type to its root directory on HAFS; the storage service's writeKeyFiles reads
 * getFilePath to create any of these roots that the tree lacks.
 */
package org.welravio.storage;

/**
 * Root directory on HAFS of each file type. The constant name is the API's fileType; the root is
 * plain (not encrypted), starts with a backslash and has none at the end.
 */
public enum UKeyFileDirPath {
    /** Encrypted records. */
    RECORD("\\record"),
    /** Audit data (reportReviewData), encrypted with the review key every red key can reach. */
    REVIEW("\\need-review");

    private final String filePath;

    UKeyFileDirPath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
