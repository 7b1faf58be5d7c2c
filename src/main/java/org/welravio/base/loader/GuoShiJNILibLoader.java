/*
 * Loads the SKF and HAFS libraries through the JNI implementation classes, handing them a
 * directory rather than a file. initLib copies the same per-platform bundled folders as the JNA
 * loader and records the result. When isGuoChanOS is true on Linux, the configured
 * GUOCHAN_LIB_PATH is used instead. Each load returns only when the implementation reports a
 * successful BaseResult, and throws otherwise.
 */
package org.welravio.base.loader;

import com.sun.jna.Platform;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.welravio.base.SystemEnvUtil;
import org.welravio.base.config.UKeyConfig;
import org.welravio.common.rsp.BaseResult;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.guoshi.GuoShiJNIHAFSInterfaceImp;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.imp.guoshi.GuoShiJNISKFInterfaceImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuoShiJNILibLoader {
    private static final Logger log = LoggerFactory.getLogger(GuoShiJNILibLoader.class);

    /**
     * 国产板将工程打包放到该文件夹下
     */
    public static final String GUOSHI_GUOCHAN_JNI_LINUX_PATH = UKeyConfig.getInstance().GUOCHAN_LIB_PATH;

    /**
     * {@link #initLib} 解压到的目录；国产 Linux 使用 {@link #GUOSHI_GUOCHAN_JNI_LINUX_PATH} 作为加载路径。
     */
    private static String jniExtractedDir;

    public static void initLib(String targetPath, String sourceLibPath) throws Exception {
        File dir = new File(targetPath, sourceLibPath);
        dir.mkdirs();
        String dllLoadPath = dir.getAbsolutePath();

        String sourcePath = "";
        if (SystemEnvUtil.isGuoChanOS()) {
            sourcePath = "META-INF/guoshi/linux/aarch64";
        } else if ("win32-x86".equals(sourceLibPath)) {
            sourcePath = "META-INF/guoshi/windows/x86";
        } else if ("linux-x86-64".equals(sourceLibPath)) {
            sourcePath = "META-INF/guoshi/linux/amd64";
        } else {
            sourcePath = "META-INF/guoshi/windows/x64";
        }
        Path dllPathObj = Paths.get(dllLoadPath);

        UKeyLibLoader.copyFolderFromJarOrDir(sourcePath, dllPathObj);

        log.info("[guoshi][jni] sourcePath:{}", sourcePath);
        log.info("[guoshi][jni] dllPathObj:{}", dllPathObj);

        jniExtractedDir = dllPathObj.toString();
    }

    /**
     * JNI 加载目录：国产 Linux 用 {@link #GUOSHI_GUOCHAN_JNI_LINUX_PATH}，否则用 {@link #initLib} 解压目录。
     */
    private static String jniDirForLoad() {
        // On this branch the configured path is returned even if initLib never ran, so the
        // loaders' null check can pass without extraction; a null setting makes them throw.
        if (SystemEnvUtil.isGuoChanOS() && Platform.isLinux()) {
            return GUOSHI_GUOCHAN_JNI_LINUX_PATH;
        }
        return jniExtractedDir;
    }

    /**
     * The argument is not used; only the directory from jniDirForLoad matters.
     */
    public static SKFInterface loadSKFLib(String skfPathIgnored) {

        String dir = jniDirForLoad();
        if (dir == null) {
            throw new IllegalStateException("GuoShiJNILibLoader not initialized; call UKeyLibLoader.initLib first");
        }
        SKFInterface skf = new GuoShiJNISKFInterfaceImp();
        BaseResult<?, ?> r = skf.loadSKF(dir);
        // A null result, or one whose getResult is false, counts as failure; the exception text
        // carries the status, or "null" when no result came back.
        if (r != null && r.getResult()) {
            log.info("[guoshi][jni][SKF] dir: {}", dir);
            return skf;
        }
        throw new RuntimeException("国芯 SKF JNI 加载失败: " + (r != null ? r.getStatus() : "null"));
    }

    public static HAFSInterface loadHAFSLib(String hafsPathIgnored) {
        String dir = jniDirForLoad();
        if (dir == null) {
            throw new IllegalStateException("GuoShiJNILibLoader not initialized; call UKeyLibLoader.initLib first");
        }
        HAFSInterface hafs = new GuoShiJNIHAFSInterfaceImp();
        BaseResult<?, ?> r = hafs.loadHAFS(dir);
        if (r != null && r.getResult()) {
            log.info("[guoshi][jni][HAFS] dir: {}", dir);
            return hafs;
        }
        throw new RuntimeException("国芯 HAFS JNI 加载失败: " + (r != null ? r.getStatus() : "null"));
    }
}
