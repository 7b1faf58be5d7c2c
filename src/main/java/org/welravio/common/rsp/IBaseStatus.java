/*
 * Interface for status codes. codeMap is an interface constant, so one map is shared by every
 * implementation. Being a ConcurrentHashMap, it lets enums register from their static initializers
 * on any thread.
 */
package org.welravio.common.rsp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status of a BaseResult. Every implementation is an enum, so statuses compare with ==; all of
 * them register their codes in the one shared codeMap, so codes are unique across enums.
 */
public interface IBaseStatus {

    /**
     * A later registration of the same code replaces the earlier one.
     */
    Map<String, IBaseStatus> codeMap = new ConcurrentHashMap<>();

    String getErrorType();

    String getErrorMessage();

    String getErrorCode();

    String getUserTip();
}
