/*
 * Thin static wrappers that pack their arguments and the matching JNA classes into parallel arrays
 * and hand them to invokeSKF by function name. Handles travel as PointerByReference, and
 * getPointer supplies the Pointer the native side takes. Creating or opening an application needs
 * a device handle. The application handle it yields is what closeApp, and the container calls,
 * later take.
 */
package org.welravio.skf.handle;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.cli.WindowSKFApi;

/**
 * Application level SKF calls of the JNA binding: create, enumerate, delete, open and close, all
 * under an open device handle.
 */
public class SKFAppHandler extends BaseSKFHandler {

    /**
     * retryCount is the limit for both the admin and the user PIN. The longs are narrowed to int.
     * The new application's handle is the data; the caller may keep it or close it.
     */
    public static BaseResult createApplication(WindowSKFApi ukey, PointerByReference hDev, String appName,
                                               String adminPin, long retryCount, String userPin,
                                               long createFileRights) {
        // The reference starts empty; the native call stores the new application handle in it.
        PointerByReference phApp = new PointerByReference();
        // retryCount goes in twice, admin then user. The (int) casts keep only the low 32 bits: 5
        // stays 5, but 4294967301 (2^32 + 5) also becomes 5.
        Object[] args = {getPointer(hDev), appName, adminPin, (int) retryCount, userPin, (int) retryCount,
                (int) createFileRights, phApp};
        // Each entry describes the argument at the same position in args.
        Class<?>[] argsClasses = {Pointer.class, String.class, String.class, int.class, String.class, int.class,
                int.class, PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_CreateApplication", args, argsClasses);
        if (!result.getResult()) {
            // Returned unchanged so the caller sees the SKF status. This compiles only because the
            // return type is raw.
            return result;
        }
        return BaseResult.okData(phApp);
    }

    public static BaseResult<List<String>, IBaseStatus> enumApplication(WindowSKFApi ukey, PointerByReference hDev) {
        return enumNames(ukey, "SKF_EnumApplication", getPointer(hDev), Pointer.class);
    }

    public static BaseResult deleteApplication(WindowSKFApi ukey, PointerByReference hDev, String appName) {
        Object[] args = {getPointer(hDev), appName};
        Class<?>[] argsClasses = {Pointer.class, String.class};
        return invokeSKF(ukey, "SKF_DeleteApplication", args, argsClasses);
    }

    /**
     * phApp receives the application handle.
     */
    public static BaseResult openApp(WindowSKFApi ukey, PointerByReference hDev, String appName,
                                     PointerByReference phApp) {
        // phApp is filled by the call. The result carries only the status, not the handle.
        Object[] args = {getPointer(hDev), appName, phApp};
        Class<?>[] argsClasses = {Pointer.class, String.class, PointerByReference.class};
        return invokeSKF(ukey, "SKF_OpenApplication", args, argsClasses);
    }

    public static BaseResult closeApp(WindowSKFApi ukey, PointerByReference hApp) {
        Object[] args = {getPointer(hApp)};
        Class<?>[] argsClasses = {Pointer.class};
        return invokeSKF(ukey, "SKF_CloseApplication", args, argsClasses);
    }
}
