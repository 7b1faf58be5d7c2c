/*
 * Prepares and loads, through JNA, the SKF and HAFS native libraries bundled under
 * META-INF/guoshi. initLib must run first: it copies the bundled folder for the platform into
 * targetPath/sourceLibPath, records that folder and adds it to JNA's search paths. The load
 * methods then build a file path under that folder and hand it to the JNA implementation classes.
 */
package org.welravio.base.loader;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.welravio.base.SystemEnvUtil;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.guoshi.GuoShiJNAHAFSInterfaceImp;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.imp.guoshi.GuoShiJNASKFInterfaceImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuoShiJNALibLoader {
    private static final Logger log = LoggerFactory.getLogger(GuoShiJNALibLoader.class);

    private static final String WIN_SKF_DEFAULT = "GsSkfApi.dll";
    private static final String LINUX_SKF_DEFAULT = "libGsSKFApi.so";
    private static final String WIN_HAFS_DEFAULT = "GsHAFsApi.dll";
    private static final String LINUX_HAFS_DEFAULT = "libGsHAFsApi.so";

    /**
     * 初始化时解压到的 native 目录，供 {@link #loadSKFLib} / {@link #loadHAFSLib} 按文件名拼绝对路径。
     */
    private static String extractedNativeDir;

    public static void initLib(String targetPath, String sourceLibPath) throws Exception {
        // The output folder is named after sourceLibPath, so each sourceLibPath value extracts to
        // its own subfolder of targetPath.
        File dir = new File(targetPath, sourceLibPath);
        dir.mkdirs();
        String dllLoadPath = dir.getAbsolutePath();

        String sourcePath = "";
        // The isGuoChanOS check wins over sourceLibPath. Among the rest, only "win32-x86" and
        // "linux-x86-64" are matched, and every other value falls to the windows/x64 folder.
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

        log.info("[guoshi][jna] sourcePath:{}", sourcePath);
        log.info("[guoshi][jna] dllPathObj:{}", dllPathObj);

        extractedNativeDir = dllLoadPath;

        String old = System.getProperty("jna.library.path", "");
        // 确保默认搜索包含解压目录（按需）
        System.setProperty("jna.library.path", old.isEmpty() ? dllLoadPath : old + File.pathSeparator + dllLoadPath);
        // Registers the folder for these two library base names, so JNA can find them there when
        // loading by name.
        NativeLibrary.addSearchPath("GsHAFsApi", dllLoadPath);
        NativeLibrary.addSearchPath("GsSkfApi", dllLoadPath);
        log.debug("jna.library.path = " + System.getProperty("jna.library.path"));
    }

    public static SKFInterface loadSKFLib(String skfPath) {

        // The skfPath argument is not used; the empty hint always resolves to the default file
        // name for the platform.
        String path = resolveSkfPath("");
        SKFInterface skf = new GuoShiJNASKFInterfaceImp();
        skf.loadSKF(path);
        return skf;
    }

    public static HAFSInterface loadHAFSLib(String hafsPath) {
        String path = resolveHafsPath(hafsPath);
        HAFSInterface hafs = new GuoShiJNAHAFSInterfaceImp();
        hafs.loadHAFS(path);
        return hafs;
    }

    private static String resolveSkfPath(String skfPath) {
        // extractedNativeDir stays null until initLib runs, so loading before that throws here.
        if (extractedNativeDir == null) {
            throw new IllegalStateException("GuoShiJNALibLoader not initialized; call UKeyLibLoader.initLib first");
        }
        return resolveUnderExtractedDir(skfPath, WIN_SKF_DEFAULT, LINUX_SKF_DEFAULT);
    }

    private static String resolveHafsPath(String hafsPath) {
        if (extractedNativeDir == null) {
            throw new IllegalStateException("GuoShiJNALibLoader not initialized; call UKeyLibLoader.initLib first");
        }
        return resolveUnderExtractedDir(hafsPath, WIN_HAFS_DEFAULT, LINUX_HAFS_DEFAULT);
    }

    /**
     * Resolution, for example on Linux: null or empty gives dir/libGsSKFApi.so for SKF;
     * "/usr/lib/x.so" contains a separator and is returned unchanged; "x.so" becomes dir/x.so;
     * "GsHAFsApi" becomes dir/libGsHAFsApi.so. On Windows, "GsHAFsApi" becomes dir\GsHAFsApi.dll.
     */
    private static String resolveUnderExtractedDir(String hint, String winFile, String linuxFile) {
        if (hint == null || hint.isEmpty()) {
            return extractedNativeDir + File.separator
                    + (Platform.isWindows() ? winFile : linuxFile);
        }
        String trimmed = hint.trim();
        if (trimmed.contains("/") || trimmed.contains("\\")) {
            return trimmed;
        }
        if (trimmed.endsWith(".dll") || trimmed.endsWith(".so")) {
            return extractedNativeDir + File.separator + trimmed;
        }
        // 库基名，按平台补全文件名
        if (Platform.isWindows()) {
            return extractedNativeDir + File.separator + trimmed + ".dll";
        }
        return extractedNativeDir + File.separator
                + (trimmed.startsWith("lib") ? trimmed : "lib" + trimmed) + ".so";
    }
}
