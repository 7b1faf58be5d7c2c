/*
 * Extracts the YDX native libraries for the running platform from the classpath into a per-process
 * directory and makes that directory visible to JNA, then hands out JNA-backed SKF and HAFS
 * wrappers by library name. initLib must run before the load methods, since they give JNA only
 * bare names and rely on the search paths it registers. The load methods return null on platforms
 * that are neither Windows nor Linux.
 */
package org.welravio.base.loader;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.welravio.base.SystemEnvUtil;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.ydx.impl.JnaHAFSObj;
import org.welravio.hafs.ydx.impl.LinuxX64HAFSObj;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.imp.DefaultSKF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNALibLoader {
    private static final String WINDOW_SKF_DLL = "WTSKFInterface";
    public static final String LINUX_SKF_SO = "SKFInterface";
    private static final String LINUX_HAFS_SO = "HAFsApi";
    public static final String WINDOW_HAFS_DLL = "HAFsApi.dll";
    private static final Logger log = LoggerFactory.getLogger(JNALibLoader.class);

    public static void initLib(String targetPath, String sourceLibPath) throws Exception {
        File dir = new File(targetPath, sourceLibPath);
        dir.mkdirs(); // 自动创建所有中间目录
        String dllLoadPath = dir.getAbsolutePath();
        // Windows x64 is the default. GuoChan OS takes priority over sourceLibPath, and any value
        // not matched below, such as win32-x86-64, keeps this folder.
        String sourcePath = "META-INF/ydx/window/x64";
        if (SystemEnvUtil.isGuoChanOS()) {
            sourcePath = "META-INF/ydx/linux/aarch64";
        } else if ("win32-x86".equals(sourceLibPath)) {
            sourcePath = "META-INF/ydx/window/x86";
        } else if ("linux-x86-64".equals(sourceLibPath)) {
            sourcePath = "META-INF/ydx/linux/amd64";
        }
        Path dllPathObj = Paths.get(dllLoadPath);
        UKeyLibLoader.copyFolderFromJarOrDir(sourcePath, dllPathObj);
        log.info("sourcePath:{}", sourcePath);
        log.info("dllPathObj:{}", dllPathObj);
        // 设置动态库加载路径
        String old = System.getProperty("jna.library.path", "");
        // Appends instead of replacing, so earlier entries survive: with an old value of /opt/a on
        // Linux, the result is /opt/a:<dllLoadPath>.
        System.setProperty("jna.library.path", old.isEmpty() ? dllLoadPath : old + File.pathSeparator + dllLoadPath);
        // JNA 加入 SearchPath 定位库
        NativeLibrary.addSearchPath(WINDOW_SKF_DLL, dllLoadPath);
        NativeLibrary.addSearchPath(LINUX_HAFS_SO, dllLoadPath);
        log.debug("jna.library.path = " + System.getProperty("jna.library.path"));
        log.debug("java.library.path = " + System.getProperty("java.library.path"));
    }

    public static SKFInterface loadSKFLib(String skfPath) {
        if (Platform.isWindows()) {
            return new DefaultSKF(WINDOW_SKF_DLL);
        } else if (Platform.isLinux()) {
            return new DefaultSKF(LINUX_SKF_SO);
        }
        return null;
    }

    public static HAFSInterface loadHAFSLib(String hafsPath) {
        if (Platform.isWindows()) {
            return new JnaHAFSObj(WINDOW_HAFS_DLL);
        } else if (Platform.isLinux()) {
            return new LinuxX64HAFSObj(LINUX_HAFS_SO);
        }
        return null;
    }

    /**
     * Binds the SKF functions straight to WindowSKFApi, using the same interface for the Linux
     * library.
     */
    public static WindowSKFApi loadSKF() {
        if (Platform.isWindows()) {
            return Native.loadLibrary(WINDOW_SKF_DLL, WindowSKFApi.class);
        } else if (Platform.isLinux()) {
            return Native.loadLibrary(LINUX_SKF_SO, WindowSKFApi.class);
        }
        return null;
    }
}
