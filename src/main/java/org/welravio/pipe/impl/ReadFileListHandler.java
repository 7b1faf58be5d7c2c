/*
 * Looks up the request node's encrypted path in the device's HA file system node map and turns the
 * entry into plain file nodes. The lookup key is the root path plus the encrypted path, plus a
 * backslash and the encrypted name when a name is present. A single file is run through a new
 * sub-pipeline of this handler's type, and the node it returns replaces the request node. A
 * directory fills the request node with a tree of children: directory names come from the root's
 * reverse cache, and each file goes through its own sub-pipeline. The first child that fails ends
 * the whole call with that child's status.
 */
package org.welravio.pipe.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.welravio.bean.DeviceWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.constant.SDKStatusImp;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.NodePipeline;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.storage.UKeyFileDirPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadFileListHandler implements NodeHandler {
    Logger log = LoggerFactory.getLogger(ReadFileListHandler.class);
    /**
     * Pipeline type given to every per-file sub-pipeline in buildChildNode; it is fixed for each
     * singleton instance.
     */
    private PipeConstant type;

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("ReadFileListHandler handle start");
        DeviceWrap fileDevice = pipeData.getFileDevice();
        FileNodeV2 fileNodeV2 = pipeData.getNode();
        UKeyFileDirPath fileDirPath = fileNodeV2.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String encryptedPath = fileNodeV2.getEncryptedPath();
        String encryptedName = fileNodeV2.getEncryptedName();
        // Example: root "R", encrypted path "\a" and name "b" give the key "R\a\b"; with no name
        // the key is "R\a", which is looked up as a directory.
        String encryptPathNameStr = rootPath + encryptedPath;
        if (encryptedName != null) {
            encryptPathNameStr = rootPath + encryptedPath + "\\" + encryptedName;
        }

        HAFileSystemManage haFileSystemManage = fileDevice.getHaFileSystemManage();

        Map<String, HAFSNode> fileNodeMap = haFileSystemManage.getFileNodeMap();
        // Reverse cache for this root; buildChildNode looks up encrypted directory names in it to
        // get plain names, so an entry for rootPath must exist in the cache map.
        Map<String, String> revertCryptedCache = haFileSystemManage.getCacheMap().get(rootPath).getRevertCryptedCache();

        HAFSNode hafsNode = fileNodeMap.get(encryptPathNameStr);

        if (hafsNode == null) {
            // A missing node is reported as file-not-found when a name was requested, and as
            // directory-not-found otherwise.
            SDKStatusImp sdkStatusImp = encryptedName != null ? SDKStatusImp.FILE_NOT_FOUND : SDKStatusImp.FILE_DIR_NOT_FOUND;
            return BaseResult.error(sdkStatusImp);
        }

        // A single file replaces the request node in pipeData with the node the pipeline produced.
        if (!hafsNode.isDirectory()) {
            BaseResult<FileNodeV2, IBaseStatus> fileResult = buildChildNode(pipeData, hafsNode, revertCryptedCache);
            if (!fileResult.getResult()) {
                return BaseResult.error(fileResult.getStatus());
            }
            FileNodeV2 rsp = fileResult.getData();
            pipeData.setNode(rsp);
            return BaseResult.okData(pipeData);
        }
        // For a directory, the request node itself is kept and gets one child per direct entry, in
        // the iteration order of the children map.
        List<FileNodeV2> childNodes = new ArrayList<>();
        Map<String, HAFSNode> children = hafsNode.getChildren();
        Collection<HAFSNode> values = children.values();
        for (HAFSNode childHafsNode : values) {
            BaseResult<FileNodeV2, IBaseStatus> childResult = buildChildNode(pipeData, childHafsNode, revertCryptedCache);
            if (!childResult.getResult()) {
                return BaseResult.error(childResult.getStatus());
            }
            childNodes.add(childResult.getData());
        }
        fileNodeV2.setChildNodes(childNodes);
        fileNodeV2.setDirectory(true);
        return BaseResult.okData(pipeData);
    }

    /**
     * 根据当前节点，构建明文路径，文件节点
     */
    private BaseResult<FileNodeV2, IBaseStatus> buildChildNode(PipeData pipeData,
                                                               HAFSNode node,
                                                               Map<String, String> revertCryptedCache) {
        String encryptPath = node.getRelativePath();
        FileNodeV2 pipeFileNode = pipeData.getNode();
        UKeyFileDirPath fileDirPath = pipeFileNode.getFileDirPath();
        String rootPath = fileDirPath.getFilePath();
        String name = node.getName();
        // For a file, the text before the last backslash is its encrypted parent path, so a file's
        // relative path must contain a backslash or substring is called with -1 and throws.
        int lastSlashIndex = encryptPath.lastIndexOf("\\");
        if (!node.isDirectory()) {
            String encryptedName = name;
            // Removes each literal occurrence of the root path; Pattern.quote stops regex
            // characters in the path from being treated as a pattern. Example: relative path
            // "R\a\b" with root "R" gives "\a".
            String encryptedPath = encryptPath.substring(0, lastSlashIndex).replaceAll(Pattern.quote(rootPath), "");
            // The new PipeData carries over only the devices and the crypt bean, so the
            // sub-pipeline works on its own node and leaves the caller's node alone.
            PipeData subPipe = new PipeData();
            subPipe.setFileDevice(pipeData.getFileDevice());
            subPipe.setActiveDevice(pipeData.getActiveDevice());
            subPipe.setActiveCryptedBean(pipeData.getActiveCryptedBean());
            FileNodeV2 subNode = new FileNodeV2();
            subNode.setFileDirPath(fileDirPath);
            subNode.setEncryptedPath(encryptedPath);
            subNode.setEncryptedName(encryptedName);
            subPipe.setNode(subNode);
            // Each file gets a newly created pipeline of this handler's type, and the node left in
            // subPipe after it runs is returned as the child.
            NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(type);
            BaseResult<PipeData, IBaseStatus> subResult = nodePipeline.execute(subPipe);
            if (!subResult.getResult()) {
                log.error("ReadFileListHandler error: subNode {}, {}, \n status:{}, msg:{}",
                        subNode.getPlainPath(),
                        subNode.getPlainName(),
                        subResult.getStatus(),
                        subResult.getMsg());
                return BaseResult.error(subResult.getStatus());
            }
            return BaseResult.okData(subPipe.getNode());
        } else {
            // Directories do not go through a pipeline: they get only a plain name from the
            // reverse cache, which is null when the encrypted name is not cached, and then recurse
            // into their children.
            FileNodeV2 dirFileNode = new FileNodeV2();
            dirFileNode.setDirectory(true);
            String dirPlainName = revertCryptedCache.get(name);
            dirFileNode.setPlainName(dirPlainName);
            Map<String, HAFSNode> hafsNodeMap = node.getChildren();
            Collection<HAFSNode> values = hafsNodeMap.values();
            List<FileNodeV2> fileNodeV2s = new ArrayList<>(values.size());
            for (HAFSNode hafsNode : values) {
                BaseResult<FileNodeV2, IBaseStatus> buildSubNodeResult = buildChildNode(pipeData, hafsNode, revertCryptedCache);
                if (!buildSubNodeResult.getResult()) {
                    return BaseResult.error(buildSubNodeResult.getStatus());
                }
                FileNodeV2 decryptNode = buildSubNodeResult.getData();
                fileNodeV2s.add(decryptNode);
            }
            dirFileNode.setChildNodes(fileNodeV2s);
            return BaseResult.okData(dirFileNode);
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private ReadFileListHandler(PipeConstant type) {
        this.type = type;
    }

    /**
     * Each singleton is created once, when this holder class is first initialized on the first
     * getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler readListJustName = new ReadFileListHandler(PipeConstant.READ_LIST_JUST_NAME);
        private static final NodeHandler readListAll = new ReadFileListHandler(PipeConstant.READ_LIST_ALL_);
    }

    /**
     * Only the two list types are accepted; any other constant throws IllegalArgumentException.
     */
    public static NodeHandler getInstance(PipeConstant type) {
        switch (type) {
            case READ_LIST_JUST_NAME:
                return InnerInstance.readListJustName;
            case READ_LIST_ALL_:
                return InnerInstance.readListAll;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
