/*
 * Defines the status codes a device call can report, each with a type, message, decimal code
 * string and user tip, exposed through IBaseStatus. A static block indexes every constant by its
 * code in codeMap so getErrorInfo can turn a reported code into a status, falling back to
 * BaseStatusImp.SERVER_ERROR for unknown codes. The create method lets fastjson rebuild a constant
 * from a JSON object by matching its errorCode field, and the JSONType annotation makes the enum
 * serialize as a bean through its getters rather than as a bare name.
 */
package org.welravio.hafs.ydx;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONType;

import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

/**
 * Writing the enum as a bean emits errorType, errorMessage, errorCode and userTip as properties,
 * and create reads the errorCode key back when deserializing.
 */
@JSONType(serializeEnumAsJavaBean = true)
public enum HAFSStatus implements IBaseStatus { 
   
	/**
	 * Arguments are, in order, errorType, errorMessage, errorCode and userTip; errorCode is the
	 * key used by both getErrorInfo and create.
	 */
	USBKEY_NOT_EXIST("A", "USBKEY_NOT_EXIST", "000","初始化失败, USBKEY不存在"),
	/**
	 * Codes are compared as text, so a code only matches an int reason when written exactly as
	 * that int prints, with no leading zeros or separators.
	 */
	HAFS_ERROR_BASE("C", "HAFS_ERROR_BASE", "251658240", "HAFS_ERROR_BASE"),
	HAFS_PARAM_ERROR("C", "HAFS_PARAM_ERROR", "251658241", "HAFS_PARAM_ERROR"),
	HAFS_UNKNOWN_ERROR("C", "HAFS_UNKNOWN_ERROR", "251658242", "HAFS_UNKNOWN_ERROR"),
	HAFS_NO_MEMORY_ERROR("C", "HAFS_NO_MEMORY_ERROR", "251658243", "HAFS_NO_MEMORY_ERROR"),
	HAFS_BUFFER_SMALL_ERROR("C", "HAFS_BUFFER_SMALL_ERROR", "251658244", "HAFS_BUFFER_SMALL_ERROR"),
	HAFS_DEV_OP_ERROR("C", "HAFS_DEV_OP_ERROR", "251658245", "HAFS_DEV_OP_ERROR"),
	HAFS_DEV_NOT_READY_ERROR("C", "HAFS_DEV_NOT_READY_ERROR", "251658246", "HAFS_DEV_NOT_READY_ERROR"),
	HAFS_DEV_HEADER_ERROR("C", "HAFS_DEV_HEADER_ERROR", "251658247", "HAFS_DEV_HEADER_ERROR"),
	HAFS_DEV_RUN_TIME_ERROR("C", "HAFS_DEV_RUN_TIME_ERROR", "251658248", "HAFS_DEV_RUN_TIME_ERROR"),
	HAFS_DATA_ERROR("C", "HAFS_DATA_ERROR", "251658249", "HAFS_DATA_ERROR"),
	HAFS_DATA_LEN_ERROR("C", "HAFS_DATA_LEN_ERROR", "251658250", "HAFS_DATA_LEN_ERROR"),
	HAFS_NOT_SUPPORT_FUN_ERROR("C", "HAFS_NOT_SUPPORT_FUN_ERROR", "251658251", "HAFS_NOT_SUPPORT_FUN_ERROR"),
	HAFS_DEV_STATE_ERROR("C", "HAFS_DEV_STATE_ERROR", "251658252", "HAFS_DEV_STATE_ERROR"),
	HAFS_DEV_WRITE_PROTECT_ERROR("C", "HAFS_DEV_WRITE_PROTECT_ERROR", "251658253", "HAFS_DEV_WRITE_PROTECT_ERROR"),
	HAFS_DEV_COMMUNICATION_BASE_ERROR("C", "HAFS_DEV_COMMUNICATION_BASE_ERROR", "267386880", "HAFS_DEV_COMMUNICATION_BASE_ERROR"),
	
	HAFS_ADDRR_NOT_ENOUGH_ERROR("C", "HAFS_ADDRR_NOT_ENOUGH_ERROR", "251658496", "HAFS_ADDRR_NOT_ENOUGH_ERROR"),
	HAFS_NOT_VERIFY_PIN_ERROR("C", "HAFS_NOT_VERIFY_PIN_ERROR", "251658497", "HAFS_NOT_VERIFY_PIN_ERROR"),
	HAFS_INCORRECT_PIN_ERROR("C", "HAFS_INCORRECT_PIN_ERROR", "251658498", "HAFS_INCORRECT_PIN_ERROR"),
	HAFS_FILE_NOT_FOUND_ERROR("C", "HAFS_FILE_NOT_FOUND_ERROR", "251658499", "HAFS_FILE_NOT_FOUND_ERROR"),
	HAFS_FILE_EXISTED_ERROR("C", "HAFS_FILE_EXISTED_ERROR", "251658500", "HAFS_FILE_EXISTED_ERROR"),
	HAFS_FILE_READ_ONLY_ERROR("C", "HAFS_FILE_READ_ONLY_ERROR", "251658501", "HAFS_FILE_READ_ONLY_ERROR"),
	HAFS_READ_FILE_ERROR("C", "HAFS_READ_FILE_ERROR", "251658502", "HAFS_READ_FILE_ERROR"),
	HAFS_WRITE_FILE_ERROR("C", "HAFS_WRITE_FILE_ERROR", "251658503", "HAFS_WRITE_FILE_ERROR"),
	HAFS_NO_FREE_SPACE_ERROR("C", "HAFS_NO_FREE_SPACE_ERROR", "251658504", "HAFS_NO_FREE_SPACE_ERROR"),
	HAFS_CANT_DELETE_ROOT_ERROR("C", "HAFS_CANT_DELETE_ROOT_ERROR", "251658505", "HAFS_CANT_DELETE_ROOT_ERROR"),
	HAFS_DIR_NOT_EMPTY_ERROR("C", "HAFS_DIR_NOT_EMPTY_ERROR", "251658506", "HAFS_DIR_NOT_EMPTY_ERROR"),
	HAFS_NO_MORE_ITEM("C", "HAFS_NO_MORE_ITEM", "251658507", "HAFS_NO_MORE_ITEM"),
	HAFS_FIND_HOST_FILE_ERROR("C", "HAFS_FIND_HOST_FILE_ERROR", "251658508", "HAFS_FIND_HOST_FILE_ERROR"),
	HAFS_HOST_FILE_TOO_LONG_ERROR("C", "HAFS_HOST_FILE_TOO_LONG_ERROR", "251658509", "HAFS_HOST_FILE_TOO_LONG_ERROR"),
	HAFS_CREATE_HOST_FILE_ERROR("C", "HAFS_CREATE_HOST_FILE_ERROR", "251658510", "HAFS_CREATE_HOST_FILE_ERROR"),
	HAFS_CREATE_HOST_DIR_ERROR("C", "HAFS_CREATE_HOST_DIR_ERROR", "251658511", "HAFS_CREATE_HOST_DIR_ERROR"),
	HAFS_READ_HOST_FILE_ERROR("C", "HAFS_READ_HOST_FILE_ERROR", "251658512", "HAFS_READ_HOST_FILE_ERROR"),
	HAFS_WRITE_HOST_FILE_ERROR("C", "HAFS_WRITE_HOST_FILE_ERROR", "251658513", "HAFS_WRITE_HOST_FILE_ERROR"),
	HAFS_FILE_NAME_TOO_LONG_ERROR("C", "HAFS_FILE_NAME_TOO_LONG_ERROR", "251658514", "HAFS_FILE_NAME_TOO_LONG_ERROR"),
	HAFS_FILE_END_ERROR("C", "HAFS_FILE_END_ERROR", "251658515", "HAFS_FILE_END_ERROR"),
	HAFS_HOST_FILE_EXISTED_ERROR("C", "HAFS_HOST_FILE_EXISTED_ERROR", "251658516", "HAFS_HOST_FILE_EXISTED_ERROR"),
	HAFS_PIN_LEN_ERROR("C", "HAFS_PIN_LEN_ERROR", "251658517", "HAFS_PIN_LEN_ERROR"),
	HAFS_PIN_UNLOCKED_ERROR("C", "HAFS_PIN_UNLOCKED_ERROR", "251658518", "HAFS_PIN_UNLOCKED_ERROR"),
	HAFS_ZMP_NOT_EXIST_ERROR("C", "HAFS_ZMP_NOT_EXIST_ERROR", "251658519", "HAFS_ZMP_NOT_EXIST_ERROR"),
	HAFS_NEED_FORMAT("C", "HAFS_NEED_INIT", "251658521", "隐藏区需要格式化"),


    ;

    private String errorType;
    private String errorMessage;
    private String errorCode;
    private String userTip;


    static {
        // Enum static initialisers run after every constant has been constructed, so values() is
        // complete here and each constant is registered under its errorCode.
        HAFSStatus[] values = HAFSStatus.values();
        for (HAFSStatus value : values) {
            codeMap.put(value.getErrorCode(), value);
        }
    }

    HAFSStatus(String errorType, String errorMessage, String errorCode, String userTip) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.userTip = userTip;
    }

    /**
     * One exact-string map lookup; an unmatched code returns SERVER_ERROR rather than null, so
     * callers such as BaseHAFSHandler can always build an error result from it.
     */
    public static IBaseStatus getErrorInfo(String errorCode) {
        IBaseStatus rspStatus = codeMap.get(errorCode);
        if (rspStatus == null) {
            return BaseStatusImp.SERVER_ERROR;
        }
        return rspStatus;
    }
    @Override
    public String getErrorType() {
        return errorType;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getUserTip() {
        return userTip;
    }

    @Override
    public String toString() {
        return "HAFSStatus{" +
                "errorType='" + errorType + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", userTip='" + userTip + '\'' +
                '}';
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * JSON errorCode; unlike getErrorInfo it returns null when nothing matches, including when the
     * field is absent and getString yields null.
     */
    @JSONCreator
    public static HAFSStatus create(JSONObject obj) {
        String errorCode = obj.getString("errorCode");
        for (HAFSStatus status : HAFSStatus.values()) {
            if (status.getErrorCode().equals(errorCode)) {
                return status;
            }
        }
        return null;
    }
}
