/*
 * Makes sure the node's encrypted folder chain exists on the file device and in the file map. The
 * handler computes rootPath + encryptedPath and passes it to mkdirs, which walks it one level at a
 * time and creates only the missing levels. mkdirs is public and static so other handlers can
 * reuse it.
 */
package org.welravio.pipe.impl;

import java.util.Map;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.validate.PathValidator;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the node's folder, rootPath + encryptedPath, with every missing level (the type root
 * included). Nothing else is recorded: the name caches were filled by EncryptPathHandler. A device
 * failure returns the HAFS status.
 */
public class CreateDirHandler implements NodeHandler {
    private static final Logger log = LoggerFactory.getLogger(CreateDirHandler.class);

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("CreateDirHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        // An empty encryptedPath leaves only the type root, which mkdirs still creates if the map
        // lacks it.
        String fullPath = node.getFileDirPath().getFilePath() + node.getEncryptedPath();
        BaseResult created = mkdirs(pipeData.getFileDevice().getHaFileSystemManage(), fullPath);
        if (!created.getResult()) {
            // The untyped HAFS result's status and message are copied into a typed error so the
            // caller sees the device's cause.
            return BaseResult.error(created.getStatus(), created.getMsg());
        }
        return BaseResult.okData(pipeData);
    }

    /**
     * Creates each missing folder level of fullPath ("\a\b": "\a", then "\a\b"), on the device
     * and in the file map. HAFileSystemManage.createDir records the node before the device call,
     * so a level the device refuses is taken out of the map and its parent's children again, and
     * that failed result is returned. Existing levels are left alone.
     */
    public static BaseResult mkdirs(HAFileSystemManage hm, String fullPath) {
        Map<String, HAFSNode> fileNodeMap = hm.getFileNodeMap();
        // parent stays one level behind current so a refused level can be detached from its
        // parent's children.
        String parent = "\\";
        StringBuilder path = new StringBuilder();
        for (String segment : PathValidator.splitPath(fullPath)) {
            path.append('\\').append(segment);
            String current = path.toString();
            // Only levels missing from the map are created; an existing entry of either kind is
            // passed over.
            if (fileNodeMap.get(current) == null) {
                BaseResult created = hm.createDir(current);
                if (!created.getResult()) {
                    log.error("CreateDirHandler: the device did not create a folder, status {}", created.getStatus());
                    fileNodeMap.remove(current);
                    HAFSNode parentNode = fileNodeMap.get(parent);
                    if (parentNode != null) {
                        parentNode.removeChild(segment);
                    }
                    return created;
                }
            }
            // Levels created before a failure stay on the device and in the map; only the refused
            // level is undone.
            parent = current;
        }
        return BaseResult.ok();
    }

    private CreateDirHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new CreateDirHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
