/*
 * A shared loader instance that resolves a path into an SKF or HAFS binding for each platform and
 * bridging style. The JNA and JNI variants delegate to static loader methods. The Android SKF
 * variant builds a default implementation from the path, while the Android HAFS variant treats the
 * path as a class name and instantiates it reflectively. The instance is created on the first
 * getInstance call, through its nested holder class.
 */
package org.welravio.base.planform.imp;

import org.welravio.base.loader.JNALibLoader;
import org.welravio.base.loader.JNILibLoader;
import org.welravio.base.planform.IUKeySystemLoad;
import org.welravio.hafs.HAFSInterface;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.imp.DefaultSKF;

public class YdxUKeyLoad implements IUKeySystemLoad {

    static class InnerYdxUKeyLoad{
        private static YdxUKeyLoad instance = new YdxUKeyLoad();
    }

    public static YdxUKeyLoad getInstance(){
        return InnerYdxUKeyLoad.instance;
    }

    @Override
    public SKFInterface loadAndroidSKF(String path) {
        return new DefaultSKF(path);
    }

    @Override
    public SKFInterface loadJNASKF(String path) {
        return JNALibLoader.loadSKFLib(path);
    }

    @Override
    public SKFInterface loadJNISKF(String path) {
        return JNILibLoader.loadSKFLib(path);
    }

    @Override
    public HAFSInterface loadAndroidHAFS(String path) {
        try {
            // path 为HAFS实现类的全限定类名
            Class<?> aClass = Class.forName(path);
            return (HAFSInterface)aClass.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public HAFSInterface loadJNAHAFS(String path) {
        return JNALibLoader.loadHAFSLib(path);
    }

    @Override
    public HAFSInterface loadJNIHAFS(String path) {
        return JNILibLoader.loadHAFSLib(path);
    }
}
