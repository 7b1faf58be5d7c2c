/*
 * Gets the plain content of an existing file. It depends on path encryption having set
 * encryptedPath and encryptedName, and on PrepareHandler having loaded fileNodeMap. The encrypted
 * bytes are kept on the node next to the plain bytes.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the encrypted content at (rootPath + encryptedPath, encryptedName) into
 * node.encryptedData and decrypts it into node.plainData. A file missing from fileNodeMap gives
 * FILE_NOT_FOUND, a failed read its HAFS status, a failed or throwing decryption
 * DECRYPTION_FAILED.
 */
public class ReadFileHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(ReadFileHandler.class);
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("ReadFileHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        HAFileSystemManage hm = pipeData.getFileDevice().getHaFileSystemManage();
        // The listing key is this directory, a backslash and the encrypted name, the same
        // full-path form that EncryptPathHandler records.
        String dir = node.getFileDirPath().getFilePath() + node.getEncryptedPath();
        // A folder request with a null encryptedName and a name absent from the listing both give
        // FILE_NOT_FOUND without any device read.
        if (node.getEncryptedName() == null || !hm.getFileNodeMap().containsKey(dir + "\\" + node.getEncryptedName())) {
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }
        BaseResult<byte[], IBaseStatus> read = hm.readFile(dir, node.getEncryptedName());
        if (!read.getResult()) {
            return BaseResult.error(read.getStatus(), read.getMsg());
        }
        // The raw bytes are set before decryption, so a decryption failure still leaves them on
        // the node.
        node.setEncryptedData(read.getData());
        try {
            BaseResult<byte[], IBaseStatus> plain = cryptoService.decryptData(read.getData(), bean);
            if (!plain.getResult() || plain.getData() == null) {
                log.error("ReadFileHandler decrypt failed: {}", plain.getStatus());
                // The crypto status is only logged; the caller always sees DECRYPTION_FAILED.
                return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
            }
            node.setPlainData(plain.getData());
        } catch (RuntimeException e) {
            log.error("ReadFileHandler decrypt failed", e);
            return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }
        return BaseResult.okData(pipeData);
    }

    private ReadFileHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new ReadFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
