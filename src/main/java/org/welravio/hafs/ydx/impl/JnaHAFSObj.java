/*
 * Drives the YDX HAFS library through JNA. Each public method runs its native calls inside guard,
 * which turns exceptions into SERVER_ERROR, and return codes become BaseResults through done and
 * fail, which look up HAFSStatus. The loaded library in api and the device handle in hDev are the
 * shared state: connectDev must succeed before any call that passes hDev, and disconnectDev or
 * close clears it. File operations open, use and close a native file handle inside withFile, while
 * listDir opens and closes a search handle and underlies findFileMap and loadNode.
 */
package org.welravio.hafs.ydx.impl;

import com.BelteRio.HAFsDef;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Function;
import java.util.function.Supplier;

import org.welravio.base.loader.GuoShiProxyHandler;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.welravio.hafs.ydx.cli.CUS_HAFS_FIND_DATA;
import org.welravio.hafs.ydx.cli.WindowHAFsApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YDX HAFS over JNA ({@link WindowHAFsApi}, narrow {@code char*} strings, {@code void*} handles).
 * <p>
 * Paths are full paths from the root, e.g. \apps\data. Only '\' separates: encrypted (Base64)
 * names may contain '/', so '/' is never rewritten and never splits a path.
 */
public class JnaHAFSObj implements HAFSInterface {

    private static final Logger log = LoggerFactory.getLogger(JnaHAFSObj.class);

    /**
     * The library's success code; every other value is an error code handed to fail.
     */
    private static final int HAFS_OK = 0;
    /** 0x0F00010B: the search has no (more) entries. */
    private static final int HAFS_NO_MORE_ITEM = 251658507;
    /**
     * Open modes for HAFS_OpenFile: readFile uses OPEN_READ_ONLY, writeFile uses OPEN_READ_WRITE,
     * and createFile and createAndWriteFile use OPEN_CREATE_NEW.
     */
    private static final int OPEN_READ_WRITE = 0;
    private static final int OPEN_READ_ONLY = 1;
    private static final int OPEN_CREATE_NEW = 0x00800000;
    /**
     * Origins for HAFS_SetFilePos; with offset 0, FILE_BEGIN rewinds and FILE_END moves to the end
     * of the file.
     */
    private static final int FILE_BEGIN = 1;
    private static final int FILE_END = 3;

    /**
     * Replaced by loadHAFS; every native call goes through whichever library it holds at that
     * moment.
     */
    private WindowHAFsApi api;
    /** Device handle; null means not connected. */
    private Pointer hDev;
    /**
     * Set together with hDev on a successful connect and cleared with it on disconnect.
     */
    private String devName;

    /**
     * Native.load runs outside guard, so a library that cannot be loaded makes the constructor
     * throw UnsatisfiedLinkError instead of returning a status.
     */
    public JnaHAFSObj(String libName) {
        this.api = Native.load(libName, WindowHAFsApi.class);
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> HAFS_ListDevs() {
        return guard("HAFS_ListDevs", () -> {
            // First call with no buffer: the library reports the needed length and the count.
            IntByReference lenRef = new IntByReference(0);
            IntByReference countRef = new IntByReference(0);
            // A non-zero code from the sizing call is returned as is, before any buffer is
            // allocated.
            int rc = api.HAFS_ListDevs(null, lenRef, countRef);
            if (rc != HAFS_OK) {
                return fail(rc);
            }
            int len = lenRef.getValue();
            // No device is not an error; a single NUL is an empty list (and Memory(0) is refused).
            if (countRef.getValue() == 0 || len <= 1) {
                return BaseResult.okData(Collections.<String>emptyList());
            }
            Memory buf = new Memory(len);
            // Passes the buffer capacity back in lenRef for the call that fills it.
            lenRef.setValue(len);
            rc = api.HAFS_ListDevs(buf, lenRef, countRef);
            if (rc != HAFS_OK) {
                return fail(rc);
            }
            // The library may report how much it filled: with len 12, a filled value of 10 reads
            // 10 bytes, while 0, or anything of 12 or more, reads all 12.
            int filled = lenRef.getValue();
            // The raw bytes become the device list through GuoShiProxyHandler.parseEnumStr.
            return BaseResult.okData(GuoShiProxyHandler.parseEnumStr(buf.getByteArray(0, filled > 0 && filled < len ? filled : len)));
        });
    }

    @Override
    public BaseResult getAPI() {
        // Returns the raw WindowHAFsApi, so calls made on it bypass guard and the status mapping.
        return BaseResult.okData(api);
    }

    @Override
    public BaseResult loadHAFS(String path) {
        // Replaces the library but keeps the current device handle and name.
        return guard("loadHAFS", () -> {
            // If loading fails, guard catches the UnsatisfiedLinkError and api keeps the previous
            // library, because the assignment never happens.
            this.api = Native.load(path, WindowHAFsApi.class);
            return BaseResult.okData(null);
        });
    }

    @Override
    public BaseResult connectDev(String devName) {
        return guard("connectDev", () -> {
            PointerByReference ref = new PointerByReference();
            int rc = api.HAFS_ConnectDev(devName, ref);
            if (rc != HAFS_OK) {
                return fail(rc);
            }
            // Stored only on success, so a failed attempt keeps the previous connection.
            this.hDev = ref.getValue();
            this.devName = devName;
            return BaseResult.okData(null);
        });
    }

    @Override
    public BaseResult disconnectDev() {
        return guard("disconnectDev", () -> {
            // No connection counts as success, so disconnecting twice, or calling close after
            // disconnect, returns ok.
            if (hDev == null) {
                return BaseResult.okData(null);
            }
            Pointer handle = hDev;
            // Cleared even if the native call fails, so a possibly dead handle is never reused.
            this.hDev = null;
            this.devName = null;
            return done(api.HAFS_DisconnectDev(handle));
        });
    }

    @Override
    public BaseResult<String, IBaseStatus> getDevSN() {
        return guard("getDevSN", () -> {
            // A fixed 33-byte buffer; cString reads up to the first NUL, or all 33 bytes if the
            // library writes none.
            byte[] sn = new byte[33];
            // hDev is passed as it stands, so this needs a prior connectDev.
            int rc = api.HAFS_GetDevSN(hDev, sn, sn.length);
            return rc == HAFS_OK ? BaseResult.okData(cString(sn)) : fail(rc);
        });
    }

    @Override
    public BaseResult verifyPin(String pin) {
        // The retry count written back is not reported (same as GuoShi).
        return guard("verifyPin", () -> done(api.HAFS_VerifyPIN(hDev, pin, new ByteByReference())));
    }

    /**
     * As in verifyPin, the retry count written into the ByteByReference is dropped; only the
     * return code reaches the caller.
     */
    @Override
    public BaseResult changePIN(String strOldPIN, String strNewPIN) {
        return guard("changePIN", () -> done(api.HAFS_ChangePIN(hDev, strOldPIN, strNewPIN, new ByteByReference())));
    }

    @Override
    public BaseResult logout() {
        return guard("logout", () -> done(api.HAFS_Logout(hDev)));
    }

    @Override
    public BaseResult formatHA() {
        // 1 = fast format
        return guard("formatHA", () -> done(api.HAFS_Format(hDev, HAFsDef.HAFS_FORMAT_FAST)));
    }

    @Override
    public BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo() {
        return guard("getHAFSInfo", () -> {
            IntByReference total = new IntByReference(0);
            IntByReference free = new IntByReference(0);
            // The free size is read only after the total size succeeds, so rc holds the first
            // failing code.
            int rc = api.HAFS_GetTotalSize(hDev, total);
            if (rc == HAFS_OK) {
                rc = api.HAFS_GetFreeSize(hDev, free);
            }
            if (rc != HAFS_OK) {
                return fail(rc);
            }
            // ULONG sizes: read unsigned.
            HAFSSizeInfo info = new HAFSSizeInfo();
            // A raw value of -1 becomes 4294967295 rather than a negative size.
            info.setTotalSize(Integer.toUnsignedLong(total.getValue()));
            info.setFreeSize(Integer.toUnsignedLong(free.getValue()));
            return BaseResult.okData(info);
        });
    }

    @Override
    public BaseResult createFile(String path, String fileName) {
        // The operation does nothing with the handle: the open with OPEN_CREATE_NEW creates the
        // file, and withFile closes it, leaving it empty.
        return guard("createFile", () -> withFile(joinPath(path, fileName), OPEN_CREATE_NEW,
                h -> BaseResult.okData(null)));
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {
        return guard("createAndWriteFile", () -> withFile(joinPath(path, fileName), OPEN_CREATE_NEW, h -> {
            // Seeks to the end only when appending data that is not empty; otherwise the write
            // starts wherever the open left the position.
            int rc = append && data != null && data.length > 0 ? api.HAFS_SetFilePos(h, 0, FILE_END) : HAFS_OK;
            if (rc == HAFS_OK) {
                rc = write(h, data);
            }
            // Success is reported as TRUE; any failure, including a failed seek, gives the
            // HAFSStatus of its code.
            return rc == HAFS_OK ? BaseResult.okData(Boolean.TRUE) : fail(rc);
        }));
    }

    @Override
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        return guard("writeFile", () -> withFile(joinPath(path, fileName), OPEN_READ_WRITE, h -> {
            // SetFilePos takes (offset, origin). Overwrite truncates first so no old bytes remain.
            int rc = append ? api.HAFS_SetFilePos(h, 0, FILE_END) : api.HAFS_Truncate(h, 0);
            // After the truncate to 0, the position is set back to the start so the new data
            // begins at offset 0; a 10-byte file overwritten with 4 bytes ends up holding exactly
            // those 4 bytes.
            if (rc == HAFS_OK && !append) {
                rc = api.HAFS_SetFilePos(h, 0, FILE_BEGIN);
            }
            if (rc == HAFS_OK) {
                rc = write(h, data);
            }
            return done(rc);
        }));
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String path, String fileName) {
        return guard("readFile", () -> withFile(joinPath(path, fileName), OPEN_READ_ONLY, h -> {
            IntByReference lenRef = new IntByReference(0);
            // The length is taken first, so that a single read can fetch the whole file.
            int rc = api.HAFS_GetFileLength(h, lenRef);
            if (rc != HAFS_OK) {
                return fail(rc);
            }
            int len = lenRef.getValue();
            // JNA refuses a zero-size Memory block.
            if (len == 0) {
                return BaseResult.okData(new byte[0]);
            }
            Memory buf = new Memory(len);
            IntByReference readRef = new IntByReference(0);
            rc = api.HAFS_ReadFile(h, buf, len, readRef);
            if (rc != HAFS_OK) {
                return fail(rc);
            }
            // Trimmed to the count actually read.
            return BaseResult.okData(buf.getByteArray(0, Math.min(readRef.getValue(), len)));
        }));
    }

    @Override
    public BaseResult renameFile(String path, String oldName, String newName) {
        // Both names are joined to the same directory: a rename within it.
        return guard("renameFile", () -> done(api.HAFS_RenameFile(hDev, joinPath(path, oldName), joinPath(path, newName))));
    }

    @Override
    public BaseResult deleteFile(String path, String fileName) {
        // The file name is joined onto the normalized directory: ("a", "f") deletes \a\f.
        return guard("deleteFile", () -> done(api.HAFS_DeleteFile(hDev, joinPath(path, fileName))));
    }

    @Override
    public BaseResult createDir(String path) {
        // Only a leading '\' is added: "a\b" becomes "\a\b", and a '/' stays part of a name.
        return guard("createDir", () -> done(api.HAFS_CreateDir(hDev, normalizePath(path))));
    }

    @Override
    public BaseResult deleteDir(String path, boolean deleteAll) {
        // 2 = with all contents, 1 = only if empty
        return guard("deleteDir", () -> done(api.HAFS_DeleteDir(hDev, normalizePath(path), deleteAll ? HAFsDef.HAFS_DELETE_ALL_FILES : HAFsDef.HAFS_DELETE_DIR_ONLY)));
    }

    @Override
    @Deprecated
    public BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean recursion) {
        return guard("findFileMap", () -> {
            // Insertion-ordered, so entries keep the order in which findFiles met them.
            Map<String, String> resultMap = new LinkedHashMap<>();
            findFiles(normalizePath(filePath), resultMap, recursion);
            return BaseResult.okData(resultMap);
        });
    }

    /** Full path → "DIR"/"FILE"; a subdirectory follows its own entry (depth-first order). */
    private void findFiles(String dirPath, Map<String, String> resultMap, boolean recursion) {
        for (Map.Entry<String, Boolean> e : listDir(dirPath).entrySet()) {
            // Full paths come from joinPath, so a child of "\" is "\name", not "\\name".
            String fullPath = joinPath(dirPath, e.getKey());
            resultMap.put(fullPath, e.getValue() ? "DIR" : "FILE");
            if (recursion && e.getValue()) {
                findFiles(fullPath, resultMap, true);
            }
        }
    }

    @Override
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath) {
        return guard("loadNode", () -> {
            String normalizedPath = normalizePath(dirPath);
            // Named by the last segment; "\" (or a path ending in '\') keeps the whole path.
            int lastSep = normalizedPath.lastIndexOf('\\');
            // Examples: "\apps\data" gives "data"; "\" gives "\", since its only '\' is the last
            // character; "apps" becomes "\apps" and gives "apps".
            String dirName = lastSep >= 0 && lastSep < normalizedPath.length() - 1
                    ? normalizedPath.substring(lastSep + 1) : normalizedPath;
            HAFSNode rootNode = new HAFSNode(dirName, true);
            rootNode.setRelativePath(normalizedPath);
            // Insertion order follows the breadth-first walk, starting with the root.
            Map<String, HAFSNode> fileNodeMap = new LinkedHashMap<>();
            // The root is keyed by the argument as given, children by their full paths.
            fileNodeMap.put(dirPath, rootNode);
            // Breadth-first; listDir closes each search before the next one opens.
            Queue<HAFSNode> queue = new LinkedList<>();
            queue.add(rootNode);
            while (!queue.isEmpty()) {
                HAFSNode current = queue.poll();
                // Each directory is listed by its full path, which is built from its parent's; a
                // failed listing yields a partial or empty set of children instead of stopping the
                // walk.
                for (Map.Entry<String, Boolean> e : listDir(current.getRelativePath()).entrySet()) {
                    HAFSNode child = new HAFSNode(e.getKey(), e.getValue());
                    child.setRelativePath(joinPath(current.getRelativePath(), e.getKey()));
                    // A name seen twice in one listing replaces the earlier child here and in
                    // fileNodeMap.
                    current.addChild(child);
                    fileNodeMap.put(child.getRelativePath(), child);
                    // Only directories are queued; file nodes keep data null, since this walk
                    // reads no content.
                    if (e.getValue()) {
                        queue.add(child);
                    }
                }
            }
            LoadNodeRsp rsp = new LoadNodeRsp();
            rsp.setRootNode(rootNode);
            rsp.setFileNodeMap(fileNodeMap);
            return BaseResult.okData(rsp);
        });
    }

    /**
     * Entries of one directory (name → is directory) in listing order, without "." and "..". A
     * failing directory is logged and gives what was found so far, so a tree can still load
     * partially; an empty one (NO_MORE_ITEM at once) gives an empty map silently.
     */
    private Map<String, Boolean> listDir(String dirPath) {
        Map<String, Boolean> entries = new LinkedHashMap<>();
        // Builds the search pattern: "\" becomes "\*", and "\a" becomes "\a\*".
        String pattern = dirPath.endsWith("\\") ? dirPath + "*" : dirPath + "\\*";
        PointerByReference findRef = new PointerByReference();
        CUS_HAFS_FIND_DATA findData = new CUS_HAFS_FIND_DATA();
        int rc = api.HAFS_FindFirstFile(hDev, pattern, findRef, findData);
        // Read before the try so that the finally block can close whatever handle the library
        // returned, even when the first call failed.
        Pointer hFind = findRef.getValue();
        try {
            // JNA reads the structure back after each call.
            while (rc == HAFS_OK && hFind != null) {
                String name = findData.getFileName();
                if (!".".equals(name) && !"..".equals(name)) {
                    entries.put(name, findData.isDirectory());
                }
                // The loop ends at the first code that is not HAFS_OK, normally HAFS_NO_MORE_ITEM.
                rc = api.HAFS_FindNextFile(hFind, findData);
            }
        } finally {
            // Closed in finally, so an exception from getFileName or from the next call still
            // releases the search handle.
            if (hFind != null) {
                api.HAFS_FindClose(hFind);
            }
        }
        // Any ending other than NO_MORE_ITEM is logged, including HAFS_OK with a null handle; the
        // entries are returned either way, and no status reaches the caller.
        if (rc != HAFS_NO_MORE_ITEM) {
            log.error("list {} failed: {} ({})", pattern, toStatus(rc), rc);
        }
        return entries;
    }

    @Override
    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        return guard("copyHostDirToHA", () -> {
            // The destination is normalized once and used for both native calls.
            String dest = normalizePath(strDestDirName);
            // Not checked: an existing destination must not stop the copy.
            api.HAFS_CreateDir(hDev, dest);
            // Only the copy's code decides the result.
            return done(api.HAFS_CopyHostDirToHA(hDev, strSrcDirName, dest));
        });
    }

    @Override
    public BaseResult printNodeInfo() {
        // Lists the whole tree from the root, with every listing running inside loadNode's guard.
        BaseResult<LoadNodeRsp, IBaseStatus> result = loadNode("\\");
        // getResult is compared with Boolean.TRUE, so a null result also counts as failure, and
        // its status is passed on.
        if (!Boolean.TRUE.equals(result.getResult())) {
            return BaseResult.error(result.getStatus());
        }
        printNode(result.getData().getRootNode(), 0);
        return BaseResult.ok();
    }

    /** Two spaces per level; a byte count only for nodes that carry data. */
    private void printNode(HAFSNode node, int depth) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indent.append("  ");
        }
        String size = node.getData() != null ? " (" + node.getData().length + " bytes)" : "";
        // Logged at info level, one line per node, so nothing prints when the logger is set above
        // info.
        log.info("{}{}{}{}", indent, node.isDirectory() ? "[DIR ] " : "[FILE] ", node.getName(), size);
        for (HAFSNode child : node.getChildren().values()) {
            printNode(child, depth + 1);
        }
    }

    @Override
    public BaseResult close() {
        // Only disconnects; the library stays loaded.
        return disconnectDev();
    }

    /**
     * Opens fullPath with mode, runs op on the file handle and always closes it. An open failure
     * (e.g. HAFS_FILE_NOT_FOUND_ERROR) is returned as is.
     */
    private <T> BaseResult<T, IBaseStatus> withFile(String fullPath, int mode,
                                                    Function<Pointer, BaseResult<T, IBaseStatus>> op) {
        PointerByReference ref = new PointerByReference();
        // A failed open returns its code before any handle exists, so there is nothing to close.
        int rc = api.HAFS_OpenFile(hDev, fullPath, mode, ref);
        if (rc != HAFS_OK) {
            return fail(rc);
        }
        Pointer hFile = ref.getValue();
        // The handle is closed in finally even when op throws; the exception then reaches guard
        // and becomes SERVER_ERROR.
        try {
            return op.apply(hFile);
        } finally {
            if (hFile != null) {
                api.HAFS_CloseFile(hFile);
            }
        }
    }

    /** Writes data at the current position; nothing to write is success (JNA refuses Memory(0)). */
    private int write(Pointer hFile, byte[] data) {
        if (data == null || data.length == 0) {
            return HAFS_OK;
        }
        // The library needs native memory here, not a Java array.
        Memory buf = new Memory(data.length);
        buf.write(0, data, 0, data.length);
        // The count of bytes written is discarded; only the return code is checked.
        return api.HAFS_WriteFile(hFile, buf, data.length, new IntByReference(0));
    }

    /** Runs body; an exception, or a missing export (UnsatisfiedLinkError), becomes SERVER_ERROR. */
    private <T> BaseResult<T, IBaseStatus> guard(String op, Supplier<BaseResult<T, IBaseStatus>> body) {
        try {
            return body.get();
        } catch (Exception | UnsatisfiedLinkError e) {
            log.error("{} exception", op, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    private <T> BaseResult<T, IBaseStatus> done(int rc) {
        // Maps a bare code to a result whose data is null on success.
        return rc == HAFS_OK ? BaseResult.okData(null) : fail(rc);
    }

    /** The HAFSStatus of rc (looked up by its decimal text), with the code itself as msg. */
    private <T> BaseResult<T, IBaseStatus> fail(int rc) {
        // Example: rc 251658507 is looked up as "251658507", and that same text is returned as the
        // message.
        return BaseResult.error(toStatus(rc), String.valueOf(rc));
    }

    private IBaseStatus toStatus(int rc) {
        // HAFSStatus is keyed by the decimal text of the signed int, so a code with its top bit
        // set is looked up by its negative value.
        return HAFSStatus.getErrorInfo(String.valueOf(rc));
    }

    /** Null or empty is the root; a leading '\' is added. '/' is part of a name and stays. */
    static String normalizePath(String path) {
        // Examples: null or "" gives "\", "a" gives "\a", "\a" stays as it is, and "a/b" gives
        // "\a/b".
        if (path == null || path.isEmpty()) {
            return "\\";
        }
        return path.startsWith("\\") ? path : "\\" + path;
    }

    /** ("\", "f") gives "\f", ("a", "f") gives "\a\f"; the name is used as given. */
    static String joinPath(String dir, String fileName) {
        String d = normalizePath(dir);
        // A trailing '\' is not doubled: ("\a\", "f") gives "\a\f", and a null dir gives "\f".
        return d.endsWith("\\") ? d + fileName : d + "\\" + fileName;
    }

    /** Bytes up to the first NUL, as UTF-8. */
    private static String cString(byte[] bytes) {
        // Stops at the first NUL or at the end of the array, whichever comes first.
        int len = 0;
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
