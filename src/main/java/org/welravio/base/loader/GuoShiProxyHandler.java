/*
 * Wraps reflective calls into SKF and HAFS native bindings and turns each raw return value into a
 * BaseResult whose status comes from SKFStatus, HAFSStatus or BaseStatusImp. Each invoke method
 * takes the same path. It infers parameter types from the argument classes when none are given,
 * then resolves the method by exact signature or by the looser isCompatible match. It invokes the
 * method (statically for the JNI variants, on an instance otherwise), counts the call in the
 * shared callTimes map, and applies its own success rule: zero, nonzero, non-negative or non-null.
 * Any exception becomes a SERVER_ERROR result with the arguments logged, and the finally block
 * always writes a debug line with the elapsed milliseconds. The remaining helpers turn results
 * back into integer codes, zero JNA pointers after handles are closed, and split NUL-separated
 * name lists.
 */
package org.welravio.base.loader;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.cli.WindowSKFApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuoShiProxyHandler {
    final static Logger log = LoggerFactory.getLogger(GuoShiProxyHandler.class);
    public static Charset CHART_SET = StandardCharsets.UTF_8;
    /**
     * Method names whose failure results are returned without error-level logging, matched by
     * exact name through contains. Only the failure branches check this list, so an exception
     * thrown by one of these methods is still logged in the catch.
     */
    private static List<String> SKIP_LOG_METHOD = new ArrayList<>();

    static {
        // 这些方法失败时不打印错误日志
        SKIP_LOG_METHOD.add("SKF_EnumDev");
        SKIP_LOG_METHOD.add("SKF_GetFileInfo");
        SKIP_LOG_METHOD.add("skfEnumDev");
        SKIP_LOG_METHOD.add("skfEnumApplication");
        SKIP_LOG_METHOD.add("skfEnumFiles");
        SKIP_LOG_METHOD.add("skfEnumContainer");
        SKIP_LOG_METHOD.add("skfGetFileInfo");
        SKIP_LOG_METHOD.add("hafsListDevs");
    }

    /**
     * Invokes a static method on jniClass and treats an Integer return of 0 as success. Any other
     * value is turned into uppercase hex for the SKFStatus lookup, and its decimal form is stored
     * in msg so rvFromResult can recover it.
     */
    public static BaseResult<Integer, IBaseStatus> invokeJNISKF(
            Class jniClass, String methodName, Object[] args, Class<?>[] paramClasses) {
        Method method = null;
        // When no types are given, they are inferred from the runtime classes of args, which
        // yields wrapper types such as Integer. A null element would make getClass throw here,
        // before the try, so callers passing null arguments must supply paramClasses themselves.
        if (paramClasses == null) {
            paramClasses = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }
        final long start = System.currentTimeMillis();
        try {
            try {
                // The exact lookup runs first. It fails when Integer.class was inferred for a
                // parameter declared int, or when an argument is a subclass of the declared type;
                // the fallback below covers both cases.
                method = jniClass.getMethod(methodName, paramClasses);
            } catch (NoSuchMethodException e) {
                // 尝试兼容父子类等
                Method[] methods = jniClass.getMethods();
                // The fallback scans public methods, inherited ones included, and takes the first
                // one with the same name whose parameters isCompatible accepts. With overloads,
                // the order returned by getMethods decides which method wins.
                for (Method m : methods) {
                    if (m.getName().equals(methodName) &&
                            isCompatible(m.getParameterTypes(), paramClasses)) {
                        method = m;
                        break;
                    }
                }
                // Rethrows the original lookup failure so the outer catch logs it and returns
                // SERVER_ERROR.
                if (method == null) throw e;
            }
            log.debug("============GUOSHI JNI-SKF {} ...==================", methodName);
            // A static call, so the receiver is null. A null return fails unboxing in the
            // comparison below, and a non-Integer return fails the cast; both cases end in the
            // catch as SERVER_ERROR.
            Integer ret = (Integer) method.invoke(null, args);
            // Counted only after invoke returns, so calls that fail with a nonzero code are
            // counted, while calls that throw are not.
            addCall(methodName);
            if (ret != 0) {
                // For example, ret 10 becomes "A", and a negative ret such as -1 becomes the
                // two's-complement text "FFFFFFFF"; this hex text is what SKFStatus.getErrorInfo
                // receives.
                String retHex = Integer.toHexString(ret).toUpperCase();
                IBaseStatus skfStatus = SKFStatus.getErrorInfo(retHex);
                //打印错误
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("Method:{}  failed. ret:{}, errorInfo: {}", methodName, ret, skfStatus);
                    // Indexes paramClasses by argument position; when the types were inferred,
                    // both arrays have the same length.
                    for (int i = 0; i < (args == null ? 0 : args.length); i++) {
                        log.error("Param type:{},  value:{} ", paramClasses[i], args[i]);
                    }
                }
                BaseResult<Integer, IBaseStatus> error = BaseResult.error(skfStatus);
                // msg carries the decimal code, for example "10", which rvFromResult parses back
                // into an int.
                error.setMsg(String.valueOf(ret));
                return error;
            }
            log.debug("Method " + methodName + " executed successfully. Result: " + ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            // Reached for lookup failures, for reflection errors including an exception raised
            // inside the invoked method (wrapped in InvocationTargetException), and for the cast
            // and unboxing cases above.
            log.error("invoke error: {}, \n", methodName, e);
            for (int i = 0; i < (args == null ? 0 : args.length); i++) {
                log.error("Param type:{},  value:{} ", paramClasses[i], args[i]);
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // Runs on every exit path, both returns and the catch alike, so each call produces
            // exactly one timing line.
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI JNI-SKF {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * Same flow as invokeJNISKF, but resolution goes through resolveMethod and any Number return
     * is accepted through intValue. A non-Number or null return, such as from a void method, is
     * read as 0 and so reported as success.
     */
    public static BaseResult<Integer, IBaseStatus> invokeJNIHAFS(
            Class<?> jniClass, String methodName, Object[] args, Class<?>[] paramClasses) {
        if (paramClasses == null) {
            paramClasses = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }
        final long start = System.currentTimeMillis();
        try {
            Method method = resolveMethod(jniClass, methodName, paramClasses);
            log.debug("============GUOSHI JNI-HAFS {} ...==================", methodName);
            Object retObj = method.invoke(null, args);
            int ret = retObj instanceof Number ? ((Number) retObj).intValue() : 0;
            addCall(methodName);
            if (ret != 0) {
                // HAFS codes are looked up by their decimal text, for example -5 becomes "-5",
                // whereas the SKF invokers use hex.
                IBaseStatus hafsStatus = HAFSStatus.getErrorInfo(String.valueOf(ret));
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("HAFS_Method:{}  failed. ret:{}, errorInfo: {}", methodName, ret, hafsStatus);
                    logInvokeArgs(paramClasses, args);
                }
                BaseResult<Integer, IBaseStatus> error = BaseResult.error(hafsStatus);
                error.setMsg(String.valueOf(ret));
                return error;
            }
            log.debug("HAFS_Method {} executed successfully. Result: {}", methodName, ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            logInvokeArgs(paramClasses, args);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI JNI-HAFS {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * 使用 long 接收返回值，返回值为 0 视为失败。
     */
    public static BaseResult<Long, IBaseStatus> invokeJNIHAFSLong(
            Class<?> jniClass, String methodName, Object[] args, Class<?>[] paramClasses) {
        if (paramClasses == null) {
            paramClasses = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }
        final long start = System.currentTimeMillis();
        try {
            Method method = resolveMethod(jniClass, methodName, paramClasses);
            log.debug("============GUOSHI JNI-HAFS {} ...==================", methodName);
            Object retObj = method.invoke(null, args);
            // Anything that is not a Number, null included, becomes 0 and therefore counts as
            // failure, the reverse of invokeJNIHAFS. Any nonzero value, including a negative one,
            // is success and is returned as data.
            long ret = retObj instanceof Number ? ((Number) retObj).longValue() : 0;
            addCall(methodName);
            if (ret == 0) {
                // There is no code to look up, so the status is the generic SERVER_ERROR and msg
                // holds the literal "0".
                BaseResult<Long, IBaseStatus> error = BaseResult.error(BaseStatusImp.SERVER_ERROR);
                error.setMsg("0");
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("HAFS_Method:{} failed. ret:0", methodName);
                    logInvokeArgs(paramClasses, args);
                }
                return error;
            }
            log.debug("HAFS_Method {} executed successfully. Result: {}", methodName, ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            logInvokeArgs(paramClasses, args);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI JNI-HAFS {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * 使用 long 接收返回值，返回值小于 0 视为失败。
     */
    public static BaseResult<Long, IBaseStatus> invokeJNIHAFSLongSigned(
            Class<?> jniClass, String methodName, Object[] args, Class<?>[] paramClasses) {
        if (paramClasses == null) {
            paramClasses = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }
        final long start = System.currentTimeMillis();
        try {
            Method method = resolveMethod(jniClass, methodName, paramClasses);
            log.debug("============GUOSHI JNI-HAFS {} ...==================", methodName);
            Object retObj = method.invoke(null, args);
            // A non-Number or null return becomes -1 so that it lands in the failure branch,
            // whereas the other long variants turn it into 0.
            long ret = retObj instanceof Number ? ((Number) retObj).longValue() : -1;
            addCall(methodName);
            if (ret < 0) {
                // The long code is narrowed to int before the decimal lookup, for example -3L
                // gives "-3", while msg keeps the full long text.
                IBaseStatus hafsStatus = HAFSStatus.getErrorInfo(String.valueOf((int) ret));
                BaseResult<Long, IBaseStatus> error = BaseResult.error(hafsStatus);
                error.setMsg(String.valueOf(ret));
                // Logs every failure; unlike the other invokers, this variant does not consult
                // SKIP_LOG_METHOD.
                log.error("HAFS_Method:{} failed. ret:{}", methodName, ret);
                logInvokeArgs(paramClasses, args);
                return error;
            }
            log.debug("HAFS_Method {} executed successfully. Result: {}", methodName, ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            logInvokeArgs(paramClasses, args);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI JNI-HAFS {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * 调用返回 byte[] 的 HAFS 方法，返回 null 视为失败。
     */
    public static BaseResult<byte[], IBaseStatus> invokeJNIHAFSBytes(
            Class<?> jniClass, String methodName, Object[] args, Class<?>[] paramClasses) {
        if (paramClasses == null) {
            paramClasses = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }
        final long start = System.currentTimeMillis();
        try {
            Method method = resolveMethod(jniClass, methodName, paramClasses);
            log.debug("============GUOSHI JNI-HAFS {} ...==================", methodName);
            // A non-array return fails this cast and the catch turns it into SERVER_ERROR. Only a
            // null return takes the explicit failure branch, and an empty array counts as success.
            byte[] ret = (byte[]) method.invoke(null, args);
            addCall(methodName);
            if (ret == null) {
                BaseResult<byte[], IBaseStatus> error = BaseResult.error(BaseStatusImp.SERVER_ERROR);
                error.setMsg("null");
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("HAFS_Method:{} failed. ret:null", methodName);
                    logInvokeArgs(paramClasses, args);
                }
                return error;
            }
            log.debug("HAFS_Method {} executed successfully. bytes:{}", methodName, ret.length);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            logInvokeArgs(paramClasses, args);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI JNI-HAFS {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * 将调用结果转为错误码整型：成功为 0，否则为 msg 中的错误码，无法解析时为 -1。
     */
    public static int hafsRvFromResult(BaseResult<Integer, IBaseStatus> result) {
        // Reverses the msg convention of the Integer-returning invokers: a failed result whose msg
        // is "-5" yields -5. When msg is null or not numeric, for instance on a catch-path result
        // where this class never sets msg, Integer.parseInt throws NumberFormatException and the
        // answer is -1.
        if (result.getResult()) {
            return 0;
        }
        try {
            return Integer.parseInt(result.getMsg());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 使用 long 接收返回值（如 handle），返回值为 0 视为失败。
     */
    public static BaseResult<Long, IBaseStatus> invokeJNISKFLong(
            Class<?> jniClass, String methodName, Object[] args, Class<?>[] paramClasses) {
        if (paramClasses == null) {
            paramClasses = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }
        final long start = System.currentTimeMillis();
        try {
            Method method = resolveMethod(jniClass, methodName, paramClasses);
            log.debug("============GUOSHI JNI-SKF {} ...==================", methodName);
            Object retObj = method.invoke(null, args);
            // Handle-style return: a non-Number or null return becomes 0 and is reported as a
            // failure with SKFStatus.SAR_FAIL and msg "0". Every other value, negative ones
            // included, is returned as the handle.
            long ret = retObj instanceof Number ? ((Number) retObj).longValue() : 0;
            addCall(methodName);
            if (ret == 0) {
                BaseResult<Long, IBaseStatus> error = BaseResult.error(SKFStatus.SAR_FAIL);
                error.setMsg("0");
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("Method:{} failed. ret:0", methodName);
                    logInvokeArgs(paramClasses, args);
                }
                return error;
            }
            log.debug("Method {} executed successfully. Result: {}", methodName, ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            logInvokeArgs(paramClasses, args);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI JNI-SKF {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * 调用返回 byte[] 的 SKF 方法，返回 null 视为失败。
     */
    public static BaseResult<byte[], IBaseStatus> invokeJNISKFBytes(
            Class<?> jniClass, String methodName, Object[] args, Class<?>[] paramClasses) {
        if (paramClasses == null) {
            paramClasses = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }
        final long start = System.currentTimeMillis();
        try {
            Method method = resolveMethod(jniClass, methodName, paramClasses);
            log.debug("============GUOSHI JNI-SKF {} ...==================", methodName);
            // Mirrors invokeJNIHAFSBytes: a non-array return throws on the cast and ends in the
            // catch, null is the only explicit failure, and the success log records the array
            // length, not its content.
            byte[] ret = (byte[]) method.invoke(null, args);
            addCall(methodName);
            if (ret == null) {
                BaseResult<byte[], IBaseStatus> error = BaseResult.error(BaseStatusImp.SERVER_ERROR);
                error.setMsg("null");
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("Method:{} failed. ret:null", methodName);
                    logInvokeArgs(paramClasses, args);
                }
                return error;
            }
            log.debug("Method {} executed successfully. bytes:{}", methodName, ret.length);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            logInvokeArgs(paramClasses, args);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI JNI-SKF {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * Shared lookup for the newer invokers. It tries an exact getMethod first, then the first
     * public method with the same name that isCompatible accepts; otherwise the original
     * NoSuchMethodException propagates to the caller's catch. Every invoker replaces null types
     * before calling, so the null guard matters only to other callers.
     */
    private static Method resolveMethod(Class<?> jniClass, String methodName, Class<?>[] paramClasses)
            throws NoSuchMethodException {
        if (paramClasses == null) {
            paramClasses = new Class<?>[0];
        }
        try {
            return jniClass.getMethod(methodName, paramClasses);
        } catch (NoSuchMethodException e) {
            Method[] methods = jniClass.getMethods();
            for (Method m : methods) {
                if (m.getName().equals(methodName) && isCompatible(m.getParameterTypes(), paramClasses)) {
                    return m;
                }
            }
            throw e;
        }
    }

    /**
     * Logs each argument at error level together with the type at the same index, and returns
     * silently when either array is null. It walks args, so paramClasses must be at least as long,
     * which holds when the types were inferred.
     */
    private static void logInvokeArgs(Class<?>[] paramClasses, Object[] args) {
        if (paramClasses == null || args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            log.error("Param type:{},  value:{} ", paramClasses[i], args[i]);
        }
    }

    /** 将调用结果转为错误码整型：成功为 0，否则为 msg 中的错误码，无法解析时为 -1。 */
    public static int rvFromResult(BaseResult<Integer, IBaseStatus> result) {
        // Same conversion as hafsRvFromResult. For SKF results msg holds the decimal code, so a
        // code-10 failure gives 10, not the hex "A" used for the status lookup.
        if (result.getResult()) {
            return 0;
        }
        try {
            return Integer.parseInt(result.getMsg());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 通过反射调用 SKF 接口实例方法并包装返回值
     *
     * @param instance       接口实例
     * @param methodName     方法名称
     * @param args           请求参数
     * @param parameterTypes 方法参数类型（可选）
     * @return 调用结果
     */
    public static BaseResult<Integer, IBaseStatus> invokeSKF(
            Object instance,
            String methodName,
            Object[] args,
            Class<?>[] parameterTypes
    ) {
        Method method = null;
        if (parameterTypes == null) {
            parameterTypes = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }

        final long start = System.currentTimeMillis();
        try {
            try {
                // Looks the method up on the runtime class of instance, not on a declared
                // interface. A null instance throws here, inside the try, and so becomes
                // SERVER_ERROR.
                method = instance.getClass().getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // 尝试兼容父子类等
                Method[] methods = instance.getClass().getMethods();
                for (Method m : methods) {
                    if (m.getName().equals(methodName) &&
                            isCompatible(m.getParameterTypes(), parameterTypes)) {
                        method = m;
                        break;
                    }
                }
                if (method == null) throw e;
            }
            log.debug("============GUOSHI SKF {} ...==================", methodName);
            // Same result rules as invokeJNISKF but invoked on instance: a nonzero code is looked
            // up by its uppercase hex text and kept in decimal form in msg.
            Integer ret = (Integer) method.invoke(instance, args);
            addCall(methodName);
            if (ret != 0) {
                String retHex = Integer.toHexString(ret).toUpperCase();
                IBaseStatus skfStatus = SKFStatus.getErrorInfo(retHex);
                //打印错误
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("Method:{}  failed. ret:{}, errorInfo: {}", methodName, ret, skfStatus);
                    for (int i = 0; i < (args == null ? 0 : args.length); i++) {
                        log.error("Param type:{},  value:{} ", parameterTypes[i], args[i]);
                    }
                }
                BaseResult<Integer, IBaseStatus> error = BaseResult.error(skfStatus);
                error.setMsg(String.valueOf(ret));
                return error;
            }
            log.debug("Method " + methodName + " executed successfully. Result: " + ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            for (int i = 0; i < (args == null ? 0 : args.length); i++) {
                log.error("Param type:{},  value:{} ", parameterTypes[i], args[i]);
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI SKF {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * 通过反射调用 HAFS 接口实例方法并包装返回值
     *
     * @param instance       接口实例
     * @param methodName     方法名称
     * @param args           请求参数
     * @param parameterTypes 方法参数类型（可选）
     * @return 调用结果
     */
    public static BaseResult<Long, IBaseStatus> invokeHAFS(
            Object instance,
            String methodName,
            Object[] args,
            Class<?>[] parameterTypes
    ) {
        Method method = null;
        if (parameterTypes == null) {
            parameterTypes = args == null ? new Class<?>[0]
                    : Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
        }

        final long start = System.currentTimeMillis();
        try {
            try {
                method = instance.getClass().getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // 尝试兼容父子类等
                Method[] methods = instance.getClass().getMethods();
                for (Method m : methods) {
                    if (m.getName().equals(methodName) &&
                            isCompatible(m.getParameterTypes(), parameterTypes)) {
                        method = m;
                        break;
                    }
                }
                if (method == null) throw e;
            }
            log.debug("============GUOSHI HAFS {} ...==================", methodName);

            // The binding is expected to return a JNA NativeLong; any other type fails the cast
            // and becomes SERVER_ERROR. A null return becomes -1 through toLong, is treated as an
            // error, and is looked up as "-1".
            NativeLong nativeLong = (NativeLong) method.invoke(instance, args);
            addCall(methodName);
            long ret = toLong(nativeLong);
            if (ret != 0) {
                IBaseStatus hafsStatus = HAFSStatus.getErrorInfo(String.valueOf(ret));
                //打印错误
                if (!SKIP_LOG_METHOD.contains(methodName)) {
                    log.error("HAFS_Method:{}  failed. ret:{}, errorInfo: {}", methodName, ret, hafsStatus);
                    for (int i = 0; i < (args == null ? 0 : args.length); i++) {
                        log.error("Param type:{},  value:{} ", parameterTypes[i], args[i]);
                    }
                }
                BaseResult<Long, IBaseStatus> error = BaseResult.error(hafsStatus);
                error.setMsg(String.valueOf(ret));
                return error;
            }
            log.debug("HAFS_Method " + methodName + " executed successfully. Result: " + ret);
            return BaseResult.okData(ret);
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            for (int i = 0; i < (args == null ? 0 : args.length); i++) {
                log.error("Param type:{},  value:{} ", parameterTypes[i], args[i]);
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            long costTime = System.currentTimeMillis() - start;
            log.debug("============GUOSHI HAFS {} cost:{}ms end.==================\r\n", methodName, costTime);
        }
    }

    /**
     * 将 {@link NativeLong} 转为 long，为 null 时返回 -1。
     */
    private static long toLong(NativeLong nl) {
        return nl == null ? -1L : nl.longValue();
    }

    /**
     * Accepts a candidate when the lengths match and each declared type is a supertype of the
     * given type, or is a primitive whose exact wrapper class is given. For example, declared
     * (int, Pointer) accepts given (Integer, a Pointer subclass), but declared long does not
     * accept Integer, because no widening is applied.
     */
    private static boolean isCompatible(Class<?>[] methodParams, Class<?>[] inputParams) {
        if (methodParams.length != inputParams.length) return false;
        for (int i = 0; i < methodParams.length; i++) {
            Class<?> mType = methodParams[i];
            Class<?> iType = inputParams[i];
            if (!mType.isAssignableFrom(iType)) {
                if (!((mType == boolean.class && iType == Boolean.class) ||
                        (mType == int.class && iType == Integer.class) ||
                        (mType == long.class && iType == Long.class) ||
                        (mType == byte.class && iType == Byte.class) ||
                        (mType == short.class && iType == Short.class) ||
                        (mType == char.class && iType == Character.class) ||
                        (mType == float.class && iType == Float.class) ||
                        (mType == double.class && iType == Double.class))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Per-method invocation counts keyed by method name, kept in first-call order because the
     * instance is a LinkedHashMap; the map is shared by every invoker in this class.
     */
    private static HashMap<String, Integer> callTimes = new LinkedHashMap<>();

    /**
     * A name starts at 1 on its first call and is incremented after that, so three calls to
     * SKF_EnumDev leave 3.
     */
    private static void addCall(String methodName) {
        Integer i = callTimes.get(methodName);
        if (i == null) {
            callTimes.put(methodName, 1);
        } else {
            callTimes.put(methodName, ++i);
        }
    }

    /**
     * Resets the counts for all methods; the next call of each method starts again at 1.
     */
    public static void clearCallTimes() {
        callTimes.clear();
    }

    /**
     * Returns the live map itself, so the caller sees later counts and clearCallTimes empties what
     * it holds.
     */
    public static HashMap<String, Integer> getCallTimes() {
        return callTimes;
    }

    /**
     * 将引用所指向的本地地址置为 0
     */
    public static void free(ByReference byReference) {
        // Does nothing for null. Otherwise it captures toString before the reset, so the first log
        // line shows the reference as it was. It then uses JNA's Pointer.nativeValue setter to set
        // the address held by the reference's Pointer object to 0.
        if (null != byReference) {
            String freeRef = byReference.toString();
            log.debug("free reset {} ...", freeRef);
            Pointer.nativeValue(byReference.getPointer(), 0);
            log.debug("free reset end {}", freeRef);
        }
    }

    /**
     * Returns the pointer value stored in the reference, or null when the reference itself is
     * null. The lock is the class object, so concurrent callers of this method are serialized.
     */
    public static synchronized Pointer getPointer(PointerByReference pointerByReference) {
        if (null != pointerByReference) {
            return pointerByReference.getValue();
        }
        return null;
    }

    /**
     * Sends SKF_ClearSecureState with the application handle read from happ, declared as Pointer
     * so that getMethod matches exactly even when the handle is null. The result is discarded, so
     * a failure shows only in the log.
     */
    public static void clearSecureState(WindowSKFApi ukey, PointerByReference happ) {
        Object[] args = {getPointer(happ)};
        Class<?>[] argsClasses = {Pointer.class};
        GuoShiProxyHandler.invokeSKF(ukey, "SKF_ClearSecureState", args, argsClasses);
    }

    /**
     * 将枚举字符串结果转换成数组列表
     *
     * @param data 字节码
     * @return list
     */
    public static List<String> parseEnumStr(byte[] data) {
        // Splits a NUL-separated list ending in an empty entry: bytes a b NUL c d NUL NUL give
        // ["ab", "cd"]. Each NUL closes the text since the previous cut, and the first zero-length
        // entry ends the scan early. Bytes after the last NUL are dropped, an array with no NUL
        // gives an empty list, and a null array throws.
        List<String> nameList = new ArrayList<>();
        int lastSaveIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\0') {
                int len = i - lastSaveIndex;
                if (len == 0) {
                    return nameList;
                }
                byte[] nameBytes = new byte[len];
                System.arraycopy(data, lastSaveIndex, nameBytes, 0, len);
                nameList.add(new String(nameBytes, StandardCharsets.UTF_8));
                lastSaveIndex = i + 1;
            }
        }
        return nameList;
    }

    /**
     * A null handler (a session key already closed) goes to the device as NULL, which refuses it.
     */
    public static BaseResult closeHandle(WindowSKFApi ukey, Pointer handler) {
        // Declaring the type as Pointer lets the exact SKF_CloseHandle signature be found even
        // when handler is null. Afterwards the Java Pointer's address is set to 0 whatever the
        // close result was, so later use of this same object no longer reaches the closed handle.
        Object[] args = {handler};
        Class<?>[] argsClasses = {Pointer.class};
        BaseResult<Integer, IBaseStatus> skfCloseHandle =
                GuoShiProxyHandler.invokeSKF(ukey, "SKF_CloseHandle", args, argsClasses);
        if (handler != null) {
            Pointer.nativeValue(handler, 0);
        }
        return skfCloseHandle;
    }

    /**
     * 将SKF自定义返回格式{@link BaseResult}, SKF errorcode({@link BaseStatusImp},{@link SKFStatus}) 整型返回包装结果
     *
     * @param ret 错误整型码
     * @return {@link BaseResult}
     */
    public static BaseResult warpResult(int ret) {
        // Applies invokeSKF's result mapping to a code already in hand: 0 gives okData(0), and any
        // other code gives the SKFStatus entry for its uppercase hex text with the decimal code in
        // msg, so 10 is looked up as "A" with msg "10".
        if (ret != 0) {
            String retHex = Integer.toHexString(ret).toUpperCase();
            IBaseStatus skfStatus = SKFStatus.getErrorInfo(retHex);
            BaseResult error = BaseResult.error(skfStatus);
            error.setMsg(String.valueOf(ret));
            return error;
        }
        return BaseResult.okData(ret);
    }

}
