/*
 * Converts objects to and from a tag-type-length-value byte layout driven by TVLTag annotations on
 * declared fields. serial walks the fields of obj's class, writes Integer, String and byte[]
 * values, and wraps the bytes in a BaseResult. deserialize maps tags to fields with buildFieldMap
 * and creates an instance through the public no-argument constructor. It then reads records until
 * fewer than 7 bytes remain. Only fields declared on the class itself are seen, not inherited
 * ones.
 */
package org.welravio.common.util.serial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each tagged field that is not null is written as a 2-byte tag, a 1-byte type, a 4-byte length
 * and the value bytes. Both DataOutputStream and ByteBuffer are big-endian, so the two methods
 * agree.
 */
public class SerialUtils {
    private static final Logger log = LoggerFactory.getLogger(SerialUtils.class);
    /**
     * Type codes written after each tag; deserialize switches on the same three values.
     */
    private static final byte TYPE_INT = 0x01;
    private static final byte TYPE_STR = 0x02;
    private static final byte TYPE_BYTES = 0x03;

    // 私有化构造器，防止外部实例化
    private SerialUtils() {

    }

    /**
     * A non-null tagged field of any other type stops the walk and returns a PARAM_ERROR result
     * instead of partial bytes; IO and reflection failures are rethrown unchecked.
     */
    public static BaseResult<byte[], IBaseStatus> serial(Object obj) {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream)) {
            Field[] declaredFields = obj.getClass().getDeclaredFields();
            for (Field declaredField : declaredFields) {
                TVLTag annotation = declaredField.getAnnotation(TVLTag.class);
                if (annotation != null) {
                    // Lets private tagged fields be read.
                    declaredField.setAccessible(true);
                    // 设置tag
                    short tagValue = annotation.value();
                    // 设置TYPE 、Length 、Value; a null field is left out, tag included
                    Object fieldValue = declaredField.get(obj);
                    if (fieldValue != null) {
                        dataOutputStream.writeShort(tagValue);
                        if (fieldValue instanceof Integer) {
                            Integer integer = (Integer) fieldValue;
                            dataOutputStream.writeByte(TYPE_INT);
                            // Integers always carry length 4; e.g. value 300 under tag 1 writes 00
                            // 01 | 01 | 00 00 00 04 | 00 00 01 2C.
                            dataOutputStream.writeInt(4);
                            dataOutputStream.writeInt(integer);
                        } else if (fieldValue instanceof String) {
                            // The length is the UTF-8 byte count, not the char count, so "é"
                            // writes length 2.
                            byte[] bytes = String.valueOf(fieldValue).getBytes(StandardCharsets.UTF_8);
                            dataOutputStream.writeByte(TYPE_STR);
                            dataOutputStream.writeInt(bytes.length);
                            dataOutputStream.write(bytes);
                        } else if(fieldValue instanceof byte[]){
                            byte[] byteField = (byte[]) fieldValue;
                            dataOutputStream.writeByte(TYPE_BYTES);
                            dataOutputStream.writeInt(byteField.length);
                            dataOutputStream.write(byteField);
                        } else {
                            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
                        }
                    }
                }
            }
            dataOutputStream.flush();
            return BaseResult.okData(byteArrayOutputStream.toByteArray());
        } catch (IOException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Records whose tag has no field, or whose type does not match the field's type, are consumed
     * and dropped. The integer case needs an int.class field, so Integer fields are not filled.
     * Fields with no record keep their constructor values.
     */
    public static <T> T deserialize(byte[] data, Class<T> clazz) throws Exception {
        Map<Short, Field> tag2field = buildFieldMap(clazz);
        ByteBuffer buf = ByteBuffer.wrap(data);
        Constructor<T> constructor = clazz.getConstructor();
        T obj = constructor.newInstance();

        // 7 = 2-byte tag + 1-byte type + 4-byte length; a shorter tail is ignored.
        while (buf.remaining() >= 7) {
            // T2+ T1+ L4
            Short tag = buf.getShort(); // tag
            byte type = buf.get();
            int len = buf.getInt();

            // Rejects negative lengths and lengths past the end, e.g. length 10 with 3 bytes left,
            // logging the whole input as hex before throwing.
            if (len < 0 || len > buf.remaining()) {
                String s = "长度字段不合法 TVLTag=" + tag + " data \n" + HexStringUtils.toHexString(data);
                log.error(s);
                throw new IOException(s);
            }

            Field f = tag2field.get(tag);
            switch (type) {
                case TYPE_INT:
                    // Reads exactly four bytes, matching the fixed length serial writes for
                    // integers.
                    int v = buf.getInt();
                    if (f != null && f.getType() == int.class) {
                        f.setAccessible(true);
                        f.setInt(obj, v);
                    }
                    break;
                case TYPE_STR:
                    byte[] bytes = new byte[len];
                    buf.get(bytes);
                    if (f != null && f.getType() == String.class) {
                        f.setAccessible(true);
                        f.set(obj, new String(bytes, StandardCharsets.UTF_8));
                    }
                    break;
                case TYPE_BYTES:
                    byte[] value = new byte[len];
                    buf.get(value);
                    if (f != null && f.getType() == byte[].class) {
                        f.setAccessible(true);
                        f.set(obj, value);
                    }
                    break;
                default:
                    // Skipping by the length keeps later records aligned.
                    buf.position(buf.position() + len); // 忽略未知类型
                    break;
            }
        }
        return obj;
    }


    /**
     * A tag declared on two fields keeps only the field put last, so just one of them is ever
     * filled.
     */
    private static Map<Short, Field> buildFieldMap(Class<?> c) {
        Map<Short, Field> map = new HashMap<>();
        for (Field f : c.getDeclaredFields()) {
            TVLTag ann = f.getAnnotation(TVLTag.class);
            if (ann != null) {
                map.put(ann.value(), f);
            }
        }
        return map;
    }
}
