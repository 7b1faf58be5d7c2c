/*
 * Defines the two generic statuses, each carrying a type, a message, a code and a user tip in
 * Chinese. Its static block registers both codes in the shared IBaseStatus.codeMap when the enum
 * class initializes, so a lookup by code finds them only after BaseStatusImp has been loaded.
 */
package org.welravio.common.rsp.impl;

import org.welravio.common.rsp.IBaseStatus;

/**
 * Generic statuses: SERVER_ERROR for failures with no better status, PARAM_ERROR for bad input.
 */
public enum BaseStatusImp implements IBaseStatus {

    /**
     * The code, here A0001, is the key in codeMap; both constants share type A0.
     */
    SERVER_ERROR("A0", "SERVER_ERROR", "A0001", "服务异常"),
    PARAM_ERROR("A0", "PARAM_ERROR", "A0002", "参数错误");

    static {
        // Enum constants are built before other static code runs, so getErrorCode already returns
        // the final values here.
        for (BaseStatusImp value : BaseStatusImp.values()) {
            codeMap.put(value.getErrorCode(), value);
        }
    }

    BaseStatusImp(String errorType, String errorMessage, String errorCode, String userTip) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.userTip = userTip;
    }

    private final String errorType;
    private final String errorMessage;
    private final String errorCode;
    private final String userTip;

    @Override
    public String getErrorType() {
        return this.errorType;
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String getUserTip() {
        return this.userTip;
    }

    @Override
    public String toString() {
        // Prints all four fields, so logging a status shows its code and tip, not just the
        // constant name.
        return "BaseStatusImp{" +
                "errorType='" + errorType + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", userTip='" + userTip + '\'' +
                '}';
    }
}
