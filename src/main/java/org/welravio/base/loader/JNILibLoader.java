/*
 * Extracts the YDX JNI libraries for the platform into a per-process directory, records it in
 * JNI_PATH, and builds absolute library paths from it for the SKF and HAFS wrappers. initLib must
 * run first: until then JNI_PATH is null and the built paths begin with the text null. On GuoChan
 * OS the loaders use the configured GUOCHAN_JNI_LINUX_PATH instead of the extracted copy.
 */
package org.welravio.base.loader;

import com.sun.jna.Platform;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.welravio.base.SystemEnvUtil;
import org.welravio.base.config.UKeyConfig;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.ydx.impl.WindowLinuxJNIHafsCallImpl;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.imp.JNIDefaultSKF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNILibLoader {
    private static final String WINDOW_CRYPT_DLL = "TFTknCrypt.dll";
    private static final String WINDOW_UKEYSC_DLL = "UKeySC.dll";
    private static final String WINDOW_WTSKF_DLL = "WTSKFInterface.dll";
    private static final String WINDOW_SKF_JNI_DLL = "com_dranorix_skf_native.dll";
    private static final String WINDOW_HAFS_JNI_DLL = "JNIHAFsApi.dll";
    private static final String LINUX_SKF_JNI_DLL = "libcom_middleware_skf_native.so";
    private static final String LINUX_HAFS_JNI_DLL = "libJNIHAFsApi.so";
    /**
     * Read once, when this class is initialised, from the UKeyConfig singleton.
     */
    public static final String GUOCHAN_JNI_LINUX_PATH = UKeyConfig.getInstance().GUOCHAN_LIB_PATH;
    private static final Logger log = LoggerFactory.getLogger(JNILibLoader.class);
    /**
     * Shared by all callers; each initLib call overwrites it, so the last extracted directory
     * wins.
     */
    private static String JNI_PATH = null;

    public static void initLib(String targetPath, String sourceLibPath) throws Exception {
        File dir = new File(targetPath, sourceLibPath);
        dir.mkdirs(); // 自动创建所有中间目录
        String dllLoadPath = dir.getAbsolutePath();
        String sourcePath = "META-INF/ydx/jni/window/x64";
        if (SystemEnvUtil.isGuoChanOS()) {
            sourcePath = "META-INF/ydx/jni/linux/aarch64";
        } else if ("win32-x86".equals(sourceLibPath)) {
            sourcePath = "META-INF/ydx/jni/window/x86";
        } else if ("linux-x86-64".equals(sourceLibPath)) {
            sourcePath = "META-INF/ydx/jni/linux/amd64";
        }
        Path dllPathObj = Paths.get(dllLoadPath);
        UKeyLibLoader.copyFolderFromJarOrDir(sourcePath, dllPathObj);
        log.info("sourcePath:{}", sourcePath);
        log.info("dllPathObj:{}", dllPathObj);
        JNILibLoader.JNI_PATH = dllPathObj.toString();
    }

    public static SKFInterface loadSKFLib(String skfPath) {
        String path = null;
        if (Platform.isWindows()) {
            path = JNI_PATH + File.separator + WINDOW_SKF_JNI_DLL;
            // The three vendor DLLs are loaded by absolute path, in this order, before
            // JNIDefaultSKF loads the bridge library; a missing file makes System.load throw
            // UnsatisfiedLinkError and ends this method.
            windowJniload(JNI_PATH + File.separator + WINDOW_UKEYSC_DLL);
            windowJniload(JNI_PATH + File.separator + WINDOW_CRYPT_DLL);
            windowJniload(JNI_PATH + File.separator + WINDOW_WTSKF_DLL);
        } else if (SystemEnvUtil.isGuoChanOS()) {
            path = GUOCHAN_JNI_LINUX_PATH + File.separator + LINUX_SKF_JNI_DLL;
        } else if (Platform.isLinux()) {
            path = JNI_PATH + File.separator + LINUX_SKF_JNI_DLL;
        }
        // On any other platform path is still null here and is passed on unchanged.
        log.info("[jni]-[SKF]-[path]: {}", path);
        SKFInterface jniDefaultSKF = new JNIDefaultSKF();
        jniDefaultSKF.loadSKF(path);
        return jniDefaultSKF;
    }

    private static void windowJniload(String path) {
        log.debug("[jni]-[SKF]-[path]: {}", path);
        System.load(path);
    }

    public static HAFSInterface loadHAFSLib(String hafsPath) {
        String path = null;
        if (Platform.isWindows()) {
            // Unlike the SKF branch, Windows HAFS preloads no vendor DLLs here.
            path = JNI_PATH + File.separator + WINDOW_HAFS_JNI_DLL;
        } else if (SystemEnvUtil.isGuoChanOS()) {
            path = GUOCHAN_JNI_LINUX_PATH + File.separator + LINUX_HAFS_JNI_DLL;
        } else if (Platform.isLinux()) {
            path = JNI_PATH + File.separator + LINUX_HAFS_JNI_DLL;
        }
        log.info("[jni]-[HAFS]-[path]: {}", path);
        return new WindowLinuxJNIHafsCallImpl(path);
    }
}
