/*
 * A shared loader instance that turns a path into an SKF or HAFS binding, with one method per
 * platform and bridging style. The Android methods construct the JNI-backed implementation classes
 * directly from the path, while the JNA and JNI methods delegate to static loader methods.
 * getInstance returns the instance held by a nested class. The JVM initializes that class, and so
 * creates the instance, once, on the first getInstance call.
 */
package org.welravio.base.planform.imp;

import org.welravio.base.loader.GuoShiJNALibLoader;
import org.welravio.base.loader.GuoShiJNILibLoader;
import org.welravio.base.planform.IUKeySystemLoad;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.guoshi.GuoShiJNIHAFSInterfaceImp;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.imp.guoshi.GuoShiJNISKFInterfaceImp;

public class GuoshiUKeyLoad implements IUKeySystemLoad {

    static class InnerGuoshiUKeyLoad{
        private static GuoshiUKeyLoad instance = new GuoshiUKeyLoad();
    }

    public static GuoshiUKeyLoad getInstance(){
        return InnerGuoshiUKeyLoad.instance;
    }

    @Override
    public SKFInterface loadAndroidSKF(String path) {
        return new GuoShiJNISKFInterfaceImp(path);
    }

    @Override
    public HAFSInterface loadAndroidHAFS(String path) {
        return new GuoShiJNIHAFSInterfaceImp(path);
    }

    @Override
    public SKFInterface loadJNASKF(String path) {
        return GuoShiJNALibLoader.loadSKFLib(path);
    }

    @Override
    public SKFInterface loadJNISKF(String path) {
        return GuoShiJNILibLoader.loadSKFLib(path);
    }

    @Override
    public HAFSInterface loadJNAHAFS(String path) {
        return GuoShiJNALibLoader.loadHAFSLib(path);
    }

    @Override
    public HAFSInterface loadJNIHAFS(String path) {
        return GuoShiJNILibLoader.loadHAFSLib(path);
    }
}
