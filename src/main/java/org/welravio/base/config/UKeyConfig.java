/*
 * Holds the UKey settings as a lazily built singleton. Its @CustomConfigValue fields come from
 * ConfigBinderHandler.bindV2, which is given an external ukey-prod.properties beside the jar or
 * classes folder and a bundled default resource. getInstance fixes configPath once, and save
 * writes the instance back to that same path.
 */
package org.welravio.base.config;

import java.io.File;

import org.welravio.common.config.ConfigBinderHandler;
import org.welravio.common.config.CustomConfigValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UKeyConfig {


    private static final Logger log = LoggerFactory.getLogger(UKeyConfig.class);
    @CustomConfigValue
    public boolean LOAD_LIB_JNA;
    /**
     * 国产板将工程打包放到该文件夹下
     */
    @CustomConfigValue
    public String GUOCHAN_LIB_PATH;

    /**
     * 是否开启UKey监控 (监控UKey插拔)
     */
    @CustomConfigValue
    public boolean UKEY_MONITOR;

    /**
     * 新的UKey插入时，是否弹窗提示
     */
    @CustomConfigValue
    public boolean UKEY_TOAST;

    /**
     * 默认配置文件与 jar 包同文件夹下的配置文件名
     */
    private static volatile String DEFAULT_PATH = "/ukey-default.properties";
    private static volatile String FILE_NAME = "ukey-prod.properties";

    public static volatile boolean ininted = false;


    private static volatile String configPath;
    // 单例
    private static volatile UKeyConfig instance;

    public static UKeyConfig getInstance() {
        if (instance == null) {
            synchronized (UKeyConfig.class) {
                // Double-checked locking on a volatile field: the second null check stops two
                // threads that both passed the first check from binding twice.
                if (instance == null) {
                    String jarDir = getJarDir(UKeyConfig.class); // 基于配置类本身
                    configPath = jarDir + File.separator + FILE_NAME;
                    log.info("UKey 配置外部文件绝对路径 -> {}", configPath);
                    // 传入 获取默认的 config
                    instance = ConfigBinderHandler.bindV2(UKeyConfig.class, configPath, DEFAULT_PATH).getData();
                    // ininted turns true only after the instance has been assigned.
                    ininted = true;
                }
            }
        }
        return instance;
    }

    private UKeyConfig() {
    }


    public boolean getLOAD_LIB_JNA() {
        return LOAD_LIB_JNA;
    }

    public void setLOAD_LIB_JNA(boolean LOAD_LIB_JNA) {
        this.LOAD_LIB_JNA = LOAD_LIB_JNA;
    }

    public boolean isUKEY_MONITOR() {
        return UKEY_MONITOR;
    }

    public void setUKEY_MONITOR(boolean UKEY_MONITOR) {
        this.UKEY_MONITOR = UKEY_MONITOR;
    }

    // 将当前实例内容写回原配置文件
    public synchronized void save() {
        // With no instance yet, save does nothing, since configPath would still be unset.
        if (instance != null) {
            ConfigBinderHandler.store(instance, configPath, DEFAULT_PATH);
        }
    }


    private static String getJarDir(Class<?> clazz) {
        try {
            // 获取类的CodeSource路径
            String path = clazz.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File file = new File(path);
            // A directory location means the classes run unpacked, so the file sits in that
            // directory; a jar location uses the jar's parent folder.
            return file.isDirectory() ? file.getAbsolutePath() : file.getParentFile().getAbsolutePath();
        } catch (Exception e) {
            // 失败时返回当前工作目录
            return new File("").getAbsolutePath();
        }
    }
}
