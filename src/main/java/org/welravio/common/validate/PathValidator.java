/*
 * One static helper that splits backslash paths into their segments.
 */
package org.welravio.common.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths use backslash separators only: a Base64 segment may hold '/'.
 */
public final class PathValidator {

    private PathValidator() {
    }

    /**
     * The non-empty segments of path, in order.
     */
    public static List<String> splitPath(String path) {
        List<String> segments = new ArrayList<>();
        // The regex is a single backslash. Leading, trailing and doubled separators leave empty
        // pieces, which are skipped: "\a\\b\" gives [a, b], and "" or "\" gives an empty list. A
        // '/' stays inside its segment.
        for (String segment : path.split("\\\\")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }
}
