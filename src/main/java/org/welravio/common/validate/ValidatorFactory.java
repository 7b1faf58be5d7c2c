package org.welravio.common.validate;

import java.lang.reflect.Proxy;

public class ValidatorFactory {
    /**
     * @param clazz        接口类
     * @param instance     实例化实现对象
     * @param customChecker 自定义方法前后拦截
     * @param <T>          实现通用方法
     * @return 返回代理
     */
    public static <T> T createValidator(Class<T> clazz, T instance, CustomChecker customChecker) {
        // clazz must be an interface that instance implements. Every call on the returned proxy
        // goes through ValidationHandler.
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(),
                new Class<?>[]{clazz},
                new ValidationHandler(instance, customChecker));
    }
}
