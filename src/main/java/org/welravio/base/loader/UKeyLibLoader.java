package org.welravio.base.loader;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.welravio.base.DLLLoaderV2;
import org.welravio.base.SystemEnvUtil;
import org.welravio.base.UKeyManuEnum;
import org.welravio.base.planform.IUKeySystemLoad;
import org.welravio.base.planform.imp.GuoshiUKeyLoad;
import org.welravio.base.planform.imp.YdxUKeyLoad;
import org.welravio.event.SIICRunTimeException;
import org.welravio.hafs.HAFSInterface;
import org.welravio.skf.SKFInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: UKEY动态库加载类
 */
public class UKeyLibLoader {
    private static final Logger log = LoggerFactory.getLogger(UKeyLibLoader.class);
    private static final String LIB_ROOT_PATH = "key-lib";
    private static String basePath;
    /**
     * Holds the vendor/mode pairs already extracted in this JVM, e.g. "YDX_JNA". It is thread-safe
     * and never cleared.
     */
    private static final Set<String> initedVendorMode = ConcurrentHashMap.newKeySet();

    /** The lock this JVM holds, kept reachable so it lasts as long as the JVM. */
    private static FileLock heldLock;

    /**
     * Example: (GUOSHI, false) gives "GUOSHI_JNI". This is also the directory name under
     * java_pid<pid>.
     */
    private static String vendorModeKey(UKeyManuEnum manuEnum, boolean loadJNA) {
        return manuEnum.name() + "_" + (loadJNA ? "JNA" : "JNI");
    }

    /**
     * This method initializes the library path for dynamic libraries of all UKEY vendors,
     * after removing directories of dead processes and acquiring the file lock.
     *
     * @param loadJNA boolean indicating whether to load JNA (Java Native Access) library
     */
    public static synchronized void initLib(boolean loadJNA) {
        // Order of steps: resolve the base path, delete directories of dead processes, take the
        // lock, then extract each vendor. A lock failure stops the method before anything is
        // extracted.
        basePath = getDllBasePath();
        UKeyLibLoader.cleanOldLibDirs(basePath);
        if (!checkFileLock(basePath)) {
            throw new SIICRunTimeException("UKEY驱动已经被别的进程占用！");
        }
        // Every enum value is processed. Values other than GUOSHI and YDX are only marked as
        // initialised.
        for (UKeyManuEnum manuEnum : UKeyManuEnum.values()) {
            initLib(loadJNA, manuEnum);
        }
    }
    /**
     * tryLock does not block. It returns null when another process holds the lock. The lock file
     * is created if it does not exist. A lock this JVM already holds answers true at once.
     */
    private static synchronized boolean checkFileLock(String basePath) {
        if (heldLock != null && heldLock.isValid()) {
            return true;
        }
        FileLock lock;
        FileChannel channel;
        File file = new File(basePath + "/.usb_listener.lock");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            channel = new RandomAccessFile(file, "rw").getChannel();
            lock = channel.tryLock();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (lock != null) {
            heldLock = lock;
            return true;
        } else {
            System.err.println("USB Listener is already running in another process.");
            try {
                channel.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return false;
        }
    }

    /**
     * Initializes libraries based on the selected ukeyManufacturer.
     * This method is used for loading and initializing UKEY libraries
     * from different vendors.
     *
     * @param loadJNA boolean indicating whether to load JNA library or not
     * @param manuEnum enum representing the UKEY manufacturer
     */
    public static synchronized void initLib(boolean loadJNA, UKeyManuEnum manuEnum) {
        String key = vendorModeKey(manuEnum, loadJNA);
        // A repeat call for the same vendor and mode returns without copying again.
        if (initedVendorMode.contains(key)) return;
        try {
            long currentPid = getCurrentPid();
            // Example: pid 1234 gives basePath/java_pid1234/YDX_JNA. The "java_pid" prefix must
            // match the parsing in cleanOldLibDirs.
            String fileName = String.format("java_pid%d", currentPid);
            String vendorRoot = basePath + File.separator + fileName + File.separator + key;
            String targetLibPath = null;
            if (Platform.isWindows()) {
                // These strings must match the ones the vendor loaders compare against, such as
                // "win32-x86" and "linux-x86-64".
                targetLibPath = Platform.is64Bit() ? "win32-x86-64" : "win32-x86";
            } else {
                if (SystemEnvUtil.isGuoChanOS()) {
                    targetLibPath = "linux-aarch64";
                } else if (Platform.isLinux()) {
                    targetLibPath = Platform.is64Bit() ? "linux-x86-64" : "linux-x86";
                } else {
                    log.warn("Unsupported platform!");
                }
            }
            if (manuEnum == UKeyManuEnum.GUOSHI) {
                if (loadJNA) {
                    GuoShiJNALibLoader.initLib(vendorRoot, targetLibPath);
                } else {
                    GuoShiJNILibLoader.initLib(vendorRoot, targetLibPath);
                }
            } else if (manuEnum == UKeyManuEnum.YDX) {
                if (loadJNA) {
                    JNALibLoader.initLib(vendorRoot, targetLibPath);
                } else {
                    JNILibLoader.initLib(vendorRoot, targetLibPath);
                }
            }
            // The key is added only after a successful extraction, so a failed vendor can be
            // retried.
            initedVendorMode.add(key);
        } catch (Exception e) {
            throw new RuntimeException("Failed to load DLLs", e);
        }
    }

    /**
     * Loads and returns the SKF library based on loadJNA and manufacturer settings.
     *
     * @param skfPath Path to the SKF library
     * @param loadJNA Boolean flag to determine if JNA should be used
     * @param manuEnum Enum of UKey manufacturer
     * @return SKFInterface representing the loaded SKF library
     */
    public static SKFInterface loadSKF(String skfPath, boolean loadJNA, UKeyManuEnum manuEnum) {
        // A null or empty path returns null without touching any loader.
        if (skfPath == null || "".equals(skfPath)) {
            return null;
        }
        IUKeySystemLoad systemLoad = null;
        switch (manuEnum) {
            case YDX:
                systemLoad = YdxUKeyLoad.getInstance();
                break;
            case GUOSHI:
                systemLoad = GuoshiUKeyLoad.getInstance();
                break;
        }
        // Android is checked first, so loadJNA is ignored there.
        if (Platform.isAndroid()) {
            return systemLoad.loadAndroidSKF(skfPath);
        }
        if (loadJNA) {
            return systemLoad.loadJNASKF(skfPath);
        } else {
            return systemLoad.loadJNISKF(skfPath);
        }
    }

    public static HAFSInterface loadHAFS(String hafsPath, boolean loadJNA, UKeyManuEnum manuEnum) {
        if (hafsPath == null || "".equals(hafsPath)) {
            return null;
        }
        IUKeySystemLoad systemLoad = null;
        switch (manuEnum) {
            case YDX:
                systemLoad = YdxUKeyLoad.getInstance();
                break;
            case GUOSHI:
                systemLoad = GuoshiUKeyLoad.getInstance();
                break;
        }
        if (Platform.isAndroid()) {
            return systemLoad.loadAndroidHAFS(hafsPath);
        }
        if (loadJNA) {
            return systemLoad.loadJNAHAFS(hafsPath);
        } else {
            return systemLoad.loadJNIHAFS(hafsPath);
        }
    }

    /**
     * 获取当前JVM的进程ID（PID）
     * @return 当前进程的PID
     */
    private static long getCurrentPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name has the form "pid@host"; for example, "1234@box" gives 1234.
        return Long.parseLong(name.split("@")[0]);
    }

    private static void cleanOldLibDirs(String basePath) {
        File baseDir = new File(basePath);
        if (!baseDir.exists() || !baseDir.isDirectory()) return;

        File[] dirs = baseDir.listFiles(File::isDirectory);
        if (dirs == null) return;

        for (File dir : dirs) {
            String name = dir.getName();
            if (name.startsWith("java_pid")) {
                try {
                    // Example: "java_pid1234" gives 1234. A non-numeric suffix throws and is
                    // caught below, and that directory is kept.
                    long pid = Long.parseLong(name.substring("java_pid".length()));
                    // The current process shows up in jps, so its own directory is not deleted.
                    boolean alive = isJavaProcessAlive(pid);
                    if (!alive) {
                        // 目标进程不存在，安全删除目录
                        deleteFolderRecursive(Paths.get(dir.getPath()));
                        System.out.println("已删除无效进程目录: " + dir);
                    }
                } catch (Exception e) {
                    System.err.println("跳过异常目录: " + name);
                }
            }
        }
    }

    /**
     * 通过 jps -l 的输出判断指定PID的Java进程是否仍在运行
     *
     * @param pid 进程ID
     * @return true 表示进程存在；出错时也返回 true（保留目录）
     */
    private static boolean isJavaProcessAlive(long pid) {
        Process p = null;

        try {
            // jps must be on the PATH. If it cannot run, the result is true and the caller keeps
            // the directory.
            ProcessBuilder pb = new ProcessBuilder("jps", "-l");
            pb.redirectErrorStream(true);
            p = pb.start();

            boolean found;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {

                String pidStr = String.valueOf(pid);
                found = reader.lines().map(String::trim)
                        .anyMatch(line -> !line.isEmpty() &&
                                (line.startsWith(pidStr + " ") || line.equals(pidStr)));
            }
            if (found) {
                return true;
            }
            // The process is waited on only when the pid was not found. It is destroyed in either
            // case.
            p.waitFor(2L, TimeUnit.SECONDS);
            return false;
        } catch (Exception e) {
            return true;
        } finally {
            if (p != null) p.destroy();
        }
    }

    /**
     * 判断当前是否运行在 Web 容器中
     * @return true 表示运行在 Web 容器中（如 Tomcat、Jetty 等）
     */
    private static boolean isRunningInWebContainer() {
        try {
            // 1. 检查是否存在 Servlet 相关类
            Class.forName("javax.servlet.ServletContext");

            // 2. 获取类加载器资源路径
            URL url = DLLLoaderV2.class.getClassLoader().getResource("");
            log.info("=======container start!=======");
            // 3. 检查路径是否包含典型 Web 容器特征
            return url != null && url.getPath().contains("/WEB-INF/");

        } catch (Exception e) {
            // 没有 Servlet 类或发生异常，说明不在 Web 容器中
            return false;
        }
    }

    /**
     * 获取 DLL 的基础存放路径
     * 根据运行环境（普通应用 或 Web 容器）决定是 类加载路径 还是 临时目录
     *
     * @return DLL 基础目录路径（带 /key-lib 子目录）
     */
    private static String getDllBasePath() {
        if (isRunningInWebContainer()) {
            // 在 Web 容器中，使用类加载路径（通常是 WEB-INF/classes）
            URL url = DLLLoaderV2.class.getClassLoader().getResource("");
            try {
                // Inside a web container the libraries sit under the class-path root, e.g.
                // .../WEB-INF/classes/key-lib.
                basePath = Paths.get(url.toURI()).toString(); // /WEB-INF/classes/
            } catch (URISyntaxException e) {
                log.error("Failed to getDllBasePath", e);
            }
        } else {
            // 普通 JAR 包环境，使用系统临时目录
            basePath = System.getProperty("java.io.tmpdir"); // /tmp/ or %TEMP%
        }

        // Example: /tmp with LIB_ROOT_PATH gives /tmp/key-lib.
        basePath = basePath + File.separator + LIB_ROOT_PATH;
        return basePath;
    }

    /**
     * 将资源路径下的文件/文件夹复制到目标目录
     * 支持从 JAR 包内或文件系统中读取资源
     *
     * @param jarResourcePath 资源在类路径中的路径（可以是文件或目录）
     * @param targetDir 目标存放路径
     * @throws Exception 如果资源不存在或 IO 出错
     */
    public static void copyFolderFromJarOrDir(String jarResourcePath, Path targetDir) throws Exception {
        URL resource = DLLLoaderV2.class.getClassLoader().getResource(jarResourcePath);
        if (resource == null) {
            throw new IllegalArgumentException("资源不存在: " + jarResourcePath);
        }

        String urlStr = resource.toString();

        if (urlStr.startsWith("jar:")) {
            // ✅ JAR 包中提取
            String jarPath = urlStr.substring("jar:file:".length(), urlStr.indexOf("!"));
            try (JarFile jarFile = new JarFile(URLDecoder.decode(jarPath, "UTF-8"))) {
                // The trailing slash keeps sibling entries whose names only start the same way out
                // of the copy.
                String prefix = jarResourcePath.endsWith("/") ? jarResourcePath : jarResourcePath + "/";

                jarFile.stream()
                        .filter(e -> e.getName().startsWith(prefix))
                        .forEach(entry -> {
                            try (InputStream in = jarFile.getInputStream(entry)) {
                                // The directory entry for the prefix itself resolves to targetDir.
                                Path outFile = targetDir.resolve(entry.getName().substring(prefix.length()));
                                if (entry.isDirectory()) {
                                    Files.createDirectories(outFile);
                                } else {
                                    Files.createDirectories(outFile.getParent());
                                    // Files left by an earlier run in the same directory are
                                    // overwritten.
                                    Files.copy(in, outFile, StandardCopyOption.REPLACE_EXISTING);
                                }
                            } catch (IOException ex) {
                                throw new UncheckedIOException(ex);
                            }
                        });
            }
        } else {
            // ✅ 文件系统中复制
            Path sourcePath = Paths.get(resource.toURI());
            Files.walk(sourcePath)
                    .forEach(p -> {
                        try {
                            // Walking the root gives an empty relative path, which maps to
                            // targetDir. Files.walk visits a directory before its contents, so
                            // parent directories exist before files are copied.
                            Path dest = targetDir.resolve(sourcePath.relativize(p).toString());
                            if (Files.isDirectory(p)) {
                                Files.createDirectories(dest);
                            } else {
                                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }

    /**
     * 使用 Files.walk 递归删除指定路径下的文件夹及其内容
     *
     * @param dirPath 要删除的文件夹路径
     * @throws IOException 如果发生 IO 错误
     */
    private static void deleteFolderRecursive(Path dirPath) throws IOException {
        try {
            // 等待100毫秒以便IO句柄释放
            Thread.sleep(100);
            // A path that fails to delete is logged and skipped, and the rest are still attempted.
            Files.walk(dirPath)
                    .sorted(Comparator.reverseOrder()) // 反向排序保证先删文件再删目录
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            log.info("path:" + path + "已删除");
                        } catch (IOException e1) {
                            log.info("删除失败: " + path);
                            e1.printStackTrace();
                        }
                    });
        } catch (IOException e) {
            log.info("遍历目录失败: " + e.getMessage());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
