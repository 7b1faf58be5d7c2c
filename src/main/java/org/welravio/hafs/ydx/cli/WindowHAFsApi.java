/*
 * Declares the Java-side signatures of a native HAFS library through JNA. Each method maps by name
 * to an exported native function and returns an int result code. Handles flow through
 * out-parameters: HAFS_ConnectDev fills a PointerByReference whose value is passed as devHandle to
 * device-level calls, HAFS_OpenFile yields the fileHandle used by file calls, and
 * HAFS_FindFirstFile yields the findHandle for HAFS_FindNextFile and HAFS_FindClose.
 */
package org.welravio.hafs.ydx.cli;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

public interface WindowHAFsApi extends Library {

    int HAFS_ListDevs(Pointer context, IntByReference devices, IntByReference count);
    /**
     * The handle is read from devHandle.getValue() after the call returns.
     */
    int HAFS_ConnectDev(String devName, PointerByReference devHandle);
    int HAFS_DisconnectDev(Pointer devHandle);
    int HAFS_VerifyPIN(Pointer devHandle, String pin, ByteByReference retryCount);
    int HAFS_GetTotalSize(Pointer devHandle, IntByReference totalSize);
    /**
     * JNA copies byte arrays into native memory for the call and back afterwards, so the caller
     * allocates response before calling.
     */
    int HAFS_Transmit(Pointer devHandle, byte[] command, Integer commandLength, byte[] response, IntByReference responseLength, IntByReference status);
    int HAFS_GetDevSN(Pointer devHandle, byte[] serialNumber, Integer length);
    int HAFS_ChangePIN(Pointer devHandle, String oldPin, String newPin, ByteByReference retryCount);
    int HAFS_Logout(Pointer devHandle);
    int HAFS_Format(Pointer devHandle, Integer mode);
    int HAFS_GetFreeSize(Pointer devHandle, IntByReference freeSize);
    /**
     * Integer parameters map to native int values under JNA's default type mapping.
     */
    int HAFS_OpenFile(Pointer devHandle, String fileName, Integer mode, PointerByReference fileHandle);
    int HAFS_CloseFile(Pointer fileHandle);
    int HAFS_SetFilePos(Pointer fileHandle, Integer offset, Integer origin);
    int HAFS_Truncate(Pointer fileHandle, Integer length);
    /**
     * buffer is a native Pointer, so the caller must supply memory of at least length bytes, such
     * as a JNA Memory block.
     */
    int HAFS_WriteFile(Pointer fileHandle, Pointer buffer, Integer length, IntByReference written);
    int HAFS_ReadFile(Pointer fileHandle, Pointer buffer, Integer length, IntByReference read);
    int HAFS_GetFileLength(Pointer fileHandle, IntByReference length);
    int HAFS_RenameFile(Pointer devHandle, String oldName, String newName);
    int HAFS_DeleteFile(Pointer devHandle, String fileName);
    int HAFS_CreateDir(Pointer devHandle, String dirName);
    int HAFS_CreateDirEx(Pointer devHandle, String dirName);
    int HAFS_DeleteDir(Pointer devHandle, String dirName, Integer flags);
    /**
     * findData is a JNA Structure passed by reference, so its fields are read back after each
     * call.
     */
    int HAFS_FindFirstFile(Pointer devHandle, String pattern, PointerByReference findHandle, CUS_HAFS_FIND_DATA findData);
    int HAFS_FindNextFile(Pointer findHandle, CUS_HAFS_FIND_DATA findData);
    int HAFS_FindClose(Pointer findHandle);
    int HAFS_CopyHostFileToHA(Pointer devHandle, String source, String destination);
    int HAFS_CopyHAFileToHost(Pointer devHandle, String source, String destination);
    int HAFS_CopyHAFileToHA(Pointer devHandle, String source, String destination);
    int HAFS_CopyHostDirToHA(Pointer devHandle, String source, String destination);
    int HAFS_CopyHADirToHost(Pointer devHandle, String source, String destination);
    int HAFS_CopyHADirToHA(Pointer devHandle, String source, String destination);
    int HAFS_GetBlockSize(Pointer devHandle, LongByReference blockSize);



}
