/*
 * Mutable carrier for one node that each handler of a pipeline reads and fills in turn. Plain
 * pipelines work on the plain fields. Encrypted-store pipelines derive or receive encryptedPath
 * and encryptedName, then attach the content, the signature data and the writer info. No field is
 * checked or defaulted here, so every handler relies on earlier steps or the caller having set
 * what it reads.
 */
package org.welravio.pipe;

import java.util.List;

import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.storage.UKeyFileDirPath;

/**
 * A file or folder as a pipeline works on it: plainPath ("\" or "\a\b") and plainName under the
 * file type's root, their encrypted forms on the HAFS (encryptedPath "" or "\E1\E2",
 * encryptedName null for a folder), the content, and its signature file with the writer info.
 */
public class FileNodeV2 {
    private String plainPath;
    private String plainName;
    private byte[] plainData;
    /**
     * Supplies the type root through getFilePath. Handlers prefix it to encryptedPath to build
     * file-map keys, e.g. root + "\E1" + "\" + encryptedName.
     */
    private UKeyFileDirPath fileDirPath;
    private String encryptedPath;
    /**
     * A null value is what CheckExistHandler and DecryptPathHandler take as a folder request. The
     * directory flag below is not consulted there, so the two must agree.
     */
    private String encryptedName;
    private byte[] encryptedData;
    /**
     * Child nodes for a folder; the handlers here never read it, so it is filled and read only by
     * the callers that need it.
     */
    private List<FileNodeV2> childNodes;
    private boolean directory;
    /**
     * Writer info kept with the node's signature file, next to signFileData.
     */
    private UKeyFileWriterInfoV3 uKeyFileWriterInfo;
    private byte[] signFileData;
    private byte[] fileInfoData;

    public String getPlainPath() {
        return plainPath;
    }

    public void setPlainPath(String plainPath) {
        this.plainPath = plainPath;
    }

    public String getPlainName() {
        return plainName;
    }

    public void setPlainName(String plainName) {
        this.plainName = plainName;
    }

    public byte[] getPlainData() {
        return plainData;
    }

    public void setPlainData(byte[] plainData) {
        this.plainData = plainData;
    }

    public UKeyFileDirPath getFileDirPath() {
        return fileDirPath;
    }

    public void setFileDirPath(UKeyFileDirPath fileDirPath) {
        this.fileDirPath = fileDirPath;
    }

    public String getEncryptedPath() {
        return encryptedPath;
    }

    public void setEncryptedPath(String encryptedPath) {
        this.encryptedPath = encryptedPath;
    }

    public String getEncryptedName() {
        return encryptedName;
    }

    public void setEncryptedName(String encryptedName) {
        this.encryptedName = encryptedName;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public List<FileNodeV2> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<FileNodeV2> childNodes) {
        this.childNodes = childNodes;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public UKeyFileWriterInfoV3 getuKeyFileWriterInfo() {
        return uKeyFileWriterInfo;
    }

    public void setuKeyFileWriterInfo(UKeyFileWriterInfoV3 uKeyFileWriterInfo) {
        this.uKeyFileWriterInfo = uKeyFileWriterInfo;
    }

    public byte[] getSignFileData() {
        return signFileData;
    }

    public void setSignFileData(byte[] signFileData) {
        this.signFileData = signFileData;
    }

    public byte[] getFileInfoData() {
        return fileInfoData;
    }

    public void setFileInfoData(byte[] fileInfoData) {
        this.fileInfoData = fileInfoData;
    }
}
