/*
 * File attribute holder. Its name buffer is sized at construction from the static, non-final
 * MAX_FILE_NAME_LEN, which is 32 bytes.
 */
package org.welravio.skf.bean;

public class SKFFileAttributeInfo {
    static public int MAX_FILE_NAME_LEN = 32;
    public byte[] FileName = new byte[MAX_FILE_NAME_LEN];
    public int FileSize;
    public int ReadRights;
    public int WriteRights;
}
