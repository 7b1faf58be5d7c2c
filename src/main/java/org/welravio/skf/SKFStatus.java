/*
 * Maps SKF return codes to status constants, each carrying a type, a message, the code and a user
 * tip in Chinese. The constants are built first, then the static block walks values() and files
 * every one in codeMap under its code string. getErrorInfo reads that table back. A lookup
 * succeeds only when the caller's code text matches the table's form exactly; any other text
 * yields the generic BaseStatusImp.SERVER_ERROR.
 */
package org.welravio.skf;

import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;

/**
 * The SKF (GM/T 0016) return codes. A code is the upper-case hex of the native value without
 * leading zeros, e.g. 0x0A000024 is "A000024".
 */
public enum SKFStatus implements IBaseStatus {

    /**
     * All entries share error type "B". Success is the single code "0", and device failures run in
     * hex from A000001 to A000032 without gaps.
     */
    SAR_OK("B", "SAR_OK", "0", "无错误"),
    SAR_FAIL("B", "SAR_FAIL", "A000001", "通用错误"),
    SAR_UNKNOWNERR("B", "SAR_UNKNOWNERR", "A000002", "未知错误"),
    SAR_NOTSUPPORTYETERR("B", "SAR_NOTSUPPORTYETERR", "A000003", "不支持的接口调用"),
    SAR_FILEERR("B", "SAR_FILEERR", "A000004", "文件操作错误"),
    SAR_INVALIDHANDLEERR("B", "SAR_INVALIDHANDLEERR", "A000005", "无效的句柄"),
    SAR_INVALIDPARAMERR("B", "SAR_INVALIDPARAMERR", "A000006", "无效的参数"),
    SAR_READFILEERR("B", "SAR_READFILEERR", "A000007", "读文件错误"),
    SAR_WRITEFILEERR("B", "SAR_WRITEFILEERR", "A000008", "写文件错误"),
    SAR_NAMELENERR("B", "SAR_NAMELENERR", "A000009", "名称长度错误"),
    SAR_KEYUSAGEERR("B", "SAR_KEYUSAGEERR", "A00000A", "密钥用途错误"),
    SAR_MODULUSLENERR("B", "SAR_MODULUSLENERR", "A00000B", "模的长度错误"),
    SAR_NOTINITIALIZEERR("B", "SAR_NOTINITIALIZEERR", "A00000C", "没有初始化"),
    SAR_OBJERR("B", "SAR_OBJERR", "A00000D", "对象错误"),
    SAR_MEMORYERR("B", "SAR_MEMORYERR", "A00000E", "内存错误"),
    SAR_TIMEOUTERR("B", "SAR_TIMEOUTERR", "A00000F", "超时"),
    SAR_INDATALENERR("B", "SAR_INDATALENERR", "A000010", "输入数据长度错误"),
    SAR_INDATAERR("B", "SAR_INDATAERR", "A000011", "输入数据错误"),
    SAR_GENRANDERR("B", "SAR_GENRANDERR", "A000012", "生成随机数错误"),
    SAR_HASHOBJERR("B", "SAR_HASHOBJERR", "A000013", "HASH对象错误"),
    SAR_HASHERR("B", "SAR_HASHERR", "A000014", "HASH运算错误"),
    SAR_GENRSAKEYERR("B", "SAR_GENRSAKEYERR", "A000015", "产生RSA密钥错误"),
    SAR_RSAMODULUSLENERR("B", "SAR_RSAMODULUSLENERR", "A000016", "RSA模长错误"),
    SAR_CSPIMPRTPUBKEYERR("B", "SAR_CSPIMPRTPUBKEYERR", "A000017", "CSP服务导入公钥错误"),
    SAR_RSAENCERR("B", "SAR_RSAENCERR", "A000018", "RSA加密错误"),
    SAR_RSADECERR("B", "SAR_RSADECERR", "A000019", "RSA解密错误"),
    SAR_HASHNOTEQUALERR("B", "SAR_HASHNOTEQUALERR", "A00001A", "HASH值不相等"),
    SAR_KEYNOTFOUNTERR("B", "SAR_KEYNOTFOUNTERR", "A00001B", "密钥未发现"),
    SAR_CERTNOTFOUNTERR("B", "SAR_CERTNOTFOUNTERR", "A00001C", "证书未发现"),
    SAR_NOTEXPORTERR("B", "SAR_NOTEXPORTERR", "A00001D", "对象未导出"),
    SAR_DECRYPTPADERR("B", "SAR_DECRYPTPADERR", "A00001E", "解密时填充错误"),
    SAR_MACLENERR("B", "SAR_MACLENERR", "A00001F", "MAC长度错误"),
    SAR_BUFFER_TOO_SMALL("B", "SAR_BUFFER_TOO_SMALL", "A000020", "缓冲区不足"),
    SAR_KEYINFOTYPEERR("B", "SAR_KEYINFOTYPEERR", "A000021", "密钥类型错误"),
    SAR_NOT_EVENTERR("B", "SAR_NOT_EVENTERR", "A000022", "无事件错误"),
    SAR_DEVICE_REMOVED("B", "SAR_DEVICE_REMOVED", "A000023", "设备已移除"),
    SAR_PIN_INCORRECT("B", "SAR_PIN_INCORRECT", "A000024", "校验密码错误"),
    SAR_PIN_LOCKED("B", "SAR_PIN_LOCKED", "A000025", "校验密码锁死"),
    SAR_PIN_INVALID("B", "SAR_PIN_INVALID", "A000026", "校验密码无效"),
    SAR_PIN_LEN_RANGE("B", "SAR_PIN_LEN_RANGE", "A000027", "校验密码长度错误"),
    SAR_USER_ALREADY_LOGGED_IN("B", "SAR_USER_ALREADY_LOGGED_IN", "A000028", "用户已经登录"),
    SAR_USER_PIN_NOT_INITIALIZED("B", "SAR_USER_PIN_NOT_INITIALIZED", "A000029", "用户PIN码没有初始化"),
    SAR_USER_TYPE_INVALID("B", "SAR_USER_TYPE_INVALID", "A00002A", "用户类型无效"),
    SAR_APPLICATION_NAME_INVALID("B", "SAR_APPLICATION_NAME_INVALID", "A00002B", "应用名称无效"),
    SAR_APPLICATION_EXISTS("B", "SAR_APPLICATION_EXISTS", "A00002C", "应用已经存在"),
    SAR_USER_NOT_LOGGED_IN("B", "SAR_USER_NOT_LOGGED_IN", "A00002D", "用户没有登录"),
    SAR_APPLICATION_NOT_EXISTS("B", "SAR_APPLICATION_NOT_EXISTS", "A00002E", "应用不存在"),
    SAR_FILE_ALREADY_EXIST("B", "SAR_FILE_ALREADY_EXIST", "A00002F", "文件已经存在"),
    SAR_NO_ROOM("B", "SAR_NO_ROOM", "A000030", "空间不足"),
    SAR_FILE_NOT_EXIST("B", "SAR_FILE_NOT_EXIST", "A000031", "文件不存在"),
    SAR_REACH_MAX_CONTAINER_COUNT("B", "SAR_REACH_MAX_CONTAINER_COUNT", "A000032", "已经达到最大可管理容器"),
    /**
     * Not device codes: set by the SDK itself, so their codes are outside the SAR range.
     */
    SAR_CONTAINER_NOT_FOUND("B", "SAR_CONTAINER_NOT_FOUND", "B0001", "容器不存在"),
    USBKEY_NOT_EXIST("B", "USBKEY_NOT_EXIST", "B0002", "USBKEY不存在");

    static {
        // values() is complete here because an enum's static initializer runs only after every
        // constant is created. Because put replaces an existing key, two constants sharing a code
        // would leave only the later one reachable; every code here differs.
        for (SKFStatus value : SKFStatus.values()) {
            codeMap.put(value.getErrorCode(), value);
        }
    }

    /**
     * Stores the four strings as given. The code's format is not checked, so the table holds
     * exactly this text.
     */
    SKFStatus(String errorType, String errorMessage, String errorCode, String userTip) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.userTip = userTip;
    }

    /**
     * errorMessage always equals the constant's own name, so getErrorMessage and name() return the
     * same text for every entry.
     */
    private final String errorType;
    private final String errorMessage;
    private final String errorCode;
    private final String userTip;

    /**
     * Never null: a code not in the table gives SERVER_ERROR.
     */
    public static IBaseStatus getErrorInfo(String errorCode) {
        // Example: "A000024" returns SAR_PIN_INCORRECT and "0" returns SAR_OK. "0A000024" (leading
        // zero kept) or "a000024" (lower case) match nothing and return SERVER_ERROR, the same as
        // a code the table lacks.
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
        // Prints all four fields, so it shows the code and the tip that name() alone would not.
        return "SKFStatus{" +
                "errorType='" + errorType + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", userTip='" + userTip + '\'' +
                '}';
    }
}
