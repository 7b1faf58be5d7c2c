/*
 * Proxy invocation handler that validates annotated arguments with checkParam and runs
 * checker.customCheckPre. It then invokes target under a lock, and on a failed result with no
 * message asks checker.customCheckPost for one. Each failing step returns its own BaseResult
 * instead of throwing, so proxied methods are expected to return BaseResult. The lock belongs to
 * the handler, so calls through one proxy run the target one at a time.
 */
package org.welravio.common.validate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.validate.annotation.CustomBeanPattern;
import org.welravio.common.validate.annotation.CustomPattern;
import org.welravio.common.validate.annotation.ParamNotNull;

/**
 * 参数校验代理：校验参数注解，执行前后调用自定义拦截
 */
public class ValidationHandler implements InvocationHandler {
    private final Object target;
    private final CustomChecker checker;

    public ValidationHandler(Object target, CustomChecker checker) {
        this.target = target;
        this.checker = checker;
    }

    /**
     * Held only around the target call and the post-check, not around validation.
     */
    ReentrantLock reentrantLock = new ReentrantLock();

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            for (Annotation annotation : parameters[i].getAnnotations()) {
                // 参数校验
                BaseResult<Object, BaseStatusImp> checkRsp = checkParam(annotation, args[i]);
                if (!checkRsp.getResult()) {
                    return checkRsp;
                }
            }
        }

        BaseResult<Boolean, IBaseStatus> checkPreResult = checker.customCheckPre(method, args);
        if (!checkPreResult.getResult()) {
            return checkPreResult;
        }

        // 加锁执行目标方法
        reentrantLock.lock();
        try {
            BaseResult result;
            try {
                // The return value is cast to BaseResult, so a target method returning another
                // type fails here.
                result = (BaseResult) method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // the target's own exception, not the reflection wrapper
                throw e.getTargetException();
            }
            // Result = true 直接返回
            if (result.getResult()) {
                return result;
            }
            String msg = result.getMsg();
            //存在自定义提示信息
            if (msg != null) {
                // A message set by the target takes priority over customCheckPost.
                return result;
            }
            BaseResult<String, IBaseStatus> checkPostResult = checker.customCheckPost(method, args);
            if (!checkPostResult.getResult()) {
                return checkPostResult;
            }
            // When the post-check passes, its data string becomes the message on the original
            // failed result.
            result.setMsg(checkPostResult.getData());
            return result;
        } finally {
            // The finally block releases the lock even when the target throws.
            reentrantLock.unlock();
        }
    }

    /**
     * Returns an ok result when the annotation is none of the three kinds or the value passes. ""
     * counts as missing for ParamNotNull, and CustomPattern ignores non-String values.
     */
    private BaseResult<Object, BaseStatusImp> checkParam(Annotation annotation, Object arg) throws IllegalAccessException {
        if (annotation instanceof ParamNotNull) {
            if (arg == null || "".equals(arg)) {
                BaseResult<Object, BaseStatusImp> errorRsp = BaseResult.error(BaseStatusImp.PARAM_ERROR);
                errorRsp.setMsg(((ParamNotNull) annotation).message());
                return errorRsp;
            }
        } else if (annotation instanceof CustomPattern) {
            if (arg instanceof String) {
                String value = (String) arg;
                String regex = ((CustomPattern) annotation).regex();
                // Pattern.matches needs the whole string to match, so regex "\\d+" rejects "12a".
                if (!Pattern.matches(regex, value)) {
                    BaseResult<Object, BaseStatusImp> error = BaseResult.error(BaseStatusImp.PARAM_ERROR);
                    error.setMsg(((CustomPattern) annotation).message());
                    return error;
                }
            }
        } else if (annotation instanceof CustomBeanPattern) {
            // Goes one level into the bean: each declared field is read as a String and checked
            // against that field's own annotations.
            Field[] fields = arg.getClass().getDeclaredFields();
            for (Field field : fields) {
                Annotation[] annotations = field.getAnnotations();
                field.setAccessible(true);
                String value = (String) field.get(arg);

                for (Annotation fieldAnnotation : annotations) {
                    BaseResult<Object, BaseStatusImp> fieldCheck = checkParam(fieldAnnotation, value);
                    if (!fieldCheck.getResult()) {
                        return fieldCheck;
                    }
                }
            }
        }
        return BaseResult.ok();
    }
}
