/*
 * Each method wraps one native SKF file function: create, delete, list, attribute query, read or
 * write. Each one unwraps the application handle with getPointer, builds paired argument and type
 * arrays, and calls invokeSKF. Results are read from JNA holders only when getResult() is true.
 * Reads and writes pass data through a native Memory buffer that is at least one byte long.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;

/**
 * File SKF calls of the JNA binding, all under an open application handle. Reads and writes
 * always start at offset 0.
 */
public class SKFFileHandler extends BaseSKFHandler {

    /**
     * The size and the read and write rights are narrowed to int.
     */
    public static BaseResult fileCreate(WindowSKFApi ukey, PointerByReference hApp, String fileName,
                                        long fileSize, long readRights, long writeRights) {
        // The native order is handle, name, size, read rights, then write rights, and each long is
        // cast so that it matches int.class. For example, a fileSize of 4096L is passed as 4096.
        Object[] args = {getPointer(hApp), fileName, (int) fileSize, (int) readRights, (int) writeRights};
        Class<?>[] argsClasses = {Pointer.class, String.class, int.class, int.class, int.class};
        return invokeSKF(ukey, "SKF_CreateFile", args, argsClasses);
    }

    public static BaseResult deleteFile(WindowSKFApi ukey, PointerByReference hApp, String fileName) {
        Object[] args = {getPointer(hApp), fileName};
        Class<?>[] argsClasses = {Pointer.class, String.class};
        return invokeSKF(ukey, "SKF_DeleteFile", args, argsClasses);
    }

    public static BaseResult<List<String>, IBaseStatus> enumFiles(WindowSKFApi ukey, PointerByReference hApp) {
        // The application handle is the only argument besides the function name, and it is typed
        // as Pointer.
        return enumNames(ukey, "SKF_EnumFiles", getPointer(hApp), Pointer.class);
    }

    /**
     * A missing file is an ordinary outcome here, so its failure is not logged (SKIP_LOG_METHOD).
     */
    public static BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> getFileInfo(WindowSKFApi ukey, PointerByReference hApp,
                                                                           String fileName) {
        // JNA fills this struct during the call, and it is returned only on success.
        Struct_FILEATTRIBUTE fileInfo = new Struct_FILEATTRIBUTE();
        Object[] args = {getPointer(hApp), fileName, fileInfo};
        Class<?>[] argsClasses = {Pointer.class, String.class, Struct_FILEATTRIBUTE.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_GetFileInfo", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        return BaseResult.okData(fileInfo);
    }

    /**
     * Reads up to readLen bytes and trims the data to the length the device reports.
     */
    public static BaseResult<byte[], IBaseStatus> readFile(WindowSKFApi ukey, PointerByReference hApp, String fileName,
                                                          long readLen) {
        // JNA rejects a zero-size Memory
        Memory buf = new Memory(Math.max(readLen, 1));
        // Going in, this gives the buffer length. Coming out, the device sets it to the number of
        // bytes it actually returned.
        IntByReference outLen = new IntByReference((int) readLen);
        // The 0 is the file offset, and the cast readLen is the number of bytes requested.
        Object[] args = {getPointer(hApp), fileName, 0, (int) readLen, buf, outLen};
        Class<?>[] argsClasses = {Pointer.class, String.class, int.class, int.class, Pointer.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ReadFile", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Capping at readLen keeps the copy inside the buffer. If readLen is 100 and the device
        // reports 40, 40 bytes are copied. If it reports 120, only 100 are copied. A negative
        // report, or a readLen of 0, gives an empty array.
        int len = Math.min(outLen.getValue(), (int) readLen);
        return BaseResult.okData(buf.getByteArray(0, Math.max(len, 0)));
    }

    /**
     * Writes dataLen bytes of content; the caller has checked that they are equal.
     */
    public static BaseResult writeFile(WindowSKFApi ukey, PointerByReference hApp, String fileName, byte[] content,
                                       long dataLen) {
        Memory buf = new Memory(Math.max(dataLen, 1));
        // Only the first dataLen bytes of content are copied into native memory, starting at its
        // index 0.
        buf.write(0, content, 0, (int) dataLen);
        // Unlike the read, the buffer comes before its length here, matching the order
        // SKF_WriteFile expects.
        Object[] args = {getPointer(hApp), fileName, 0, buf, (int) dataLen};
        Class<?>[] argsClasses = {Pointer.class, String.class, int.class, Pointer.class, int.class};
        return invokeSKF(ukey, "SKF_WriteFile", args, argsClasses);
    }
}
