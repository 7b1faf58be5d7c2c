/*
 * Immutable description of a file: its name, size, and read and write rights, set once in the
 * constructor. The rights are plain ints that this class stores without interpreting or checking.
 */
package com.dranorix.skf.compositedata;

public class FileAttribute {
    private final String FileName;
    private final int FileSize;
    private final int ReadRights;
    private final int WriteRights;

    public FileAttribute(String FileName, int FileSize, int ReadRights, int WriteRights) {
        this.FileName = FileName;
        this.FileSize = FileSize;
        this.ReadRights = ReadRights;
        this.WriteRights = WriteRights;
    }

    public String getFileName() {
        return this.FileName;
    }

    public int getFileSize() {
        return this.FileSize;
    }

    public int getReadRights() {
        return this.ReadRights;
    }

    public int getWriteRights() {
        return this.WriteRights;
    }

}
