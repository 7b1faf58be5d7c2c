/*
 * Implements HAFSInterface by forwarding each operation to the static JNI methods of NativeHafs. A
 * nonzero return code becomes a status through toStatus, and any thrown exception is logged and
 * becomes SERVER_ERROR. The hDevice field holds the handle from connectDev and is passed to every
 * device-level call, so those calls receive -1 until a connect succeeds; disconnectDev, also
 * reached through close, sets it back to -1. File methods build a backslash path, open a native
 * file handle and close it in a finally block. Directory listing walks the find-first/find-next
 * API over 520-byte records decoded by parseFindData, into a flat path map or, breadth-first, into
 * an HAFSNode tree plus a path index returned by loadNode.
 */
package org.welravio.hafs.guoshi;

import com.synelix.GuoShiJniLoadUtil;
import com.synelix.NativeHafs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HAFS 接口实现 - JNI版本
 * <p>
 * 直接使用 NativeHafs 的 JNI native 方法调用 HAFS 功能。
 * </p>
 */
public class GuoShiJNIHAFSInterfaceImp implements HAFSInterface {

    private static final Logger log = LoggerFactory.getLogger(GuoShiJNIHAFSInterfaceImp.class);

    /**
     * HAFS 操作成功的返回值
     */
    private static final int HAFS_OK = 0;

    // HAFS_FIND_DATA 结构体大小（字节）
    private static final int FIND_DATA_SIZE = 520;

    /**
     * HAFS 设备句柄（连接成功后由 JNI 返回）
     */
    private int hDevice = -1;

    /**
     * 设备名称（连接后保存，用于日志/状态显示）
     */
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private String devName;

    /**
     * Loads no native library; loadHAFS can load one later with the same directory argument the
     * other constructor takes.
     */
    public GuoShiJNIHAFSInterfaceImp() {
    }

    /**
     * 构造函数：同时加载指定路径的 native 库
     *
     * @param jniLoadPath native 库文件所在目录路径，传 null 则不加载
     */
    public GuoShiJNIHAFSInterfaceImp(String jniLoadPath) {
        // A null path skips loading, so this constructor then behaves like the no-argument one.
        if (jniLoadPath != null) {
            GuoShiJniLoadUtil.loadNativeHAFS(jniLoadPath);
        }
    }

    // ==================== 设备管理 ====================

    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        // Uses a two-call protocol: the first call passes a null buffer and only fills in the
        // needed byte count and the device count, and the second call fills a buffer of that size.
        try {
            int[] drivesLen = {0};
            int[] driveNum = {0};
            // 第一次调用获取所需缓冲区大小
            int rv = NativeHafs.hafsListDevs(null, drivesLen, driveNum);
            // Returns at once when the size query fails or reports zero devices, handing the raw
            // return code to toStatus in both cases.
            if (rv != HAFS_OK || driveNum[0] == 0) {
                return BaseResult.error(toStatus(rv));
            }

            // 额外 +16 字节余量，确保缓冲区足够
            byte[] buf = new byte[drivesLen[0] + 16];
            // The length array is in and out: it first tells the native side the buffer capacity,
            // and after the call it holds the byte count actually written, which then bounds
            // parsing.
            drivesLen[0] = buf.length;
            rv = NativeHafs.hafsListDevs(buf, drivesLen, driveNum);
            if (rv != HAFS_OK) {
                return BaseResult.error(toStatus(rv));
            }

            // The buffer holds zero-separated names, so for bytes "A\0B\0\0" the list is ["A",
            // "B"].
            List<String> names = parseNullTerminatedList(buf, drivesLen[0]);
            return BaseResult.okData(names);
        } catch (Exception e) {
            log.error("HAFS_ListDevs exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Nothing is stored for this mode, so a successful result carrying null data is returned.
     */
    @Override
    public BaseResult getAPI() {
        // JNI 模式不需要返回 API 指针
        return BaseResult.okData(null);
    }

    /**
     * The argument is the directory holding the native library, not a device or file path; an
     * Exception thrown while loading is logged and returned as SERVER_ERROR.
     */
    @Override
    public BaseResult loadHAFS(String path) {
        try {
            // 加载 native 库（参数为库所在目录）
            GuoShiJniLoadUtil.loadNativeHAFS(path);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadHAFS failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The native call returns a long that is narrowed to int, so the handle must fit in an int for
     * later calls to reach the same device.
     */
    @Override
    public BaseResult connectDev(String strDevName) {
        try {
            // JNI 返回 long，>= 0 为设备句柄，< 0 为错误码
            long result = NativeHafs.hafsConnectDev(strDevName);
            // The handle is stored even when it is negative, which keeps the rule that a negative
            // hDevice means "not connected" and lets disconnectDev treat it as a no-op.
            this.hDevice = (int) result;
            if (this.hDevice < 0) {
                return BaseResult.error(toStatus((int) result));
            }
            this.devName = strDevName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("connectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult disconnectDev() {
        try {
            // Disconnecting while not connected succeeds without calling native code, so close can
            // be called repeatedly.
            if (hDevice < 0) {
                return BaseResult.ok();
            }
            int rv = NativeHafs.hafsDisconnectDev(hDevice);
            // Handle and name are cleared before the return code is checked, so the instance
            // counts as disconnected even when the native disconnect fails.
            hDevice = -1;
            devName = null;
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("disconnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        try {
            // The serial number is read into a fixed 128-byte buffer and cut at its first zero
            // byte by trimBytes, so at most 128 bytes are decoded.
            byte[] snBuf = new byte[128];
            int rv = NativeHafs.hafsGetDevSN(hDevice, snBuf);
            if (rv != HAFS_OK) {
                return BaseResult.error(toStatus(rv));
            }
            // 按第一个空字节截断
            String sn = trimBytes(snBuf);
            return BaseResult.okData(sn);
        } catch (Exception e) {
            log.error("getDevSN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ==================== 身份认证 ====================

    @Override
    public BaseResult verifyPin(String strUserPIN) {
        try {
            int[] trials = {0};
            // Passes the stored device handle with the PIN; the trials array is an out-parameter
            // the native side may fill, and only the return code decides success.
            int rv = NativeHafs.hafsVerifyPIN(hDevice, strUserPIN, trials);
            if (rv != HAFS_OK) {
                return BaseResult.error(toStatus(rv));
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("verifyPin exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        try {
            int[] trials = {0};
            // Same pattern as verifyPin: old and new PIN go to the native call as given and only
            // the return code decides the result.
            int rv = NativeHafs.hafsChangePIN(hDevice, strOldPIN, strNewPIN, trials);
            if (rv != HAFS_OK) {
                return BaseResult.error(toStatus(rv));
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("changePIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult logout() {
        try {
            // Ends the PIN session on the current handle; the connection itself stays open until
            // disconnectDev.
            int rv = NativeHafs.hafsLogout(hDevice);
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("logout exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ==================== 分区信息 ====================

    @Override
    public BaseResult formatHA() {
        try {
            // Always formats in the fast mode constant; no other mode can be chosen through this
            // method.
            int rv = NativeHafs.hafsFormat(hDevice, NativeHafs.HAFS_FORMAT_FAST);
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("formatHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        try {
            int[] totalSize = {0};
            // Total and free sizes come from two separate native calls, and a failure in either
            // returns its code without building the info object.
            int rv = NativeHafs.hafsGetTotalSize(hDevice, totalSize);
            if (rv != HAFS_OK) {
                return BaseResult.error(toStatus(rv));
            }
            int[] freeSize = {0};
            rv = NativeHafs.hafsGetFreeSize(hDevice, freeSize);
            if (rv != HAFS_OK) {
                return BaseResult.error(toStatus(rv));
            }
            // Both sizes are taken from the int out-arrays as reported, with no unit conversion.
            HAFSSizeInfo info = new HAFSSizeInfo();
            info.setTotalSize(totalSize[0]);
            info.setFreeSize(freeSize[0]);
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getHAFSInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ==================== 文件操作 ====================

    @Override
    public BaseResult createFile(String path, String fileName) {
        try {
            // Creates an empty file by opening it in create-new mode and closing it straight away,
            // so no bytes are written.
            String fullPath = joinPath(path, fileName);
            long hFile = NativeHafs.hafsOpenFile(hDevice, fullPath, NativeHafs.HAFS_FILE_CREATE_NEW);
            // A zero handle is treated as an open failure; no native code is available here, so
            // SERVER_ERROR is returned instead of a mapped status.
            if (hFile == 0) {
                return BaseResult.error(BaseStatusImp.SERVER_ERROR);
            }
            // The close return code is only logged at debug level and does not change the result.
            int rv = NativeHafs.hafsCloseFile(hFile);
            log.debug("createFile closeFile", this.toStatus(rv));
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean isAppend) {
        try {
            String fullPath = joinPath(path, fileName);
            // Opens in create-new mode, so this path creates the file rather than opening an
            // existing one for update.
            long hFile = NativeHafs.hafsOpenFile(hDevice, fullPath, NativeHafs.HAFS_FILE_CREATE_NEW);
            if (hFile == 0) {
                return BaseResult.error(BaseStatusImp.SERVER_ERROR);
            }
            try {
                // With null or empty data no write is issued, yet the file has been created and
                // the result is still okData(true).
                if (data != null && data.length > 0) {
                    if (isAppend) {
                        // On a freshly created file the end is also the start, so append only
                        // matters if the open leaves existing content; the seek result is not
                        // inspected.
                        NativeHafs.hafsSetFilePos(hFile, NativeHafs.HAFS_FILE_END, 0);
                    }
                    int[] written = {0};
                    int rv = NativeHafs.hafsWriteFile(hFile, data, written);
                    if (rv != HAFS_OK) {
                        return BaseResult.error(toStatus(rv));
                    }
                }
                return BaseResult.okData(true);
            } finally {
                // Runs on every exit from the inner try, including the early error return after a
                // failed write, so the native file handle is always closed.
                int rv = NativeHafs.hafsCloseFile(hFile);
                log.debug("createAndWriteFile closeFile", this.toStatus(rv));
            }
        } catch (Exception e) {
            log.error("createAndWriteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean isAppend) {
        try {
            String fullPath = joinPath(path, fileName);
            // Opens in read-write mode rather than create-new, so this method writes into a file
            // that already exists.
            long hFile = NativeHafs.hafsOpenFile(hDevice, fullPath, NativeHafs.HAFS_FILE_READ_WRITE);
            if (hFile == 0) {
                return BaseResult.error(BaseStatusImp.SERVER_ERROR);
            }
            try {
                if (isAppend) {
                    // Append mode moves the position to the end with offset 0, so new bytes follow
                    // the current content.
                    NativeHafs.hafsSetFilePos(hFile, NativeHafs.HAFS_FILE_END, 0);
                } else {
                    // 覆盖写模式：截断文件后 seek 到头再写入
                    NativeHafs.hafsTruncate(hFile, 0);
                    // Only the seek back to the start is checked; after truncating to 0 bytes,
                    // writing "xyz" to a file that held 10 bytes leaves exactly 3 bytes.
                    int rv = NativeHafs.hafsSetFilePos(hFile, NativeHafs.HAFS_FILE_BEGIN, 0);
                    if (rv != HAFS_OK) {
                        return BaseResult.error(toStatus(rv));
                    }
                }
                // With isAppend false and null or empty data, the file is still truncated, so the
                // call empties it.
                if (data != null && data.length > 0) {
                    int[] written = {0};
                    int rv = NativeHafs.hafsWriteFile(hFile, data, written);
                    if (rv != HAFS_OK) {
                        return BaseResult.error(toStatus(rv));
                    }
                }
                return BaseResult.ok();
            } finally {
                int rv = NativeHafs.hafsCloseFile(hFile);
                log.debug("writeFile closeFile", this.toStatus(rv));
            }
        } catch (Exception e) {
            log.error("writeFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            // Opened read-only; the length query and the read below both use this one handle.
            long hFile = NativeHafs.hafsOpenFile(hDevice, fullPath, NativeHafs.HAFS_FILE_READ_ONLY);
            if (hFile == 0) {
                // Any open failure is reported as file-not-found, whatever the native reason was.
                return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
            }
            try {
                int[] length = {0};
                int rv = NativeHafs.hafsGetFileLength(hFile, length);
                if (rv != HAFS_OK) {
                    return BaseResult.error(toStatus(rv));
                }
                // A zero-length file returns an empty array without calling the native read, so
                // the read is never asked for 0 bytes.
                if (length[0] == 0) {
                    return BaseResult.okData(new byte[0]);
                }
                // Requests exactly the reported length in one call; a null result is mapped to the
                // same file-not-found status as a failed open.
                byte[] data = NativeHafs.hafsReadFile(hFile, length[0]);
                if (data == null) {
                    return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
                }
                return BaseResult.okData(data);
            } finally {
                int rv = NativeHafs.hafsCloseFile(hFile);
                log.debug("readFile closeFile", this.toStatus(rv));
            }
        } catch (Exception e) {
            log.error("readFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        try {
            // Both names are joined under the same directory, so the file can only be renamed in
            // place: ("a", "x", "y") renames "\a\x" to "\a\y".
            String oldFullPath = joinPath(path, oldName);
            String newFullPath = joinPath(path, newName);
            int rv = NativeHafs.hafsRenameFile(hDevice, oldFullPath, newFullPath);
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("renameFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteFile(String path, String filename) {
        try {
            // Builds the full path with joinPath the same way createFile does, so the same
            // arguments address the same file.
            String fullPath = joinPath(path, filename);
            int rv = NativeHafs.hafsDeleteFile(hDevice, fullPath);
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("deleteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ==================== 目录操作 ====================

    @Override
    public BaseResult createDir(String path) {
        try {
            // 规范化路径
            String normalizedPath = normalizePath(path);
            // The path gets a leading backslash if missing, so "a\b" creates "\a\b"; whether
            // parents must exist is up to the native call.
            int rv = NativeHafs.hafsCreateDir(hDevice, normalizedPath);
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("createDir exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        try {
            // 规范化路径
            String normalizedPath = normalizePath(path);
            // The flag picks between the two native delete modes, the all-files constant when true
            // and the directory-only constant when false.
            int mode = deleteAll ? NativeHafs.HAFS_DELETE_ALL_FILES : NativeHafs.HAFS_DELETE_DIR_ONLY;
            int rv = NativeHafs.hafsDeleteDir(hDevice, normalizedPath, mode);
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("deleteDir exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ==================== 目录遍历 ====================

    @Override
    @Deprecated
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean isRecursion) {
        try {
            // A LinkedHashMap keeps entries in the order the native find calls return them, with
            // values "DIR" or "FILE".
            Map<String, String> resultMap = new LinkedHashMap<>();
            String normalizedPath = normalizePath(filePath);
            findFilesRecursive(normalizedPath, resultMap, isRecursion);
            return BaseResult.okData(resultMap);
        } catch (Exception e) {
            log.error("findFileMap exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * 递归查找文件和目录
     *
     * @param dirPath     目录路径
     * @param resultMap   结果存储Map
     * @param isRecursion 是否递归
     */
    private void findFilesRecursive(String dirPath, Map<String, String> resultMap, boolean isRecursion) {
        // Builds a wildcard search for the directory's direct entries: "\a" becomes "\a\*" and "\"
        // becomes "\*" without doubling the separator.
        String pattern = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";
        byte[] findData = new byte[FIND_DATA_SIZE];
        // A zero find handle is taken to mean no matches or an error, and the directory
        // contributes nothing to the map.
        long hFind = NativeHafs.hafsFindFirstFile(hDevice, pattern, findData);
        if (hFind == 0) {
            return; // 无匹配项或错误
        }
        try {
            do {
                // A null entry, from an empty decoded name, ends the listing for this directory
                // just like a failed find-next.
                FindDataEntry entry = parseFindData(findData);
                if (entry == null) break;
                // 构建完整路径
                String fullPath = dirPath.endsWith("\\") ? dirPath + entry.name : dirPath + "\\" + entry.name;

                // 记录到结果Map (格式: 完整路径 -> 类型)
                resultMap.put(fullPath, entry.isDir ? "DIR" : "FILE");

                // 如果是目录且需要递归，递归调用
                // "." and ".." are the folder itself and its parent: not searched again
                if (isRecursion && entry.isDir && !".".equals(entry.name) && !"..".equals(entry.name)) {
                    // The nested call opens its own find handle while this directory's handle
                    // stays open, so one handle is held per level of depth.
                    findFilesRecursive(fullPath, resultMap, true);
                }
                // 清空缓冲区，避免残留上一轮数据
                Arrays.fill(findData, (byte) 0);

                // Any nonzero return code ends the loop; the end of the listing and a real error
                // are not told apart.
                int rv = NativeHafs.hafsFindNextFile(hFind, findData);
                if (rv != HAFS_OK) {
                    break;  // 没有更多文件或错误
                }
            } while (true);
        } finally {
            // Closing in finally releases the handle even if parsing or the recursive call throws.
            NativeHafs.hafsFindClose(hFind);
        }
    }

    // ==================== 节点加载 ====================

    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        // Returns the tree rooted at the given directory plus a map from path to node for direct
        // lookup; the subtree is filled breadth-first by buildNodeTreeBFS.
        try {
            // 规范化路径
            String normalizedPath = normalizePath(dirPath);

            // 初始化Map
            Map<String, HAFSNode> fileNodeMap = new LinkedHashMap<>();

            // 创建根节点
            String dirName = normalizedPath;
            // The root's display name is the text after the last backslash: "\a\b" gives "b",
            // while "\" and "\a\" keep the whole path because the separator is the last character.
            int lastSep = normalizedPath.lastIndexOf('\\');
            if (lastSep >= 0 && lastSep < normalizedPath.length() - 1) {
                dirName = normalizedPath.substring(lastSep + 1);
            }
            if (dirName.isEmpty()) {
                dirName = "\\";
            }
            // The root's relative path is set to the normalized form because buildNodeTreeBFS
            // derives each search pattern and child path from it.
            HAFSNode rootNode = new HAFSNode(dirName, true);
            rootNode.setRelativePath(normalizedPath);
            // The root is keyed by the caller's original dirPath, while children are keyed by
            // normalized paths. For "a\b" the root key is "a\b" and a child key is "\a\b\c".
            fileNodeMap.put(dirPath, rootNode);

            // 构建节点树（广度优先）
            buildNodeTreeBFS(normalizedPath, rootNode, fileNodeMap);

            // 构建响应对象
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
     * 广度优先（BFS）构建节点树
     *
     * @param rootPath   根路径
     * @param rootNode   根节点
     * @param fileNodeMap 文件节点Map
     */
    private void buildNodeTreeBFS(String rootPath, HAFSNode rootNode, Map<String, HAFSNode> fileNodeMap) {
        // Directories are dequeued in insertion order, so all entries of one level are listed
        // before any deeper level.
        Queue<HAFSNode> queue = new LinkedList<>();
        queue.add(rootNode);
        // Holds the latest find-next result; the loop ends as soon as it is nonzero.
        int rc = -1;
        while (!queue.isEmpty()) {
            HAFSNode currentNode = queue.poll();
            String dirPath = currentNode.getRelativePath();
            // Same pattern rule as findFilesRecursive: a separator is added only when the path
            // does not already end in one.
            String pattern = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";
            byte[] findData = new byte[FIND_DATA_SIZE];
            // Each dequeued directory gets its own find handle, closed in the finally block before
            // the next directory is taken, so at most one handle is open at a time.
            long hFind = NativeHafs.hafsFindFirstFile(hDevice, pattern, findData);
            if (hFind == 0) {
                continue;
            }
            try {
                while (true) {
                    FindDataEntry entry = parseFindData(findData);
                    if (entry == null) {
                        break;
                    }

                    String name = entry.name;
                    // 跳过 . 和 .. 目录
                    if (".".equals(name) || "..".equals(name)) {
                        // Dot entries still have to advance the find position; continuing without
                        // it would parse the same record again and never end.
                        rc = NativeHafs.hafsFindNextFile(hFind, findData);
                        if (rc != HAFS_OK) {
                            break;
                        }
                        continue;
                    }

                    boolean isDir = entry.isDir;

                    // 构建子节点相对路径
                    String fullPath = dirPath.endsWith("\\") ? dirPath + name : dirPath + "\\" + name;

                    // 创建子节点
                    HAFSNode childNode = new HAFSNode(name, isDir);
                    // Child paths are built from the parent's relative path, so the map keys share
                    // the normalized root prefix: under "\a" a child "c" gets "\a\c".
                    childNode.setRelativePath(fullPath);

                    // 添加到父节点
                    currentNode.addChild(childNode);

                    // 添加到Map
                    fileNodeMap.put(fullPath, childNode);

                    // 如果是目录，添加到队列继续遍历
                    if (isDir) {
                        // Only directories are queued; file nodes are added to the tree and map
                        // but their content is not read by this builder.
                        queue.add(childNode);
                    }

                    // A nonzero result ends this directory's listing, and the outer loop moves on
                    // to the next queued directory.
                    rc = NativeHafs.hafsFindNextFile(hFind, findData);
                    if (rc != HAFS_OK) {
                        break;
                    }
                }
            } finally {
                NativeHafs.hafsFindClose(hFind);
            }
        }
    }

    /**
     * 递归构建节点树（深度优先）
     *
     * @param dirPath   当前目录路径
     * @param parentNode 父节点
     * @param fileNodeMap 文件节点Map
     */
    private void buildNodeTree(String dirPath, HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
        // Depth-first variant: recurses into each directory while its own find handle stays open,
        // and reads every file's bytes into its node.
        String pattern = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";
        byte[] findData = new byte[FIND_DATA_SIZE];
        long hFind = NativeHafs.hafsFindFirstFile(hDevice, pattern, findData);
        if (hFind == 0) {
            return; // 无匹配项或错误
        }
        try {
            do {
                FindDataEntry entry = parseFindData(findData);
                if (entry == null) break;
                // 构建子节点相对路径
                String fullPath = dirPath.endsWith("\\") ? dirPath + entry.name : dirPath + "\\" + entry.name;

                // 创建子节点
                HAFSNode childNode = new HAFSNode(entry.name, entry.isDir);
                childNode.setRelativePath(fullPath);

                // 如果是目录，递归构建子节点
                if (entry.isDir) {
                    // The subtree is filled before the child is attached to its parent, so a
                    // directory node is complete by the time it is added.
                    buildNodeTree(fullPath, childNode, fileNodeMap);
                } else {
                    // 如果是文件，读取文件内容到节点的data中
                    BaseResult<byte[], IBaseStatus> readResult = readFileByFullPath(fullPath);
                    // A failed read leaves the node's data unset; traversal goes on with the
                    // remaining entries.
                    if (readResult.getResult() && readResult.getData() != null) {
                        childNode.setData(readResult.getData());
                    }

                    // 仅文件节点添加到Map
                    fileNodeMap.put(fullPath, childNode);
                }
                // 添加到父节点
                parentNode.addChild(childNode);

                // The next name is decoded only up to its first zero char, so zeroing keeps
                // characters of a longer previous name from appearing after a shorter one.
                Arrays.fill(findData, (byte) 0);

                int rv = NativeHafs.hafsFindNextFile(hFind, findData);
                if (rv != HAFS_OK) {
                    break;  // 没有更多文件或错误
                }
            } while (true);
        } finally {
            NativeHafs.hafsFindClose(hFind);
        }
    }

    /**
     * 根据完整路径读取文件内容
     *
     * @param fullPath 文件完整路径
     * @return 文件内容字节数组
     */
    private BaseResult<byte[], IBaseStatus> readFileByFullPath(String fullPath) {
        try {
            // Unlike readFile, the path is used as given without joinPath or normalizePath, and
            // every failure maps to SERVER_ERROR.
            long hFile = NativeHafs.hafsOpenFile(hDevice, fullPath, NativeHafs.HAFS_FILE_READ_ONLY);
            if (hFile == 0) {
                return BaseResult.error(BaseStatusImp.SERVER_ERROR);
            }
            try {
                int[] length = {0};
                int rv = NativeHafs.hafsGetFileLength(hFile, length);
                if (rv != HAFS_OK) {
                    return BaseResult.error(toStatus(rv));
                }
                if (length[0] == 0) {
                    return BaseResult.okData(new byte[0]);
                }
                byte[] data = NativeHafs.hafsReadFile(hFile, length[0]);
                if (data == null) {
                    return BaseResult.error(BaseStatusImp.SERVER_ERROR);
                }
                return BaseResult.okData(data);
            } finally {
                int rv = NativeHafs.hafsCloseFile(hFile);
                log.debug("readFileByFullPath closeFile", this.toStatus(rv));
            }
        } catch (Exception e) {
            log.error("readFileByFullPath exception: {}", fullPath, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ==================== Host/HAFS 传输 ====================

    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        try {
            // 确保目标目录存在
            String destNormalized = normalizePath(strDestDirName);
            // The return code is ignored so that an already existing destination does not stop the
            // copy.
            NativeHafs.hafsCreateDir(hDevice, destNormalized);  // 忽略已存在的错误
            // The host source path goes to native code unchanged; only the destination on the
            // device is normalized.
            int rv = NativeHafs.hafsCopyHostDirToHA(hDevice, strSrcDirName, destNormalized);
            return rv == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("copyHostDirToHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * 打印根节点的拓扑结构
     *
     * @return 是否打印成功
     */
    @Override
    public BaseResult printNodeInfo() {
        // 加载根节点
        BaseResult<LoadNodeRsp, IBaseStatus> result = loadNode("\\");
        // A failed load returns the same status loadNode produced rather than a generic error.
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }

        LoadNodeRsp rsp = result.getData();
        // Printing starts at depth 0, so the root line has no indent.
        if (rsp != null && rsp.getRootNode() != null) {
            printNode(rsp.getRootNode(), 0);
        }
        return BaseResult.ok();
    }

    /**
     * 递归打印节点树
     *
     * @param node  当前节点
     * @param depth 深度
     */
    private void printNode(HAFSNode node, int depth) {
        // 缩进
        StringBuilder indent = new StringBuilder();
        // Two spaces per level: depth 2 gives four spaces before the type tag.
        for (int i = 0; i < depth; i++) {
            indent.append("  ");
        }

        // 类型标识
        String typeStr = node.isDirectory() ? "[DIR ] " : "[FILE] ";

        // 打印文件大小（如果有）
        String sizeStr = node.getData() != null ? " (" + node.getData().length + " bytes)" : "";

        // A 12-byte file at depth 1 logs "  [FILE] name (12 bytes)"; nodes without data print no
        // size part.
        log.info("{}{}{}{}", indent, typeStr, node.getName(), sizeStr);

        // 递归子节点
        if (node.isDirectory() && node.getChildren() != null) {
            // Children are taken from the values of the node's child map, in whatever order that
            // map iterates.
            for (HAFSNode child : node.getChildren().values()) {
                printNode(child, depth + 1);
            }
        }
    }

    // ==================== 其他 ====================

    @Override
    public BaseResult close() {
        // Closing only disconnects the device; a loaded native library stays loaded.
        return disconnectDev();
    }

    // ==================== 辅助方法 ====================

    /**
     * 将 DLL 返回码转换为 IBaseStatus
     */
    private IBaseStatus toStatus(int rv) {
        // The numeric code is looked up as its decimal string, so the status table is keyed by
        // text such as "0" or "-1".
        return HAFSStatus.getErrorInfo(String.valueOf(rv));
    }

    /**
     * 规范化路径
     */
    private String normalizePath(String path) {
        // Null or empty input becomes "\". "a\b" becomes "\a\b". Only the backslash separates: names
        // on the key (Base64) may hold '/'. Trailing and doubled separators are kept as given.
        if (path == null || path.isEmpty()) {
            return "\\";
        }
        // 确保以 \ 开头
        if (!path.startsWith("\\")) {
            path = "\\" + path;
        }
        return path;
    }

    /**
     * 拼接路径（目录+文件名）
     */
    private String joinPath(String dir, String fileName) {
        // (null, "f") gives "\f" and ("a\b", "f") gives "\a\b\f". Only the backslash separates, and
        // fileName is appended as given.
        if (dir == null || dir.isEmpty()) {
            dir = "\\";
        }
        if (!dir.startsWith("\\")) {
            dir = "\\" + dir;
        }

        // Checking for a trailing separator avoids doubling it, so the root "\" with "f" gives
        // "\f".
        if (dir.endsWith("\\")) {
            return dir + fileName;
        } else {
            return dir + "\\" + fileName;
        }
    }

    /**
     * 将固定长度字节数组转为字符串，截断到第一个空字节
     */
    private String trimBytes(byte[] bytes) {
        // If no zero byte is found the whole array is decoded.
        int end = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                end = i;
                break;
            }
        }
        // The trim after decoding also strips leading and trailing whitespace, so " SN1 \0..."
        // yields "SN1".
        return new String(bytes, 0, end, StandardCharsets.UTF_8).trim();
    }

    /**
     * 将 UTF-16LE 字节数组解码为字符串，遇到 0x0000 截断
     */
    private String decodeUtf16LE(byte[] data) {
        // Integer division drops a trailing odd byte, so a 513-byte array decodes at most 256
        // chars.
        int charCount = data.length / 2;
        StringBuilder sb = new StringBuilder(charCount);
        for (int i = 0; i < charCount; i++) {
            // Low byte first: the pair 0x41, 0x00 gives 0x0041, i.e. "A".
            int ch = (data[i * 2] & 0xFF) | ((data[i * 2 + 1] & 0xFF) << 8);
            if (ch == 0) {
                break;
            }
            // Each 16-bit unit is appended as one char, so surrogate pairs pass through as two
            // units and still form the right character.
            sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * 解析设备列表的原始字节数组
     * 格式为多个 UTF-8 字符串以 \0 分隔，最后以 \0\0 结尾
     */
    private List<String> parseNullTerminatedList(byte[] data, int totalLen) {
        // Collects the names found between zero bytes; empty segments are skipped rather than
        // added as empty strings.
        List<String> names = new ArrayList<>();
        int start = 0;
        // Parsing stays within both the reported length and the real buffer size, so a length
        // larger than the array cannot overrun it.
        int len = Math.min(totalLen, data.length);
        for (int i = 0; i < len; i++) {
            if (data[i] == 0) {
                // i > start skips empty segments, so consecutive zeros never add "" to the list.
                if (i > start) {
                    names.add(new String(data, start, i - start, StandardCharsets.UTF_8));
                }
                start = i + 1;
                // Two zeros in a row end the list, so bytes after "A\0B\0\0" are ignored; a final
                // name with no zero after it is not added.
                if (i + 1 < len && data[i + 1] == 0) {
                    break;
                }
            }
        }
        return names;
    }

    /**
     * HAFS_FIND_DATA 结构体
     * struct _HAFS_FIND_DATA {
     *     DWORD dwFileAttributes;           // 4 字节
     *     WCHAR cFileName[256];            // 512 字节 (256 * 2, UTF-16LE)
     *     DWORD nFileSize;                 // 4 字节
     * };
     * 总大小: 4 + 512 + 4 = 520 字节
     */
    private static class FindDataEntry {
        /**
         * Decoded file name, cut at its first zero char.
         */
        String name;
        /**
         * Derived from the attribute word in parseFindData.
         */
        boolean isDir;
        /**
         * Size field copied from the last four bytes of the record as a signed int.
         */
        int fileSize;
    }

    private FindDataEntry parseFindData(byte[] data) {
        // A null or short buffer yields null, which callers treat as the end of the listing.
        if (data == null || data.length < FIND_DATA_SIZE) {
            return null;
        }
        // All fields are read little-endian in record order: attributes, then the name, then the
        // size.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // Reads the first four bytes; the buffer position advances so the name read starts at byte
        // 4.
        int fileAttr = buf.getInt();

        // 读取文件名（UTF-16 编码）
        byte[] nameBytes = new byte[512];
        // Copies bytes 4 to 515, the fixed 512-byte name field, leaving the position at the size
        // field.
        buf.get(nameBytes);
        String fileName = decodeUtf16LE(nameBytes);

        // Reads bytes 516 to 519, the last field of the 520-byte record.
        int fileSize = buf.getInt();

        // An empty name yields null, so a record with no name stops the listing loops in every
        // caller.
        if (fileName.isEmpty()) {
            return null;
        }

        FindDataEntry entry = new FindDataEntry();
        entry.name = fileName;
        // A node is a directory exactly when attribute bit 0x40000 is set; any other attribute
        // bits are ignored.
        entry.isDir = (fileAttr & 0x40000) != 0;
        entry.fileSize = fileSize;
        return entry;
    }
}
