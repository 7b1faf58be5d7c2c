/*
 * Exposes HAFSInterface operations on a HAFS device through one HAFsApi instance and the device
 * handle fd. connectDev must succeed first: every other native call passes fd, which is 0 until
 * then and goes back to 0 after disconnectDev or close. Single-call operations go through invoke
 * with explicit parameter types. File reads and writes open a handle, work on it and close it in
 * finally. The tree views (loadNode, findFileMap, printNodeInfo) walk directories through listDir.
 * Callers always get a BaseResult; no exception reaches them except from the constructor.
 */
package org.welravio.hafs.ydx.impl;

import com.BelteRio.HAFS_FILE_HANDLE;
import com.BelteRio.HAFS_FIND_CLASS;
import com.BelteRio.HAFS_FIND_DATA;
import com.BelteRio.HAFS_FIND_HANDLE;
import com.BelteRio.HAFsApi;
import com.BelteRio.HAFsDef;
import com.BelteRio.HAFsErr;
import com.BelteRio.HAFsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.ydx.BaseHAFSHandler;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HAFS 接口实现 - YDX JNI 版本（Windows / Linux）
 * <p>
 * Runs over com.BelteRio.HAFsApi. Single native calls go through BaseHAFSHandler.invokeMethod,
 * which turns the HAFsException thrown on failure into its HAFSStatus; multi-step methods catch
 * HAFsException and use warpErrorReturn. Only '\' separates path segments: encrypted names may
 * contain '/', so it is never rewritten.
 * </p>
 */
public class WindowLinuxJNIHafsCallImpl implements HAFSInterface {

    private static final Logger log = LoggerFactory.getLogger(WindowLinuxJNIHafsCallImpl.class);

    // Parameter types for invokeMethod: fd is a primitive long and flags are int, which type
    // inference from the boxed arguments would not find.
    private static final Class<?>[] FD = {long.class};
    /**
     * Shared by verifyPin, deleteFile and createDir; FD_STR_STR below serves changePIN, renameFile
     * and the host-to-HA copy.
     */
    private static final Class<?>[] FD_STR = {long.class, String.class};
    private static final Class<?>[] FD_STR_STR = {long.class, String.class, String.class};

    /**
     * Not final: loadHAFS swaps it, and every method reads it at call time, so calls after a
     * reload use the new library with the same fd.
     */
    private HAFsApi hafsApi;

    /**
     * 设备句柄（HAFS_ConnectDev 返回），0 表示未连接
     */
    private long fd;

    /**
     * 设备名称（连接后保存）
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private String devName;

    /**
     * @param libPath absolute path of JNIHAFsApi.dll (Windows) or libJNIHAFsApi.so (Linux); load
     *                errors propagate to the loader
     */
    public WindowLinuxJNIHafsCallImpl(String libPath) {
        // fd starts at 0 here, so any native call made before connectDev receives handle 0.
        this.hafsApi = new HAFsApi(libPath);
    }

    // ==================== 设备管理 ====================

    @Override
    @SuppressWarnings("unchecked")
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        // An empty type array selects the no-argument overload of HAFS_ListDevs.
        BaseResult r = invoke("HAFS_ListDevs", new Class<?>[0]);
        if (!r.getResult()) {
            // A failure result is passed through untouched, status included; the raw type lets it
            // stand in for the typed return.
            return r;
        }
        // HAFsApi never returns null here; no device gives an empty list.
        return BaseResult.okData(new ArrayList<>((Collection<String>) r.getData()));
    }

    @Override
    public BaseResult getAPI() {
        // Hands out the live instance, not a copy; calls made on it bypass fd bookkeeping in this
        // class.
        return BaseResult.okData(hafsApi);
    }

    @Override
    public BaseResult loadHAFS(String path) {
        try {
            // The field is assigned only after the constructor returns, so a failed load leaves
            // the previous instance in place.
            hafsApi = new HAFsApi(path);
            return BaseResult.ok();
        } catch (Exception | UnsatisfiedLinkError e) {
            log.error("loadHAFS failed: {}", path, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult connectDev(String strDevName) {
        BaseResult r = invoke("HAFS_ConnectDev", new Class<?>[]{String.class}, strDevName);
        if (!r.getResult()) {
            return r;
        }
        // Handle and name are kept only after a successful connect.
        this.fd = (Long) r.getData();
        this.devName = strDevName;
        return BaseResult.ok();
    }

    @Override
    public BaseResult disconnectDev() {
        // Without a connection there is nothing to release, so the native call is skipped and
        // success is reported.
        if (fd == 0) {
            return BaseResult.ok();
        }
        BaseResult r = invoke("HAFS_DisconnectDev", FD, fd);
        // Cleared even when the native call fails, so a second call is a no-op.
        fd = 0;
        devName = null;
        return r;
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        // No fd check here, unlike disconnectDev; the native side receives whatever fd currently
        // holds, 0 included.
        return invoke("HAFS_GetDevSN", FD, fd);
    }

    // ==================== 身份认证 ====================

    @Override
    public BaseResult verifyPin(String strUserPIN) {
        // The trial count carried by the exception is dropped; 0x0F000119 maps to HAFS_NEED_FORMAT.
        return invoke("HAFS_VerifyPIN", FD_STR, fd, strUserPIN);
    }

    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        return invoke("HAFS_ChangePIN", FD_STR_STR, fd, strOldPIN, strNewPIN);
    }

    @Override
    public BaseResult logout() {
        return invoke("HAFS_Logout", FD, fd);
    }

    // ==================== 分区信息 ====================

    @Override
    public BaseResult formatHA() {
        // int.class is spelled out because the format-mode constant would otherwise box to Integer
        // and miss the native signature.
        return invoke("HAFS_Format", new Class<?>[]{long.class, int.class}, fd, HAFsDef.HAFS_FORMAT_FAST);
    }

    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        // Total is fetched before free; if total fails its result is returned and HAFS_GetFreeSize
        // is never called, so a caller sees the first failing status only.
        BaseResult total = invoke("HAFS_GetTotalSize", FD, fd);
        if (!total.getResult()) {
            return total;
        }
        BaseResult free = invoke("HAFS_GetFreeSize", FD, fd);
        if (!free.getResult()) {
            return free;
        }
        HAFSSizeInfo info = new HAFSSizeInfo();
        // Both values are native longs boxed in the result data and unboxed into the size object.
        info.setTotalSize((Long) total.getData());
        info.setFreeSize((Long) free.getData());
        return BaseResult.okData(info);
    }

    // ==================== 文件操作 ====================

    @Override
    public BaseResult createFile(String path, String fileName) {
        // Opened with CREATE_NEW only to create it.
        return write("createFile", path, fileName, HAFsDef.HAFS_FILE_CREATE_NEW, null, false);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean isAppend) {
        // With CREATE_NEW, write skips truncation; isAppend=true still seeks to the end, which on
        // a just-created file is position 0.
        BaseResult r = write("createAndWriteFile", path, fileName, HAFsDef.HAFS_FILE_CREATE_NEW, data, isAppend);
        return r.getResult() ? BaseResult.okData(Boolean.TRUE) : r;
    }

    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean isAppend) {
        // READ_WRITE with isAppend=false routes through the truncate branch, so the old contents
        // are replaced rather than overlaid.
        return write("writeFile", path, fileName, HAFsDef.HAFS_FILE_READ_WRITE, data, isAppend);
    }

    /**
     * Open with openFlag, position (append: end; overwrite of an existing file: truncate, then
     * begin), write data when non-empty, always close.
     */
    private BaseResult write(String method, String path, String fileName, int openFlag, byte[] data, boolean append) {
        // Normalized once so the same directory string reaches both the open call and the error
        // arguments.
        String dir = JnaHAFSObj.normalizePath(path);
        // Starts null so the finally block skips closing when HAFS_OpenFile itself throws.
        HAFS_FILE_HANDLE h = null;
        try {
            h = hafsApi.HAFS_OpenFile(fd, JnaHAFSObj.joinPath(dir, fileName), openFlag);
            // Three cases: append seeks to the end; overwrite of an existing file truncates and
            // rewinds; CREATE_NEW without append does neither, because the file is already empty.
            if (append) {
                hafsApi.HAFS_SetFilePos(h, HAFsDef.HAFS_FILE_END, 0);
            } else if (openFlag != HAFsDef.HAFS_FILE_CREATE_NEW) {
                // Overwrite: with empty data the file is left truncated to zero length.
                hafsApi.HAFS_Truncate(h, 0);
                hafsApi.HAFS_SetFilePos(h, HAFsDef.HAFS_FILE_BEGIN, 0);
            }
            // Null and zero-length data skip the native write, so createFile only creates and
            // writeFile with no data only truncates.
            if (data != null && data.length > 0) {
                int written = hafsApi.HAFS_WriteFile(h, data, data.length);
                // A count other than data.length, e.g. 60 of 100 bytes, is reported as
                // HAFS_WRITE_FILE_ERROR even though no exception was raised.
                if (written != data.length) {
                    log.error("{} short write: {} of {} bytes, {}", method, written, data.length, JnaHAFSObj.joinPath(dir, fileName));
                    return BaseResult.error(HAFSStatus.HAFS_WRITE_FILE_ERROR);
                }
            }
            return BaseResult.ok();
        } catch (HAFsException e) {
            // HAFsException carries the native reason for warpErrorReturn; any other exception is
            // logged and mapped to SERVER_ERROR below.
            return BaseHAFSHandler.warpErrorReturn(e, method, new Object[]{dir, fileName});
        } catch (Exception e) {
            log.error("{} exception", method, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // Runs on every path, including the early short-write return, so the handle is never
            // left open by this method.
            closeFile(h);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        String dir = JnaHAFSObj.normalizePath(path);
        HAFS_FILE_HANDLE h = null;
        try {
            // A missing file fails here with its own code, i.e. HAFS_FILE_NOT_FOUND_ERROR.
            h = hafsApi.HAFS_OpenFile(fd, JnaHAFSObj.joinPath(dir, fileName), HAFsDef.HAFS_FILE_READ_ONLY);
            long length = hafsApi.HAFS_GetFileLength(h);
            // An empty file returns a zero-length array without calling HAFS_ReadFile.
            if (length == 0) {
                return BaseResult.okData(new byte[0]);
            }
            // The buffer is sized from the reported length.
            byte[] buf = new byte[(int) length];
            int read = hafsApi.HAFS_ReadFile(h, buf, buf.length);
            // A short read is trimmed to the bytes actually read, e.g. length 10 and read 7 gives
            // a 7-byte array; a negative count yields an empty array.
            return BaseResult.okData(read == buf.length ? buf : Arrays.copyOf(buf, Math.max(read, 0)));
        } catch (HAFsException e) {
            // args[0] is the directory: warpErrorReturn mutes known directories for readFile.
            return BaseHAFSHandler.warpErrorReturn(e, "readFile", new Object[]{dir, fileName});
        } catch (Exception e) {
            log.error("readFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            closeFile(h);
        }
    }

    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        // Both names are joined onto the same directory, so this renames within one directory
        // only.
        return invoke("HAFS_RenameFile", FD_STR_STR, fd, JnaHAFSObj.joinPath(path, oldName), JnaHAFSObj.joinPath(path, newName));
    }

    @Override
    public BaseResult deleteFile(String path, String fileName) {
        return invoke("HAFS_DeleteFile", FD_STR, fd, JnaHAFSObj.joinPath(path, fileName));
    }

    // ==================== 目录操作 ====================

    @Override
    public BaseResult createDir(String path) {
        return invoke("HAFS_CreateDir", FD_STR, fd, JnaHAFSObj.normalizePath(path));
    }

    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        // deleteAll chooses between removing the directory with its contents and removing the
        // directory alone.
        int flag = deleteAll ? HAFsDef.HAFS_DELETE_ALL_FILES : HAFsDef.HAFS_DELETE_DIR_ONLY;
        return invoke("HAFS_DeleteDir", new Class<?>[]{long.class, String.class, int.class}, fd, JnaHAFSObj.normalizePath(path), flag);
    }

    // ==================== 目录遍历 ====================

    @Override
    @Deprecated
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean isRecursion) {
        try {
            Map<String, String> resultMap = new LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, so the map reads in the depth-first order
            // collectFiles produces.
            collectFiles(JnaHAFSObj.normalizePath(filePath), resultMap, isRecursion);
            return BaseResult.okData(resultMap);
        } catch (Exception e) {
            log.error("findFileMap exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Full path → "DIR"/"FILE", each directory's entries right after it (depth first).
     */
    private void collectFiles(String dir, Map<String, String> resultMap, boolean isRecursion) {
        for (HAFS_FIND_DATA entry : listDir(dir)) {
            String fullPath = JnaHAFSObj.joinPath(dir, entry.szFileName);
            // The entry is stored before recursing, e.g. "\a\b"=DIR precedes "\a\b\c"=FILE.
            resultMap.put(fullPath, entry.isDirectory() ? "DIR" : "FILE");
            // Without isRecursion only the first level is listed, and subdirectories appear only
            // as DIR entries.
            if (isRecursion && entry.isDirectory()) {
                collectFiles(fullPath, resultMap, true);
            }
        }
    }

    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        try {
            String rootPath = JnaHAFSObj.normalizePath(dirPath);
            // "\a\b" is named "b"; "\" (or a path ending in '\') keeps the whole path as its name.
            int lastSep = rootPath.lastIndexOf('\\');
            // lastSep is compared with the last index: for "\a\b", 2 < 4 gives "b"; for "\", 0 < 0
            // is false and the whole path is kept.
            String rootName = lastSep < rootPath.length() - 1 ? rootPath.substring(lastSep + 1) : rootPath;
            HAFSNode rootNode = new HAFSNode(rootName, true);
            rootNode.setRelativePath(rootPath);

            // The root is keyed by the argument as passed, every other node by its full path.
            Map<String, HAFSNode> fileNodeMap = new LinkedHashMap<>();
            fileNodeMap.put(dirPath, rootNode);

            // Breadth first; listDir closes each search before the next directory is opened.
            Queue<HAFSNode> queue = new LinkedList<>();
            queue.add(rootNode);
            while (!queue.isEmpty()) {
                HAFSNode dirNode = queue.poll();
                // A directory listDir cannot read simply gets no children; loading continues with
                // the rest of the queue.
                for (HAFS_FIND_DATA entry : listDir(dirNode.getRelativePath())) {
                    HAFSNode child = new HAFSNode(entry.szFileName, entry.isDirectory());
                    child.setRelativePath(JnaHAFSObj.joinPath(dirNode.getRelativePath(), entry.szFileName));
                    dirNode.addChild(child);
                    // Each node is registered under the same joined path stored as its
                    // relativePath, so map lookup and node path agree.
                    fileNodeMap.put(child.getRelativePath(), child);
                    // Only directories are queued, so files are leaves and each directory is
                    // listed exactly once.
                    if (child.isDirectory()) {
                        queue.add(child);
                    }
                }
            }

            LoadNodeRsp rsp = new LoadNodeRsp();
            rsp.setRootNode(rootNode);
            rsp.setFileNodeMap(fileNodeMap);
            return BaseResult.okData(rsp);
        } catch (Exception e) {
            log.error("loadNode exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Entries of one directory without "." and "..". A directory that cannot be listed (fully) is
     * logged and yields what was read so far; the end of the listing (HAFS_NO_MORE_ITEM or a null
     * result, also for an empty directory) is silent.
     */
    private List<HAFS_FIND_DATA> listDir(String dir) {
        List<HAFS_FIND_DATA> entries = new ArrayList<>();
        // A trailing separator is not doubled: "\a" becomes "\a\*" and "\" becomes "\*".
        String pattern = dir.endsWith("\\") ? dir + "*" : dir + "\\*";
        HAFS_FIND_HANDLE h = null;
        try {
            HAFS_FIND_CLASS first = hafsApi.HAFS_FindFirstFile(fd, pattern);
            // A null first result is treated as an empty directory, and there is no handle to
            // close.
            if (first == null) {
                return entries;
            }
            h = first.haFindHandle;
            HAFS_FIND_DATA entry = first.haFindData;
            while (entry != null) {
                String name = entry.szFileName;
                // Null and empty names are dropped along with "." and "..".
                if (name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)) {
                    entries.add(entry);
                }
                // Without a find handle only the first entry can be read, so the loop ends after
                // it.
                entry = h == null ? null : hafsApi.HAFS_FindNextFile(h);
            }
        } catch (HAFsException e) {
            // HAFS_NO_MORE_ITEM marks the normal end of the listing; any other reason is logged,
            // and the entries read before it are still returned.
            if (e.getReason() != HAFsErr.HAFS_NO_MORE_ITEM) {
                log.warn("list {} failed: {}", pattern, HAFSStatus.getErrorInfo(String.valueOf(e.getReason())));
            }
        } finally {
            if (h != null) {
                try {
                    // Closed in finally whenever a handle was obtained, including after an
                    // exception part-way through the listing.
                    hafsApi.HAFS_FindClose(h);
                } catch (HAFsException e) {
                    // A close failure is only logged at debug level so it cannot replace the
                    // listing result.
                    log.debug("FindClose failed: {}", e.getMessage());
                }
            }
        }
        return entries;
    }

    // ==================== Host/HAFS 传输 ====================

    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        // Only the destination is normalized; the source is a host path and is passed unchanged.
        String dest = JnaHAFSObj.normalizePath(strDestDirName);
        try {
            // Ignored, so that an existing destination does not stop the copy.
            hafsApi.HAFS_CreateDir(fd, dest);
        } catch (HAFsException e) {
            log.debug("copyHostDirToHA createDir {}: {}", dest, e.getMessage());
        }
        // The copy runs whether or not the directory creation above succeeded.
        return invoke("HAFS_CopyHostDirToHA", FD_STR_STR, fd, strSrcDirName, dest);
    }

    @Override
    public BaseResult printNodeInfo() {
        // Loads the whole tree from the root before printing anything, so a large device is read
        // in full first.
        BaseResult<LoadNodeRsp, IBaseStatus> result = loadNode("\\");
        if (!result.getResult()) {
            // Only the status is carried over into a fresh error result; the typed load result is
            // not returned.
            return BaseResult.error(result.getStatus());
        }
        printNode(result.getData().getRootNode(), "");
        return BaseResult.ok();
    }

    private void printNode(HAFSNode node, String indent) {
        // Each level adds two spaces, and a fixed-width tag marks the node type.
        log.info("{}{}{}", indent, node.isDirectory() ? "[DIR ] " : "[FILE] ", node.getName());
        for (HAFSNode child : node.getChildren().values()) {
            printNode(child, indent + "  ");
        }
    }

    // ==================== 其他 ====================

    @Override
    public BaseResult close() {
        // close is an alias for disconnectDev, so it shares the same no-op on an unconnected
        // device.
        return disconnectDev();
    }

    // ==================== 辅助方法 ====================

    private BaseResult invoke(String method, Class<?>[] parameterTypes, Object... args) {
        // invokeMethod takes the argument values before the parameter types, the reverse of this
        // helper's order.
        return BaseHAFSHandler.invokeMethod(hafsApi, method, args, parameterTypes);
    }

    /**
     * Closes a file handle; a failure is only logged so it does not hide the main result.
     */
    private void closeFile(HAFS_FILE_HANDLE h) {
        // A null handle means the open never succeeded, so there is nothing to close.
        if (h == null) {
            return;
        }
        try {
            hafsApi.HAFS_CloseFile(h);
        } catch (HAFsException e) {
            log.debug("CloseFile failed: {}", e.getMessage());
        }
    }
}
