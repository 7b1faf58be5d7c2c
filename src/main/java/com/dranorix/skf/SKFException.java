/*
 * Carries an SKF error code, the name of the failing call, a formatted message and a retry count,
 * and lists the known codes as constants. The package-private constructor turns a JNI-style
 * function name into the SKF call name, and the formatted message replaces the description text it
 * was given. NativeAPI.SKF_ImportSessionKey creates one with SAR_INVALIDPARAMERR, and the getters
 * only read fields set once in the constructor.
 */
package com.dranorix.skf;

/**
 * SKF异常类
 */
public class SKFException extends Exception {

    // 无错误
    public static final int SAR_OK = 0x00000000;

    // 通用错误
    public static final int SAR_FAIL = 0x0A000001;
    // 未知错误
    public static final int SAR_UNKNOWNERR = 0x0A000002;
    // 不支持的接口调用
    public static final int SAR_NOTSUPPORTYETERR = 0x0A000003;
    // 文件操作错误
    public static final int SAR_FILEERR = 0x0A000004;
    // 无效的句柄
    public static final int SAR_INVALIDHANDLEERR = 0x0A000005;
    // 无效的参数
    public static final int SAR_INVALIDPARAMERR = 0x0A000006;
    // 读文件错误
    public static final int SAR_READFILEERR = 0x0A000007;
    // 写文件错误
    public static final int SAR_WRITEFILEERR = 0x0A000008;
    // 名称长度错误
    public static final int SAR_NAMELENERR = 0x0A000009;
    // 密钥用途错误
    public static final int SAR_KEYUSAGEERR = 0x0A00000A;
    // 模的长度错误
    public static final int SAR_MODULUSLENERR = 0x0A00000B;
    // 没有初始化
    public static final int SAR_NOTINITIALIZEERR = 0x0A00000C;
    // 对象错误
    public static final int SAR_OBJERR = 0x0A00000D;
    // 内存错误
    public static final int SAR_MEMORYERR = 0x0A00000E;
    // 超时
    public static final int SAR_TIMEOUTERR = 0x0A00000F;
    // 输入数据长度错误
    public static final int SAR_INDATALENERR = 0x0A000010;
    // 输入数据错误
    public static final int SAR_INDATAERR = 0x0A000011;
    // 生成随机数错误
    public static final int SAR_GENRANDERR = 0x0A000012;
    // HASH对象错误
    public static final int SAR_HASHOBJERR = 0x0A000013;
    // HASH运算错误
    public static final int SAR_HASHERR = 0x0A000014;
    // 产生RSA密钥错误
    public static final int SAR_GENRSAKEYERR = 0x0A000015;
    // RSA模长错误
    public static final int SAR_RSAMODULUSLENERR = 0x0A000016;
    // CSP服务导入公钥错误
    public static final int SAR_CSPIMPRTPUBKEYERR = 0x0A000017;
    // RSA加密错误
    public static final int SAR_RSAENCERR = 0x0A000018;
    // RSA解密错误
    public static final int SAR_RSADECERR = 0x0A000019;
    // HASH值不相等
    public static final int SAR_HASHNOTEQUALERR = 0x0A00001A;
    // 密钥未发现
    public static final int SAR_KEYNOTFOUNTERR = 0x0A00001B;
    // 证书未发现
    public static final int SAR_CERTNOTFOUNTERR = 0x0A00001C;
    // 对象未导出
    public static final int SAR_NOTEXPORTERR = 0x0A00001D;
    // 解密时填充错误
    public static final int SAR_DECRYPTPADERR = 0x0A00001E;
    // MAC长度错误
    public static final int SAR_MACLENERR = 0x0A00001F;
    // 缓冲区不足
    public static final int SAR_BUFFER_TOO_SMALL = 0x0A000020;
    // 密钥类型错误
    public static final int SAR_KEYINFOTYPEERR = 0x0A000021;
    // 无事件错误
    public static final int SAR_NOT_EVENTERR = 0x0A000022;
    // 设备已移除
    public static final int SAR_DEVICE_REMOVED = 0x0A000023;
    // 校验密码错误
    public static final int SAR_PIN_INCORRECT = 0x0A000024;
    // 校验密码锁死
    public static final int SAR_PIN_LOCKED = 0x0A000025;
    // 校验密码无效
    public static final int SAR_PIN_INVALID = 0x0A000026;
    // 校验密码长度错误
    public static final int SAR_PIN_LEN_RANGE = 0x0A000027;
    // 用户已经登录
    public static final int SAR_USER_ALREADY_LOGGED_IN = 0x0A000028;
    // 用户PIN码没有初始化
    public static final int SAR_USER_PIN_NOT_INITIALIZED = 0x0A000029;
    // 用户类型无效
    public static final int SAR_USER_TYPE_INVALID = 0x0A00002A;
    // 应用名称无效
    public static final int SAR_APPLICATION_NAME_INVALID = 0x0A00002B;
    // 应用已经存在
    public static final int SAR_APPLICATION_EXISTS = 0x0A00002C;
    // 用户没有登录
    public static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D;
    // 应用不存在
    public static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;
    // 文件已经存在
    public static final int SAR_FILE_ALREADY_EXIST = 0x0A00002F;
    // 空间不足
    public static final int SAR_NO_ROOM = 0x0A000030;
    // 文件不存在
    public static final int SAR_FILE_NOT_EXIST = 0x0A000031;
    // 已经达到最大可管理容器
    public static final int SAR_REACH_MAX_CONTAINER_COUNT = 0x0A000032;

    /**
     * Kept as an int, though getErrorCode widens it to long; every listed code is positive, so the
     * widening never changes the value.
     */
    private int errorCode;
    /**
     * Holds the formatted message built in the constructor, not the description argument.
     */
    private String description;
    /**
     * Holds the derived "SKF_..." call name.
     */
    private String functioname;
    private int retry;

    /**
     * The description argument must contain a name with "SKF_1", the form JNI mangling gives an
     * underscore before a digit, or the substring start falls back to index 4. That means a
     * description shorter than four characters throws StringIndexOutOfBoundsException.
     */
    SKFException(int errorCode, String description, int line, int retry) {
        // Example: "SKF_1ImportSessionKey" has "SKF_1" at index 0, so the text from index 5 on,
        // "ImportSessionKey", is kept.
        String temp = description;
        // Example: "Java_com_dranorix_skf_NativeAPI_SKF_1VerifyPIN" keeps "VerifyPIN", which
        // gives the name SKF_VerifyPIN.
        temp = temp.substring(temp.indexOf("SKF_1") + 5);
        // Putting back "SKF_" turns the mangled "_1" form into the name of the Java method.
        functioname = "SKF_" + temp;
        // %x prints lowercase hex without leading zeros after the literal "0X", so
        // SAR_PIN_INCORRECT (0x0A000024) appears as "0Xa000024".
        this.description = String.format("%s Error 0X%x, line:%d!", functioname, errorCode, line);
        this.errorCode = errorCode;
        // Stored as given; SKF_ImportSessionKey passes 0.
        this.retry = retry;
    }

    /**
     * Compare the result with the SAR_ constants to tell error kinds apart.
     */
    public long getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the formatted text, for example "SKF_ImportSessionKey Error 0Xa000006, line:0!".
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns only the derived call name, without the code or line.
     */
    public String getFunctioname() {
        return functioname;
    }

    /**
     * Returns the retry count passed to the constructor unchanged.
     */
    public int getRetryCounts() {
        return retry;
    }

}
