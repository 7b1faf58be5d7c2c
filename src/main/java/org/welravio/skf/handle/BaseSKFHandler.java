/*
 * Adds enumNames to the inherited SKF helpers so that every SKF_Enum* call follows the same
 * two-call pattern. Subclasses pass the function name, the parent handle and that handle's class.
 * invokeSKF performs the named call and returns a BaseResult whose status this method passes on.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.Collections;
import java.util.List;

import org.welravio.base.loader.GuoShiProxyHandler;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.cli.WindowSKFApi;

/**
 * The SKF helpers (invokeSKF, warpResult, parseEnumStr, free, closeHandle, CHART_SET) that the
 * SKF handlers of the YDX JNA binding share with GuoShiProxyHandler.
 */
public class BaseSKFHandler extends GuoShiProxyHandler {

    /**
     * An SKF_Enum* name list: a size query with a null buffer, then a fill of that size. No name
     * gives an empty list. first is the function's first argument (a handle, or bPresent).
     */
    protected static BaseResult<List<String>, IBaseStatus> enumNames(WindowSKFApi ukey, String methodName,
                                                                     Object first, Class<?> firstClass) {
        // The same class array serves both calls; only the buffer argument changes from null to
        // native memory.
        Class<?>[] argsClasses = {firstClass, Pointer.class, IntByReference.class};
        IntByReference size = new IntByReference(0);
        // size comes back holding the bytes the list needs, and it is then reused as the capacity
        // for the second call.
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, methodName, new Object[]{first, null, size}, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // 0 or 1 byte holds at most the terminator
        if (size.getValue() <= 1) {
            return BaseResult.okData(Collections.emptyList());
        }
        Memory buf = new Memory(size.getValue());
        result = invokeSKF(ukey, methodName, new Object[]{first, buf, size}, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Reads as many bytes as the second call reports in size.
        return BaseResult.okData(parseEnumStr(buf.getByteArray(0, size.getValue())));
    }
}
