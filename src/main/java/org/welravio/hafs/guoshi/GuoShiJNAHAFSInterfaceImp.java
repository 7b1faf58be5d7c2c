/*
 * Exposes a native file-system library, loaded through JNA, behind HAFSInterface: each Java call
 * becomes one or more native calls, and each native return code becomes a BaseResult. Two pieces
 * of state are shared: the library binding, and the device handle that connectDev sets and
 * disconnectDev clears. Every device call passes that handle, so a library must be loaded and a
 * device connected before file, PIN or directory work. File operations run open, act and close,
 * with the close in a finally block, and directory listings use find-first, find-next and
 * find-close. Paths are built with backslashes and passed as zero-terminated 16-bit strings.
 */
package org.welravio.hafs.guoshi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
 * 设备 JNA 适配接口
 * <p>
 * 路径规范：必须以 \ 开头，如 \apps
 */
public class GuoShiJNAHAFSInterfaceImp implements HAFSInterface {

    private static final Logger log = LoggerFactory.getLogger(GuoShiJNAHAFSInterfaceImp.class);

    /**
     * The native success code. Any other value, including the -1 that toLong gives for a null
     * return, is turned into an error status through toStatus.
     */
    private static final long HAFS_OK = 0L;

    /**
     * Set by the path constructor or by loadHAFS. With the no-argument constructor it stays null
     * until loadHAFS runs, so a device call made before then throws inside its try and returns
     * SERVER_ERROR.
     */
    private GuoShiHAFSApiLibrary hafsApi;
    /** 设备句柄，int 类型 */
    private int hDevice = -1;
    /**
     * Set together with the handle on a successful connectDev and cleared with it by
     * disconnectDev.
     */
    private String devName;

    /**
     * Leaves hafsApi null, so loadHAFS must be called before any other method.
     */
    public GuoShiJNAHAFSInterfaceImp() {
    }

    public GuoShiJNAHAFSInterfaceImp(String path) {
        // There is no catch here, so a load failure leaves the constructor instead of becoming a
        // result.
        this.hafsApi = Native.loadLibrary(path, GuoShiHAFSApiLibrary.class);
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        try {
            // The first pass sends a null buffer, so the library only reports the byte length it
            // needs and the device count.
            NativeLongByReference drivesLenRef = new NativeLongByReference(new NativeLong(0));
            NativeLongByReference driveNumRef = new NativeLongByReference(new NativeLong(0));
            long rc = toLong(hafsApi.HAFS_ListDevs(null, drivesLenRef, driveNumRef));
            // A zero device count also ends as an error, and the status is built from rc, which is
            // then 0.
            if (rc != HAFS_OK || driveNumRef.getValue().longValue() == 0) {
                return BaseResult.error(toStatus(rc));
            }
            long drivesLen = drivesLenRef.getValue().longValue();
            // Sixteen spare bytes go past the reported length. For example, a reported 40 gives a
            // 56-byte buffer, and the length ref is reset to that capacity before the second call.
            Memory buf = new Memory(drivesLen + 16);
            drivesLenRef.setValue(new NativeLong(buf.size()));
            rc = toLong(hafsApi.HAFS_ListDevs(buf, drivesLenRef, driveNumRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            // After the second call the ref holds the number of bytes filled, which bounds the
            // parse. Names end at single zero bytes, and an empty name stops the list.
            List<String> names = parseMultiString(buf, (int)drivesLenRef.getValue().longValue());
            return BaseResult.okData(names);
        } catch (Exception e) {
            log.error("HAFS_ListDevs exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult getAPI() {
        // Returns the raw binding, which is null if no library has been loaded.
        return BaseResult.okData(hafsApi);
    }

    @Override
    public BaseResult loadHAFS(String path) {
        try {
            this.hafsApi = Native.loadLibrary(path, GuoShiHAFSApiLibrary.class);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadHAFS failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult connectDev(String devName) {
        try {
            // Starts at -1. The object's handle and name change only after a success, so a failed
            // connect leaves any earlier connection state as it was.
            IntByReference hDeviceRef = new IntByReference(-1);
            long rc = toLong(hafsApi.HAFS_ConnectDev(devName, hDeviceRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            this.hDevice = hDeviceRef.getValue();
            this.devName = devName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("connectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult disconnectDev() {
        try {
            // With no connection, the method succeeds without a native call, so close can be
            // called more than once.
            if (hDevice < 0) {
                return BaseResult.ok();
            }
            long rc = toLong(hafsApi.HAFS_DisconnectDev(hDevice));
            // The handle and name are cleared even when the native disconnect returns an error, so
            // a later call does not retry the same handle.
            this.hDevice = -1;
            this.devName = null;
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("disconnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        try {
            // The allocation and the capacity passed to the library are both 33 bytes. The serial
            // is read as UTF-8 up to the first zero byte.
            Memory snBuf = new Memory(33);
            long rc = toLong(hafsApi.HAFS_GetDevSN(hDevice, snBuf, new NativeLong(33)));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            String sn = snBuf.getString(0, "UTF-8");
            return BaseResult.okData(sn);
        } catch (Exception e) {
            log.error("getDevSN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult verifyPin(String pin) {
        try {
            // The PIN goes to the library as a zero-terminated 16-bit string from toUtf16Ptr.
            Pointer pinPtr = toUtf16Ptr(pin);
            // A one-byte out buffer, zeroed before the call. Only rc decides the result; the
            // byte's later content is not read.
            Memory trialsPtr = new Memory(1);
            trialsPtr.setByte(0, (byte) 0);
            long rc = toLong(hafsApi.HAFS_VerifyPIN(hDevice, pinPtr, trialsPtr));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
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
            // Both PINs are converted the same way, and the one-byte counter buffer follows the
            // pattern in verifyPin.
            Pointer oldPin = toUtf16Ptr(strOldPIN);
            Pointer newPin = toUtf16Ptr(strNewPIN);
            Memory trialsPtr = new Memory(1);
            trialsPtr.setByte(0, (byte) 0);
            long rc = toLong(hafsApi.HAFS_ChangePIN(hDevice, oldPin, newPin, trialsPtr));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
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
            // Only the native call is made. hDevice stays set, so the device counts as connected
            // until disconnectDev.
            long rc = toLong(hafsApi.HAFS_Logout(hDevice));
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("logout exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult formatHA() {
        try {
            // The format mode comes from the library constant for fast formatting.
            long rc = toLong(hafsApi.HAFS_Format(hDevice, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FORMAT_FAST)));
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("formatHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        try {
            NativeLongByReference totalRef = new NativeLongByReference(new NativeLong(0));
            // The total size is queried before the free size. A failure in either call returns at
            // once, with no partial info.
            long rc = toLong(hafsApi.HAFS_GetTotalSize(hDevice, totalRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            NativeLongByReference freeRef = new NativeLongByReference(new NativeLong(0));
            rc = toLong(hafsApi.HAFS_GetFreeSize(hDevice, freeRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            HAFSSizeInfo info = new HAFSSizeInfo();
            info.setTotalSize(totalRef.getValue().longValue());
            info.setFreeSize(freeRef.getValue().longValue());
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getHAFSInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            // The full path is built by joinPath, so "apps" and "a.txt" become "\apps\a.txt".
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            // Opening in create-new mode and closing at once leaves an empty file. Errors from the
            // open, such as those for an existing file, come back through toStatus.
            long rc = toLong(hafsApi.HAFS_OpenFile(hDevice, fname,
                    new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_CREATE_NEW), hFileRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            Pointer hFile = hFileRef.getValue();
            // The file is closed only when the library returned a non-null handle.
            if (hFile != null) {
                hafsApi.HAFS_CloseFile(hFile);
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {
        try {
            String fullPath = joinPath(path, fileName);
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            // Opens in the same create-new mode as createFile, so the call depends on how the
            // library treats a name that already exists.
            long rc = toLong(hafsApi.HAFS_OpenFile(hDevice, fname,
                    new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_CREATE_NEW), hFileRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            Pointer hFile = hFileRef.getValue();
            try {
                // Null or empty data skips the write. The file is still created and the method
                // returns TRUE.
                if (data != null && data.length > 0) {
                    if (append) {
                        hafsApi.HAFS_SetFilePos(hFile, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_END), 0);
                    }
                    // The bytes are copied into native memory of exactly data.length bytes, which
                    // is also the length passed to the write.
                    Memory writeBuf = new Memory(data.length);
                    writeBuf.write(0, data, 0, data.length);
                    NativeLongByReference writtenRef = new NativeLongByReference(new NativeLong(0));
                    rc = toLong(hafsApi.HAFS_WriteFile(hFile, writeBuf, new NativeLong(data.length), writtenRef));
                    if (rc != HAFS_OK) {
                        return BaseResult.error(toStatus(rc));
                    }
                }
                return BaseResult.okData(Boolean.TRUE);
            } finally {
                hafsApi.HAFS_CloseFile(hFile);
            }
        } catch (Exception e) {
            log.error("createAndWriteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        try {
            String fullPath = joinPath(path, fileName);
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            // Read-write mode opens an existing file. Unlike createAndWriteFile, this path does
            // not create one.
            long rc = toLong(hafsApi.HAFS_OpenFile(hDevice, fname,
                    new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_READ_WRITE), hFileRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            Pointer hFile = hFileRef.getValue();
            try {
                if (append) {
                    hafsApi.HAFS_SetFilePos(hFile, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_END), 0);
                } else {
                    // Overwrite mode cuts the file to zero bytes and then seeks to the start, so
                    // new data replaces the old content instead of sitting on top of it.
                    hafsApi.HAFS_Truncate(hFile, new NativeLong(0));
                    hafsApi.HAFS_SetFilePos(hFile, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_BEGIN), 0);
                }
                // Null or empty data with append false leaves an empty file; with append true the
                // file is left as it was.
                if (data != null && data.length > 0) {
                    Memory writeBuf = new Memory(data.length);
                    writeBuf.write(0, data, 0, data.length);
                    NativeLongByReference writtenRef = new NativeLongByReference(new NativeLong(0));
                    rc = toLong(hafsApi.HAFS_WriteFile(hFile, writeBuf, new NativeLong(data.length), writtenRef));
                    if (rc != HAFS_OK) {
                        return BaseResult.error(toStatus(rc));
                    }
                }
                return BaseResult.ok();
            } finally {
                // Closes the handle after the seek, truncate and write steps, on success and on
                // error alike.
                hafsApi.HAFS_CloseFile(hFile);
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
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            long rc = toLong(hafsApi.HAFS_OpenFile(hDevice, fname,
                    new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_READ_ONLY), hFileRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            Pointer hFile = hFileRef.getValue();
            try {
                NativeLongByReference fileLenRef = new NativeLongByReference(new NativeLong(0));
                // The length is asked for before reading, and it sizes the single read buffer.
                rc = toLong(hafsApi.HAFS_GetFileLength(hFile, fileLenRef));
                if (rc != HAFS_OK) {
                    return BaseResult.error(toStatus(rc));
                }
                long fileLen = fileLenRef.getValue().longValue();
                // JNA Memory cannot be allocated with size zero, so an empty file returns an empty
                // array before any allocation.
                if (fileLen == 0) {
                    return BaseResult.okData(new byte[0]);
                }
                Memory readBuf = new Memory(fileLen);
                NativeLongByReference readLenRef = new NativeLongByReference(new NativeLong(0));
                rc = toLong(hafsApi.HAFS_ReadFile(hFile, readBuf, new NativeLong(fileLen), readLenRef));
                if (rc != HAFS_OK) {
                    return BaseResult.error(toStatus(rc));
                }
                // Only the bytes the library reports as read are copied, which can be fewer than
                // fileLen. The length is cast to int for the Java array.
                byte[] data = readBuf.getByteArray(0, (int) readLenRef.getValue().longValue());
                return BaseResult.okData(data);
            } finally {
                hafsApi.HAFS_CloseFile(hFile);
            }
        } catch (Exception e) {
            log.error("readFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        try {
            String oldFullPath = joinPath(path, oldName);
            String newFullPath = joinPath(path, newName);
            // Both names are joined to the same directory, so this call renames within one folder
            // only.
            long rc = toLong(hafsApi.HAFS_RenameFile(hDevice, toUtf16Ptr(oldFullPath), toUtf16Ptr(newFullPath)));
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("renameFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            long rc = toLong(hafsApi.HAFS_DeleteFile(hDevice, toUtf16Ptr(fullPath)));
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("deleteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createDir(String path) {
        try {
            String normalizedPath = normalizePath(path);
            long rc = toLong(hafsApi.HAFS_CreateDir(hDevice, toUtf16Ptr(normalizedPath)));
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("createDir exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        try {
            String normalizedPath = normalizePath(path);
            // Picks between removing the directory with its files and removing only the directory,
            // based on deleteAll.
            int flag = deleteAll ? GuoShiHAFSApiLibrary.HAFS_DELETE_ALL_FILES : GuoShiHAFSApiLibrary.HAFS_DELETE_DIR_ONLY;
            long rc = toLong(hafsApi.HAFS_DeleteDir(hDevice, toUtf16Ptr(normalizedPath), new NativeLong(flag)));
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("deleteDir exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    @Deprecated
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

    private void findFilesRecursive(String dirPath, Map<String, String> resultMap, boolean recursion) {
        // Builds the search pattern, for example "\apps" becomes "\apps\*" and "\" becomes "\*".
        String pattern = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";
        PointerByReference hFindRef = new PointerByReference();
        Struct_HAFS_FIND_DATA findData = new Struct_HAFS_FIND_DATA();
        long rc = toLong(hafsApi.HAFS_FindFirstFile(hDevice, toUtf16Ptr(pattern), hFindRef, findData));
        // A failed search or a null handle returns quietly, so a missing or unreadable folder adds
        // nothing to the map.
        if (rc != HAFS_OK || hFindRef.getValue() == null) {
            return;
        }
        Pointer hFind = hFindRef.getValue();
        try {
            while (rc == HAFS_OK) {
                // Copies the fields the native call filled into the Java fields of the structure
                // before they are read.
                findData.read();
                String name = findData.getFileName();
                // 0x40000: directory attribute bit
                boolean isDir = (findData.ulFileAttributes & GuoShiHAFSApiLibrary.HAFS_FILE_TYPE_DIR) != 0;
                String fullPath = dirPath.endsWith("\\") ? dirPath + name : dirPath + "\\" + name;
                // Entries named "." and ".." are stored in the map too; they are only left out of
                // the recursion.
                resultMap.put(fullPath, isDir ? "DIR" : "FILE");
                // "." and ".." are the folder itself and its parent: not searched again
                if (recursion && isDir && !".".equals(name) && !"..".equals(name)) {
                    // The child is searched before the next sibling is fetched, so this folder's
                    // search handle stays open during the recursion.
                    findFilesRecursive(fullPath, resultMap, true);
                }
                rc = toLong(hafsApi.HAFS_FindNextFile(hFind, findData));
            }
        } finally {
            // The search handle is closed even if recursion or reading throws.
            hafsApi.HAFS_FindClose(hFind);
        }
    }

    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        try {
            String normalizedPath = normalizePath(dirPath);
            Map<String, HAFSNode> fileNodeMap = new LinkedHashMap<>();
            String dirName = normalizedPath;
            // Takes the last path segment as the root name, for example "\apps\data" gives "data".
            // If the path ends in a backslash, the whole path is kept, so "\" stays "\".
            int lastSep = normalizedPath.lastIndexOf('\\');
            if (lastSep >= 0 && lastSep < normalizedPath.length() - 1) {
                dirName = normalizedPath.substring(lastSep + 1);
            }
            if (dirName.isEmpty()) {
                dirName = "\\";
            }
            HAFSNode rootNode = new HAFSNode(dirName, true);
            rootNode.setRelativePath(normalizedPath);
            // The root is keyed by dirPath as the caller passed it, while child keys are full
            // paths built from the normalized path.
            fileNodeMap.put(dirPath, rootNode);
            buildNodeTree(normalizedPath, rootNode, fileNodeMap);
            LoadNodeRsp rsp = new LoadNodeRsp();
            rsp.setRootNode(rootNode);
            rsp.setFileNodeMap(fileNodeMap);
            return BaseResult.okData(rsp);
        } catch (Exception e) {
            log.error("loadNode exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    private void buildNodeTree(String rootPath, HAFSNode rootNode, Map<String, HAFSNode> fileNodeMap) {
        // Breadth-first: each folder's entries are listed in full before any of its subfolders.
        Queue<HAFSNode> queue = new LinkedList<>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            HAFSNode currentNode = queue.poll();
            // The path stored on each node drives the listing of that node's folder.
            String dirPath = currentNode.getRelativePath();
            String pattern = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";
            PointerByReference hFindRef = new PointerByReference();
            Struct_HAFS_FIND_DATA findData = new Struct_HAFS_FIND_DATA();
            long rc = toLong(hafsApi.HAFS_FindFirstFile(hDevice, toUtf16Ptr(pattern), hFindRef, findData));
            if (rc != HAFS_OK || hFindRef.getValue() == null) {
                // 251658507: no matching entries in the directory
                if (rc == 251658507L) {
                    hafsApi.HAFS_FindClose(hFindRef.getValue());
                } else {
                    log.error("buildNode tree error result:{}", toStatus(rc));
                    log.error("buildNode tree param:{}", pattern);
                }
                // A folder that cannot be listed is skipped, and the queue goes on, so the other
                // branches still load.
                continue;
            }
            Pointer hFind = hFindRef.getValue();
            try {
                while (rc == HAFS_OK) {
                    findData.read();
                    String name = findData.getFileName();
                    // Skipping "." and ".." keeps the queue from adding the folder itself or its
                    // parent again, which would never end.
                    if (".".equals(name) || "..".equals(name)) {
                        rc = toLong(hafsApi.HAFS_FindNextFile(hFind, findData));
                        continue;
                    }
                    boolean isDir = (findData.ulFileAttributes & GuoShiHAFSApiLibrary.HAFS_FILE_TYPE_DIR) != 0;
                    String fullPath = dirPath.endsWith("\\") ? dirPath + name : dirPath + "\\" + name;
                    HAFSNode childNode = new HAFSNode(name, isDir);
                    childNode.setRelativePath(fullPath);
                    currentNode.addChild(childNode);
                    // Every child is keyed by its full backslash path, for example
                    // "\apps\data\a.txt".
                    fileNodeMap.put(fullPath, childNode);
                    if (isDir) {
                        // Only folders are queued, and each is listed after the rest of the
                        // current level.
                        queue.add(childNode);
                    }
                    rc = toLong(hafsApi.HAFS_FindNextFile(hFind, findData));
                }
            } finally {
                hafsApi.HAFS_FindClose(hFind);
            }
        }
    }

    /**
     * Lists a folder with the same find sequence. Unlike buildNodeTree, it does not skip "." and
     * "..".
     */
    private void buildNodeTreeDeepFirst(String dirPath, HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
        String pattern = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";
        PointerByReference hFindRef = new PointerByReference();
        Struct_HAFS_FIND_DATA findData = new Struct_HAFS_FIND_DATA();
        long rc = toLong(hafsApi.HAFS_FindFirstFile(hDevice, toUtf16Ptr(pattern), hFindRef, findData));
        if (rc != HAFS_OK || hFindRef.getValue() == null) {
            if (rc != 251658507L) {
                log.error("buildNode tree error result:{}", toStatus(rc));
                log.error("buildNode tree param:{}", pattern);
            }
            return;
        }
        Pointer hFind = hFindRef.getValue();
        try {
            while (rc == HAFS_OK) {
                findData.read();
                String name = findData.getFileName();
                boolean isDir = (findData.ulFileAttributes & GuoShiHAFSApiLibrary.HAFS_FILE_TYPE_DIR) != 0;
                String fullPath = dirPath.endsWith("\\") ? dirPath + name : dirPath + "\\" + name;
                HAFSNode childNode = new HAFSNode(name, isDir);
                childNode.setRelativePath(fullPath);
                if (isDir) {
                    // buildNodeTree starts from the child's stored path and fills the child's
                    // whole subtree breadth-first before the child is added to its parent.
                    buildNodeTree(fullPath, childNode, fileNodeMap);
                }
                fileNodeMap.put(fullPath, childNode);
                parentNode.addChild(childNode);
                rc = toLong(hafsApi.HAFS_FindNextFile(hFind, findData));
            }
        } finally {
            hafsApi.HAFS_FindClose(hFind);
        }
    }

    private BaseResult<byte[], IBaseStatus> readFileByFullPath(String fullPath) {
        try {
            // Does the same steps as readFile, but takes a path that is already built instead of
            // joining a folder and a name.
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            long rc = toLong(hafsApi.HAFS_OpenFile(hDevice, fname,
                    new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_READ_ONLY), hFileRef));
            if (rc != HAFS_OK) {
                return BaseResult.error(toStatus(rc));
            }
            Pointer hFile = hFileRef.getValue();
            try {
                NativeLongByReference fileLenRef = new NativeLongByReference(new NativeLong(0));
                rc = toLong(hafsApi.HAFS_GetFileLength(hFile, fileLenRef));
                if (rc != HAFS_OK) {
                    return BaseResult.error(toStatus(rc));
                }
                long fileLen = fileLenRef.getValue().longValue();
                // Returns an empty array early, because a zero-size Memory cannot be allocated.
                if (fileLen == 0) {
                    return BaseResult.okData(new byte[0]);
                }
                Memory readBuf = new Memory(fileLen);
                NativeLongByReference readLenRef = new NativeLongByReference(new NativeLong(0));
                rc = toLong(hafsApi.HAFS_ReadFile(hFile, readBuf, new NativeLong(fileLen), readLenRef));
                if (rc != HAFS_OK) {
                    return BaseResult.error(toStatus(rc));
                }
                // As in readFile, only the reported number of bytes read is copied out.
                return BaseResult.okData(readBuf.getByteArray(0, (int) readLenRef.getValue().longValue()));
            } finally {
                hafsApi.HAFS_CloseFile(hFile);
            }
        } catch (Exception e) {
            log.error("readFileByFullPath exception: {}", fullPath, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        try {
            String destNormalized = normalizePath(strDestDirName);
            Pointer dst = toUtf16Ptr(destNormalized);
            // The destination folder is created first, and its result is not checked, so the copy
            // runs whether or not the folder was newly made.
            hafsApi.HAFS_CreateDir(hDevice, dst);
            // The host source path goes to the library as a plain Java String, while the
            // destination is the 16-bit pointer.
            long rc = toLong(hafsApi.HAFS_CopyHostDirToHA(hDevice, strSrcDirName, dst));
            return rc == HAFS_OK ? BaseResult.ok() : BaseResult.error(toStatus(rc));
        } catch (Exception e) {
            log.error("copyHostDirToHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult printNodeInfo() {
        // Loads the whole tree from the root, then logs it. A load failure passes on the same
        // status.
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

    private void printNode(HAFSNode node, int depth) {
        StringBuilder indent = new StringBuilder();
        // Two spaces per depth level, so depth 2 gives four spaces.
        for (int i = 0; i < depth; i++) {
            indent.append("  ");
        }
        String typeStr = node.isDirectory() ? "[DIR ] " : "[FILE] ";
        // A byte count is added only when the node holds data.
        String sizeStr = (node.getData() != null) ? " (" + node.getData().length + " bytes)" : "";
        log.info("{}{}{}{}", indent, typeStr, node.getName(), sizeStr);
        if (node.isDirectory() && node.getChildren() != null) {
            for (HAFSNode child : node.getChildren().values()) {
                printNode(child, depth + 1);
            }
        }
    }

    @Override
    public BaseResult close() {
        // Closing means disconnecting; the library binding stays loaded.
        return disconnectDev();
    }

    private Pointer toUtf16Ptr(String str) {
        // One extra 16-bit unit holds the zero terminator. For example, "\a" takes three units,
        // which is six bytes.
        int charCount = str.length() + 1;
        Memory mem = new Memory(charCount * 2L);
        for (int i = 0; i < str.length(); i++) {
            // charAt returns UTF-16 code units, so a character outside the basic plane is stored
            // as its two surrogate units. Memory.setShort writes in native byte order.
            mem.setShort(i * 2L, (short) str.charAt(i));
        }
        mem.setShort(str.length() * 2L, (short) 0);
        return mem;
    }

    private long toLong(NativeLong nl) {
        // A null return becomes -1, which never equals HAFS_OK, so it always takes the error
        // branch.
        return nl == null ? -1 : nl.longValue();
    }

    private IBaseStatus toStatus(long rc) {
        // The status is looked up by the code's decimal text.
        return HAFSStatus.getErrorInfo(String.valueOf(rc));
    }

    /**
     * Null or empty becomes the root, and a leading backslash is added. A trailing separator is
     * kept. Only the backslash separates: names on the key (Base64) may hold '/'. Example:
     * "apps\data" gives "\apps\data".
     */
    private String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "\\";
        }
        if (!path.startsWith("\\")) {
            path = "\\" + path;
        }
        return path;
    }

    /**
     * Uses the same root and leading-backslash rules as normalizePath, then adds one separator
     * only if dir lacks a trailing one. For example, "\apps\" and "a.txt" give "\apps\a.txt", and
     * null gives "\a.txt".
     */
    private String joinPath(String dir, String fileName) {
        if (dir == null || dir.isEmpty()) {
            dir = "\\";
        }
        if (!dir.startsWith("\\")) {
            dir = "\\" + dir;
        }
        if (dir.endsWith("\\")) {
            return dir + fileName;
        }
        return dir + "\\" + fileName;
    }

    /**
     * Splits the buffer at zero bytes and decodes each piece as UTF-8. A zero right after the
     * previous one, or at the very start, ends the list. For example, the bytes "A\0B\0\0" give
     * ["A", "B"], and any last bytes with no terminating zero are dropped.
     */
    private List<String> parseMultiString(Pointer buf, int totalLen) {
        List<String> names = new ArrayList<>();
        byte[] data = buf.getByteArray(0, totalLen);
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                if (i > start) {
                    names.add(new String(data, start, i - start, StandardCharsets.UTF_8));
                    start = i + 1;
                } else {
                    break;
                }
            }
        }
        return names;
    }
}
