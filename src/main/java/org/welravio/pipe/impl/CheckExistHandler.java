/*
 * Answers whether the request's node is present in the file device's in-memory file map, one
 * singleton per mode. It builds the map key from the type root, the encrypted folder path and, for
 * a file, the encrypted name. Only the map is consulted, never the device, so the result is only
 * as current as the map that other handlers keep up to date.
 */
package org.welravio.pipe.impl;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks the node up in the file device's file map: the folder rootPath + encryptedPath when
 * encryptedName is null, else the file in it. One shared instance per mode. CHECK never fails and
 * answers through the status of its successful result (FILE_DIR_HAVE_EXIST, FILE_HAVE_EXIST or
 * null); NEED_* fail when the node is missing (or of the other kind), NOT_* when anything already
 * holds that path.
 */
public class CheckExistHandler implements NodeHandler {
    private static final Logger log = LoggerFactory.getLogger(CheckExistHandler.class);

    public enum Mode { CHECK, NEED_FILE, NEED_DIR, NOT_FILE, NOT_DIR }

    private final Mode mode;

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("CheckExistHandler handle start, mode {}", mode);
        FileNodeV2 node = pipeData.getNode();
        // A null encryptedName makes this a folder request; FileNodeV2's directory flag is not
        // consulted.
        boolean folder = node.getEncryptedName() == null;
        // Example: root R with encryptedPath "\E1" and name "N" gives R + "\E1\N". A folder
        // request at the root has an empty encryptedPath, so the key is the root path alone.
        String path = node.getFileDirPath().getFilePath() + node.getEncryptedPath();
        if (!folder) {
            path = path + "\\" + node.getEncryptedName();
        }
        HAFSNode found = pipeData.getFileDevice().getHaFileSystemManage().getFileNodeMap().get(path);
        // A folder request is answered by a folder, a file request by a file.
        boolean exists = found != null && found.isDirectory() == folder;
        switch (mode) {
            case CHECK:
                // A node of the other kind at the path counts as absent here, so the result still
                // succeeds but with a null status.
                IBaseStatus status = !exists ? null
                        : folder ? SDKStatusImp.FILE_DIR_HAVE_EXIST : SDKStatusImp.FILE_HAVE_EXIST;
                return new BaseResult<>(pipeData, Boolean.TRUE, status);
            case NEED_FILE:
                return exists ? BaseResult.okData(pipeData) : BaseResult.error(SDKStatusImp.FILE_NOT_FOUND);
            case NEED_DIR:
                return exists ? BaseResult.okData(pipeData) : BaseResult.error(SDKStatusImp.FILE_DIR_NOT_FOUND);
            case NOT_FILE:
                // The NOT_* modes test found rather than exists, so a folder blocks a new file at
                // the same path and a file blocks a new folder.
                return found == null ? BaseResult.okData(pipeData) : BaseResult.error(SDKStatusImp.FILE_HAVE_GEN);
            case NOT_DIR:
                return found == null ? BaseResult.okData(pipeData) : BaseResult.error(SDKStatusImp.FILE_DIR_HAVE_GEN);
            default:
                throw new IllegalStateException("Invalid mode: " + mode);
        }
    }

    private CheckExistHandler(Mode mode) {
        this.mode = mode;
    }

    /**
     * Holder class: the instances are created on the first getInstance call.
     */
    private static class InnerInstance {
        /**
         * Indexed by ordinal, so a new Mode gets its instance without a change here, and each mode
         * always maps to the same shared object.
         */
        private static final NodeHandler[] instances = new NodeHandler[Mode.values().length];

        static {
            for (Mode mode : Mode.values()) {
                instances[mode.ordinal()] = new CheckExistHandler(mode);
            }
        }
    }

    public static NodeHandler getInstance(Mode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("Invalid mode: null");
        }
        return InnerInstance.instances[mode.ordinal()];
    }
}
