/*
 * Lets a write return quickly by storing the content unencrypted and deferring the encryption, and
 * lets a read see that content before the deferred write has run. One instance is kept per
 * direction. Both derive the copy's name the same way, so a read finds what a write stored. The
 * write branch creates the plain folder when needed, overwrites or creates the copy, then queues a
 * fresh PipeData for the device's task queue.
 */
package org.welravio.pipe.impl;

import java.util.Map;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.constant.SDKConstant;
import org.welravio.constant.UKeyPermission;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.storage.queue.PersistentTaskHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plain copy of a file: its content stored unencrypted in the flat folder SDKConstant.PLAIN_DIR,
 * named by the digest of the file's plain full path (getFileSignPath on rootPath, plainPath,
 * plainName). PIPE_WRITE_PLAIN stores (or replaces) the copy and queues the file's encryption on
 * the file device's PersistentTaskHandler queue; WriteFileHandler removes the copy once the file
 * is written encrypted. PIPE_READ_PLAIN returns the copy, or a success with null data when there
 * is none, so that the caller reads the encrypted file instead.
 */
public class PlainFileHandler implements NodeHandler {
    private static final Logger log = LoggerFactory.getLogger(PlainFileHandler.class);
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
    /**
     * Fixed per instance: PIPE_READ_PLAIN selects the read branch, and any other value takes the
     * write branch.
     */
    private final PipeConstant type;

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("PlainFileHandler {} handle start", type);
        DeviceWrap fileDevice = pipeData.getFileDevice();
        FileNodeV2 node = pipeData.getNode();
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        String rootPath = node.getFileDirPath().getFilePath();
        // The copy name is derived from the root, plain path, plain name and the active bean, so a
        // read and a write of one file under the same keys meet at the same copy.
        BaseResult<String, IBaseStatus> nameResult = cryptoService.getFileSignPath(rootPath, node.getPlainPath(), node.getPlainName(), bean);
        if (!nameResult.getResult()) {
            // Only the status is passed on; the message of the failed result is dropped.
            return BaseResult.error(nameResult.getStatus());
        }
        String copyName = nameResult.getData();
        String fullPath = SDKConstant.PLAIN_DIR + "\\" + copyName;
        HAFileSystemManage hm = fileDevice.getHaFileSystemManage();
        Map<String, HAFSNode> fileNodeMap = hm.getFileNodeMap();

        if (type == PipeConstant.PIPE_READ_PLAIN) {
            // A null fileNodeMap also counts as having no copy.
            if (fileNodeMap == null || !fileNodeMap.containsKey(fullPath)) {
                // ok() carries no PipeData, and node.plainData is left as it was, which is how the
                // caller tells that no copy exists.
                return BaseResult.ok();
            }
            BaseResult<byte[], IBaseStatus> read = hm.readFile(SDKConstant.PLAIN_DIR, copyName);
            if (!read.getResult()) {
                log.error("PlainFileHandler read plain copy failed: {}, {}, status:{}", node.getPlainPath(), node.getPlainName(), read.getStatus());
                return BaseResult.error(read.getStatus());
            }
            node.setPlainData(read.getData());
            return BaseResult.okData(pipeData);
        }

        byte[] plainData = node.getPlainData();
        // A write needs content: an empty array is accepted, while null gives PARAM_ERROR.
        if (plainData == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // The flat folder is made on demand before a copy is written into it.
        BaseResult mkdirs = CreateDirHandler.mkdirs(hm, SDKConstant.PLAIN_DIR);
        if (!mkdirs.getResult()) {
            return BaseResult.error(mkdirs.getStatus());
        }
        BaseResult written;
        // An existing copy is overwritten in place, so repeated writes keep only the latest
        // content in the copy, while each write still queues its own task.
        if (hm.getFileNodeMap().containsKey(fullPath)) {
            written = hm.writeFile(SDKConstant.PLAIN_DIR, copyName, plainData, false);
        } else {
            written = hm.createAndWriteFile(SDKConstant.PLAIN_DIR, copyName, plainData, false);
            if (!written.getResult()) {
                // createAndWriteFile registers the node before the device call: take it back.
                hm.getFileNodeMap().remove(fullPath);
                // Both the path entry and the parent's child link are undone, so a later write
                // takes the create branch again.
                hm.getFileNodeMap().get(SDKConstant.PLAIN_DIR).removeChild(copyName);
            }
        }
        if (!written.getResult()) {
            log.error("PlainFileHandler write plain copy failed: {}, {}, status:{}", node.getPlainPath(), node.getPlainName(), written.getStatus());
            return BaseResult.error(written.getStatus());
        }

        // The encryption runs later, on a request of its own that carries the content.
        PipeData task = new PipeData();
        // The task gets a new node holding only the plain path, name and content; the file type is
        // copied so that its own pipeline can map it to the root again.
        task.setDeviceName(pipeData.getDeviceName());
        task.setFileType(pipeData.getFileType());
        // The queued run always asks for WRITE permission, whatever permission the original
        // request carried.
        task.setPermission(UKeyPermission.WRITE);
        task.setFileDevice(fileDevice);
        task.setActiveDevice(pipeData.getActiveDevice());
        task.setActiveCryptedBean(bean);
        FileNodeV2 taskNode = new FileNodeV2();
        taskNode.setPlainPath(node.getPlainPath());
        taskNode.setPlainName(node.getPlainName());
        taskNode.setPlainData(plainData);
        task.setNode(taskNode);
        // The queue is keyed by the file device's serial number. Success is returned as soon as
        // the task is queued, before any encryption has happened.
        PersistentTaskHandler.addTask(fileDevice.getSerialNumber(), task);
        return BaseResult.okData(pipeData);
    }

    private PlainFileHandler(PipeConstant type) {
        this.type = type;
    }

    /**
     * Holder class: each instance is created on first use, exactly once, by class initialization.
     */
    private static class InnerInstance {
        private static final NodeHandler writePlain = new PlainFileHandler(PipeConstant.PIPE_WRITE_PLAIN);
        private static final NodeHandler readPlain = new PlainFileHandler(PipeConstant.PIPE_READ_PLAIN);
    }

    /**
     * Any type other than PIPE_WRITE_PLAIN and PIPE_READ_PLAIN throws IllegalArgumentException.
     */
    public static NodeHandler getInstance(PipeConstant type) {
        switch (type) {
            case PIPE_WRITE_PLAIN:
                return InnerInstance.writePlain;
            case PIPE_READ_PLAIN:
                return InnerInstance.readPlain;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
