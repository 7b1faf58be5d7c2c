/*
 * Computes the platform check once, when the class loads, and every isGuoChanOS call returns that
 * cached boolean.
 */
package org.welravio.base;

import com.sun.jna.Platform;

/**
 * Tells a domestic (GuoChan) Linux board, which runs the linux/aarch64 library sets.
 */
public class SystemEnvUtil {

    private static final boolean GUO_CHAN_OS = Platform.isLinux() && Platform.isARM() && Platform.is64Bit();

    private SystemEnvUtil() {
    }

    public static boolean isGuoChanOS() {
        return GUO_CHAN_OS;
    }
}
