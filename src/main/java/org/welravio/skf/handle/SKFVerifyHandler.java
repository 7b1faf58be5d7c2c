/*
 * Each method wraps one native SKF authentication function and calls it through invokeSKF with
 * paired argument and type arrays. Device authentication uses the handle from connectDev, and the
 * PIN functions use an application handle. verifyPIN and unblockPin both send their raw result
 * through toPinInfo. That method turns a wrong PIN into an ok result that carries the remaining
 * retry count, so callers can tell a bad PIN apart from other device errors.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_DATABLOB;

/**
 * Authentication SKF calls of the JNA binding: device authentication under a device handle, and
 * PIN change, verify and unblock under an application handle.
 */
public class SKFVerifyHandler extends BaseSKFHandler {

    /**
     * Sends the whole blob (the device auth data, usually 16 bytes) as given.
     */
    public static BaseResult devAuth(WindowSKFApi ukey, PointerByReference hDev, Struct_DATABLOB authData) {
        Memory buf = null;
        // An empty blob leaves buf null, so a null pointer goes out with length 0 and no zero-size
        // Memory is allocated, which JNA would reject.
        if (authData.getLength() > 0) {
            buf = new Memory(authData.getLength());
            buf.write(0, authData.getData(), 0, authData.getLength());
        }
        // The length passed is the blob's own getLength(), and only that many bytes of getData()
        // were copied.
        Object[] args = {getPointer(hDev), buf, authData.getLength()};
        Class<?>[] argsClasses = {Pointer.class, Pointer.class, int.class};
        return invokeSKF(ukey, "SKF_DevAuth", args, argsClasses);
    }

    /**
     * The retry count the device reports on failure is not returned; only the status is.
     */
    public static BaseResult changePIN(WindowSKFApi ukey, PointerByReference hApp, String oldPin, String newPin,
                                       int pinType) {
        // The retry holder is created inline and never read, which is why the count is not
        // returned.
        Object[] args = {getPointer(hApp), pinType, oldPin, newPin, new IntByReference(0)};
        Class<?>[] argsClasses = {Pointer.class, int.class, String.class, String.class, IntByReference.class};
        return invokeSKF(ukey, "SKF_ChangePIN", args, argsClasses);
    }

    /**
     * A wrong PIN is an ok result with verify=false and the remaining tries; callers must check
     * isVerify, not only getResult. Any other failure is an error.
     */
    public static BaseResult<PinInfo, IBaseStatus> verifyPIN(WindowSKFApi ukey, PointerByReference hApp, String pin,
                                                            int pinType) {
        // This holder is read only when the status is SAR_PIN_INCORRECT, so its initial 0 is never
        // returned.
        IntByReference retry = new IntByReference(0);
        Object[] args = {getPointer(hApp), pinType, pin, retry};
        Class<?>[] argsClasses = {Pointer.class, int.class, String.class, IntByReference.class};
        return toPinInfo(invokeSKF(ukey, "SKF_VerifyPIN", args, argsClasses), retry);
    }

    /**
     * Same result shape as verifyPIN; a wrong admin PIN gives verify=false and its remaining tries.
     */
    public static BaseResult<PinInfo, IBaseStatus> unblockPin(WindowSKFApi ukey, PointerByReference hApp,
                                                             String adminPin, String newUserPin) {
        IntByReference retry = new IntByReference(0);
        // This call takes no PIN type: the admin PIN comes first, then the new user PIN.
        Object[] args = {getPointer(hApp), adminPin, newUserPin, retry};
        Class<?>[] argsClasses = {Pointer.class, String.class, String.class, IntByReference.class};
        return toPinInfo(invokeSKF(ukey, "SKF_UnblockPIN", args, argsClasses), retry);
    }

    private static BaseResult<PinInfo, IBaseStatus> toPinInfo(BaseResult<Integer, IBaseStatus> result,
                                                              IntByReference retry) {
        PinInfo pinInfo = new PinInfo();
        // On success there is nothing to retry, so the count is left null rather than 0.
        if (result.getResult()) {
            pinInfo.setVerify(true);
            pinInfo.setPulRemainRetryCount(null);
            return BaseResult.okData(pinInfo);
        }
        // For example, if the device rejects the PIN and writes 3 into retry, the result is ok
        // with verify=false and pulRemainRetryCount=3L.
        if (result.getStatus() == SKFStatus.SAR_PIN_INCORRECT) {
            pinInfo.setVerify(false);
            pinInfo.setPulRemainRetryCount((long) retry.getValue());
            return BaseResult.okData(pinInfo);
        }
        // Any other status, such as a locked PIN or a bad handle, is returned as an error with the
        // native message.
        return BaseResult.error(result.getStatus(), result.getMsg());
    }
}
