/*
 * Wraps a native HAFS library loaded through JNA, so Java callers can list and connect to devices,
 * verify and change a PIN, format the protected area, query its size, and manage files and
 * directories inside it. Every HAFS function is reached through GuoShiProxyHandler.invokeHAFS with
 * an argument array and a parallel array of parameter classes, and the BaseResult it returns
 * decides success or error. Most methods send the device handle stored by connectDev, so
 * connectDev has to succeed before file, PIN or size calls. Paths are rewritten to
 * backslash-rooted form and passed as NUL-terminated UTF-16 buffers. File and search work opens a
 * native handle, uses it, and closes it in a finally block.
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
 * 国诗 HAFS JNA 代理实现类
 * <p>
 * 实现 {@link HAFSInterface} 接口，通过 JNA 调用国诗 HAFS API
 * 提供保护区文件和目录操作能力
 * </p>
 *
 * @see HAFSInterface
 */
public class GuoShiJNAHAFSProxy implements HAFSInterface {

    private static final Logger log = LoggerFactory.getLogger(GuoShiJNAHAFSProxy.class);

    /** HAFS API 成功返回码 */
    private static final long HAFS_OK = 0;

    /**
     * Stays null after the no-argument constructor until loadHAFS assigns it. It is passed as the
     * call target to every invokeHAFS call.
     */
    private GuoShiHAFSApiLibrary hafsApi;
    /**
     * Holds -1 while no device is connected. connectDev sets it on success and disconnectDev
     * resets it to -1. Other methods send whatever value it holds without checking it.
     */
    private int hDevice = -1;
    /**
     * Set together with hDevice on a successful connect and cleared on disconnect.
     */
    private String devName;

    /**
     * 默认构造函数，支持稍后通过 {@link #loadHAFS(String)} 加载动态库
     */
    public GuoShiJNAHAFSProxy() {
    }

    /**
     * 构造函数，指定动态库加载路径
     *
     * @param path 动态库文件路径（可为相对路径或绝对路径）
     */
    public GuoShiJNAHAFSProxy(String path) {
        // The library loads at construction time. A load failure propagates out of the constructor
        // instead of being turned into a BaseResult the way loadHAFS does.
        hafsApi = Native.loadLibrary(path, GuoShiHAFSApiLibrary.class);
    }

    // ==================== 内部工具方法 ====================

    /**
     * 从结果消息中解析 HAFS 返回码
     *
     * @param result HAFS API 返回结果包装
     * @return HAFS 返回码，成功返回 0（HAFS_OK），无法解析返回 -1
     */
    private long rcFromResult(BaseResult<Long, IBaseStatus> result) {
        // Any successful result maps to HAFS_OK, whatever its message says.
        if (result.getResult()) {
            return HAFS_OK;
        }
        try {
            // On failure the message is parsed as a decimal return code, so "42" yields 42.
            // Callers compare the outcome against HAFS_OK.
            return Long.parseLong(result.getMsg());
        } catch (NumberFormatException e) {
            // A message that is not numeric, or is null, becomes -1, which callers still treat as
            // a failure because it differs from HAFS_OK.
            return -1;
        }
    }

    /**
     * 将 Java String 转为宽字符指针（UTF-16 + 2字节 \\0\\0 结尾）
     * <p>
     * 文件名/路径参数使用宽字符编码
     * </p>
     *
     * @param str Java 字符串
     * @return 包含宽字符的 JNA Pointer
     */
    private Pointer toUtf16Ptr(String str) {
        // One extra slot holds the terminator. For "ab" this gives 3 units, which is 6 bytes.
        int charCount = str.length() + 1; // 包含终止符
        Memory mem = new Memory(charCount * 2L);
        for (int i = 0; i < str.length(); i++) {
            // Each Java char is a UTF-16 code unit and is stored as two bytes in native byte
            // order. A surrogate pair is copied as two separate units.
            mem.setShort(i * 2L, (short) str.charAt(i));
        }
        // The final two bytes are written explicitly, so the terminator does not depend on what
        // the allocated memory held before.
        mem.setShort(str.length() * 2L, (short) 0); // 终止宽字符
        return mem;
    }

    /**
     * 规范化保护区路径：统一使用反斜杠、确保以 \\ 开头
     *
     * @param path 原始路径（可为 "/" 或 "\\" 风格）
     * @return 规范化的路径
     */
    private String normalizePath(String path) {
        // A null or empty path means the root of the protected area.
        if (path == null || path.isEmpty()) {
            return "\\";
        }
        // 统一为反斜杠
        path = path.replace("/", "\\");
        // 确保以 \\ 开头
        if (!path.startsWith("\\")) {
            path = "\\" + path;
        }
        return path;
    }

    /**
     * 拼接保护区完整路径
     *
     * @param dir      目录路径
     * @param fileName 文件名
     * @return 完整路径
     */
    private String joinPath(String dir, String fileName) {
        // The directory part is normalized the same way normalizePath does it. The file name is
        // appended unchanged.
        if (dir == null || dir.isEmpty()) {
            dir = "\\";
        }
        dir = dir.replace("/", "\\");
        if (!dir.startsWith("\\")) {
            dir = "\\" + dir;
        }
        // A separator is added only when one is missing: ("\docs\", "a.txt") and ("docs", "a.txt")
        // both give "\docs\a.txt".
        if (dir.endsWith("\\")) {
            return dir + fileName;
        }
        return dir + "\\" + fileName;
    }

    /**
     * 解析多字符串缓冲区（双 NULL 结尾格式）
     * <p>
     * 设备列表为多个以 NULL 结尾的字符串，
     * 遇到空字符串（连续两个 NULL）时结束
     * </p>
     *
     * @param buf      包含多字符串的内存缓冲区
     * @param totalLen 缓冲区总字节长度
     * @return 解析出的字符串列表
     */
    private List<String> parseMultiString(Pointer buf, int totalLen) {
        // Each entry is decoded as UTF-8 from the bytes between separators.
        List<String> names = new ArrayList<>();
        int start = 0;
        // Copies the whole buffer to the Java heap once, then scans the copy.
        byte[] data = buf.getByteArray(0, totalLen);
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                // A NUL right after the previous NUL, or at offset 0, marks an empty string and
                // ends the list. Bytes "A\0BC\0\0" therefore give ["A", "BC"], and a buffer that
                // starts with NUL gives an empty list.
                if (i <= start) {
                    break;
                }
                int len = i - start;
                names.add(new String(data, start, len, StandardCharsets.UTF_8));
                // Any bytes after the last NUL that are not terminated are not added.
                start = i + 1;
            }
        }
        return names;
    }

    // ==================== 公开 API ====================

    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        try {
            // Both counters start at zero and are filled in by the native call through these
            // references.
            NativeLongByReference driversLen = new NativeLongByReference(new NativeLong(0));
            NativeLongByReference devCount = new NativeLongByReference(new NativeLong(0));
            // The first call passes a null buffer, and the code then reads the size it needs back
            // from driversLen.
            Object[] args = new Object[]{null, driversLen, devCount};
            Class<?>[] classes = new Class<?>[]{Pointer.class, NativeLongByReference.class, NativeLongByReference.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_ListDevs", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }

            // 获取实际需要的缓冲区大小
            long needLen = driversLen.getValue().longValue();
            // The buffer gets 16 bytes beyond the reported need, and its full size is declared as
            // the capacity in the next line.
            Memory devBuf = new Memory(needLen + 16);
            driversLen.setValue(new NativeLong(devBuf.size()));
            args = new Object[]{devBuf, driversLen, devCount};
            // The second call uses the same references. driversLen now holds the buffer capacity
            // on input and is read back afterwards.
            result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_ListDevs", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }

            // 解析多字符串结果
            List<String> devList = parseMultiString(devBuf, (int) driversLen.getValue().longValue());
            return BaseResult.okData(devList);
        } catch (Exception e) {
            log.error("HAFS_ListDevs exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult getAPI() {
        // Returns the library object itself, which is null if no library has been loaded yet.
        return BaseResult.okData(this.hafsApi);
    }

    @Override
    public BaseResult loadHAFS(String path) {
        try {
            // Replaces the current library object. Any stored hDevice is left unchanged.
            hafsApi = Native.loadLibrary(path, GuoShiHAFSApiLibrary.class);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadHAFS failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult connectDev(String devName) {
        try {
            // Starts at -1, and the native call writes the new handle into it.
            IntByReference hDeviceRef = new IntByReference(-1);
            Object[] args = new Object[]{devName, hDeviceRef};
            Class<?>[] classes = new Class<?>[]{String.class, IntByReference.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_ConnectDev", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            // Stored only after success. Calling connectDev again replaces the stored handle and
            // name.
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
            // With no connection the method returns ok without a native call, so a repeated
            // disconnect or close also succeeds.
            if (hDevice < 0) {
                return BaseResult.ok();
            }
            Object[] args = new Object[]{hDevice};
            Class<?>[] classes = new Class<?>[]{int.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_DisconnectDev", args, classes);
            // The handle and name are cleared before the result is checked, so even a failed
            // native disconnect leaves this object in the disconnected state.
            hDevice = -1;
            devName = null;
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("disconnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        try {
            // The buffer size and the capacity passed in the next line are the same 33, so the
            // native side is not told about more room than was allocated.
            Memory snBuf = new Memory(33);
            Object[] args = new Object[]{hDevice, snBuf, new NativeLong(33)};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, NativeLong.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_GetDevSN", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            // Reads bytes up to the first NUL and decodes them as UTF-8.
            String devSN = snBuf.getString(0, "UTF-8");
            return BaseResult.okData(devSN);
        } catch (Exception e) {
            log.error("getDevSN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult verifyPin(String pin) {
        try {
            // The PIN is sent as a wide-character string built by toUtf16Ptr.
            Pointer pinPtr = toUtf16Ptr(pin);
            // A zeroed one-byte buffer is passed as the third argument. It is not read back after
            // the call.
            Memory trialsPtr = new Memory(1);
            trialsPtr.setByte(0, (byte) 0);
            Object[] args = new Object[]{hDevice, pinPtr, trialsPtr};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, Pointer.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_VerifyPIN", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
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
            // Both the old and the new PIN are converted to separate wide-character buffers.
            Pointer oldPinPtr = toUtf16Ptr(strOldPIN);
            Pointer newPinPtr = toUtf16Ptr(strNewPIN);
            Memory trialsPtr = new Memory(1);
            trialsPtr.setByte(0, (byte) 0);
            Object[] args = new Object[]{hDevice, oldPinPtr, newPinPtr, trialsPtr};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, Pointer.class, Pointer.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_ChangePIN", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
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
            // Only the native logout is called. hDevice stays set, so the device connection itself
            // remains.
            Object[] args = new Object[]{hDevice};
            Class<?>[] classes = new Class<?>[]{int.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_Logout", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("logout exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult formatHA() {
        try {
            // This method always requests the fast format flag and offers no other format mode.
            Object[] args = new Object[]{hDevice, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FORMAT_FAST)};
            Class<?>[] classes = new Class<?>[]{int.class, NativeLong.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_Format", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("formatHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        try {
            // Total size and free size come from two separate native calls, and a failure in
            // either one aborts with its status.
            NativeLongByReference totalSize = new NativeLongByReference(new NativeLong(0));
            Object[] args = new Object[]{hDevice, totalSize};
            Class<?>[] classes = new Class<?>[]{int.class, NativeLongByReference.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_GetTotalSize", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }

            NativeLongByReference freeSize = new NativeLongByReference(new NativeLong(0));
            args = new Object[]{hDevice, freeSize};
            // The classes array is reused because HAFS_GetFreeSize takes the same parameter types
            // as HAFS_GetTotalSize.
            result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_GetFreeSize", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }

            HAFSSizeInfo hsInfo = new HAFSSizeInfo();
            hsInfo.setTotalSize(totalSize.getValue().longValue());
            hsInfo.setFreeSize(freeSize.getValue().longValue());
            return BaseResult.okData(hsInfo);
        } catch (Exception e) {
            log.error("getHAFSInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            // 8388608：创建文件的打开标志
            BaseResult<Long, IBaseStatus> result = invokeHafsOpenFile(fname, GuoShiHAFSApiLibrary.HAFS_FILE_CREATE_NEW, hFileRef);
            // The handle is closed immediately, so createFile leaves only an empty file. The close
            // runs before the result check, and closeHafsFile makes no call when the open produced
            // no handle.
            closeHafsFile(hFileRef.getValue());
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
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
            // The file is opened with the create-new flag, so the target is expected not to exist
            // yet.
            BaseResult<Long, IBaseStatus> result = invokeHafsOpenFile(fname,
                    GuoShiHAFSApiLibrary.HAFS_FILE_CREATE_NEW, hFileRef);
            if (!result.getResult()) {
                // Any handle the native side returned despite the failure is closed before the
                // error is reported.
                closeHafsFile(hFileRef.getValue());
                return BaseResult.error(result.getStatus());
            }

            Pointer hFile = hFileRef.getValue();
            try {
                if (data != null && data.length > 0) {
                    // The append flag is passed on as seekToEnd, so with append=true the position
                    // moves to the end of the new file before writing.
                    BaseResult wr = writeBytesToHafsFile(hFile, data, append);
                    if (!wr.getResult()) {
                        return wr;
                    }
                }
                // Null or empty data still succeeds and leaves a new empty file.
                return BaseResult.okData(Boolean.TRUE);
            } finally {
                // The finally block closes the handle on the error return as well as on success.
                closeHafsFile(hFile);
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
            BaseResult<Long, IBaseStatus> result = invokeHafsOpenFile(fname,
                    GuoShiHAFSApiLibrary.HAFS_FILE_READ_WRITE, hFileRef);
            if (!result.getResult()) {
                closeHafsFile(hFileRef.getValue());
                return BaseResult.error(result.getStatus());
            }

            Pointer hFile = hFileRef.getValue();
            try {
                // For an existing "abc", writing "de" with append=true gives "abcde", and with
                // append=false the file is truncated and becomes "de".
                BaseResult prep = prepareHafsFileForWrite(hFile, append);
                if (!prep.getResult()) {
                    return prep;
                }
                if (data != null && data.length > 0) {
                    // false is passed because prepareHafsFileForWrite has already placed the
                    // position.
                    BaseResult wr = writeBytesToHafsFile(hFile, data, false);
                    if (!wr.getResult()) {
                        return wr;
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

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            BaseResult<Long, IBaseStatus> result = invokeHafsOpenFile(fname,
                    GuoShiHAFSApiLibrary.HAFS_FILE_READ_ONLY, hFileRef);
            if (!result.getResult()) {
                closeHafsFile(hFileRef.getValue());
                return BaseResult.error(result.getStatus());
            }

            Pointer hFile = hFileRef.getValue();
            try {
                // The whole file is read through the handle opened read-only above, and the
                // finally block closes that handle.
                return readHafsFileContent(hFile);
            } finally {
                closeHafsFile(hFile);
            }
        } catch (Exception e) {
            log.error("readFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        try {
            // Both names are joined to the same directory, so the rename only changes the name
            // within path.
            String oldFullPath = joinPath(path, oldName);
            String newFullPath = joinPath(path, newName);
            Object[] args = new Object[]{hDevice, toUtf16Ptr(oldFullPath), toUtf16Ptr(newFullPath)};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, Pointer.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_RenameFile", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("renameFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteFile(String path, String fileName) {
        try {
            String fullPath = joinPath(path, fileName);
            // The joined path is sent as a wide string with the device handle.
            Object[] args = new Object[]{hDevice, toUtf16Ptr(fullPath)};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_DeleteFile", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createDir(String path) {
        try {
            // The path is normalized first, so "a/b" is created as "\a\b".
            String normalizedPath = normalizePath(path);
            Object[] args = new Object[]{hDevice, toUtf16Ptr(normalizedPath)};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_CreateDir", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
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
            // deleteAll picks the flag that deletes contained files; otherwise the flag for
            // deleting only the directory is sent.
            int nFlag = deleteAll ? GuoShiHAFSApiLibrary.HAFS_DELETE_ALL_FILES : GuoShiHAFSApiLibrary.HAFS_DELETE_DIR_ONLY;
            Object[] args = new Object[]{hDevice, toUtf16Ptr(normalizedPath), new NativeLong(nFlag)};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, NativeLong.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_DeleteDir", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteDir exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Deprecated
    @Override
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean recursion) {
        try {
            // A LinkedHashMap keeps entries in discovery order. Each key is a full path, and each
            // value is "DIR" or "FILE".
            Map<String, String> fileMap = new LinkedHashMap<>();
            String normalizedPath = normalizePath(filePath);
            findFilesRecursive(normalizedPath, fileMap, recursion);
            return BaseResult.okData(fileMap);
        } catch (Exception e) {
            log.error("findFileMap exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * 内部方法：递归查找文件和目录
     *
     * @param dirPath   目录路径
     * @param fileMap   结果集合
     * @param recursion 是否递归
     */
    private void findFilesRecursive(String dirPath, Map<String, String> fileMap, boolean recursion) {
        // 使用通配符查找所有文件和目录
        String searchPath = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";

        // The search pattern appends a wildcard: "\docs" gives "\docs\*" and "\" gives "\*".
        PointerByReference hFindRef = new PointerByReference();
        Struct_HAFS_FIND_DATA findData = new Struct_HAFS_FIND_DATA();
        Object[] args = new Object[]{hDevice, toUtf16Ptr(searchPath), hFindRef, findData};
        Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, PointerByReference.class, Struct_HAFS_FIND_DATA.class};

        BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindFirstFile", args, classes);
        long rc = rcFromResult(result);
        // Any failure, or a missing handle, ends this directory quietly with no entries and
        // nothing logged.
        if (rc != HAFS_OK || hFindRef.getValue() == null) {
            return;
        }
        Pointer hFind = hFindRef.getValue();
        try {
            while (rc == HAFS_OK) {
                // read() copies the fields the native call wrote into the Java fields. Without it
                // the name and attributes would be stale.
                findData.read();
                String fileName = findData.getFileName();
                // 0x40000：目录属性位
                boolean isDirectory = (findData.ulFileAttributes & GuoShiHAFSApiLibrary.HAFS_FILE_TYPE_DIR) != 0;
                // The "." and ".." entries are also stored, for example as "\docs\.", because only
                // the recursion below skips them.
                String fullPath = dirPath.endsWith("\\") ? dirPath + fileName : dirPath + "\\" + fileName;

                // 添加到结果集合
                String type = isDirectory ? "DIR" : "FILE";
                fileMap.put(fullPath, type);

                // 如果是目录且需要递归，递归查找
                // "." and ".." are the folder itself and its parent: not searched again
                if (recursion && isDirectory && !".".equals(fileName) && !"..".equals(fileName)) {
                    // The recursion runs while this directory's find handle is still open, so
                    // nested directories hold one open handle per level.
                    findFilesRecursive(fullPath, fileMap, true);
                }

                // 查找下一个
                Object[] nextArgs = new Object[]{hFind, findData};
                Class<?>[] nextClasses = new Class<?>[]{Pointer.class, Struct_HAFS_FIND_DATA.class};
                // The loop ends on the first non-zero code from HAFS_FindNextFile, which includes
                // the end of the listing.
                result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindNextFile", nextArgs, nextClasses);
                rc = rcFromResult(result);
            }
        } finally {
            // The find handle is closed even if an exception interrupts the walk.
            closeHafsFind(hFind);
        }
    }

    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        try {
            String normalizedPath = normalizePath(dirPath);

            // 创建Key为相对路径，Value为节点HAFSNode结构
            Map<String, HAFSNode> fileNodeMap = new LinkedHashMap<>();

            // 创建根节点，名称为路径的最后一部分
            String rootName = normalizedPath;
            // The root name is the last path segment: "\docs\sub" gives "sub". For "\" the only
            // backslash is the final character, so the name stays "\". A trailing backslash, as in
            // "\docs\", also leaves the full path as the name.
            int lastBackslash = normalizedPath.lastIndexOf('\\');
            if (lastBackslash >= 0 && lastBackslash < normalizedPath.length() - 1) {
                rootName = normalizedPath.substring(lastBackslash + 1);
            }
            if (rootName.isEmpty()) {
                rootName = "\\";
            }

            HAFSNode rootNode = new HAFSNode(rootName, true);
            rootNode.setRelativePath(normalizedPath);
            // The root entry is keyed by dirPath as the caller passed it, while child keys are
            // built from the normalized path. loadNode("docs") stores the root under "docs" and
            // its children under "\docs\...".
            fileNodeMap.put(dirPath,rootNode);

            // 使用广度优先方式遍历，逐层构建树结构
            buildNodeTree(normalizedPath, rootNode, fileNodeMap);

            // The response carries both the tree and the flat path-to-node map, and both share the
            // same node objects.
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
     * 内部方法：以广度优先方式逐层构建节点树
     *
     * @param rootPath    根目录路径
     * @param rootNode    根节点
     * @param fileNodeMap 结果集合
     */
    private void buildNodeTree(String rootPath, HAFSNode rootNode, Map<String, HAFSNode> fileNodeMap) {
        // 使用队列实现广度优先遍历
        Queue<HAFSNode> queue = new LinkedList<>();
        // The walk is breadth-first, and each directory's find handle is closed before the next
        // directory is taken from the queue, so at most one search is open at a time.
        queue.add(rootNode);

        while (!queue.isEmpty()) {
            HAFSNode currentNode = queue.poll();
            String currentPath = currentNode.getRelativePath();

            // 使用通配符查找当前目录下的所有文件和目录
            String searchPath = currentPath.endsWith("\\") ? currentPath + "*" : currentPath + "\\*";

            // A fresh struct and handle reference are made for each directory, so nothing carries
            // over from the previous one.
            PointerByReference hFindRef = new PointerByReference();
            Struct_HAFS_FIND_DATA findData = new Struct_HAFS_FIND_DATA();
            Object[] args = new Object[]{hDevice, toUtf16Ptr(searchPath), hFindRef, findData};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, PointerByReference.class, Struct_HAFS_FIND_DATA.class};

            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindFirstFile", args, classes);
            long rc = rcFromResult(result);
            if (rc != HAFS_OK || hFindRef.getValue() == null) {
                // One specific return code is treated as a quiet case: it is not logged, and any
                // handle returned with it is closed. Every other failure is logged with the text
                // from HAFSStatus.
                if (rc != 251658507L) {
                    log.error("buildNode tree error result:{}", HAFSStatus.getErrorInfo(String.valueOf(rc)));
                    log.error("buildNode tree param:{}",searchPath);
                }else {
                    closeHafsFind(hFindRef.getValue());
                }
                // The failing directory keeps no children, and the walk goes on with the next
                // queued directory.
                continue;
            }
            Pointer hFind = hFindRef.getValue();
            try {
                while (rc == HAFS_OK) {
                    findData.read();
                    String fileName = findData.getFileName();

                    // 跳过 . 和 .. 目录
                    if (".".equals(fileName) || "..".equals(fileName)) {
                        // The skipped entries still advance the search. Without this call the loop
                        // would read the same entry again and again.
                        Object[] nextArgs = new Object[]{hFind, findData};
                        Class<?>[] nextClasses = new Class<?>[]{Pointer.class, Struct_HAFS_FIND_DATA.class};
                        result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindNextFile", nextArgs, nextClasses);
                        rc = rcFromResult(result);
                        continue;
                    }

                    boolean isDirectory = (findData.ulFileAttributes & GuoShiHAFSApiLibrary.HAFS_FILE_TYPE_DIR) != 0;
                    String fullPath = currentPath.endsWith("\\") ? currentPath + fileName : currentPath + "\\" + fileName;

                    // 创建子节点
                    HAFSNode childNode = new HAFSNode(fileName, isDirectory);
                    // The child's path is built from its parent's path, so keys in fileNodeMap are
                    // full paths such as "\docs\a.txt".
                    childNode.setRelativePath(fullPath);

                    // 添加到父节点
                    currentNode.addChild(childNode);

                    // 添加到结果集合
                    fileNodeMap.put(fullPath, childNode);

                    // 如果是目录，添加到队列待处理
                    if (isDirectory) {
                        // Subdirectories are queued, so their contents are listed only after all
                        // their siblings. fileNodeMap is therefore filled level by level.
                        queue.add(childNode);
                    }

                    // 查找下一个
                    Object[] nextArgs = new Object[]{hFind, findData};
                    Class<?>[] nextClasses = new Class<?>[]{Pointer.class, Struct_HAFS_FIND_DATA.class};
                    // The loop continues only while the next search returns HAFS_OK.
                    result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindNextFile", nextArgs, nextClasses);
                    rc = rcFromResult(result);
                }
            } finally {
                // Closes this directory's search before the next directory is polled from the
                // queue.
                closeHafsFind(hFind);
            }
        }
    }

    /**
     * 内部方法：构建节点树，子目录交由 buildNodeTree 展开
     *
     * @param dirPath     目录路径
     * @param parentNode  父节点
     * @param fileNodeMap 结果集合
     */
    private void buildNodeTreeDeepFirst(String dirPath, HAFSNode parentNode, Map<String, HAFSNode> fileNodeMap) {
        // 使用通配符查找当前目录下的所有文件和目录
        String searchPath = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";

        // Lists one directory and hands each subdirectory to buildNodeTree, which fills that
        // subdirectory's subtree breadth-first.
        PointerByReference hFindRef = new PointerByReference();
        Struct_HAFS_FIND_DATA findData = new Struct_HAFS_FIND_DATA();
        Object[] args = new Object[]{hDevice, toUtf16Ptr(searchPath), hFindRef, findData};
        Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, PointerByReference.class, Struct_HAFS_FIND_DATA.class};

        BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindFirstFile", args, classes);
        long rc = rcFromResult(result);
        if (rc != HAFS_OK || hFindRef.getValue() == null) {
            // Failures other than the quiet return code are logged, and the directory contributes
            // no children.
            if (rc != 251658507L) {
                log.error("buildNode tree error result:{}", HAFSStatus.getErrorInfo(String.valueOf(rc)));
                log.error("buildNode tree param:{}",searchPath);
            }
            return;
        }
        Pointer hFind = hFindRef.getValue();
        try {
            while (rc == HAFS_OK) {
                findData.read();
                String fileName = findData.getFileName();
                boolean isDirectory = (findData.ulFileAttributes & GuoShiHAFSApiLibrary.HAFS_FILE_TYPE_DIR) != 0;
                String fullPath = dirPath.endsWith("\\") ? dirPath + fileName : dirPath + "\\" + fileName;

                // 创建子节点
                HAFSNode childNode = new HAFSNode(fileName, isDirectory);
                childNode.setRelativePath(fullPath);

                if(isDirectory){
                    // The subtree is built before the child is put in the map, so its descendants
                    // enter fileNodeMap ahead of the child itself.
                    buildNodeTree(fullPath,childNode,fileNodeMap);
                }
                // The child's entry and its link to parentNode are added after its subtree is
                // complete.
                fileNodeMap.put(fullPath,childNode);

                // 添加到父节点
                parentNode.addChild(childNode);

                // 查找下一个
                Object[] nextArgs = new Object[]{hFind, findData};
                Class<?>[] nextClasses = new Class<?>[]{Pointer.class, Struct_HAFS_FIND_DATA.class};
                result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindNextFile", nextArgs, nextClasses);
                rc = rcFromResult(result);
            }
        } finally {
            closeHafsFind(hFind);
        }
    }

    /**
     * 内部方法：根据完整路径读取文件
     *
     * @param fullPath 文件完整路径
     * @return 文件内容
     */
    private BaseResult<byte[], IBaseStatus> readFileByFullPath(String fullPath) {
        try {
            // Takes an already-joined full path, so no normalization or joining is done here.
            Pointer fname = toUtf16Ptr(fullPath);
            PointerByReference hFileRef = new PointerByReference();
            BaseResult<Long, IBaseStatus> result = invokeHafsOpenFile(fname,
                    GuoShiHAFSApiLibrary.HAFS_FILE_READ_ONLY, hFileRef);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }

            Pointer hFile = hFileRef.getValue();
            try {
                // Returns the result of readHafsFileContent directly, and the handle is closed
                // afterwards in finally.
                return readHafsFileContent(hFile);
            } finally {
                closeHafsFile(hFile);
            }
        } catch (Exception e) {
            log.error("readFileByFullPath exception: {}", fullPath, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        try {
            // The destination is created first, and the result of that create is ignored, so an
            // existing destination does not stop the copy.
            String normalizedDest = normalizePath(strDestDirName);
            Pointer destPtr = toUtf16Ptr(normalizedDest);
            Object[] args = new Object[]{hDevice, destPtr};
            Class<?>[] classes = new Class<?>[]{int.class, Pointer.class};
            GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_CreateDir", args, classes);

            // The host source path is passed as a Java String, which JNA converts to a native
            // narrow string. The destination stays a wide string.
            args = new Object[]{hDevice, strSrcDirName, destPtr};
            classes = new Class<?>[]{int.class, String.class, Pointer.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_CopyHostDirToHA", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("copyHostDirToHA exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult printNodeInfo() {
        // Loads the whole tree from the root before printing, so a failed load prints nothing.
        BaseResult<LoadNodeRsp, IBaseStatus> nodeResult = loadNode("\\");
        if (!nodeResult.getResult()) {
            return BaseResult.error(nodeResult.getStatus());
        }
        LoadNodeRsp rsp = nodeResult.getData();
        if (rsp != null && rsp.getRootNode() != null) {
            // Printing starts at depth 0, and each level below adds indentation.
            printNode(rsp.getRootNode(), 0);
        }
        return BaseResult.ok();
    }

    /**
     * 内部方法：递归打印节点信息
     *
     * @param node  当前节点
     * @param depth 缩进深度
     */
    private void printNode(HAFSNode node, int depth) {
        // Each depth level adds two spaces of indentation.
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indent.append("  ");
        }
        String type = node.isDirectory() ? "[DIR ] " : "[FILE] ";
        // The byte count is shown only for nodes that carry data.
        String sizeInfo = node.getData() != null ?
                " (" + node.getData().length + " bytes)" : "";
        log.info("{}{}{}{}", indent, type, node.getName(), sizeInfo);

        if (node.isDirectory() && node.getChildren() != null) {
            // Children are printed in the iteration order of the node's child map.
            for (HAFSNode child : node.getChildren().values()) {
                printNode(child, depth + 1);
            }
        }
    }

    @Override
    public BaseResult close() {
        // Closing is the same as disconnecting, so it succeeds without any work when no device is
        // connected.
        return disconnectDev();
    }

    // ==================== 文件/查找句柄辅助方法 ====================

    /**
     * 调用 HAFS_OpenFile 打开（或创建）文件
     *
     * @param fname    UTF-16 宽字符文件名指针
     * @param flags     打开/创建标志
     * @param hFileRef  输出参数：文件句柄引用
     * @return HAFS 返回码包装结果
     */
    private BaseResult<Long, IBaseStatus> invokeHafsOpenFile(Pointer fname, int flags, PointerByReference hFileRef) {
        // The int flags are widened to NativeLong, and the currently stored device handle is sent
        // with them.
        Object[] args = new Object[]{hDevice, fname, new NativeLong(flags), hFileRef};
        Class<?>[] classes = new Class<?>[]{int.class, Pointer.class, NativeLong.class, PointerByReference.class};
        return GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_OpenFile", args, classes);
    }

    /**
     * 关闭 HAFS 文件句柄（null 安全）
     *
     * @param hFile 文件句柄
     */
    private void closeHafsFile(Pointer hFile) {
        if (hFile == null) {
            return;
        }
        Object[] args = new Object[]{hFile};
        Class<?>[] classes = new Class<?>[]{Pointer.class};
        // The close result is ignored, so a failed close does not change the outcome the caller
        // reports.
        GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_CloseFile", args, classes);
    }

    /**
     * 关闭 HAFS 查找句柄（null 安全）
     *
     * @param hFind 查找句柄
     */
    private void closeHafsFind(Pointer hFind) {
        if (hFind == null) {
            return;
        }
        Object[] args = new Object[]{hFind};
        Class<?>[] classes = new Class<?>[]{Pointer.class};
        // As with files, a failed close of a search handle is not reported.
        GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_FindClose", args, classes);
    }

    /**
     * 准备文件写入：追加模式移到文件尾，覆盖模式先截断再重新定位
     *
     * @param hFile   文件句柄
     * @param append  true=追加到文件尾部, false=截断后覆盖
     * @return HAFS 返回码包装结果
     */
    private BaseResult prepareHafsFileForWrite(Pointer hFile, boolean append) {
        if (append) {
            // Append mode moves the position to HAFS_FILE_END with a zero int argument and leaves
            // the existing content as it is.
            Object[] args = new Object[]{hFile, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_END), 0};
            Class<?>[] classes = new Class<?>[]{Pointer.class, NativeLong.class, int.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_SetFilePos", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
            return BaseResult.ok();
        }

        Object[] args = new Object[]{hFile, new NativeLong(0L)};
        Class<?>[] classes = new Class<?>[]{Pointer.class, NativeLong.class};
        // Overwrite mode first truncates the file to length 0.
        BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_Truncate", args, classes);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        args = new Object[]{hFile, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_BEGIN), 0};
        classes = new Class<?>[]{Pointer.class, NativeLong.class, int.class};
        // After truncating, the position is reset to HAFS_FILE_BEGIN so the write starts at offset
        // 0.
        result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_SetFilePos", args, classes);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        return BaseResult.ok();
    }

    /**
     * 将字节数组写入 HAFS 文件
     *
     * @param hFile      文件句柄
     * @param data       要写入的字节数据
     * @param seekToEnd  true=先移到文件尾部再写, false=从当前位置写
     * @return HAFS 返回码包装结果
     */
    private BaseResult writeBytesToHafsFile(Pointer hFile, byte[] data, boolean seekToEnd) {
        // Only createAndWriteFile requests this seek. writeFile positions the file beforehand
        // instead.
        if (seekToEnd) {
            Object[] args = new Object[]{hFile, new NativeLong(GuoShiHAFSApiLibrary.HAFS_FILE_END), 0};
            Class<?>[] classes = new Class<?>[]{Pointer.class, NativeLong.class, int.class};
            BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_SetFilePos", args, classes);
            if (!result.getResult()) {
                return BaseResult.error(result.getStatus());
            }
        }
        // The bytes are copied into native memory, and the length sent is data.length. Callers
        // check for empty data first.
        Memory dataBuf = new Memory(data.length);
        dataBuf.write(0, data, 0, data.length);
        NativeLongByReference written = new NativeLongByReference(new NativeLong(0));
        Object[] args = new Object[]{hFile, dataBuf, new NativeLong(data.length), written};
        Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, NativeLong.class, NativeLongByReference.class};
        // The count written back through written is not read after the call.
        BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_WriteFile", args, classes);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        return BaseResult.ok();
    }

    /**
     * 读取 HAFS 文件的完整内容（通过 HAFS_GetFileLength + HAFS_ReadFile）
     *
     * @param hFile 文件句柄
     * @return 文件内容字节数组
     */
    private BaseResult<byte[], IBaseStatus> readHafsFileContent(Pointer hFile) {
        NativeLongByReference fileLen = new NativeLongByReference(new NativeLong(0));
        Object[] args = new Object[]{hFile, fileLen};
        Class<?>[] classes = new Class<?>[]{Pointer.class, NativeLongByReference.class};
        // The file length is queried first so the buffer can be sized to the whole file.
        BaseResult<Long, IBaseStatus> result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_GetFileLength", args, classes);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        long len = fileLen.getValue().longValue();
        // An empty file returns an empty array without calling HAFS_ReadFile, which also avoids a
        // zero-size Memory that JNA rejects.
        if (len == 0) {
            return BaseResult.okData(new byte[0]);
        }
        Memory dataBuf = new Memory(len);
        NativeLongByReference readLen = new NativeLongByReference(new NativeLong(0));
        args = new Object[]{hFile, dataBuf, new NativeLong(len), readLen};
        classes = new Class<?>[]{Pointer.class, Pointer.class, NativeLong.class, NativeLongByReference.class};
        result = GuoShiProxyHandler.invokeHAFS(hafsApi, "HAFS_ReadFile", args, classes);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        // Only the bytes the native call reports as read are returned, so the array can be shorter
        // than the length queried earlier.
        return BaseResult.okData(dataBuf.getByteArray(0, (int) readLen.getValue().longValue()));
    }
}
