/*
 * JNA mapping of the search-result struct that the library fills on each find call. listDir reuses
 * one instance across the first and next calls and reads the name and the directory bit after
 * each.
 */
package org.welravio.hafs.ydx.cli;

import com.sun.jna.Structure;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * One search result of HAFS_FindFirstFile / HAFS_FindNextFile, packed C layout (264 bytes):
 *
 * <pre>{@code
 * typedef struct {
 *     ULONG ulFileAttributes;   // offset 0, directory bit 0x40000
 *     char  szFileName[256];    // offset 4, bare name, UTF-8, NUL-terminated
 *     ULONG ulFileSize;         // offset 260
 * } CUS_HAFS_FIND_DATA;
 * }</pre>
 *
 * The name is narrow, unlike the UTF-16 name of the GuoShi struct (520 bytes).
 */
public class CUS_HAFS_FIND_DATA extends Structure {

    public static final int MAX_FILE_NAME_LEN = 256;
    /** Attribute bit of a directory. */
    public static final int FILE_TYPE_DIR = 0x40000;

    public int ulFileAttributes;
    /**
     * JNA sizes an array field from its initialized length, so this must stay 256 bytes to keep
     * the 264-byte layout.
     */
    public byte[] szFileName = new byte[MAX_FILE_NAME_LEN];
    /**
     * Read as a Java int, so a size above 2^31-1 would appear negative.
     */
    public int ulFileSize;

    public CUS_HAFS_FIND_DATA() {
        // No padding: the native side writes exactly 4 + 256 + 4 bytes.
        super(ALIGN_NONE);
    }

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays fields out in this order, so it must match the C struct.
        return Arrays.asList("ulFileAttributes", "szFileName", "ulFileSize");
    }

    /** The name up to the first NUL (all 256 bytes when there is none), decoded as UTF-8. */
    public String getFileName() {
        int len = 0;
        while (len < szFileName.length && szFileName[len] != 0) {
            len++;
        }
        return new String(szFileName, 0, len, StandardCharsets.UTF_8);
    }

    public boolean isDirectory() {
        // Tests only the directory bit: attributes 0x40020 give true, and 0x20 gives false.
        return (ulFileAttributes & FILE_TYPE_DIR) != 0;
    }
}
