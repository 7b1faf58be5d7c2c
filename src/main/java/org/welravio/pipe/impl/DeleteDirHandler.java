/*
 * Removes an encrypted folder and everything tied to it. It first collects every file key under
 * the folder from the in-memory tree. For each file it deletes the signature file, then the plain
 * copy when the root's caches can map the names back. Only then does it delete the folder itself
 * and prune the root's cryptedMatchMap, so a failure part way leaves the folder in place.
 */
package org.welravio.pipe.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.constant.SDKConstant;
import org.welravio.constant.SDKStatusImp;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes a folder below a type root (the root itself gives PARAM_ERROR). First the signature
 * file and the plain copy of every file under it, then the folder with
 * HAFileSystemManage.deleteDir (which also takes the folder out of its parent and the tree); the
 * first HAFS failure stops with its status. This then removes every descendant from the root's
 * cryptedMatchMap.
 */
public class DeleteDirHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(DeleteDirHandler.class);
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("DeleteDirHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        HAFileSystemManage hm = pipeData.getFileDevice().getHaFileSystemManage();
        String rootPath = node.getFileDirPath().getFilePath();
        String encryptedPath = node.getEncryptedPath();
        // Null, empty or "\" all mean the type root, which is refused.
        if (encryptedPath == null || encryptedPath.isEmpty() || "\\".equals(encryptedPath)) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        String dirKey = rootPath + encryptedPath;
        Map<String, HAFSNode> fileNodeMap = hm.getFileNodeMap();
        HAFSNode dirNode = fileNodeMap.get(dirKey);
        // A file at that path is reported as a missing folder.
        if (dirNode == null || !dirNode.isDirectory()) {
            return BaseResult.error(SDKStatusImp.FILE_DIR_NOT_FOUND);
        }
        HAFSCache cache = hm.getCacheMap().get(rootPath);
        // Without the root's cache the plain names are unknown, so only signature files are
        // deleted and plain copies are left.
        Map<String, String> revert = cache == null ? null : cache.getRevertCryptedCache();

        // Signature files and plain copies of every file below the folder.
        List<String> files = new ArrayList<>();
        // Collected up front so the tree is not changed while it is being walked.
        collectFiles(dirNode, dirKey, files);
        for (String fileKey : files) {
            // Example: fileKey rootPath + "\E1\N" gives encDir "\E1" and encName "N". A file
            // directly in the root gives an empty encDir.
            int slash = fileKey.lastIndexOf('\\');
            String encDir = fileKey.substring(rootPath.length(), slash);
            String encName = fileKey.substring(slash + 1);
            BaseResult<String, IBaseStatus> signName = cryptoService.getFileSignPath(rootPath, encDir, encName, bean);
            BaseResult deleted = signName.getResult()
                    ? WriteFileHandler.deleteIfPresent(hm, SDKConstant.SIGN_DIR, signName.getData()) : signName;
            String plainDir = toPlain(encDir, revert);
            String plainName = revert == null ? null : revert.get(encName);
            // The plain copy is deleted only when both its folder and its name map back through
            // the cache; otherwise it is skipped without error.
            if (deleted.getResult() && plainDir != null && plainName != null) {
                deleted = WriteFileHandler.deletePlainCopy(hm, rootPath, plainDir, plainName, bean);
            }
            // Files already handled stay deleted; nothing is rolled back before returning.
            if (!deleted.getResult()) {
                return BaseResult.error(deleted.getStatus(), deleted.getMsg());
            }
        }

        BaseResult deleted = hm.deleteDir(dirKey);
        if (!deleted.getResult()) {
            // deleteDir drops the key before the device call; the folder is still there.
            fileNodeMap.put(dirKey, dirNode);
            return BaseResult.error(deleted.getStatus(), deleted.getMsg());
        }
        String prefix = dirKey + "\\";
        if (cache != null && cache.getCryptedMatchMap() != null) {
            // Matches the folder key or anything under it. The trailing-backslash prefix keeps a
            // sibling such as dirKey + "X" from matching.
            cache.getCryptedMatchMap().values().removeIf(enc -> enc.equals(dirKey) || enc.startsWith(prefix));
        }
        return BaseResult.okData(pipeData);
    }

    /** Adds the full path of every file below dir (at path) to files. */
    private static void collectFiles(HAFSNode dir, String path, List<String> files) {
        // Depth-first walk that builds each key by appending "\" + name, matching the file-map key
        // format.
        for (HAFSNode child : dir.getChildren().values()) {
            String childPath = path + "\\" + child.getName();
            if (child.isDirectory()) {
                collectFiles(child, childPath, files);
            } else {
                files.add(childPath);
            }
        }
    }

    /** Plain form ("\p1\p2") of an encrypted folder path below the root, null if a segment is unknown. */
    private static String toPlain(String encDir, Map<String, String> revert) {
        if (revert == null) {
            return null;
        }
        StringBuilder plain = new StringBuilder();
        // Splitting "\E1\E2" yields an empty first piece, which is skipped.
        for (String seg : encDir.split("\\\\")) {
            if (seg.isEmpty()) {
                continue;
            }
            String p = revert.get(seg);
            if (p == null) {
                return null;
            }
            plain.append('\\').append(p);
        }
        // An empty encDir, for a file directly in the root, maps to "\".
        return plain.length() == 0 ? "\\" : plain.toString();
    }

    private DeleteDirHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new DeleteDirHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
