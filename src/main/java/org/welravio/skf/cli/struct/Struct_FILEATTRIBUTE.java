/*
 * Plain data mapped by JNA in getFieldOrder order; with no padding the size is 32 + 4 + 4 + 4 = 44
 * bytes. A name of exactly 32 bytes leaves no room for a terminating NUL.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Packed JNA layout of a file's attributes, 44 bytes: the NUL-padded name (at most 32 bytes), size
 * and read and write rights.
 */
public class Struct_FILEATTRIBUTE extends Structure {
    public Struct_FILEATTRIBUTE() {
        super(ALIGN_NONE);
    }

    public byte[] FileName = new byte[32];
    public int FileSize;
    public int ReadRights;
    public int WriteRights;

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("FileName", "FileSize", "ReadRights", "WriteRights");
    }
}
