/*
 * Maps an algorithm id to its digest length, for code that sizes hash buffers.
 */
package org.welravio.skf;

import com.dranorix.skf.constant.AlgorithmID;

/**
 * Facts about the SGD algorithm ids of AlgorithmID.
 */
public class SGDTag {

    private SGDTag() {
    }

    /**
     * Digest length in bytes, or 0 for an id that is not a known hash.
     */
    public static int getHashLen(long algId) {
        // SM3 and SHA-256 both give 256-bit digests; SHA-1 gives 160-bit.
        if (algId == AlgorithmID.SGD_SM3 || algId == AlgorithmID.SGD_SHA256) {
            return 32;
        }
        if (algId == AlgorithmID.SGD_SHA1) {
            return 20;
        }
        return 0;
    }
}
