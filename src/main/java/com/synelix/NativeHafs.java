/*
 * Declares the Java side of the HAFS native interface: static native methods for device
 * connection, PIN handling, storage queries, formatting, file and directory work and host copies,
 * plus the flag and status constants used with them. No method has a Java body, so the HafsJni
 * library must be loaded first, for example through GuoShiJniLoadUtil.loadNativeHAFS, or the JVM
 * throws UnsatisfiedLinkError on the first call. Device functions take an int device handle. Open
 * files and searches are tracked by long handles returned from hafsOpenFile and hafsFindFirstFile.
 */
package com.synelix;

public class NativeHafs {
	/**
	 * HAFS_FILE_CREATE_NEW is a single high bit, clear of the values 0 and 1 used by the read
	 * modes. So 0x00800000 | HAFS_FILE_READ_ONLY gives 0x00800001, and both values can still be
	 * read back out of the result.
	 */
	public static final int HAFS_FILE_CREATE_NEW = 0x00800000;
	public static final int HAFS_FILE_READ_WRITE = 0;
	public static final int HAFS_FILE_READ_ONLY  = 1;
	/**
	 * The position origins count from 1, not 0, so a zero origin matches none of them.
	 */
	public static final int HAFS_FILE_BEGIN   = 1;
	public static final int HAFS_FILE_CURRENT = 2;
	public static final int HAFS_FILE_END     = 3;
	public static final int HAFS_FORMAT_NORMAL = 0;
	public static final int HAFS_FORMAT_FAST   = 1;
	public static final int HAFS_DELETE_DIR_ONLY  = 1;
	public static final int HAFS_DELETE_ALL_FILES = 2;
	/**
	 * Both codes share the upper half 0x0F00, so telling them apart needs the full value.
	 */
	public static final int HAFS_NO_MORE_ITEM = 0x0F00010B;
	public static final int HAFS_NOT_SUPPORT_FUN_ERROR = 0x0F00000B;

	//////////////////////////////////////////////////////////////////////////

	/**
	 * 获取本地库版本信息
	 * @return
	 */
	public static native String getJniVersion();

	/////////////////////////////////////////////////////////////////////////

	/**
	 * 启用/关闭 HAFS调试Log
	 * @param logPath 日志文件路径。null关闭日志，否者启用日志。
	 */
	public static native void setLogFile(String logPath);

	/**
	 * 关闭 HAFS调试Log
	 */
	public static native void closeLogFile();

	/**
	 * 使用文件描述符连接设备
	 * @param iFd
	 * @param vid
	 * @param pid
	 * @param retryTimes
	 * @return
	 */
	public static native int hafsConnectDevWithFd(int iFd, int vid, int pid, int retryTimes);

	/**
	 * 适当放开多个密码设备之间的串/并行操作锁
	 * @return
	 */
	public static native int hafsSetEnv();

	/**
	 * 设置包名，不使用则置null
	 * @param packageName 包名
	 * @return
	 */
	public static native int hafsSetPackageName(String packageName);

	/**
	 * 将APDU指令传给设备并返回设备的响应
	 * @param hDev 设备句柄
	 * @param inApdu 待发送的APDU指令缓冲区
	 * @param outSw 返回值SW域
	 * @return 设备返回的datalink数据
	 */
	public static native byte[] hafsTransmit(int hDev, byte[] inApdu, long[] outSw);

	/**
	 * Unlike hafsTransmit, this variant takes no outSw array, so the status word is not handed
	 * back apart from the returned byte array.
	 */
	public static native byte[] hafsTransmitEx(int hDev, byte[] inApdu);

	/**
	 * HAFS库层API
	 * @return
	 */
	public static native int hafsListDevs(byte[] devNames, int[] devNamesLen, int[] devCount);

	public static native long hafsConnectDev(String devName);

	public static native int hafsDisconnectDev(int hDev);

	public static native int hafsGetFirmwareVer(int hDev, byte[] jFwVer);

	public static native int hafsGetFlashID(int hDev, byte[] jFlashID);

	public static native int hafsGetDevSN(int hDev, byte[] jDevSN);

	public static native int hafsVerifyPIN(int hDev, String jPIN, int[] jRetCount);

	public static native int hafsChangePIN(int hDev, String jOldPIN, String jNewPIN, int[] jRetCount);

	public static native int hafsLogout(int hDev);

	public static native int hafsUnblockPIN(int hDev, String jAdminPIN, String jNewUserPIN, int[] jRetCount);

	public static native int hafsGetAuth(int hDev, int[] jAuthStatus);

	public static native int hafsGetPINInfo(int hDev, int[] jPINType, int[] jMaxPINRetCount, int[] jCurPINRetCount);

	public static native int hafsDestroyKey(int hDev);

	public static native int hafsGetTotalSize(int hDev, int[] jTotalSize);

	public static native int hafsGetFreeSize(int hDev, int[] jFreeSize);

	public static native int hafsGetBlockSize(int hDev, int[] jBlockSize);

	public static native int hafsFormat(int hDev, int jFlag);

	public static native int hafsFormatEx(int hDev, int jFlag, int nBlockSize, byte[] jReserved);

	/**
	 * The returned long handle is the one that hafsCloseFile, hafsWriteFile, hafsReadFile, the
	 * position and length calls and hafsTruncate take. It is separate from the int device handle.
	 */
	public static native long hafsOpenFile(int hDev, String jFilePath, int jFlags);

	public static native int hafsCloseFile(long hFile);

	public static native int hafsWriteFile(long hFile, byte[] pBuffer, int[] jBytesWritten);

	public static native byte[] hafsReadFile(long hFile, int jToReadSize);

	public static native byte[] hafsReadFileEx(long hFile, int jToReadSize);

	/**
	 * hafsSetFilePos takes an origin from the HAFS_FILE_BEGIN group, while hafsSetFilePosEx takes
	 * only an offset.
	 */
	public static native int hafsSetFilePos(long hFile, int jOffset, int jStartPos);

	public static native int hafsSetFilePosEx(long hFile, int jOffset);

	public static native int hafsGetFileLength(long hFile, int[] jFileLen);

	public static native int hafsTruncate(long hFile, int jNewLen);

	public static native int hafsRenameFile(int hDev, String jOldPath, String jNewPath);

	public static native int hafsDeleteFile(int hDev, String jFileName);

	public static native int hafsCreateDir(int hDev, String jDirPath);

	public static native int hafsCreateDirEx(int hDev, String jDirPath);

	public static native int hafsDeleteDir(int hDev, String jDirName, int jFlag);

	/**
	 * A listing uses three calls in order. hafsFindFirstFile returns a long search handle, with
	 * jFindData as the entry buffer. hafsFindNextFile reuses that handle and a buffer.
	 * hafsFindClose ends the search.
	 */
	public static native long hafsFindFirstFile(int hDev, String jFileName, byte[] jFindData);

	public static native int hafsFindNextFile(long hFind, byte[] jFindData);

	public static native int hafsFindClose(long hFind);

	public static native int hafsCopyHAFileToHA(int hDev, String jSrcPath, String jDestPath);

	public static native int hafsCopyHAFileToHost(int hDev, String jSrcPath, String jDestPath);

	public static native int hafsCopyHostFileToHA(int hDev, String jSrcPath, String jDestPath);

	public static native int hafsCopyHADirToHA(int hDev, String jSrcPath, String jDestPath);

	public static native int hafsCopyHADirToHost(int hDev, String jSrcPath, String jDestPath);

	public static native int hafsCopyHostDirToHA(int hDev, String jSrcPath, String jDestPath);

	/**
	 * hafsGetVersion writes into a caller buffer and returns an int, whereas getJniVersion returns
	 * a String.
	 */
	public static native int hafsGetVersion(byte[] jVerInfo);
}
