/*
 * Runs a named method on a target object by reflection and turns the outcome into a BaseResult, so
 * callers get success or error values instead of exceptions. An HAFsException from the target is
 * mapped to an HAFSStatus through its numeric reason, both in invokeMethod and in warpErrorReturn
 * for causes caught elsewhere. Two static lists tune logging: muted method names and muted
 * readFile paths.
 */
package org.welravio.hafs.ydx;

import com.BelteRio.HAFsException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseHAFSHandler {
	static final Logger log = LoggerFactory.getLogger(BaseHAFSHandler.class);

	public static String CHART_SET = "UTF-8";
	
    /**
     * 失败时只以 debug 级别记录的方法
     */
    private final static List<String> muteMethodsLog = new ArrayList<>(Arrays.asList("HAFS_VerifyPIN"));
    /**
     * readFile 失败时不记录日志的路径
     */
    private final static List<String> muteReadFilePathLog = new ArrayList<>(Arrays.asList("\\need-review"));
    /**
     * 通过反射调用 instance 的指定方法。
     * parameterTypes 为 null 时按 args 的运行时类型推断。
     *
     * @return 成功时返回结果数据（void 方法无数据）；HAFsException 时返回对应错误码，其他异常返回 SERVER_ERROR
     */
    public static BaseResult invokeMethod(Object instance, String methodName, Object[] args, Class<?>[] parameterTypes) {
        Method method = null;
        
        // With no types given, each argument's runtime class is used, so getMethod looks for an
        // exact match on those classes; null args means a no-argument method.
        if (parameterTypes == null) {
        	if (args == null) {
                parameterTypes = new Class[0];
            } else {
            	parameterTypes = Stream.of(args).map(Object::getClass).toArray(Class<?>[]::new);
            }
        }
        
        try {
            method = instance.getClass().getMethod(methodName, parameterTypes);
            log.debug("============HAFS {} ...==================" , methodName);
        	Class<?> returnType = method.getReturnType();
        	
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException, hence
            // the unwrap below; lookup and access failures fall to the generic catch instead.
            Object ret = method.invoke(instance, args);
            log.debug("Method " + methodName + " executed successfully. Result: " + ret);
            // For void methods invoke returns null, so a plain ok result is returned instead of
            // okData carrying null.
            if (returnType == void.class) {
            	return BaseResult.ok();
            }
            
            return BaseResult.okData(ret);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof HAFsException) {
            	HAFsException haFsException = (HAFsException) cause;
                // The reason becomes its decimal string, e.g. 251658241 gives "251658241", which
                // resolves to HAFS_PARAM_ERROR; any unmatched reason yields SERVER_ERROR.
                int reason = haFsException.getReason(); 
                IBaseStatus errorInfo = HAFSStatus.getErrorInfo(reason + "");
                // For muted methods such as HAFS_VerifyPIN, the failure goes only to debug and
                // argument values are replaced by asterisks.
                if (!muteMethodsLog.contains(methodName)) {
                    log.error("Method:{}  failed. , errorInfo: {}", methodName, errorInfo);
                    
                    for (int i = 0; args != null && i < args.length; i++) {
                    	log.error("Method type:{},  param:{} ", parameterTypes[i], args[i]);
                    }
                } else {
                    log.debug("Method:{}  failed. , errorInfo: {}", methodName, errorInfo);
                    
                    for (int i = 0; args != null && i < args.length; i++) {
                    	log.debug("Method type:{},  param:{} ", parameterTypes[i], "******");
                    }
                }
                
                return BaseResult.error(errorInfo);
            }else {
            	// A non-HAFS exception from the target becomes SERVER_ERROR without any logging.
            	return BaseResult.error(BaseStatusImp.SERVER_ERROR);
            }
            
        } catch (Exception e) {
            log.error("invoke error: {}, \n", methodName, e);
            
            for (int i = 0; args != null && i < args.length; i++) {
            	log.error("Method type:{},  param:{} ", parameterTypes[i], muteMethodsLog.contains(methodName) ? "******" : args[i]);
            }
            
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }finally {
        	 log.debug("============HAFS {} end.==================\r\n", methodName); 
        }
    }

    /**
     * Expects cause to be an HAFsException and args to be non-null; for readFile, a first argument
     * whose string form is in the muted path list yields an error result with no log lines.
     */
    public static BaseResult warpErrorReturn(Throwable cause, final String methodName, Object[] args) {
    	HAFsException haFsException = (HAFsException) cause;
        int reason = haFsException.getReason(); 
        IBaseStatus errorInfo = HAFSStatus.getErrorInfo(reason + "");
    	 if ("readFile".equals(methodName) && ignorePath(args[0].toString())) {
    		 // 已知路径读取失败不记录日志
    	 }else {
    		 log.error(String.format("Method:%s  failed. , errorInfo: %s", methodName, errorInfo));
    		 for (int i = 0; i < args.length; i++) {
             	log.error("Method param: " + args[i]);	
             }  
    	 }

        return BaseResult.error(errorInfo);
    }
    
    private static boolean ignorePath(String path) {
        return muteReadFilePathLog.contains(path);
    }

}
