/*
 * Wraps a native JNI library as Java methods for listing devices, connecting to one, and then
 * working with its PIN, storage, files, directories, searches and copies. Each public method takes
 * the static lock, calls its private native twin, then reads the errno field, and throws
 * HAFsException with the method name and errno when errno is non-zero. HAFS_ConnectDev returns a
 * long fd that the caller passes back to every device-level call. File calls take the
 * HAFS_FILE_HANDLE that HAFS_OpenFile returns, and search calls take a HAFS_FIND_HANDLE. Both
 * constructors load the native library, so native methods are reached only through an instance
 * that has loaded it.
 */
package com.BelteRio;

import java.io.File;
import java.util.Vector;

public class HAFsApi implements HAFsDef,HAFsErr {
	private native void JNIHAFSSetPackageName(String strPackageName);
	/**
	 * Status of the last native call. No Java code here assigns it, so its value comes only from
	 * the native side. Every wrapper reads it under the lock right after its native call: zero
	 * means success, and any other value becomes the HAFsException reason.
	 */
	private 	  int	 errno;	
	private native String[]	JNIHAFSListDevs()            ;   
	/**
	 * The fd is an opaque long made by native code. This class never stores it; the caller keeps
	 * it and hands it back to each device call.
	 */
	private native long JNIHAFSConnectDev(String strDev);		   
	private native void JNIHAFSDisconnectDev(long fd);
	private native int  JNIHAFSGetFirmwareVer(long fd, byte[] bFirmwareVer, int firmwareVerLen);
	private native int  JNIHAFSGetFlashID(long fd, byte[] bFlashID, int flashIDLen);
	private native int  JNIHAFSTransmitEx(long fd, byte[] bCommand, int commandLen, byte[] bRetBuff, int retBuffLen);
	private native int  JNIHAFSVerifyPIN(long fd, String strPIN);
	private native int  JNIHAFSChangePIN(long fd, String strOldPIN, String strNewPIN);
	private native void JNIHAFSLogout(long fd);
	private native void JNIHAFSDestroy(long fd);
	private native void JNIHAFSFormat(long fd, int iFlag);
	private native void JNIHAFSFormatEx(long fd, int iFlag, int algID, byte[] key, int keyLen);
	private native long JNIHAFSGetTotalSize(long fd);
	private native long JNIHAFSGetFreeSize(long fd);
	private native long JNIHAFSGetBlockSize(long fd);
	/**
	 * File and search handles are objects built by native code and passed back unchanged to the
	 * later calls.
	 */
	private native HAFS_FILE_HANDLE JNIHAFSOpenFile(long fd, String strFileName, int iFlag);
	private native void JNIHAFSCloseFile(HAFS_FILE_HANDLE haFileHandle);
	private native void JNIHAFSSetFilePos(HAFS_FILE_HANDLE haFileHandle, int iMode, int iOffset);
	private native void JNIHAFSTruncate(HAFS_FILE_HANDLE haFileHandle, long length);
	private native int  JNIHAFSWriteFile(HAFS_FILE_HANDLE haFileHandle, byte[] bWriteData, int iDataLen);
	private native int  JNIHAFSReadFile(HAFS_FILE_HANDLE haFileHandle, byte[] bReadData, int iDataLen);
	private native long JNIHAFSGetFileLength(HAFS_FILE_HANDLE haFileHandle);
	private native void JNIHAFSRenameFile(long fd, String strOldName, String strNewName);
	private native void JNIHAFSDeleteFile(long fd, String strFileName);
	private native void JNIHAFSCreateDir(long fd, String strDirName);
	private native void JNIHAFSCreateDirEx(long fd, String strDirName);
	private native void JNIHAFSDeleteDir(long fd, String strDeleteDir, int iFlag);
	private native HAFS_FIND_CLASS  JNIHAFSFindFirstFile(long fd, String strFileName);
	private native HAFS_FIND_DATA   JNIHAFSFindNextFile(HAFS_FIND_HANDLE haFindHandle);
	private native void JNIHAFSFindClose(HAFS_FIND_HANDLE haFindHandle);
	
	private native void JNIHAFSCopyHostFileToHA(long fd, String strSrcFileName, String strDestFileName);
	private native void JNIHAFSCopyHAFileToHost(long fd, String strSrcFileName, String strDestFileName);
	private native void JNIHAFSCopyHAFileToHA(long fd, String strSrcFileName, String strDestFileName);
	private native void JNIHAFSCopyHostDirToHA(long fd, String strSrcDirName, String strDestDirName);
	private native void JNIHAFSCopyHADirToHost(long fd, String strSrcDirName, String strDestDirName);
	private native void JNIHAFSCopyHADirToHA(long fd, String strSrcDirName, String strDestDirName);
	private native String JNIHAFSGetVersion();
	private native String JNIHAFSGetDevSN(long fd);

	/**
	 * Read once at class load and lower-cased so the contains checks ignore case: "Windows 10"
	 * matches "win", "Linux" matches "nux", and "Mac OS X" matches neither.
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase();
	private static final boolean IS_WINDOWS = OS.contains("win");
	private static final boolean IS_LINUX = OS.contains("nux");

	/**
	 * Static, so it serializes native calls across every HAFsApi instance, not just within one.
	 * Each wrapper holds it across both the native call and its errno check.
	 */
	private static Object lock = new Object();

    /**
     * Loads the library from an explicit file path. Windows is tested before Linux, and any other
     * OS is rejected once the null/empty check has passed.
     */
    public HAFsApi(String nativeLibPath) {
		if (nativeLibPath == null || nativeLibPath.isEmpty()) {
			throw new IllegalArgumentException("Native library path cannot be null or empty");
		}

		if (IS_WINDOWS) {
			loadWindowsLibraries(nativeLibPath);
		} else if (IS_LINUX) {
			loadLinuxLibrary(nativeLibPath);
		} else {
			throw new UnsupportedOperationException("Unsupported OS: " + OS);
		}
    }

    /**
     * Loads the unified JNI DLL on Windows.
     * The given path must point to 'JNIHAFsApi.dll'.
     */
    private void loadWindowsLibraries(String dllPath) {
		// Case-insensitive suffix test: a path ending in JNIHAFSAPI.DLL passes. Any other file
		// name is rejected before the disk is touched.
		if (!dllPath.toLowerCase().endsWith("jnihafsapi.dll")) {
			throw new IllegalArgumentException("On Windows, path must point to 'JNIHAFsApi.dll'");
		}

		File dllFile = new File(dllPath);
		if (!dllFile.exists()) {
			throw new RuntimeException("DLL not found: " + dllPath);
		}

		String dir = dllFile.getParent();
		if (dir == null) dir = ".";

		// System.load requires an absolute path, so a relative argument such as "JNIHAFsApi.dll"
		// is resolved against the working directory first.
		System.load(dllFile.getAbsolutePath()); // Try loading directly
    }

    /**
     * Loads the unified shared object on Linux.
     * The given path must point to 'libJNIHAFsApi.so'.
     */
    private void loadLinuxLibrary(String soPath) {
		// Case-sensitive, unlike the Windows check: "/opt/x/libJNIHAFsApi.so" passes but
		// "/opt/x/libjnihafsapi.so" fails.
		if (!soPath.endsWith(".so") || !soPath.contains("libJNIHAFsApi.so")) {
			throw new IllegalArgumentException("On Linux, expected path to 'libJNIHAFsApi.so'");
		}

		File soFile = new File(soPath);
		if (!soFile.exists()) {
			throw new RuntimeException("Shared library not found: " + soPath);
		}
		System.load(soFile.getAbsolutePath());
    }

	/**
	 * Searches java.library.path, where the name maps to JNIHAFsApi.dll on Windows or
	 * libJNIHAFsApi.so on Linux. No OS or existence check is done here, so a missing library
	 * surfaces as UnsatisfiedLinkError.
	 */
	public HAFsApi () {
		System.loadLibrary("JNIHAFsApi");
	}
	
	public final void HAFS_SetPackageName(String strPackageName) {
		synchronized (lock) 
		{
			JNIHAFSSetPackageName(strPackageName);
			if(0 != errno){
				throw new HAFsException("HAFS_SetPackageName error", errno);
			}
		}
	}
	
	public final Vector<String>	HAFS_ListDevs(){
		synchronized (lock) 
		{	
			Vector<String> vDevs = new Vector<String>();
			// errno is checked before the result is looked at, so a failure throws even if an
			// array came back.
			String[] strDevs = JNIHAFSListDevs();
			if(0 != errno){
				throw new HAFsException("HAFS_ListDevs error", errno);
			}
			
			// A null or empty array yields an empty Vector, never null, so callers can iterate the
			// result directly.
			if(null == strDevs || strDevs.length <= 0){
				return new Vector<String>();
			}
	
			for(String strDev : strDevs){
				vDevs.add(strDev);
			}   	
			
			return vDevs;
		}
	}
	
	public final long HAFS_ConnectDev(String strDev) {
		synchronized (lock) 
		{
			// The fd value itself is not checked; success is judged by errno alone.
			long fd = JNIHAFSConnectDev(strDev);  
	    	if(0 != errno)
	    	      throw new HAFsException("HAFS_ConnectDev error", errno);
	    	
	    	return fd;
		}
	}
   
	public final void HAFS_DisconnectDev(long fd) {
		synchronized (lock) 
		{
			JNIHAFSDisconnectDev(fd);
	    	
	    	if(0 != errno)
	    		throw new HAFsException("HAFS_DisconnectDev error", errno);
		}
	}
	
	public final int HAFS_GetFirmwareVer(long fd, byte[] bFirmwareVer){
		synchronized (lock) 
		{	
			// The capacity sent is the full array length, so a null buffer throws
			// NullPointerException before the native call. The return value is the length the
			// native side reports, not the array length.
			int iFirmwareVerLen = JNIHAFSGetFirmwareVer(fd,bFirmwareVer,bFirmwareVer.length);
	       
			if(0 != errno)
				throw new HAFsException("HAFS_GetFirmwareVer error", errno);
	    
			return iFirmwareVerLen;
		}
	}
	
	public final int HAFS_GetFlashID(long fd, byte[] bFlashID) {
		synchronized (lock) 
		{	
			int iFlashIDLen = JNIHAFSGetFlashID(fd,bFlashID,bFlashID.length);
	
			if(0 != errno)
				throw new HAFsException("HAFS_GetFlashID error", errno);
	    
			return  iFlashIDLen;
		}
	}
	
	public final int HAFS_TransmitEx(long fd, byte[] bCommand, int commandLen, byte[] bRetBuff) {
		synchronized (lock) 
		{	
			// The command length comes from the caller and may be shorter than bCommand, but the
			// reply capacity is always bRetBuff.length.
			int iRetBuffLen=JNIHAFSTransmitEx(fd,bCommand,commandLen,bRetBuff,bRetBuff.length);
			if(0 != errno)
				throw new HAFsException("HAFS_TransmitEx error", errno);
	
			return iRetBuffLen;
		}
	}
    
	public final void HAFS_VerifyPIN(long fd, String strPIN){
		synchronized (lock) 
		{		
			// The returned int is dropped on success and kept only in the exception, where
			// getTrials exposes it. HAFS_VerifyPIN and HAFS_ChangePIN are the only wrappers that
			// pass this third value.
			int iTrials = JNIHAFSVerifyPIN(fd,strPIN);  
			if(0 != errno)
				throw new HAFsException("HAFS_VerifyPIN error", errno, iTrials);
		}
	}
 
	public final void HAFS_ChangePIN(long fd, String strOldPIN, String strNewPIN){
		synchronized (lock) 
		{			
			int iTrials = JNIHAFSChangePIN(fd,strOldPIN,strNewPIN);  
			if(0 != errno)
				throw new HAFsException("HAFS_ChangePIN error", errno, iTrials);
		}
	}
    
	public final void HAFS_Logout(long fd){
		synchronized (lock) 
		{		
			JNIHAFSLogout(fd);  
			if(0 != errno)
				throw new HAFsException("HAFS_Logout error", errno);
		}
	}
	
	public final void HAFS_Destroy(long fd){
		synchronized (lock) 
		{	
			JNIHAFSDestroy(fd);  
			if(0 != errno)
				throw new HAFsException("HAFS_Destroy error", errno);
		}
	}
   
	public final void HAFS_Format(long fd, int iFlag){
		synchronized (lock) 
		{	
			JNIHAFSFormat(fd,iFlag);  
			if(0 != errno){
				throw new HAFsException("HAFS_Format error", errno);
			}
		}
	}
	
	public final void HAFS_FormatEx(long fd, int iFlag, int algID, byte[] key, int keyLen){
		synchronized (lock) 
		{		
			// keyLen is passed as given and is not compared with key.length here.
			JNIHAFSFormatEx(fd,iFlag,algID,key,keyLen);  
			if(0 != errno){
				throw new HAFsException("HAFS_FormatEx error", errno);
			}
		}
	}
	
	public final long HAFS_GetTotalSize(long fd) {	
		synchronized (lock) 
		{		
	   		long lTotalSize = JNIHAFSGetTotalSize(fd);  
	   		if(0 != errno){
	   		    throw new HAFsException("HAFS_GetTotalSize error", errno);
	   		}
	    
	   		return lTotalSize;
		}
	}
    
	public final long HAFS_GetFreeSize(long fd) {
		synchronized (lock) 
		{		
			long lFreeSize = JNIHAFSGetFreeSize(fd);  
	   		if(0 != errno){
	            	 throw new HAFsException("HAFS_GetFreeSize error", errno);
	   		}
	   
	   		return lFreeSize;
		}
	}
    
	public final long HAFS_GetBlockSize(long fd) {
		synchronized (lock) 
		{		
			long lBlockSize = JNIHAFSGetBlockSize(fd);  
			if(0 != errno){
	             throw new HAFsException("HAFS_GetBlockSize error", errno);
			}
	    
			return lBlockSize;
		}
	}
    
	public final HAFS_FILE_HANDLE HAFS_OpenFile(long fd, String strFileName, int iFlag) {
		synchronized (lock) 
		{	
			// The returned object is what the seek, truncate, read, write, length and close
			// wrappers below take.
			HAFS_FILE_HANDLE haFileHandle = JNIHAFSOpenFile(fd,strFileName,iFlag);  
	  
			if(0 != errno){
				throw new HAFsException("HAFS_OpenFile error", errno);
			}
			
			return haFileHandle;
		}
	}

	public final void HAFS_CloseFile(HAFS_FILE_HANDLE haFileHandle){
		synchronized (lock) 
		{			
			JNIHAFSCloseFile(haFileHandle);  
	   
			if(0 != errno){
				throw new HAFsException("HAFS_CloseFile error", errno);
			}
		}
	}
   
	public final void HAFS_SetFilePos(HAFS_FILE_HANDLE haFileHandle, int iMode, int iOffset) {
		synchronized (lock) 
		{
			// iOffset is an int, so a single call moves at most Integer.MAX_VALUE bytes, whereas
			// truncate and file length use long.
			JNIHAFSSetFilePos(haFileHandle,iMode,iOffset);  
			if(0 != errno){
	    	     throw new HAFsException("HAFS_SetFilePos error", errno);
			}
		}
	}

	public final void HAFS_Truncate(HAFS_FILE_HANDLE haFileHandle, long length){
		synchronized (lock) 
		{	
			JNIHAFSTruncate(haFileHandle,length);
			if(0 != errno){
	    	     throw new HAFsException("HAFS_Truncate error", errno);
			}
		}
	}
	
	public final int HAFS_WriteFile(HAFS_FILE_HANDLE haFileHandle, byte[] bWriteData, int iDataLen){
		synchronized (lock) 
		{		
	   		// Returns the count the native call reports, which may differ from iDataLen. iDataLen
	   		// is not checked against bWriteData.length here.
	   		int iWriteLen = JNIHAFSWriteFile(haFileHandle, bWriteData, iDataLen);  
	   		if(0 != errno ){
	            	throw new HAFsException("HAFS_WriteFile error", errno);
	   		}
	    
	   		return iWriteLen;
		}
	}
   
	public final int HAFS_ReadFile(HAFS_FILE_HANDLE haFileHandle, byte[] bReadData, int iDataLen) {
		synchronized (lock) 
		{	
			// As with writing, iDataLen is passed through unchecked and the native count is
			// returned.
			int iReadLen = JNIHAFSReadFile(haFileHandle, bReadData, iDataLen);  
	
			if(0 != errno){
				throw new HAFsException("HAFS_ReadFile error", errno);
			}
	    
			return iReadLen;
		}
	}
    
	public final long HAFS_GetFileLength(HAFS_FILE_HANDLE haFileHandle) {
		synchronized (lock) 
		{		
			long lFileLen = JNIHAFSGetFileLength(haFileHandle);  
			if(0 != errno){
				throw new HAFsException("HAFS_GetFileLength error", errno);
			}
		
			return lFileLen;
		}
	}
   
	public final void HAFS_RenameFile(long fd, String strOldName, String strNewName) {
		synchronized (lock) 
		{	
			JNIHAFSRenameFile(fd,strOldName,strNewName);  
			if(0 != errno){
				throw new HAFsException("HAFS_RenameFile error", errno);
			}
		}
	}
   
	public final void HAFS_DeleteFile(long fd, String strFileName) {
		synchronized (lock) 
		{	
			JNIHAFSDeleteFile(fd,strFileName);  
			if(0 != errno){
				throw new HAFsException("HAFS_DeleteFile error", errno);
			}
		}
	}
  
	public final void HAFS_CreateDir(long fd, String strDirName) {
		synchronized (lock) 
		{	
			JNIHAFSCreateDir(fd,strDirName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CreateDir error", errno);
			}
		}
	}
	
	public final void HAFS_CreateDirEx(long fd, String strDirName){
		synchronized (lock) 
		{	
			JNIHAFSCreateDirEx(fd,strDirName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CreateDirEx error", errno);
			}
		}
	}
   
	public final void HAFS_DeleteDir(long fd, String strDeleteDir, int iFlag) {
		synchronized (lock) 
		{	
			JNIHAFSDeleteDir(fd,strDeleteDir,iFlag);  
			if(0 != errno){
				throw new HAFsException("HAFS_DeleteDir error", errno);
			}
		}
	}
    
	public final HAFS_FIND_CLASS HAFS_FindFirstFile(long fd, String strFileName ) {
		synchronized (lock) 
		{	
			// The returned type is HAFS_FIND_CLASS, while the next and close calls take a
			// HAFS_FIND_HANDLE. This class does not convert between them.
			HAFS_FIND_CLASS haFindClass = JNIHAFSFindFirstFile(fd,strFileName);  
			if(0 != errno){
				throw new HAFsException("HAFS_FindFirstFile error", errno);
			}
		
			return haFindClass;
		}
	}
	
	public final HAFS_FIND_DATA HAFS_FindNextFile(HAFS_FIND_HANDLE haFindHandle) {
		synchronized (lock) 
		{		
			HAFS_FIND_DATA haFindData = JNIHAFSFindNextFile(haFindHandle);  
			if(0 != errno){
				throw new HAFsException("HAFS_FindNextFile error", errno);
			}
		
			return haFindData;
		}
	}
	
	public final void HAFS_FindClose(HAFS_FIND_HANDLE haFindHandle) {
		synchronized (lock) 
		{	
			JNIHAFSFindClose(haFindHandle);  
			if(0 != errno){
				throw new HAFsException("HAFS_FindClose error", errno);
			}
		}
	}
    
	public final void HAFS_CopyHostFileToHA(long fd, String strSrcFileName, String strDestFileName) {
		synchronized (lock) 
		{		
			// The whole copy runs inside one native call, so the static lock blocks every other
			// wrapper, on any instance, until the copy ends.
			JNIHAFSCopyHostFileToHA(fd,strSrcFileName,strDestFileName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CopyHostFileToHA error", errno);
			}
		}
	}
    
	public final void HAFS_CopyHAFileToHost(long fd, String strSrcFileName, String strDestFileName) {
		synchronized (lock) 
		{		
			JNIHAFSCopyHAFileToHost(fd,strSrcFileName,strDestFileName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CopyHAFileToHost error", errno);
			}
		}
	}
	
	public final void HAFS_CopyHAFileToHA(long fd, String strSrcFileName, String strDestFileName) {
		synchronized (lock) 
		{		
			JNIHAFSCopyHAFileToHA(fd,strSrcFileName,strDestFileName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CopyHAFileToHA error", errno);
			}
		}
	}
 
	public final void HAFS_CopyHostDirToHA(long fd, String strSrcDirName, String strDestDirName){
		synchronized (lock) 
		{		
			JNIHAFSCopyHostDirToHA(fd,strSrcDirName,strDestDirName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CopyHostDirToHA error", errno);
			}
		}
	}
    
	public final void HAFS_CopyHADirToHost(long fd, String strSrcDirName, String strDestDirName){
		synchronized (lock) 
		{		
			JNIHAFSCopyHADirToHost(fd,strSrcDirName,strDestDirName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CopyHADirToHost error", errno);
			}
		}
	}
    
	public final void HAFS_CopyHADirToHA(long fd, String strSrcDirName, String strDestDirName){
		synchronized (lock) 
		{		
			JNIHAFSCopyHADirToHA(fd,strSrcDirName,strDestDirName);  
			if(0 != errno){
				throw new HAFsException("HAFS_CopyHADirToHA error", errno);
			}
		}
	}
	
	public final String HAFS_GetVersion(){
		synchronized (lock) 
		{		
			// Needs no fd, so it does not depend on a connected device.
			String strVer = JNIHAFSGetVersion();
			if(0 != errno){
				throw new HAFsException("HAFS_GetVersion error", errno);
			}
		
			return strVer;
		}
	}
	
	public final String	 HAFS_GetDevSN(long fd) {
		synchronized (lock) 
		{		
			String strDevSN = JNIHAFSGetDevSN(fd);
			if(0 != errno){
				throw new HAFsException("HAFS_GetDevSN error", errno);
			}
		
			return strDevSN;
		}
	}
}
