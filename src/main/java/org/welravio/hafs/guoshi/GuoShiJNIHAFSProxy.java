/*
 * Adapts a native HAFS device library to HAFSInterface by calling NativeHafs methods by name
 * through GuoShiProxyHandler, passing argument arrays with matching parameter-type arrays and
 * turning each native outcome into a BaseResult. The native library is loaded first, either by the
 * path constructor or by loadHAFS. After that, connectDev stores a device handle in hDevice, which
 * every device operation passes until disconnectDev or close resets it. File operations open a
 * native file handle, work on it and close it in a finally block. Directory listings walk entries
 * with hafsFindFirstFile, hafsFindNextFile and hafsFindClose, decoding each 520-byte FIND_DATA
 * record in parseFindData.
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

import org.welravio.base.loader.GuoShiProxyHandler;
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
 * 使用 JNI 方式调用 HAFS 本地库
 * - 文件/目录查找采用 hafsFindFirstFile/hafsFindNextFile/hafsFindClose 流程
 * - 统一解析 FIND_DATA（520 字节）结构
 */
public class GuoShiJNIHAFSProxy implements HAFSInterface {
    /**
     * Records native failures that surface as exceptions; each public method then returns
     * SERVER_ERROR instead of rethrowing.
     */
    private static final Logger log = LoggerFactory.getLogger(GuoShiJNIHAFSProxy.class);

    private static final int HAFS_OK = 0;
    /**
     * 4 + 512 + 4 = 520 bytes, matching the order parseFindData reads: a little-endian attribute
     * int, a 512-byte UTF-16LE name, then a little-endian length int.
     */
    private static final int FIND_DATA_SIZE = 4 + 512 + 4; // attr + playerinfo + fileLength

    /**
     * Native device handle set by connectDev; -1 means not connected. disconnectDev skips the
     * native call while this is negative, but the other device methods pass it to native code
     * unchecked.
     */
    private int hDevice = -1;
    /**
     * Set together with hDevice on a successful connect and cleared with it on disconnect.
     */
    private String devName;

    /**
     * Leaves the native library unloaded; loadHAFS must run before any native call can work.
     */
    public GuoShiJNIHAFSProxy() {
    }

    /**
     * A null path skips loading, which makes this constructor behave like the no-argument one.
     */
    public GuoShiJNIHAFSProxy(String path) {
        if (path != null) {
            GuoShiJniLoadUtil.loadNativeHAFS(path);
        }
    }

    /**
     * Uses two passes: the first call passes a null buffer, so the native side only reports the
     * byte length and device count through the single-element int arrays. The second call passes a
     * buffer and receives the names. For example, a reported length of 10 gives a 26-byte buffer,
     * and drivesLen is set to 26 to tell the native side the capacity.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        try {
            // Single-element arrays act as out-parameters that the native call fills in place.
            int[] drivesLen = new int[]{0};
            int[] driveNum = new int[]{0};
            Object[] sizeQueryArgs = new Object[]{null, drivesLen, driveNum};
            Class<?>[] listDevsClasses = new Class<?>[]{byte[].class, int[].class, int[].class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsListDevs", sizeQueryArgs, listDevsClasses);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            // A zero device count is reported as an error that carries the status of the sizing
            // call, even though that call succeeded.
            if (driveNum[0] == 0) return BaseResult.error(hafsResult.getStatus());

            // Adds 16 spare bytes beyond the reported length.
            byte[] buf = new byte[drivesLen[0] + 16];
            drivesLen[0] = buf.length;
            Object[] listArgs = new Object[]{buf, drivesLen, driveNum};
            hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class, "hafsListDevs", listArgs, listDevsClasses);
            if (!hafsResult.getResult()) {
                return BaseResult.error(hafsResult.getStatus());
            }
            // Parses only as far as the length the second call left in drivesLen[0]; the parser
            // also clamps this to the buffer size.
            List<String> names = parseNullTerminatedList(buf, drivesLen[0]);
            return BaseResult.okData(names);
        } catch (Exception e) {
            log.error("HAFS_ListDevs exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Returns success with no data.
     */
    @Override
    public BaseResult getAPI() {
        return BaseResult.okData(null);
    }

    /**
     * Any exception from loading the library, such as a bad path, becomes SERVER_ERROR instead of
     * propagating.
     */
    @Override
    public BaseResult loadHAFS(String path) {
        try {
            GuoShiJniLoadUtil.loadNativeHAFS(path);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadHAFS failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Uses the signed long variant of the handler because hafsConnectDev returns a handle rather
     * than a status code. Both fields change only after the native call reports success.
     */
    @Override
    public BaseResult connectDev(String devName) {
        try {
            Object[] args = new Object[]{devName};
            Class<?>[] classes = new Class<?>[]{String.class};
            BaseResult<Long, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFSLongSigned(NativeHafs.class,
                    "hafsConnectDev", args, classes);
            if (!hafsResult.getResult()) {
                return BaseResult.error(hafsResult.getStatus());
            }
            // Narrowed to int because every later device call declares the handle as int.class.
            this.hDevice = hafsResult.getData().intValue();
            this.devName = devName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("connectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Calling this while not connected is a successful no-op.
     */
    @Override
    public BaseResult disconnectDev() {
        try {
            if (hDevice < 0) return BaseResult.ok();
            Object[] args = new Object[]{hDevice};
            Class<?>[] classes = new Class<?>[]{int.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsDisconnectDev", args, classes);
            // The fields are cleared before the result is checked, so even a failed native
            // disconnect leaves this object marked as not connected.
            hDevice = -1;
            devName = null;
            if (!hafsResult.getResult()) {
                return BaseResult.error(hafsResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("disconnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Gives the native side a 128-byte buffer. trimBytes keeps the bytes up to the first zero,
     * decodes them as UTF-8 and strips surrounding whitespace.
     */
    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        try {
            byte[] snBuf = new byte[128];
            Object[] args = new Object[]{hDevice, snBuf};
            Class<?>[] classes = new Class<?>[]{int.class, byte[].class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsGetDevSN", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            String sn = trimBytes(snBuf);
            return BaseResult.okData(sn);
        } catch (Exception e) {
            log.error("getDevSN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The native call fills trials, but success or failure depends only on the call's status; the
     * count is not returned to the caller.
     */
    @Override
    public BaseResult verifyPin(String pin) {
        try {
            int[] trials = new int[]{0};
            Object[] args = new Object[]{hDevice, pin, trials};
            Class<?>[] classes = new Class<?>[]{int.class, String.class, int[].class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsVerifyPIN", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("verifyPin exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Same pattern as verifyPin: both PINs go to the native side as Java strings, and the filled
     * trials count is not passed back.
     */
    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        try {
            int[] trials = new int[]{0};
            Object[] args = new Object[]{hDevice, strOldPIN, strNewPIN, trials};
            Class<?>[] classes = new Class<?>[]{int.class, String.class, String.class, int[].class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsChangePIN", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("changePIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Passes only the device handle; the connection in hDevice stays open after logout.
     */
    @Override
    public BaseResult logout() {
        try {
            Object[] args = new Object[]{hDevice};
            Class<?>[] classes = new Class<?>[]{int.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsLogout", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("logout exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Always requests the HAFS_FORMAT_FAST mode; the API exposes no other format mode.
     */
    @Override
    public BaseResult formatHA() {
        try {
            Object[] args = new Object[]{hDevice, NativeHafs.HAFS_FORMAT_FAST};
            Class<?>[] classes = new Class<?>[]{int.class, int.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsFormat", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("formatHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Makes two separate native calls, total size then free size, each writing into its own
     * single-element array. If either call fails, its status is returned and no HAFSSizeInfo is
     * built. Values are stored in whatever unit the native side reports.
     */
    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        try {
            int[] totalSize = new int[]{0};
            Object[] totalArgs = new Object[]{hDevice, totalSize};
            Class<?>[] sizeClasses = new Class<?>[]{int.class, int[].class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsGetTotalSize", totalArgs, sizeClasses);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());

            int[] freeSize = new int[]{0};
            Object[] freeArgs = new Object[]{hDevice, freeSize};
            hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class, "hafsGetFreeSize", freeArgs, sizeClasses);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());

            HAFSSizeInfo info = new HAFSSizeInfo();
            info.setTotalSize(totalSize[0]);
            info.setFreeSize(freeSize[0]);
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getHAFSInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Creates the file by opening it with HAFS_FILE_CREATE_NEW and closing the handle immediately.
     * Whether an existing file fails or is replaced depends on that native flag.
     */
    @Override
    public BaseResult createFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            BaseResult<Long, IBaseStatus> openResult = invokeHafsOpenFile(fullPath, NativeHafs.HAFS_FILE_CREATE_NEW);
            if (!openResult.getResult()) {
                return BaseResult.error(openResult.getStatus());
            }
            closeHafsFile(openResult.getData());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Creates the file with HAFS_FILE_CREATE_NEW, writes to it only when data is non-empty, and
     * closes the handle in finally, which also covers the early return on a failed write.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {
        try {
            String fullPath = joinPath(path, fileName);
            BaseResult<Long, IBaseStatus> openResult = invokeHafsOpenFile(fullPath, NativeHafs.HAFS_FILE_CREATE_NEW);
            if (!openResult.getResult()) {
                return BaseResult.error(openResult.getStatus());
            }
            long hFile = openResult.getData();
            try {
                if (data != null && data.length > 0) {
                    // Here append becomes writeBytesToHafsFile's seekToEnd flag, so the write
                    // starts after a seek to the end of the newly opened file.
                    BaseResult writeResult = writeBytesToHafsFile(hFile, data, append);
                    if (!writeResult.getResult()) {
                        return writeResult;
                    }
                }
                return BaseResult.okData(Boolean.TRUE);
            } finally {
                closeHafsFile(hFile);
            }
        } catch (Exception e) {
            log.error("createAndWriteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Opens an existing file with HAFS_FILE_READ_WRITE and lets prepareHafsFileForWrite position
     * it first. Append seeks to the end. Otherwise the file is truncated to zero and rewound. A
     * call with append false and null or empty data therefore empties the file.
     */
    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        try {
            String fullPath = joinPath(path, fileName);
            BaseResult<Long, IBaseStatus> openResult = invokeHafsOpenFile(fullPath, NativeHafs.HAFS_FILE_READ_WRITE);
            if (!openResult.getResult()) {
                return BaseResult.error(openResult.getStatus());
            }
            long hFile = openResult.getData();
            try {
                BaseResult prepareResult = prepareHafsFileForWrite(hFile, append);
                if (!prepareResult.getResult()) {
                    return prepareResult;
                }
                if (data != null && data.length > 0) {
                    // Passes false because prepareHafsFileForWrite has already set the position;
                    // seeking again here would be redundant.
                    BaseResult writeResult = writeBytesToHafsFile(hFile, data, false);
                    if (!writeResult.getResult()) {
                        return writeResult;
                    }
                }
                return BaseResult.ok();
            } finally {
                closeHafsFile(hFile);
            }
        } catch (Exception e) {
            log.error("writeFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Reads the whole file through readHafsFileContent, which asks for the length first and then
     * reads that many bytes; the handle is closed in finally.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            BaseResult<Long, IBaseStatus> openResult = invokeHafsOpenFile(fullPath, NativeHafs.HAFS_FILE_READ_ONLY);
            if (!openResult.getResult()) {
                // Every open failure is reported as HAFS_FILE_NOT_FOUND_ERROR, whatever status the
                // native side gave.
                return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
            }
            long hFile = openResult.getData();
            try {
                return readHafsFileContent(hFile);
            } finally {
                closeHafsFile(hFile);
            }
        } catch (Exception e) {
            log.error("readFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Both names are joined to the same directory, so this only renames within that directory. For
     * example, path "docs" with "a" and "b" sends "\docs\a" and "\docs\b".
     */
    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        try {
            String oldFullPath = joinPath(path, oldName);
            String newFullPath = joinPath(path, newName);
            Object[] args = new Object[]{hDevice, oldFullPath, newFullPath};
            Class<?>[] classes = new Class<?>[]{int.class, String.class, String.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsRenameFile", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("renameFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The directory and name are joined by joinPath, so a forward-slash or relative path is turned
     * into a backslash path rooted at "\".
     */
    @Override
    public BaseResult deleteFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            Object[] args = new Object[]{hDevice, fullPath};
            Class<?>[] classes = new Class<?>[]{int.class, String.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsDeleteFile", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The path is normalized first, so "a/b" reaches the native side as "\a\b".
     */
    @Override
    public BaseResult createDir(String path) {
        try {
            String normalizedPath = normalizePath(path);
            Object[] args = new Object[]{hDevice, normalizedPath};
            Class<?>[] classes = new Class<?>[]{int.class, String.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsCreateDir", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createDir exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        try {
            String normalizedPath = normalizePath(path);
            // deleteAll chooses between removing the directory together with its files and
            // removing the directory alone; how a non-empty directory behaves in the second case
            // is up to the native side.
            int flag = deleteAll ? NativeHafs.HAFS_DELETE_ALL_FILES : NativeHafs.HAFS_DELETE_DIR_ONLY;
            Object[] args = new Object[]{hDevice, normalizedPath, flag};
            Class<?>[] classes = new Class<?>[]{int.class, String.class, int.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsDeleteDir", args, classes);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteDir exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Returns full paths mapped to "DIR" or "FILE". LinkedHashMap keeps them in the order the
     * search visits them, so each directory's entries come before those of later siblings.
     */
    @Deprecated
    @Override
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean recursion) {
        try {
            Map<String, String> resultMap = new LinkedHashMap<>();
            String normalizedPath = normalizePath(filePath);
            findFilesRecursive(normalizedPath, resultMap, recursion);
            return BaseResult.okData(resultMap);
        } catch (Exception e) {
            log.error("findFileMap exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Lists one directory depth-first. Each subdirectory is searched recursively while this
     * level's find handle is still open, so one find handle stays open for each level of nesting.
     */
    private void findFilesRecursive(String dirPath, Map<String, String> resultMap, boolean recursion) {
        // Builds the wildcard pattern: "\docs" becomes "\docs\*", and "\" becomes "\*".
        String pattern = dirPath.endsWith("\\") ? (dirPath + "*") : (dirPath + "\\*");
        byte[] findData = new byte[FIND_DATA_SIZE];
        Object[] firstArgs = new Object[]{hDevice, pattern, findData};
        Class<?>[] findClasses = new Class<?>[]{int.class, String.class, byte[].class};
        BaseResult<Long, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFSLong(NativeHafs.class,
                "hafsFindFirstFile", firstArgs, findClasses);
        // A failed first search, for example on a missing directory, adds nothing and opens no
        // handle, so nothing needs closing.
        if (!hafsResult.getResult()) return;
        long hFind = hafsResult.getData();

        try {
            do {
                FindDataEntry entry = parseFindData(findData);
                // A null entry means an empty name or a short buffer and is treated as the end of
                // the listing.
                if (entry == null) break;
                String fullPath = dirPath.endsWith("\\") ? (dirPath + entry.name) : (dirPath + "\\" + entry.name);
                // Every entry, including "." and "..", is recorded before the recursion check.
                resultMap.put(fullPath, entry.isDir ? "DIR" : "FILE");
                // "." and ".." are the folder itself and its parent: not searched again
                if (recursion && entry.isDir && !".".equals(entry.name) && !"..".equals(entry.name)) {
                    findFilesRecursive(fullPath, resultMap, true);
                }
                // Zeroes the record before reuse, so a shorter next name cannot pick up leftover
                // bytes from the previous entry.
                Arrays.fill(findData, (byte) 0);
                Object[] nextArgs = new Object[]{hFind, findData};
                Class<?>[] nextClasses = new Class<?>[]{long.class, byte[].class};
                BaseResult<Integer, IBaseStatus> nextResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                        "hafsFindNextFile", nextArgs, nextClasses);
                if (!nextResult.getResult()) break;
            } while (true);
        } finally {
            // Releases the find handle even when recursion or parsing throws.
            closeHafsFind(hFind);
        }
    }

    /**
     * 加载目录节点，返回根节点和文件路径->节点的映射
     */
    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        // Names the root node after the last path segment. "\a\b" gives "b". "\" and paths ending
        // in a separator keep the whole normalized path, because the check needs at least one
        // character after the last backslash.
        try {
            String normalizedPath = normalizePath(dirPath);
            Map<String, HAFSNode> fileNodeMap = new LinkedHashMap<>();
            String dirName = normalizedPath;
            int lastSep = normalizedPath.lastIndexOf('\\');
            if (lastSep >= 0 && lastSep < normalizedPath.length() - 1) {
                dirName = normalizedPath.substring(lastSep + 1);
            }
            if (dirName.isEmpty()) dirName = "\\";
            HAFSNode rootNode = new HAFSNode(dirName, true);
            rootNode.setRelativePath(normalizedPath);
            // The root is stored under dirPath exactly as the caller passed it, while children are
            // stored under normalized paths. loadNode("a") therefore stores the root as "a" and a
            // child as "\a\x".
            fileNodeMap.put(dirPath, rootNode);
            // Fills the tree breadth-first and adds every file and directory below the root to
            // fileNodeMap, without reading any file contents.
            buildNodeTreeBFS(normalizedPath, rootNode, fileNodeMap);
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
     * 广度优先遍历构建节点树，用于 loadNode 方法
     * 只构建目录结构和收集文件路径，不读取文件内容
     *
     * @param rootPath   根路径
     * @param rootNode   根节点
     * @param fileNodeMap 文件节点映射
     */
    private void buildNodeTreeBFS(String rootPath, HAFSNode rootNode, Map<String, HAFSNode> fileNodeMap) {
        // The queue holds directory nodes waiting to be listed. Each node carries its own
        // relativePath, so no separate path bookkeeping is needed. Each directory's find handle is
        // closed before the next node is polled, so only one handle is open at a time.
        Queue<HAFSNode> queue = new LinkedList<>();
        queue.add(rootNode);

        // The type arrays are built once and reused for every directory and entry.
        Class<?>[] findClasses = new Class<?>[]{int.class, String.class, byte[].class};
        Class<?>[] nextClasses = new Class<?>[]{long.class, byte[].class};

        while (!queue.isEmpty()) {
            HAFSNode currentNode = queue.poll();
            String dirPath = currentNode.getRelativePath();
            // Builds the same wildcard pattern as findFilesRecursive, from the node's stored path.
            String pattern = dirPath.endsWith("\\") ? (dirPath + "*") : (dirPath + "\\*");

            // A fresh buffer for each directory, so a new search never sees records left from the
            // previous one.
            byte[] findData = new byte[FIND_DATA_SIZE];
            Object[] firstArgs = new Object[]{hDevice, pattern, findData};
            BaseResult<Long, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFSLong(NativeHafs.class,
                    "hafsFindFirstFile", firstArgs, findClasses);

            // A directory whose search cannot start stays in the tree with no children, and the
            // walk carries on with the rest of the queue.
            if (!hafsResult.getResult()) continue;
            long hFind = hafsResult.getData();
            try {
                do {
                    FindDataEntry entry = parseFindData(findData);
                    if (entry == null) break;
                    String name = entry.name;
                    // "." and ".." are skipped without making nodes; otherwise each directory
                    // would enqueue itself and its parent again.
                    if (".".equals(name) || "..".equals(name)) {
                        Object[] nextArgs = new Object[]{hFind, findData};
                        BaseResult<Integer, IBaseStatus> dotNextResult = GuoShiProxyHandler.invokeJNIHAFS(
                                NativeHafs.class, "hafsFindNextFile", nextArgs, nextClasses);
                        if (!dotNextResult.getResult()) break;
                        // In a do-while loop, continue jumps to the while(true) check, so the loop
                        // parses the record hafsFindNextFile has just written.
                        continue;
                    }
                    boolean isDir = entry.isDir;
                    String fullPath = dirPath.endsWith("\\") ? (dirPath + name) : (dirPath + "\\" + name);
                    HAFSNode childNode = new HAFSNode(name, isDir);
                    childNode.setRelativePath(fullPath);
                    currentNode.addChild(childNode);
                    // Files and directories are both keyed by their full normalized path.
                    fileNodeMap.put(fullPath, childNode);

                    // 目录加入队列，文件不读取内容
                    if (isDir) {
                        queue.add(childNode);
                    }

                    Object[] nextArgs = new Object[]{hFind, findData};
                    BaseResult<Integer, IBaseStatus> nextResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                            "hafsFindNextFile", nextArgs, nextClasses);
                    if (!nextResult.getResult()) break;
                } while (true);
            } finally {
                closeHafsFind(hFind);
            }
        }
    }

    // 深度优先构建节点树，并读取文件内容
    private void buildNodeTree(String dirPath, HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
        // Walks depth-first, recursing into each subdirectory before attaching it to its parent,
        // and reads each file's bytes into its node. Only files are added to fileNodeMap here.
        String pattern = dirPath.endsWith("\\") ? (dirPath + "*") : (dirPath + "\\*");
        byte[] findData = new byte[FIND_DATA_SIZE];
        Object[] firstArgs = new Object[]{hDevice, pattern, findData};
        Class<?>[] findClasses = new Class<?>[]{int.class, String.class, byte[].class};
        BaseResult<Long, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFSLong(NativeHafs.class,
                "hafsFindFirstFile", firstArgs, findClasses);
        if (!hafsResult.getResult()) return;
        long hFind = hafsResult.getData();

        try {
            do {
                FindDataEntry entry = parseFindData(findData);
                if (entry == null) break;

                String fullPath = dirPath.endsWith("\\") ? (dirPath + entry.name) : (dirPath + "\\" + entry.name);
                HAFSNode childNode = new HAFSNode(entry.name, entry.isDir);
                childNode.setRelativePath(fullPath);

                // The subtree is completed before the next entry of this directory is read.
                if (entry.isDir) {
                    buildNodeTree(fullPath, childNode, fileNodeMap);
                } else {
                    // A read failure is not passed on; the node is still added, just without data.
                    BaseResult<byte[], IBaseStatus> readResult = readFileByFullPath(fullPath);
                    if (readResult.getResult() && readResult.getData() != null) {
                        childNode.setData(readResult.getData());
                    }
                    fileNodeMap.put(fullPath, childNode);
                }

                // A child is attached only after its own subtree is built or its data is loaded.
                parentNode.addChild(childNode);

                // Cleared for the same reason as in findFilesRecursive: a shorter next name must
                // not inherit bytes from this one.
                Arrays.fill(findData, (byte) 0);
                Object[] nextArgs = new Object[]{hFind, findData};
                Class<?>[] nextClasses = new Class<?>[]{long.class, byte[].class};
                BaseResult<Integer, IBaseStatus> nextResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                        "hafsFindNextFile", nextArgs, nextClasses);
                if (!nextResult.getResult()) break;
            } while (true);
        } finally {
            closeHafsFind(hFind);
        }
    }

    /**
     * Unlike readFile, an open failure here is reported as SERVER_ERROR. The path is already
     * complete, so no joinPath step is needed.
     */
    private BaseResult<byte[], IBaseStatus> readFileByFullPath(String fullPath) {
        try {
            BaseResult<Long, IBaseStatus> openResult = invokeHafsOpenFile(fullPath, NativeHafs.HAFS_FILE_READ_ONLY);
            if (!openResult.getResult()) {
                return BaseResult.error(BaseStatusImp.SERVER_ERROR);
            }
            long hFile = openResult.getData();
            try {
                return readHafsFileContent(hFile);
            } finally {
                closeHafsFile(hFile);
            }
        } catch (Exception e) {
            // The path is logged so a failed file can be identified during a tree walk.
            log.error("readFileByFullPath exception: {}", fullPath, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The destination path is normalized, but the source is passed as given because it names a
     * host directory.
     */
    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        try {
            String destNormalized = normalizePath(strDestDirName);
            Object[] createDirArgs = new Object[]{hDevice, destNormalized};
            Class<?>[] dirClasses = new Class<?>[]{int.class, String.class};
            // The result of creating the directory is not checked, so the copy is attempted
            // whether or not the directory was created.
            GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class, "hafsCreateDir", createDirArgs, dirClasses);
            Object[] copyArgs = new Object[]{hDevice, strSrcDirName, destNormalized};
            Class<?>[] copyClasses = new Class<?>[]{int.class, String.class, String.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsCopyHostDirToHA", copyArgs, copyClasses);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("copyHostDirToHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Loads the tree from the device root through loadNode and logs it depth-first; a failed load
     * returns its status and logs nothing.
     */
    @Override
    public BaseResult printNodeInfo() {
        BaseResult<LoadNodeRsp, IBaseStatus> result = loadNode("\\");
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        LoadNodeRsp rsp = result.getData();
        if (rsp != null && rsp.getRootNode() != null) {
            printNode(rsp.getRootNode(), 0);
        }
        return BaseResult.ok();
    }

    /**
     * Indents two spaces per level, so a file at depth 2 logs as four spaces, "[FILE] ", the name,
     * and a byte count only when the node holds data.
     */
    private void printNode(HAFSNode node, int depth) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) indent.append("  ");
        String typeStr = node.isDirectory() ? "[DIR ] " : "[FILE] ";
        String sizeStr = node.getData() != null ? " (" + node.getData().length + " bytes)" : "";
        log.info("{}{}{}{}", indent, typeStr, node.getName(), sizeStr);
        // Children are visited in the iteration order of the node's child map.
        if (node.isDirectory() && node.getChildren() != null) {
            for (HAFSNode child : node.getChildren().values()) {
                printNode(child, depth + 1);
            }
        }
    }

    /**
     * Closing means disconnecting, so close on an unconnected proxy also succeeds.
     */
    @Override
    public BaseResult close() {
        return disconnectDev();
    }

    /**
     * Uses the long-returning variant because hafsOpenFile returns a file handle that the close,
     * seek, read and write calls take as long.
     */
    private BaseResult<Long, IBaseStatus> invokeHafsOpenFile(String fileName, int flags) {
        Object[] args = new Object[]{hDevice, fileName, flags};
        Class<?>[] classes = new Class<?>[]{int.class, String.class, int.class};
        return GuoShiProxyHandler.invokeJNIHAFSLong(NativeHafs.class, "hafsOpenFile", args, classes);
    }

    /**
     * A zero handle is treated as "no file" and skipped; the native close result is ignored.
     */
    private void closeHafsFile(long hFile) {
        if (hFile == 0) return;
        Object[] args = new Object[]{hFile};
        Class<?>[] classes = new Class<?>[]{long.class};
        GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class, "hafsCloseFile", args, classes);
    }

    /**
     * Same rule as closeHafsFile: zero is skipped and the close status is ignored.
     */
    private void closeHafsFind(long hFind) {
        if (hFind == 0) return;
        Object[] args = new Object[]{hFind};
        Class<?>[] classes = new Class<?>[]{long.class};
        GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class, "hafsFindClose", args, classes);
    }

    /**
     * With append, seeks to offset 0 from HAFS_FILE_END. Otherwise truncates to length 0 and then
     * seeks to offset 0 from HAFS_FILE_BEGIN. The seek comes after the truncate so the write
     * starts at the beginning of the now-empty file.
     */
    private BaseResult prepareHafsFileForWrite(long hFile, boolean append) {
        if (append) {
            Object[] posArgs = new Object[]{hFile, NativeHafs.HAFS_FILE_END, 0};
            Class<?>[] posClasses = new Class<?>[]{long.class, int.class, int.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsSetFilePos", posArgs, posClasses);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
            return BaseResult.ok();
        }
        Object[] truncateArgs = new Object[]{hFile, 0};
        Class<?>[] truncateClasses = new Class<?>[]{long.class, int.class};
        BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                "hafsTruncate", truncateArgs, truncateClasses);
        if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
        Object[] posArgs = new Object[]{hFile, NativeHafs.HAFS_FILE_BEGIN, 0};
        Class<?>[] posClasses = new Class<?>[]{long.class, int.class, int.class};
        hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class, "hafsSetFilePos", posArgs, posClasses);
        if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
        return BaseResult.ok();
    }

    /**
     * The native side reports the byte count through written, but success is judged only by the
     * call's status. With seekToEnd true, a failed seek stops the method before anything is
     * written.
     */
    private BaseResult writeBytesToHafsFile(long hFile, byte[] data, boolean seekToEnd) {
        if (seekToEnd) {
            Object[] posArgs = new Object[]{hFile, NativeHafs.HAFS_FILE_END, 0};
            Class<?>[] posClasses = new Class<?>[]{long.class, int.class, int.class};
            BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                    "hafsSetFilePos", posArgs, posClasses);
            if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
        }
        int[] written = new int[]{0};
        Object[] writeArgs = new Object[]{hFile, data, written};
        Class<?>[] writeClasses = new Class<?>[]{long.class, byte[].class, int[].class};
        BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                "hafsWriteFile", writeArgs, writeClasses);
        if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
        return BaseResult.ok();
    }

    /**
     * Asks for the file length, then reads exactly that many bytes in one call. A length of 0
     * returns an empty array without calling hafsReadFile. A failed read is reported as
     * HAFS_FILE_NOT_FOUND_ERROR.
     */
    private BaseResult<byte[], IBaseStatus> readHafsFileContent(long hFile) {
        int[] length = new int[]{0};
        Object[] lenArgs = new Object[]{hFile, length};
        Class<?>[] lenClasses = new Class<?>[]{long.class, int[].class};
        BaseResult<Integer, IBaseStatus> hafsResult = GuoShiProxyHandler.invokeJNIHAFS(NativeHafs.class,
                "hafsGetFileLength", lenArgs, lenClasses);
        if (!hafsResult.getResult()) return BaseResult.error(hafsResult.getStatus());
        if (length[0] == 0) return BaseResult.okData(new byte[0]);
        Object[] readArgs = new Object[]{hFile, length[0]};
        Class<?>[] readClasses = new Class<?>[]{long.class, int.class};
        BaseResult<byte[], IBaseStatus> readResult = GuoShiProxyHandler.invokeJNIHAFSBytes(NativeHafs.class,
                "hafsReadFile", readArgs, readClasses);
        if (!readResult.getResult()) {
            return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
        }
        return BaseResult.okData(readResult.getData());
    }

    /**
     * Returns "\" for null or empty input, turns "/" into "\" and adds a leading backslash if
     * missing, so "dir/sub" becomes "\dir\sub". Trailing separators are kept.
     */
    private String normalizePath(String path) {
        if (path == null || path.isEmpty()) return "\\";
        path = path.replace("/", "\\");
        if (!path.startsWith("\\")) path = "\\" + path;
        return path;
    }

    /**
     * Normalizes the directory the way normalizePath does and adds a separator only when one is
     * missing: ("docs", "a.txt") gives "\docs\a.txt", and (null, "a.txt") gives "\a.txt". The file
     * name is appended as given.
     */
    private String joinPath(String dir, String fileName) {
        if (dir == null || dir.isEmpty()) dir = "\\";
        dir = dir.replace("/", "\\");
        if (!dir.startsWith("\\")) {
            dir = "\\" + dir;
        }
        if (dir.endsWith("\\")) {
            return dir + fileName;
        }
        return dir + "\\" + fileName;
    }

    private String trimBytes(byte[] bytes) {
        // With no zero byte, the whole buffer is decoded.
        int end = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) { end = i; break; }
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8).trim();
    }

    /**
     * Pairs bytes as little-endian 16-bit units, low byte first, so a low byte 0x41 with a high
     * byte 0x00 gives the char 0x0041. Stops at the first zero unit and ignores an odd trailing
     * byte. A 512-byte name field gives at most 256 chars.
     */
    private String decodeUtf16LE(byte[] data) {
        int charCount = data.length / 2;
        StringBuilder sb = new StringBuilder(charCount);
        for (int i = 0; i < charCount; i++) {
            int ch = (data[i * 2] & 0xFF) | ((data[i * 2 + 1] & 0xFF) << 8);
            if (ch == 0) break;
            sb.append((char) ch);
        }
        return sb.toString();
    }

    // 解析以 00 分隔、以双 00 结尾的名称列表
    private List<String> parseNullTerminatedList(byte[] data, int totalLen) {
        // Each zero byte ends a name, and two zeros in a row end the list, so the bytes "A", 0,
        // "BC", 0, 0 give ["A", "BC"]. A final name with no terminator inside len is dropped.
        List<String> names = new ArrayList<>();
        int start = 0;
        // Clamps to the buffer, so an oversized length from the native side cannot index past the
        // array.
        int len = Math.min(totalLen, data.length);
        for (int i = 0; i < len; i++) {
            if (data[i] == 0) {
                // Back-to-back separators would produce empty names, so those are skipped.
                if (i > start) {
                    names.add(new String(data, start, i - start, StandardCharsets.UTF_8));
                }
                start = i + 1;
                if ((i + 1) < len && data[i + 1] == 0) {
                    break;
                }
            }
        }
        return names;
    }

    /**
     * 内部辅助类：存储 FIND_DATA 解析结果
     */
    private static class FindDataEntry {
        /**
         * Never empty, because parseFindData returns null instead of an entry for an empty name.
         */
        String name;
        /**
         * True when bit 0x40000 of the attribute int is set.
         */
        boolean isDir;
        /**
         * Taken from the final four bytes of the record.
         */
        int fileSize;
    }

    /**
     * 解析 FIND_DATA (520 字节): file_attribute(4) + playerinfo(512, UTF-16LE) + fileLength(4)
     */
    private FindDataEntry parseFindData(byte[] data) {
        // A missing or undersized buffer returns null, which every caller treats as the end of the
        // listing.
        if (data == null || data.length < FIND_DATA_SIZE) return null;

        // The attribute and the length are both read as little-endian ints.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int fileAttr = buf.getInt();

        byte[] nameBytes = new byte[512];
        buf.get(nameBytes);
        String fileName = decodeUtf16LE(nameBytes);

        // Read before the empty-name check, so the whole record is consumed even when no entry is
        // returned.
        int fileSize = buf.getInt();

        // An empty name, for example from a zero-filled record, returns null, which callers treat
        // as the end of the listing.
        if (fileName.isEmpty()) return null;

        FindDataEntry entry = new FindDataEntry();
        entry.name = fileName;

        // 使用 file_attribute 的位判断是否为目录 (0x40000)
        entry.isDir = (fileAttr & 0x40000) != 0;

        entry.fileSize = fileSize;

        return entry;
    }
}
