/*
 * A static-only facade: the private constructor blocks instances, and loadSKF hands back whatever
 * JNALibLoader.loadSKF returns.
 */
package org.welravio.base;

import org.welravio.base.loader.JNALibLoader;
import org.welravio.skf.cli.WindowSKFApi;

/**
 * Loads the YDX SKF library through JNALibLoader; its class loader also finds the bundled
 * libraries.
 */
public class DLLLoaderV2 {

    private DLLLoaderV2() {
    }

    public static WindowSKFApi loadSKF() {
        return JNALibLoader.loadSKF();
    }
}
