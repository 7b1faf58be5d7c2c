/*
 * Calls a named method on any object by reflection and turns the outcome into a BaseResult instead
 * of throwing. If the call fails with an SKFException, its numeric code becomes a hex key for
 * SKFStatus and the failure is logged with every argument. Other failures become SERVER_ERROR.
 * warpErrorReturn applies the same status mapping to a cause the caller has already caught.
 */
package org.welravio.skf.handle;

import com.dranorix.skf.SKFException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.skf.SKFStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNISKFHandler {
    static final Logger log = LoggerFactory.getLogger(JNISKFHandler.class);

    public static String CHART_SET = "UTF-8";

    /**
     * Method names listed here have their SKFException failures logged at debug level rather than
     * error level.
     */
    private static final List<String> muteMethodsLog = new ArrayList<>(Arrays.asList("SKF_GetFileInfo"));

    /**
     * 调用SKF方法，返回结果，打印错误日志，不抛出异常
     *
     * @param instance      接口实例
     * @param methodName    方法名
     * @param args          参数值
     * @param parameterTypes 参数类型
     * @return BaseResult<Object, IBaseStatus> 返回结果
     * @description   数组形式传参, 方法不存在或者可能为方法的重载,  需要显示定义参数类型
     */
    public static BaseResult invokeMethod(Object instance, String methodName, Object[] args, Class<?>[] parameterTypes) {
        Method method;
        // Without explicit types, each argument's runtime class is used. That means boxed classes
        // replace primitives, and a null element cannot be typed, so pass parameterTypes in those
        // cases. A null args array selects a method with no arguments.
        if (parameterTypes == null) {
            parameterTypes = args == null ? new Class[0] : Stream.of(args)
                    .map(Object::getClass)
                    .toArray(Class[]::new);
        }
        // getDeclaredMethod finds only methods declared on the instance's own runtime class, with
        // exactly these parameter types. Inherited methods and near matches, such as Integer for
        // int, are not found and end in the generic catch.
        try {
            // 获取方法
            method = instance.getClass().getDeclaredMethod(methodName, parameterTypes);
            log.debug("============JNI SKF {} ...==================", methodName);
            // Read before invoking so that a void method, whose invoke result is null, can be told
            // apart from a method that returned null.
            Class<?> returnType = method.getReturnType();

            // 设置访问权限
            method.setAccessible(true);
            // 调用方法
            Object ret = method.invoke(instance, args);
            // 打印结果
            log.debug("Method " + methodName + " executed successfully. Result: " + ret);

            // A void method gives a plain ok; any other result, including null, is wrapped as
            // data.
            if (returnType == void.class) {
                return BaseResult.ok();
            }
            return BaseResult.okData(ret);
        } catch (InvocationTargetException e) {
            // 获取实际抛出的异常
            Throwable cause = e.getCause();
            // Only an SKFException thrown by the target is mapped to a device status; any other
            // cause falls through to SERVER_ERROR below.
            if (cause instanceof SKFException) {
                SKFException skfException = (SKFException) cause;
                long reason = skfException.getErrorCode();
                // The code becomes uppercase hex with no padding, so a code of 255 gives FF, and
                // that string is the lookup key for SKFStatus.
                String retHex = Long.toHexString(reason).toUpperCase();
                IBaseStatus errorInfo = SKFStatus.getErrorInfo(retHex);

                // Names in muteMethodsLog, such as SKF_GetFileInfo, log the same details at debug
                // level instead of error level.
                if (!muteMethodsLog.contains(methodName)) { // 不包含 error 输出

                    log.error("Method:{}  failed. , errorInfo: {}", methodName, errorInfo);
                    // Each argument is logged beside the parameter type at the same index, so both
                    // arrays are expected to have the same length.
                    for (int i = 0; args != null && i < args.length; i++) {
                        log.error("Method type:{},  param:{} ", parameterTypes[i], args[i]);
                    }
                } else { // 包含 debug 输出
                    log.debug("Method:{}  failed. , errorInfo: {}", methodName, errorInfo);
                    for (int i = 0; args != null && i < args.length; i++) {
                        log.debug("Method type:{},  param:{} ", parameterTypes[i], args[i]);
                    }
                }

                BaseResult<Object, IBaseStatus> error = BaseResult.error(errorInfo);
                // The original SKFException is kept as the result's data so callers can read more
                // than the mapped status.
                error.setData(cause);
                return error;
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } catch (Exception e) {
            // Reached for reflection failures such as a missing method, illegal access or
            // mismatched arguments, and for any runtime exception raised inside the try.
            log.error("invoke error: {}, \n", methodName, e);
            for (int i = 0; args != null && i < args.length; i++) {
                log.error("Method type:{},  param:{} ", parameterTypes[i], args[i]);
            }
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // Runs on every path, including early returns, so each start marker is followed by an
            // end marker.
            log.debug("============JNI SKF {} end.==================\r\n", methodName);
        }
    }

    /**
     * 封装错误返回
     */
    public static BaseResult warpErrorReturn(Throwable cause, String methodName, Object[] args) {
        // The cause must be an SKFException or this cast throws ClassCastException, and args must
        // not be null because its length is read below.
        SKFException skfException = (SKFException) cause;
        long reason = skfException.getErrorCode();
        String retHex = Long.toHexString(reason).toUpperCase();
        IBaseStatus errorInfo = SKFStatus.getErrorInfo(retHex);
        // The summary is printed to standard output, while each argument goes to the error log.
        System.out.println(String.format("Method:%s  failed. , errorInfo: %s", methodName, errorInfo));

        for (int i = 0; i < args.length; i++) {
            log.error("Method param: " + args[i]);
        }

        return BaseResult.error(errorInfo);
    }

}
