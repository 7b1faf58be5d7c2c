/*
 * Loads the native libraries behind the HAFS and SKF bindings, picking file names by platform
 * through JNA's Platform checks. On Android only the short library name is used and path is
 * ignored. Each method loads its API libraries before the JNI library.
 */
package com.synelix;

import com.sun.jna.Platform;

/**
 * 用于根据不同平台加载不同的JNI库文件
 */
public class GuoShiJniLoadUtil {
	/**
	 * 加载HAFS的本地库
	 * @param path 非Android平台下的 本地库 路径
	 */
	public static void loadNativeHAFS(String path){
		if(Platform.isWindows()){
			System.load(path + "\\GsHAFsApi.dll");
			System.load(path + "\\HafsJni.dll");
		}else if(Platform.isAndroid()){
			System.loadLibrary("HafsJni");
		}else{
			// On systems that are neither Windows nor Android, the lib-prefixed .so names are
			// joined to path with a forward slash.
			System.load(path + "/libGsHAFsApi.so");
			System.load(path + "/libHafsJni.so");
		}
	}
	
	/**
	 * 加载SKF的本地库
	 * @param path 非Android平台下的 本地库 路径
	 */
	public static void loadNativeSkf(String path){
		if(Platform.isWindows()){
			System.load(path + "\\GsPalTrans.dll");
			System.load(path + "\\GsSkfApi.dll");
			System.load(path + "\\SkfJni.dll");
		}else if(Platform.isAndroid()){
			System.loadLibrary("SkfJni");
		}else{
			System.load(path + "/libGsSKFApi.so");
			System.load(path + "/libSkfJni.so");
		}
	}
}
