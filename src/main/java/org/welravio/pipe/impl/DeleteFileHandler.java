/*
 * Removes one file's stored forms from the file device's HAFS, then forgets its name mappings, and
 * returns the same PipeData on success. The node must already carry encryptedPath and
 * encryptedName, so path encryption has to run before this handler. The signature name, plain-copy
 * deletion, conditional deletion and plain full path all come from shared WriteFileHandler
 * helpers, so writing and deleting agree on every location.
 */
package org.welravio.pipe.impl;

import java.util.Map;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKConstant;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes a file: its plain copy first (if any), then the encrypted file, then its signature file
 * (if any); the first HAFS failure stops with its status. Drops the file from the root's
 * cryptedMatchMap.
 */
public class DeleteFileHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(DeleteFileHandler.class);

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("DeleteFileHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        HAFileSystemManage hm = pipeData.getFileDevice().getHaFileSystemManage();
        String rootPath = node.getFileDirPath().getFilePath();
        String dir = rootPath + node.getEncryptedPath();

        // The signature file name is worked out before anything is deleted, so if it fails, all
        // three files stay in place.
        BaseResult<String, IBaseStatus> signName = WriteFileHandler.signName(node, bean);
        if (!signName.getResult()) {
            return BaseResult.error(signName.getStatus(), signName.getMsg());
        }
        // Each later step runs only while the one before it succeeded, so deleted holds the first
        // failing result; files removed before that failure stay removed.
        BaseResult deleted = WriteFileHandler.deletePlainCopy(hm, node, bean);
        if (deleted.getResult()) {
            deleted = hm.deleteFile(dir, node.getEncryptedName());
        }
        if (deleted.getResult()) {
            deleted = WriteFileHandler.deleteIfPresent(hm, SDKConstant.SIGN_DIR, signName.getData());
        }
        if (!deleted.getResult()) {
            return BaseResult.error(deleted.getStatus(), deleted.getMsg());
        }

        // Only this root's cache is cleaned; a root with no cache yet has no entries to drop.
        HAFSCache cache = hm.getCacheMap().get(rootPath);
        if (cache != null && cache.getCryptedMatchMap() != null) {
            Map<String, String> matchMap = cache.getCryptedMatchMap();
            if (node.getPlainName() != null) {
                matchMap.remove(WriteFileHandler.plainFullPath(node));
            }
            // Keys of cryptedMatchMap are plain full paths and its values are encrypted full
            // paths, as EncryptPathHandler stores them. Removing by value drops every plain key
            // that maps to this encrypted file, while folder entries stay.
            String fileKey = dir + "\\" + node.getEncryptedName();
            matchMap.values().removeIf(fileKey::equals);
        }
        return BaseResult.okData(pipeData);
    }

    private DeleteFileHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new DeleteFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
