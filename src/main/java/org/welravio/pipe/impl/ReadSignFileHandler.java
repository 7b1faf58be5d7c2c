/*
 * Loads what SignFileHandler produced for a file back into the node, so that a later step can
 * check it against the content. The signature file name comes from WriteFileHandler.signName, the
 * same helper used when writing and deleting, so all three agree on where the file lives. Nothing
 * is verified here; the P7 is only read and parsed.
 */
package org.welravio.pipe.impl;

import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.constant.SDKConstant;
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
 * Reads the file's signature file from SDKConstant.SIGN_DIR into node.signFileData, parses the P7
 * and fills node.fileInfoData (its custom data) and node.uKeyFileWriterInfo. A missing signature
 * file gives FILE_NOT_FOUND; read and parse failures pass their status through; writer info that
 * does not deserialize gives PARAM_ERROR.
 */
public class ReadSignFileHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(ReadSignFileHandler.class);
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("ReadSignFileHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        HAFileSystemManage hm = pipeData.getFileDevice().getHaFileSystemManage();
        // If the name cannot be derived, the pipeline stops with that status and message.
        BaseResult<String, IBaseStatus> signName = WriteFileHandler.signName(node, pipeData.getActiveCryptedBean());
        if (!signName.getResult()) {
            return BaseResult.error(signName.getStatus(), signName.getMsg());
        }
        // The listing is checked first, so a missing signature gives FILE_NOT_FOUND without a
        // device read.
        if (!hm.getFileNodeMap().containsKey(SDKConstant.SIGN_DIR + "\\" + signName.getData())) {
            return BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
        }
        BaseResult<byte[], IBaseStatus> read = hm.readFile(SDKConstant.SIGN_DIR, signName.getData());
        if (!read.getResult()) {
            return BaseResult.error(read.getStatus(), read.getMsg());
        }
        // The raw P7 bytes stay on the node even if parsing below fails.
        node.setSignFileData(read.getData());
        BaseResult<PKCS7ParsedSignData, IBaseStatus> parsed = cryptoService.parseSignedDataP7(read.getData());
        if (!parsed.getResult()) {
            return BaseResult.error(parsed.getStatus(), parsed.getMsg());
        }
        // The custom data is the serialized writer info that SignFileHandler embedded. It is kept
        // as bytes and also turned back into the writer info object.
        node.setFileInfoData(parsed.getData().getCustomData());
        try {
            node.setuKeyFileWriterInfo(UKeyFileWriterInfoV3.deserialize(node.getFileInfoData()));
        } catch (RuntimeException e) {
            log.error("ReadSignFileHandler writer info does not deserialize", e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        return BaseResult.okData(pipeData);
    }

    private ReadSignFileHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new ReadSignFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
