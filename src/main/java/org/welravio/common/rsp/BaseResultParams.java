/*
 * Builds a String-keyed map of error context for BaseResult.errorAddParam. build seeds a "method"
 * entry, of seeds any one key, and add chains more entries onto the same instance.
 */
package org.welravio.common.rsp;

import java.util.HashMap;

/**
 * 错误传参
 */
public class BaseResultParams extends HashMap<String, Object> {

    public static BaseResultParams build(String value) {
        BaseResultParams p = new BaseResultParams();
        p.put("method", value);
        return p;
    }

    public static BaseResultParams of(String k, Object v) {
        BaseResultParams p = new BaseResultParams();
        p.put(k, v);
        return p;
    }

    public BaseResultParams add(String k, Object v) {
        this.put(k, v);
        return this;
    }
}
