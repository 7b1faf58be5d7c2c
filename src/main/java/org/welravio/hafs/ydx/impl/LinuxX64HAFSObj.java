/*
 * Binds the YDX HAFS native library through the JNA-based parent, passing the library name
 * straight to its constructor.
 */
package org.welravio.hafs.ydx.impl;

/**
 * YDX HAFS over JNA on Linux (x86-64, and aarch64 too despite the name). Same binding and
 * behaviour as {@link JnaHAFSObj}; only the library differs ("HAFsApi", i.e. libHAFsApi.so).
 */
public class LinuxX64HAFSObj extends JnaHAFSObj {

    public LinuxX64HAFSObj(String libName) {
        super(libName);
    }
}
