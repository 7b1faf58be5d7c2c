/*
 * Only dirPath can change, through its setter, while fileName and data are fixed by the
 * constructor; data is kept by reference and returned uncopied.
 */
package org.welravio.bean.req;

/**
 * One file to import: directory relative to the target path, file name and plain data.
 */
public class InputFileReq {
    private String dirPath;
    private String fileName;
    private byte[] data;

    public InputFileReq(String dirPath, String fileName, byte[] data) {
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.data = data;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}
