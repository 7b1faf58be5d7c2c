/*
 * Hooks ValidationHandler runs before the target call and after a failed call that has no message.
 */
package org.welravio.common.validate;

import java.lang.reflect.Method;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

public interface CustomChecker {

    BaseResult<Boolean, IBaseStatus> customCheckPre(Method method, Object[] args);
    BaseResult<String, IBaseStatus> customCheckPost(Method method, Object[] args);
}
