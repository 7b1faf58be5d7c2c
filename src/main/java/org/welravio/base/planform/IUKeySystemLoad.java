package org.welravio.base.planform;

import org.welravio.hafs.HAFSInterface;
import org.welravio.skf.SKFInterface;

/**
 * <p>
 *      加载USBKey设备接口
 * </p>
 **/
public interface IUKeySystemLoad {

    /**
     * 加载Android版本的SKF接口
     * @return {@link SKFInterface}
     **/
    SKFInterface loadAndroidSKF(String path);

    /**
     * 加载JNA封装版本的SKF接口
     * @return {@link SKFInterface}
     **/
    SKFInterface loadJNASKF(String path);

    /**
     * 加载JNI版本的SKF接口
     * @return {@link SKFInterface}
     **/
    SKFInterface loadJNISKF(String path);

    /**
     * 加载Android版本的HAFS接口
     * @return {@link HAFSInterface}
     **/
    HAFSInterface loadAndroidHAFS(String path);

    /**
     * 加载JNA封装版本的HAFS接口
     * @return {@link HAFSInterface}
     **/
    HAFSInterface loadJNAHAFS(String path);

    /**
     * 加载JNI版本的HAFS接口
     * @return {@link HAFSInterface}
     **/
    HAFSInterface loadJNIHAFS(String path);
}
