/*
 * Converts objects to and from UTF-8 JSON through fastjson. The writers sort bean properties and
 * map keys, and the byte writer encodes the sorted string. The reader decodes the bytes, trims
 * them and parses them into the requested class, logging any exception and returning null.
 */
package org.welravio.hafs.ydx.subprocess;

import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UTF-8 JSON with sorted fields, so the same bean always gives the same bytes.
 */
public final class CusJsonUtil {
    private static final Logger log = LoggerFactory.getLogger(CusJsonUtil.class);

    private CusJsonUtil() {
    }

    /**
     * Null, empty or unparsable input gives null.
     */
    public static <T> T parseObjectFromByte(byte[] json, Class<T> clazz) {
        if (json == null || json.length == 0) {
            return null;
        }
        try {
            // trim removes leading and trailing characters up to the space character, NUL padding
            // included, so padded bytes still parse.
            return JSON.parseObject(new String(json, StandardCharsets.UTF_8).trim(), clazz);
        } catch (Exception e) {
            log.error("parse {} error", clazz.getSimpleName(), e);
            return null;
        }
    }

    public static String toJSONStringBySortFile(Object o) {
        // SortField orders bean properties and MapSortField orders map entries by key, so maps
        // nested in a bean also come out in a fixed order.
        return JSON.toJSONString(o, SerializerFeature.SortField, SerializerFeature.MapSortField);
    }

    public static byte[] toJSONByteBySortFile(Object o) {
        return toJSONStringBySortFile(o).getBytes(StandardCharsets.UTF_8);
    }
}
