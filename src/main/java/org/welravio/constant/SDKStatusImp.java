/*
 * Defines the SDK's status codes as constants carrying a category (A1 UKey, A2 file, A3
 * decryption, signature and key parsing), a symbolic message, a code and a user-facing tip in
 * Chinese. Every code in the list is distinct. The static block indexes each constant by its code,
 * and getErrorInfo turns a code string back into a status, falling back to a generic server error.
 */
package org.welravio.constant;

import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

public enum SDKStatusImp implements IBaseStatus {

    /**
     * Each code is the category followed by a three-digit sequence; for example, A1011 is the
     * eleventh A1 entry. New codes must stay distinct because the static block indexes by code.
     */
    UKEY_TYPE_ERROR("A1", "UKEY_TYPE_ERROR", "A1001", "UKey未标识"),
    UKEY_NOT_INITIALIZED("A1", "UKEY_NOT_INITIALIZED", "A1002", "UKey未初始化使用者"),
    UKEY_NOT_FOUND("A1", "UKEY_NOT_FOUND", "A1003", "UKey未找到"),
    UKEY_PASSWORD_ERROR("A1", "UKEY_PASSWORD_ERROR", "A1004", "UKey密码错误"),
    UKEY_CHANGE_PASSWORD_FAILED("A1", "UKEY_CHANGE_PASSWORD_FAILED", "A1005", "UKey修改密码失败"),
    UKEY_NOT_LOGGED_IN("A1", "UKEY_NOT_LOGGED_IN", "A1006", "UKey未登录"),
    UKEY_UNLOCK_ERROR("A1", "UKEY_UNLOCK_ERROR", "A1007", "UKEY解锁失败, 红Key未初始化"),
    UKEY_RIGHT_ERROR("A1", "UKEY_RIGHT_ERROR", "A1008", "UKey权限错误"),
    UKEY_HAD_CLEAN("A1", "UKEY_HAD_CLEAN", "A1009", "UKey信息已清除"),
    UKEY_NOT_NEED_RECOVER("A1", "UKEY_NOT_NEED_RECOVER", "A1010", "UKey不需要恢复"),
    UKEY_NOT_USED("A1", "UKEY_NOT_USED", "A1011", "UKey未启用"),

    FILE_NOT_FOUND("A2", "FILE_NOT_FOUND", "A2001", "文件未找到"),
    FILE_NO_PERMISSION("A2", "FILE_NO_PERMISSION", "A2002", "无权限操作"),
    /**
     * errorMessage here is FILE_NO_INIT rather than the constant name. Code that matches on
     * getErrorMessage must use that string, while lookups by code are unaffected.
     */
    FILE_MK_NO_INIT("A2", "FILE_NO_INIT", "A2003", "未初始化密钥"),
    FILE_HAVE_EXIST("A2", "FILE_HAVE_EXIST", "A2004", "文件已存在"),
    FILE_DIR_NOT_FOUND("A2", "FILE_DIR_NOT_FOUND", "A2005", "文件夹未找到"),
    FILE_PATH_TOO_LONG("A2", "FILE_PATH_TOO_LONG", "A2006", "文件路径过长"),
    FILE_WRITE_ERROR("A2", "FILE_WRITE_ERROR", "A2007", "文件写入失败"),
    FILE_HAVE_GEN("A2", "FILE_HAVE_GEN", "A2008", "文件已创建"),
    FILE_DIR_HAVE_EXIST("A2", "FILE_DIR_HAVE_EXIST", "A2009", "文件夹已存在"),
    FILE_DIR_HAVE_GEN("A2", "FILE_DIR_HAVE_GEN", "A2010", "文件夹已创建"),
    LOCAL_FILE_DIR_NOT_FOUND("A2", "LOCAL_FILE_DIR_NOT_FOUND", "A2011", "本地文件夹未找到"),

    DECRYPTION_FAILED("A3", "DECRYPTION_FAILED", "A3001", "解密失败"),
    CERTIFICATE_CHAIN_VERIFICATION_FAILED("A3", "CERTIFICATE_CHAIN_VERIFICATION_FAILED", "A3002", "证书链验证失败"),
    SIGNATURE_VERIFICATION_FAILED("A3", "SIGNATURE_VERIFICATION_FAILED", "A3003", "验签失败"),
    KEY_CONTENT_PARSE_ERROR("A3", "KEY_CONTENT_PARSE_ERROR", "A3004", " 密钥文件解析失败"),
    /**
     * errorMessage here is P7_UKEY_PARSE_ERROR, not the constant name.
     */
    KEY_UKEY_PARSE_ERROR("A3", "P7_UKEY_PARSE_ERROR", "A3005", "错误的UKey对密钥文件进行解析"),
    KEY_UKEY_SIGNER_ERROR("A3", "KEY_UKEY_SIGNER_ERROR", "A3006", "签名组件初始化失败");

    static {
        // This block runs after every constant has been constructed, so values() is complete here.
        // Enum constructors cannot refer to static fields like codeMap themselves.
        for (SDKStatusImp value : values()) {
            codeMap.put(value.getErrorCode(), value);
        }
    }

    /**
     * For example, "A2006" returns FILE_PATH_TOO_LONG, while an unknown code such as "B1001" gets
     * BaseStatusImp.SERVER_ERROR instead of null.
     */
    public static IBaseStatus getErrorInfo(String errorCode) {
        IBaseStatus rspStatus = codeMap.get(errorCode);
        if (rspStatus == null) {
            return BaseStatusImp.SERVER_ERROR;
        }
        return rspStatus;
    }

    SDKStatusImp(String errorType, String errorMessage, String errorCode, String userTip) {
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
        return "SDKStatusImp{" +
                "errorType='" + errorType + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", userTip='" + userTip + '\'' +
                '}';
    }
}
