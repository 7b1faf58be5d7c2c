/*
 * Stores one file node in encrypted form with its signature file and removes any plain copy of it.
 * handle runs strictly in order: encrypt with the request's active key bean, write the ciphertext,
 * derive the signature name from the encrypted location, make sure the signature folder exists,
 * write signFileData, then delete the plain copy. Each step returns its own status on failure, and
 * files written by earlier steps stay in place. The static helpers build fileNodeMap keys in the
 * same dir + \ + name form as the writes here, so lookups match them.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKConstant;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the plain data and writes it at (rootPath + encryptedPath, encryptedName), replacing
 * the file when it exists. Then writes node.signFileData as the file's signature file in
 * SDKConstant.SIGN_DIR, and deletes the file's plain copy in SDKConstant.PLAIN_DIR so that reads
 * do not return stale plain data. Any failure stops with the cryptor or HAFS status.
 * Also holds the path helpers the other file handlers share.
 */
public class WriteFileHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(WriteFileHandler.class);
    /**
     * One crypto service is shared by handle and all the static helpers.
     */
    private static final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("WriteFileHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        HAFileSystemManage hm = pipeData.getFileDevice().getHaFileSystemManage();
        // A node without plain data is encrypted as zero bytes, so an empty file is still stored
        // and signed.
        byte[] plainData = node.getPlainData() == null ? new byte[0] : node.getPlainData();

        BaseResult<byte[], IBaseStatus> encrypted = cryptoService.encryptData(plainData, bean);
        if (!encrypted.getResult()) {
            return BaseResult.error(encrypted.getStatus(), encrypted.getMsg());
        }
        // The ciphertext is kept on the node, so the caller can still see it through the returned
        // request.
        node.setEncryptedData(encrypted.getData());
        // encryptedPath is appended to the root's filePath as it is, with no separator added;
        // signName uses the same pair.
        String dir = node.getFileDirPath().getFilePath() + node.getEncryptedPath();
        BaseResult written = write(hm, dir, node.getEncryptedName(), node.getEncryptedData());
        if (!written.getResult()) {
            return BaseResult.error(written.getStatus(), written.getMsg());
        }

        BaseResult<String, IBaseStatus> signName = signName(node, bean);
        if (!signName.getResult()) {
            return BaseResult.error(signName.getStatus(), signName.getMsg());
        }
        // The signature folder must exist first, because the write below may create the signature
        // file inside it.
        BaseResult mkdirs = CreateDirHandler.mkdirs(hm, SDKConstant.SIGN_DIR);
        if (!mkdirs.getResult()) {
            return BaseResult.error(mkdirs.getStatus(), mkdirs.getMsg());
        }
        // The signature file follows the same replace-or-create rule as the encrypted file.
        written = write(hm, SDKConstant.SIGN_DIR, signName.getData(), node.getSignFileData());
        if (!written.getResult()) {
            return BaseResult.error(written.getStatus(), written.getMsg());
        }

        BaseResult deleted = deletePlainCopy(hm, node, bean);
        if (!deleted.getResult()) {
            return BaseResult.error(deleted.getStatus(), deleted.getMsg());
        }
        return BaseResult.okData(pipeData);
    }

    /** Replaces the file (dir, name) when fileNodeMap knows it, else creates it. */
    private static BaseResult write(HAFileSystemManage hm, String dir, String name, byte[] data) {
        // A key present in fileNodeMap means the file exists and is overwritten; otherwise it is
        // created.
        if (hm.getFileNodeMap().containsKey(dir + "\\" + name)) {
            return hm.writeFile(dir, name, data, false);
        }
        return hm.createAndWriteFile(dir, name, data, false);
    }

    /** Name of the node's signature file in SDKConstant.SIGN_DIR. */
    static BaseResult<String, IBaseStatus> signName(FileNodeV2 node, CryptedHandleBean bean) {
        return cryptoService.getFileSignPath(node.getFileDirPath().getFilePath(), node.getEncryptedPath(),
                node.getEncryptedName(), bean);
    }

    /** Plain full path of a file node, "\root\p1\name" (the root's cryptedMatchMap key). */
    static String plainFullPath(FileNodeV2 node) {
        String plainPath = node.getPlainPath() == null ? "" : node.getPlainPath();
        // Runs of backslashes collapse to one. Example: root \r, plainPath \a and name x give
        // \r\\a\x, which becomes \r\a\x. A plainPath of \ or null gives \r\x.
        return (node.getFileDirPath().getFilePath() + "\\" + plainPath + "\\" + node.getPlainName())
                .replaceAll("\\\\+", "\\\\");
    }

    /** Deletes (dir, name) when fileNodeMap knows it; ok otherwise. */
    static BaseResult deleteIfPresent(HAFileSystemManage hm, String dir, String name) {
        // A missing file is not an error, so repeating a delete does not fail.
        if (!hm.getFileNodeMap().containsKey(dir + "\\" + name)) {
            return BaseResult.ok();
        }
        return hm.deleteFile(dir, name);
    }

    /** Deletes the node's plain copy in SDKConstant.PLAIN_DIR if it has one (needs plainName). */
    static BaseResult deletePlainCopy(HAFileSystemManage hm, FileNodeV2 node, CryptedHandleBean bean) {
        // Without a plainName no plain copy name can be derived, so this counts as nothing to
        // delete.
        if (node.getPlainName() == null || node.getPlainName().isEmpty()) {
            return BaseResult.ok();
        }
        // A null plainPath becomes an empty string, the same default plainFullPath uses.
        String plainPath = node.getPlainPath() == null ? "" : node.getPlainPath();
        return deletePlainCopy(hm, node.getFileDirPath().getFilePath(), plainPath, node.getPlainName(), bean);
    }

    /** Deletes the plain copy of (rootPath, plainPath, plainName) if there is one. */
    static BaseResult deletePlainCopy(HAFileSystemManage hm, String rootPath, String plainPath, String plainName,
                                      CryptedHandleBean bean) {
        // The plain copy's name comes from getFileSignPath applied to the plain path and name,
        // where signName applies it to the encrypted ones.
        BaseResult<String, IBaseStatus> name = cryptoService.getFileSignPath(rootPath, plainPath, plainName, bean);
        if (!name.getResult()) {
            // A failed name lookup is returned unchanged, with its own status.
            return name;
        }
        return deleteIfPresent(hm, SDKConstant.PLAIN_DIR, name.getData());
    }

    private WriteFileHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new WriteFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
