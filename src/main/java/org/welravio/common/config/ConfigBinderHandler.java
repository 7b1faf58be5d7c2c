/*
 * Builds configuration objects from properties files by reflection and writes them back. bind and
 * bindV2 gather keys into a Properties object and pass it to parsePropertiesToInstance, which
 * creates the type and fills each field marked CustomConfigValue; store reads those same fields
 * and saves them to an external file. In both directions a field's key is the annotation value, or
 * the field name when that value is empty, so a stored file can be bound again.
 */
package org.welravio.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Properties;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigBinderHandler {
    private static final Logger log = LoggerFactory.getLogger(ConfigBinderHandler.class);

    /**
     * 根据 properties 文件，实例化配置类型
     * @param clazz 配置类型
     * @param propertiesPath classPath 下的配置文件路径
     * @return 配置实例
     * @param <T> 配置类型
     */
    public static <T> BaseResult<T,IBaseStatus> bind(Class<T> clazz, String propertiesPath) {
        Properties properties = new Properties();

        // Class.getResourceAsStream resolves a path without a leading slash against the class's
        // package; a missing resource yields PARAM_ERROR, while a read failure is rethrown
        // unchecked.
        try (InputStream in = clazz.getResourceAsStream(propertiesPath)){
            // 从classPath 读取配置文件信息
            if (in == null){
                return BaseResult.error(BaseStatusImp.PARAM_ERROR);
            }
            properties.load(in);
        }catch (IOException e){
            throw new RuntimeException(e);
        }
        return parsePropertiesToInstance(clazz, properties);
    }

    /**
     * 支持双层配置合并的绑定方法
     * 1. 优先读取 Jar 包内部的 defaultPath 作为基准
     * 2. 如果外部存在 absolutePath 的文件，则覆盖内部配置
     * 3. 最终实例化配置对象
     */
    public static <T> BaseResult<T,IBaseStatus> bindV2(Class<T> clazz, String absolutePath, String defaultPath) {
        Properties properties = new Properties();

        // 1. 优先读取 Jar 包内部的默认配置作为兜底基准
        try (InputStream in = clazz.getResourceAsStream(defaultPath)){
            if (in != null) {
                properties.load(in);
                log.info("已加载内部配置文件: {}", defaultPath);
            } else {
                log.warn("Jar包内部默认配置文件未找到: {}", defaultPath);
            }
        } catch (IOException e){
            throw new RuntimeException("读取Jar包内默认配置失败: " + defaultPath, e);
        }

        // 2. 绝对路径读取并覆盖外部自定义配置
        File externalFile = new File(absolutePath);
        // A missing path or a directory skips the override, and binding goes on with the defaults
        // alone, which are empty if the jar resource was missing too.
        if (externalFile.exists() && externalFile.isFile()) {
            try (InputStream in = new FileInputStream(externalFile)){
                // 外部文件存在，两个文件进行合并，外部文件优先级大于内部文件
                properties.load(in);
                log.info("（覆盖）加载外部配置文件: {}", absolutePath);
            } catch (IOException e){
                throw new RuntimeException("读取外部配置文件失败: " + absolutePath, e);
            }
        }

        // 3. 实例化配置对象
        return parsePropertiesToInstance(clazz, properties);
    }

    /**
     * 将配置实例写入持久化文件
     * @param instance 配置实例
     * @param absolutePath 自定义配置文件绝对路径
     * @param defaultPath Jar 内默认配置路径
     */
    public static <T> BaseResult<Void,IBaseStatus> store(T instance, String absolutePath, String defaultPath) {
        Properties properties = new Properties();
        final File file = new File(absolutePath);
        // 优先读取已有的绝对路径配置
        if (file.exists() && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                log.warn("读取已有外部配置文件失败，将重新生成: {}", absolutePath, e);
            }
        } else if (defaultPath != null && !defaultPath.isEmpty()) {
            // 如果外部文件不存在，则从内部 jar 包中读取 defaultPath 配置为基准模板
            try (InputStream in = instance.getClass().getResourceAsStream(defaultPath)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                log.warn("读取 Jar 内默认模板配置失败: {}", defaultPath, e);
            }
        }

        // 将实例中带注解字段的最新运行时值写入 properties
        Class<?> clazz = instance.getClass();
        // getDeclaredFields covers only fields declared on the instance's own class, not inherited
        // ones.
        for (Field declaredField : clazz.getDeclaredFields()) {
            CustomConfigValue annotation = declaredField.getAnnotation(CustomConfigValue.class);
            if (annotation != null){
                String param = annotation.value();
                if (param == null || param.isEmpty()){
                    param = declaredField.getName();
                }

                try {
                    // 设置可访问权限
                    declaredField.setAccessible(true);
                    Object value = declaredField.get(instance);
                    // 只有非空值才写入 Properties 中，防止覆盖有效配置写入 null
                    if (value != null) {
                        properties.setProperty(param, value.toString());
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("读取实例字段失败: " + declaredField.getName(), e);
                }
            }
        }

        // 确保父目录存在
        File parentDir = file.getParentFile();
        // The mkdirs result is not checked; if the directory still cannot be created, the
        // FileOutputStream below throws and the error surfaces as a RuntimeException.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // 写入持久化绝对路径
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole file is rewritten from the Properties map, so comments and key order from
            // the previous file are not kept.
            properties.store(out, "Update UKey Config via SDK");
            log.info("外部配置文件更新/存储成功 -> {}", absolutePath);
            return BaseResult.ok();
        } catch (IOException e) {
            throw new RuntimeException("持久化配置文件到外部目录失败: " + absolutePath, e);
        }
    }

    /**
     * Needs a no-argument constructor, which may be private; a key absent from the properties
     * leaves the field at its constructed value, and every failure, including a bad number, is
     * rethrown unchecked, so no error result is ever returned.
     */
    private static <T> BaseResult<T,IBaseStatus> parsePropertiesToInstance(Class<T> clazz, Properties properties) {
        try {
            // 实例化配置类
            Constructor<T> declaredConstructor = clazz.getDeclaredConstructor();
            declaredConstructor.setAccessible(true);
            T instance = declaredConstructor.newInstance();

            Field[] declaredFields = clazz.getDeclaredFields();
            for (Field declaredField : declaredFields) {
                CustomConfigValue annotation = declaredField.getAnnotation(CustomConfigValue.class);
                if (annotation != null){
                    String param = annotation.value();

                    if (param == null || param.isEmpty()){
                        param = declaredField.getName();
                    }

                    // 特殊 属性 赋值
                    String value = properties.getProperty(param);
                    // Only int and boolean values are trimmed: " 30 " becomes 30, a boolean is
                    // true only for "true" in any case, and other field types get the raw string,
                    // which must be assignable to them.
                    if (value != null){
                        declaredField.setAccessible(true);
                        // 根据字段类型进行转换
                        if (declaredField.getType() == int.class || declaredField.getType() == Integer.class)
                            declaredField.set(instance, Integer.parseInt(value.trim()));
                        else if (declaredField.getType() == boolean.class || declaredField.getType() == Boolean.class)
                            declaredField.set(instance, Boolean.parseBoolean(value.trim()));
                        else
                            declaredField.set(instance, value);
                    }
                }
            }

            return BaseResult.okData(instance);
        } catch (Exception e){
            throw new RuntimeException("解析配置到实体类失败: " + clazz.getName(), e);
        }
    }

}
