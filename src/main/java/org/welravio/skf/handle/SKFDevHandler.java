/*
 * Each static method here wraps one native SKF device function by placing its arguments and their
 * Java types in two arrays paired by position, then passing them with the function name to
 * invokeSKF from BaseSKFHandler. Output values are read only after getResult() is true. On
 * failure, the status and message are passed on as an error. connectDev writes a handle into the
 * caller's PointerByReference. The disconnect, label, info and lock calls then unwrap that handle
 * with getPointer, so connectDev must come first and disConnectDev ends the handle's use.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_DEVINFO;

/**
 * Device level SKF calls of the JNA binding: enumeration, connection, label, info, state, lock and
 * plug events. Handles are read from the PointerByReference the caller holds.
 */
public class SKFDevHandler extends BaseSKFHandler {

    public static BaseResult<List<String>, IBaseStatus> enumDev(WindowSKFApi ukey) {
        // Hands the name-list work to enumNames, with the single boolean argument true for
        // SKF_EnumDev.
        return enumNames(ukey, "SKF_EnumDev", true, boolean.class);
    }

    /**
     * phDev receives the device handle.
     */
    public static BaseResult connectDev(WindowSKFApi ukey, String deviceName, PointerByReference phDev) {
        Object[] args = {deviceName, phDev};
        Class<?>[] argsClasses = {String.class, PointerByReference.class};
        // The function name is looked up as a string, so it must match the native export exactly,
        // and argsClasses must give the type of each args entry at the same index.
        return invokeSKF(ukey, "SKF_ConnectDev", args, argsClasses);
    }

    public static BaseResult disConnectDev(WindowSKFApi ukey, PointerByReference hDev) {
        // The PointerByReference holds the handle that connectDev stored, and getPointer takes the
        // native pointer out of it.
        Object[] args = {getPointer(hDev)};
        Class<?>[] argsClasses = {Pointer.class};
        return invokeSKF(ukey, "SKF_DisConnectDev", args, argsClasses);
    }

    public static BaseResult setLabel(WindowSKFApi ukey, PointerByReference hDev, String label) {
        Object[] args = {getPointer(hDev), label};
        Class<?>[] argsClasses = {Pointer.class, String.class};
        return invokeSKF(ukey, "SKF_SetLabel", args, argsClasses);
    }

    /**
     * JNA reads the struct back after the call, so the data is the filled Struct_DEVINFO.
     */
    public static BaseResult<Struct_DEVINFO, IBaseStatus> getDevInfo(WindowSKFApi ukey, PointerByReference hDev) {
        // A fresh struct goes in as the second native argument, and JNA fills it in place during
        // the call.
        Struct_DEVINFO devInfo = new Struct_DEVINFO();
        Object[] args = {getPointer(hDev), devInfo};
        Class<?>[] argsClasses = {Pointer.class, Struct_DEVINFO.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_GetDevInfo", args, argsClasses);
        // On failure the struct may be partly filled, so it is dropped and only the status and
        // message are returned.
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        return BaseResult.okData(devInfo);
    }

    /**
     * Needs no open handle; the state is looked up by device name.
     */
    public static BaseResult<Long, IBaseStatus> getDevState(WindowSKFApi ukey, String deviceName) {
        // The int the device writes is widened to long on return, so a reported state of 1 comes
        // back as 1L.
        IntByReference state = new IntByReference(0);
        Object[] args = {deviceName, state};
        Class<?>[] argsClasses = {String.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_GetDevState", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        return BaseResult.okData((long) state.getValue());
    }

    /**
     * A null timeout is passed as -1.
     */
    public static BaseResult lockDev(WindowSKFApi ukey, PointerByReference hDev, Integer timeOut) {
        // The argument is unboxed to match int.class: a timeout of 5000 is passed as 5000, and
        // null becomes -1.
        Object[] args = {getPointer(hDev), timeOut == null ? -1 : timeOut.intValue()};
        Class<?>[] argsClasses = {Pointer.class, int.class};
        return invokeSKF(ukey, "SKF_LockDev", args, argsClasses);
    }

    public static BaseResult unlockDev(WindowSKFApi ukey, PointerByReference hDev) {
        Object[] args = {getPointer(hDev)};
        Class<?>[] argsClasses = {Pointer.class};
        return invokeSKF(ukey, "SKF_UnlockDev", args, argsClasses);
    }

    /**
     * Blocks until a key is plugged or unplugged. The name is read from a 256-byte buffer up to
     * its first NUL.
     */
    public static BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent(WindowSKFApi ukey) {
        Memory nameBuf = new Memory(256);
        // Zeroing the buffer means a name shorter than 256 bytes is still followed by a NUL when
        // it is decoded below.
        nameBuf.clear();
        // On input this holds the buffer's capacity, which must not exceed the 256 bytes allocated
        // above.
        IntByReference nameLen = new IntByReference(256);
        IntByReference event = new IntByReference(0);
        Object[] args = {nameBuf, nameLen, event};
        Class<?>[] argsClasses = {Pointer.class, IntByReference.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_WaitForDevEvent", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        KeyEventInfo info = new KeyEventInfo();
        // The name is decoded with the CHART_SET charset from BaseSKFHandler, starting at offset
        // 0. The event code is copied unchanged from the third out argument.
        info.setDeviceName(nameBuf.getString(0, CHART_SET.name()));
        info.setEventType(event.getValue());
        return BaseResult.okData(info);
    }

    public static BaseResult cancelWaitForDevEvent(WindowSKFApi ukey) {
        // The function takes no arguments, so both arrays are empty but still paired.
        return invokeSKF(ukey, "SKF_CancelWaitForDevEvent", new Object[0], new Class<?>[0]);
    }
}
