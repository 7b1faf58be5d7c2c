package org.welravio.hafs.guoshi;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * {@code HAFS_FIND_DATA} 對應於 C 結構:
 *
 * <pre>{@code
 * typedef struct
 * {
 * 	ULONG ulFileAttributes;	 			// 文件属性:目录/文件
 * 	WCHAR szFullFileName[MAX_FILE_NAME_LEN]; 	// 文件名
 * 	ULONG ulFileSize;	   			// 文件大小
 * } HAFS_FIND_DATA;
 * }</pre>
 *
 * JNA 映射:
 * - ULONG -> int  (4 bytes)
 * - WCHAR[MAX_FILE_NAME_LEN] -> short[MAX_FILE_NAME_LEN]  (2 bytes each)
 */
public class Struct_HAFS_FIND_DATA extends Structure {

    /** MAX_FILE_NAME_LEN */
    public static final int MAX_FILE_NAME_LEN = 256;

    /**
     * ULONG ulFileAttributes;
     * 文件属性:目录/文件
     */
    public int ulFileAttributes;

    /**
     * WCHAR szFullFileName[MAX_FILE_NAME_LEN];
     * 文件名 (宽字符数组, UTF-16)
     */
    public short[] szFullFileName = new short[MAX_FILE_NAME_LEN];

    /**
     * ULONG ulFileSize;
     * 文件大小
     */
    public int ulFileSize;

    /**
     * Alignment 1 packs the fields with no padding, so the native side gets the 4+512+4 = 520 byte
     * layout with no gaps.
     */
    public Struct_HAFS_FIND_DATA() {
        // 1 = ALIGN_NONE: 無填充對齊
        super(ALIGN_NONE);
    }

    @Override
    protected List<String> getFieldOrder() {
        // JNA lays the fields out in memory in exactly this order. It must match the C
        // declaration, or the name and size are read from the wrong offsets.
        return Arrays.asList("ulFileAttributes", "szFullFileName", "ulFileSize");
    }

    /** 取得 szFullFileName 轉為 Java 字串 */
    public String getFileName() {
        StringBuilder sb = new StringBuilder();
        for (short c : szFullFileName) {
        	// Stops at the first NUL. A name that fills all 256 units with no terminator is read
        	// in full.
        	if(c==0) break;
            // The mask makes the value non-negative before the cast, e.g. short -1 becomes 0xFFFF.
            sb.append((char) (c & 0xFFFF));
        }
        return sb.toString();
    }


}
