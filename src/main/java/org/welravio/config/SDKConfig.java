/*
 * Lazily builds one shared settings object: the first getInstance call binds this class against
 * the resource at configPath through ConfigBinderHandler, and every later call returns that cached
 * object. Fields are public and have setters, so callers can change loaded values at runtime.
 */
package org.welravio.config;

import org.welravio.common.config.ConfigBinderHandler;
import org.welravio.common.config.CustomConfigValue;

public class SDKConfig {
    @CustomConfigValue
    public String MANAGE_PIN;

    @CustomConfigValue
    public String UNLOCK;

    @CustomConfigValue
    public String CHAIN;

    @CustomConfigValue
    public boolean LOAD_LIB_JNA;

    @CustomConfigValue
    public String ANDROID_UKEY;

    /** The secret that SecureLogUtil derives each log line's key from. */
    @CustomConfigValue
    public String SDK_SECRET;

    private volatile static String configPath = "/sdk-default.properties";

    /**
     * Becomes true right after the singleton is stored. Both fields are volatile and instance is
     * written first, so a thread that reads true also sees a non-null instance.
     */
    public volatile static boolean ininted = false;

    private volatile static SDKConfig instance;

    public static SDKConfig getInstance() {
        // Double-checked locking. The unlocked check skips the lock once the object is built. The
        // second check inside the lock stops two threads that both saw null from binding twice. It
        // depends on instance being volatile.
        if (instance == null) {
            synchronized (SDKConfig.class) {
                if (instance == null) {
                    instance = ConfigBinderHandler.bind(SDKConfig.class, configPath).getData();
                    ininted = true;
                }
            }
        }
        return instance;
    }

    private SDKConfig() {
    }

    public String getMANAGE_PIN() {
        return MANAGE_PIN;
    }

    public void setMANAGE_PIN(String MANAGE_PIN) {
        this.MANAGE_PIN = MANAGE_PIN;
    }

    public String getUNLOCK() {
        return UNLOCK;
    }

    public void setUNLOCK(String UNLOCK) {
        this.UNLOCK = UNLOCK;
    }

    public String getCHAIN() {
        return CHAIN;
    }

    public void setCHAIN(String CHAIN) {
        this.CHAIN = CHAIN;
    }

    public static String getConfigPath() {
        return configPath;
    }

    /**
     * configPath is read only while instance is still null, so a path set after the first
     * getInstance call does not reload or replace the cached config.
     */
    public static void setConfigPath(String configPath) {
        SDKConfig.configPath = configPath;
    }

    public boolean getLOAD_LIB_JNA() {
        return LOAD_LIB_JNA;
    }

    public void setLOAD_LIB_JNA(boolean LOAD_LIB_JNA) {
        this.LOAD_LIB_JNA = LOAD_LIB_JNA;
    }

    public String getANDROID_UKEY() {
        return ANDROID_UKEY;
    }

    public void setANDROID_UKEY(String ANDROID_UKEY) {
        this.ANDROID_UKEY = ANDROID_UKEY;
    }

    public String getSDK_SECRET() {
        return SDK_SECRET;
    }

    public void setSDK_SECRET(String SDK_SECRET) {
        this.SDK_SECRET = SDK_SECRET;
    }
}
