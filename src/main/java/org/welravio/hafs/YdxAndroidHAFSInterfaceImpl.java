/*
 * Binds the YDX HAFS library for Android by passing a fixed library name to LinuxX64HAFSObj.
 */
package org.welravio.hafs;

import org.welravio.hafs.ydx.impl.LinuxX64HAFSObj;

/**
 * YDX HAFS on Android. Named only by a string on the Android branch and created by reflection
 * (Class.forName(..).newInstance()), hence the public no-arg constructor. It is the Linux JNA
 * binding bound to the library "HAFsApi" (libHAFsApi.so).
 */
public class YdxAndroidHAFSInterfaceImpl extends LinuxX64HAFSObj {

    /**
     * Takes no arguments, since the reflective newInstance call can pass none; the library name is
     * fixed here instead.
     */
    public YdxAndroidHAFSInterfaceImpl() {
        super("HAFsApi");
    }
}
