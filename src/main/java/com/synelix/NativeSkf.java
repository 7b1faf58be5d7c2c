package com.synelix;

/**
 * Ukey Java调用本地JNI库的文件
 */
public class NativeSkf {
	// SKF 错误码
    public static final int SAR_OK     = 0x00000000;
    /**
     * SAR_OK is 0, so a nonzero status result is a failure. These are the codes callers test for
     * by name.
     */
    public static final int SAR_FAIL   = 0x0A000001;
    public static final int SAR_NOTSUPPORTYETERR 	= 0X0A000003;
    public static final int SAR_INVALIDHANDLEERR 	= 0x0A000005;
    public static final int SAR_INVALIDPARAMERR  	= 0X0A000006;
    public static final int SAR_PIN_INCORRECT 		= 0X0A000024;
    public static final int SAR_PIN_LOCKED 			= 0X0A000025;
    
    // PIN 类型
    public static final int ADMIN_TYPE = 0;
    /**
     * Values for the pinType parameter of skfVerifyPIN, skfChangePIN and skfGetPINInfo.
     */
    public static final int USER_TYPE  = 1;

    // SKF 算法标识
    public static final int SGD_SM2_1  = 0x00020100;
    /**
     * Values for the ulAlgId and ulAlgID parameters. The SM2 values identify ECC algorithms,
     * SGD_SM3 the hash, and the SMS4 values the symmetric cipher for skfSetSymmKey and the
     * encrypt, decrypt and MAC init calls. ECB mode uses no IV, while CBC needs the iv given at
     * init.
     */
    public static final int SGD_SM2_3  = 0x00020400;
    public static final int SGD_SM3    = 0x00000001;
    public static final int SGD_SMS4_ECB = 0x00000401;
    public static final int SGD_SMS4_CBC = 0x00000402;
    
    // 安全状态
    public static final int SECURE_ANYONE_ACCOUNT = 0XFF;
    /**
     * Access-right values, matching the rights parameters of skfCreateApplication and
     * skfCreateFile.
     */
    public static final int SECURE_USER_ACCOUNT   = 0X10;
    
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 通用资源管理接口

	/**
	 * 获取本地库版本信息
	 * @return
	 */
    public static native String getJniVersion();

	/**
	 * 启用/关闭 SKF调试Log
	 * @param logPath 日志文件路径。null关闭日志，否者启用日志。
	 */
    public static native void setLogFile(String logPath);

	/**
	 * 关闭 SKF调试Log
	 */
    public static native void closeLogFile();

	/**
	 * 使用文件描述符连接设备
	 * @param iFd
	 * @param iVid
	 * @param iPid
	 * @param iTimeoutMs
	 * @return JNI句柄
	 */
    public static native long connectDeviceWithFd(int iFd, int iVid, int iPid, int iTimeoutMs);

	/**
	 * 功能：关闭当前的设备连接
	 * 
	 * @param hDev JNI句柄
	 * 
	 * @return 状态码
	 */
    public static native int disconnectDevice(long hDev);
    
    /**
     * 功能：等待USB设备的插拔事件。此函数本身不带超时机制，建议应用程序循环调用此函数。
     * 
     * @param devName    USB设备名称。当事件为DEV_ARRIVAL时，该参数表示插入的设备名称；当事件为DEV_REMOVAL时，该参数表示拔出的设备名称
     * 
     * @param nameLen  设备名称的长度
     * 
     * @param event   DEV_ARRIVAL（1）表示该USB设备已经插入，DEV_REMOVAL （2）表示该USB设备已经拔出。
     * 
     * @return 状态码
     */   
    public static native int skfWaitForDevEvent (byte[] devName, int[] nameLen, int[] event);
    
    /**
     * 功能：取消等待设备的插拔事件。
     * 
     * @return 状态码
     */
    public static native int skfCancelWaitForDevEvent();
    
    
    /**
     * 功能：获取指定设备的当前状态（插入、拔出）。
     * 
     * @param devName  USB设备名称。
     * 
     * @param state 返回设备状态，值为DEV_ABSENT或DEV_PRESENT，分别表示设备被插拔或者未改变。
     * 
     * @return 状态码
     */
    public static native int skfGetDevState (String devName, int[] state);
    
    /**
     * 功能：更改指定设备的标签/别名。
     * 
     * @param hDev  设备句柄。
     * 
     * @param label  设备名称/标签。
     * 
     * @return 状态码
     */
    public static native int skfSetLabel (long hDev, String label);
    
    /**
     * 功能：锁定指定设备。以获得对设备的独占访问权。
     * 
     * @param hDev  设备句柄。
     * 
     * @param timeout  超时时间，单位为毫秒。
     * 
     * @return 状态码
     */
    public static native int skfLockDev (long hDev, int timeout);
    
    /**
     * 功能：解锁指定设备，以释放在SKF_LockDev中获得的独占权。
     * 
     * @param hDev  设备句柄。
     * 
     * @return 状态码
     */
    public static native int skfUnlockDev (long hDev);
    
    /**
     * 功能：将APDU指令传给设备，并返回设备的响应。
     * 
     * @param hDev    设备句柄。
     * 
     * @param command 将要传给USB Key设备执行的APDU指令。
     * 
     * @return 设备返回的响应。
     */
    public static native byte[] skfTransmit (long hDev, byte[] command);
    
    /**
     * 功能：改变设备认证密钥。
     * 
     * @param hDev         设备句柄。
     * @param newAuthKey 新的设备认证密钥。
     * 
     * @return 状态码
     */
    public static native int skfChangeDevAuthKey (long hDev, byte[] newAuthKey);
    
    
    ///////////////////////////////////////////////////////////////////////////
   //设备管理接口

    /**
     * 功能：获取当前系统中的指定类型设备列表。
     * @param present 设备是否就绪。
     * @param devNames 获取到的设备列表。列表中的字符串为设备名称。
     * @param devNameLen 获取到的设备列表的大小，单位为字符串个数。
     * @return 状态码
     */
    public static native int skfEnumDev(boolean present, byte[] devNames, int[] devNameLen);
    
    /**
     * 功能：连接指定名称的设备。
     * @param devName
     * @return handle  返回的设备句柄：在正确调用后返回有效的设备连接句柄。否则，返回值为定义为0的无效句柄。
     */
    public static native long skfConnectDev(String devName);
    
    /**
     * 功能：关闭当前的设备连接。
     * @param handle
     * @return 状态码
     */
    public static native int skfDisConnectDev(long handle);
    
    /**
     * 功能：从设备中获得设备硬件信息和设备配置信息。
     * @param handle
     * @return
     */
    public static native byte[] skfGetDevInfo(long handle);
    
    /**
     * 功能：产生指定长度的随机数。
     * @param handle
     * @param randomLen
     * @return
     */
    public static native byte[] skfGenRandom(long handle, int randomLen);
    
    /**
     * 设备认证
     * @param handle
     * @param authData
     * @return
     */
    public static native int skfDevAuth(long handle, byte[] authData);
    
    ///////////////////////////////////////////////////
    // 应用管理
    
    /**
     * 功能：创建一个新的应用
     * @param handle  设备句柄。
     * @param appName   新建应用的名称。
     * @param adminPin   管理员PIN。
     * @param adminPinLen   管理员PIN的长度。
     * @param userPin   用户PIN。
     * @param userPinLen  用户PIN的长度。
     * @param createFileRights  应用目录下创建文件的权限。
     * @return
     */
	public static native long skfCreateApplication(long handle, String appName, String adminPin, int adminPinLen, String userPin, int userPinLen, int createFileRights);
	
	/**
	 * 功能：打开指定的应用
	 * @param handle
	 * @param appName
	 * @return
	 */
    public static native long skfOpenApplication(long handle, String appName);
    
    /**
     * 功能：关闭应用程序句柄
     * @param handle
     */
    public static native int skfCloseApplication(long handle);
    
    /**
     * 功能：删除指定的应用。
     * @param handle 设备句柄。
     * @param appName 应用名称。
     */
    public static native int skfDeleteApplication(long handle, String appName);
    
    /**
     * 功能：枚举一个设备中存在的所有应用。
     * @param handle
     * @param appName
     * @param appNameLen
     */
    public static native int skfEnumApplication(long handle, byte[] appName, int[] appNameLen);
    
    
    ///////////////////////////////////////////////////
    //权限管理
    
    /**
     * 功能：校验PIN。
     * @param handle    应用句柄。
     * @param pinType   PIN类型有两种，分别为ADMIN_TYPE和USER_TYPE，如果输入的为其他值，将返回错误。
     * @param pin   PIN值。
     * @param pinRetryCount  返回重试次数。
     * @return
     */
    public static native int skfVerifyPIN(long handle, int pinType, String pin, int[] pinRetryCount);
    
    /**
     * 功能：更改USB Key设备应用的PIN。
     * @param appHandle  应用句柄。
     * @param pinType    PIN类型有两种，分别为ADMIN_TYPE和USER_TYPE。
     * @param oldPin   旧的PIN值。
     * @param newPin   新PIN值。
     * @param retryCount   重试次数。
     * @return
     */
    public static native int skfChangePIN(long appHandle, int pinType, String oldPin, String newPin, int[] retryCount);
    
    /**
     * 功能：获取USB Key设备应用中PIN的信息。
     * @param appHandle 应用句柄。
     * @param pinType PIN类型有两种，分别为ADMIN_TYPE和USER_TYPE，如果输入的为其他值，将返回错误。
     * @param remainRetryCount 成功为剩余重试次数；不成功为最大重试次数。
     * @param defaultPin 是否为默认PIN：1 是，0 否。
     * @param pinInfo PIN信息，是或运算（“|”）后的值，具体的功能标志如下：<br>
     *     0x00000001     设定了最大重试次数<br> 
     *     0x00000002     设定了剩余重试次数<br> 
     *     0x00000004   用户缺省PIN(1表示使用了缺省值，0表示没有使用缺省值)<br> 
     *     0x00000008   是否存在PIN(1表示存在PIN，0表示不存在PIN)<br> 
     *     0x00000010   PIN状态(1表示已解锁，0表示未解锁)<br> 
     *     0x00000100   type为ADMIN_TYPE表示Admin PIN type类型，为USER_TYPE表示User PIN type 类型。<br> 
     * @return 状态码
     */
    public static native int skfGetPINInfo(long appHandle, int pinType, int[] remainRetryCount, int[] defaultPin, int[] pinInfo);
    
    /**
     * 功能：此接口对指定类型的PIN进行解锁操作，并创建一个新的用户PIN。
     * @param appHandle  应用句柄
     * @param adminPin  管理员PIN。
     * @param newPin   用户的新PIN值。
     * @param retryCount  重试次数。
     * @return
     */
    public static native int skfUnblockPIN(long appHandle, String adminPin, String newPin, int[] retryCount);
    
    /**
     * 功能：此接口清空应用的安全状态。安全状态指的是用户对设备中特定应用的一种访问许可状态，可以进一步理解为某一用户在标识有效期内对该应用程序执行一些操作的访问权限。
     * @param appHandle
     */
    public static native int skfClearSecureState(long appHandle);
    
    
    ///////////////////////////////////////////////////
    //容器管理
    
    /**
     * 功能：创建一个指定应用内的容器，并返回容器句柄。
     * @param appHandle   应用句柄。
     * @param containerName   指定的容器名称。
     * @return 容器句柄
     */
    public static native long skfCreateContainer(long appHandle, String containerName);
    
    /**
     * 功能：打开一个指定应用内的容器，并返回容器句柄。
     * @param appHandle   应用句柄。
     * @param containerName   指定的容器名称。
     * @return 容器句柄
     */
    public static native long skfOpenContainer(long appHandle, String containerName);
    
    /**
     * 关闭容器句柄
     * @param containerHandle
     * @return
     */
    public static native int skfCloseContainer(long containerHandle);
    
    /**
     * 功能：删除指定应用下的容器，并释放容器相关的资源。
     * @param appHandle   应用句柄。
     * @param containerName   容器名称。
     */
    public static native int skfDeleteContainer(long appHandle, String containerName);
    
    /**
     * 功能：枚举当前应用目录下的所有容器。
     * @param appHandle   应用句柄。
     * @param containerName   返回获取到的容器列表。
     * @param containerNameLen    返回获取到的容器列表的大小，单位为字节个数。
     */
    public static native int skfEnumContainer(long appHandle, byte[] containerName, int[] containerNameLen);
    
    
    /**
     * 功能：获取指定容器的类型。
     * @param containerHandle   容器句柄。
     * @param containerType   值为以下可选类型：0：未定（此类型容器能包含RSA和ECC类型证书）1：存储RSA证书2：存储ECC证书
     */
    public static native int skfGetContainerType(long containerHandle, int[] containerType);
    
    
    /**
     * 功能：向指定的容器内导入数字证书。
     * @param containerHandle   容器句柄。
     * @param signProperty   TURE：签名属性；FALSE：加密属性。
     * @param certData   要导入的证书的数据缓冲区。
     */
    public static native int skfImportCertificate(long containerHandle,  boolean signProperty, byte[] certData);
    
    /**
     * 功能：导出容器内的数字证书。
     * @param containerHandle   容器句柄。
     * @param signProperty   TURE：签名属性；FALSE：加密属性。
     * @return 导出的证书数据。
     */
    public static native byte[] skfExportCertificate(long containerHandle, boolean signProperty);

    
    ////////////////////////////////////////////////////////////////////
    //ECC密码服务

	public static native byte[] skfGenECCKeyPair(long handle, int ulAlgId);
	
	public static native byte[] skfECCSignData(long handle, byte[] pbData);
	
	/**
	 * Unlike the Ext variants, this takes a device handle plus a public key blob passed in from
	 * the host.
	 */
	public static native int skfECCVerify(long hDev, byte[] pucPublicKey, byte[] pucData, byte[] pucSignature);

	public static native byte[] skfExportPublicKey(long handle, boolean bSignFlag);
	
	/**
	 * Returns the wrapped session key. The session key handle itself comes back through
	 * phSessionKey and is a second result for the caller to keep and close.
	 */
	public static native byte[] skfECCExportSessionKey(long handle, int ulAlgId, byte[] pPubKey, long[] phSessionKey);
	
	/**
	 * The Ext calls take key blobs supplied by the host instead of keys held behind the handle.
	 */
	public static native byte[] skfExtECCEncrypt(long handle, byte[] pECCPubKeyBlob, byte[] pbPlainText);
	
	public static native byte[] skfExtECCDecrypt(long handle, byte[] pECCPriKeyBlob, byte[] pbPlainText);
	
	public static native byte[] skfExtECCSign(long handle, byte[] pECCPriKeyBlob, byte[] pbData);
	
	public static native int skfExtECCVerify(long handle, byte[] pECCPubKeyBlob, byte[] pbData, byte[] pbSignature);
	
	/**
	 * 导入ECC密钥对
	 * @param containerHandle
	 * @param keyPair
	 * @return
	 */
	public static native int skfImportECCKeyPair(long containerHandle, byte[] keyPair);
	
	/**
	 * 生成会话密钥ECC算法协商句柄
	 * @param containerHandle
	 * @param algID
	 * @param sponsorID
	 * @param pTempECCPubKeyBlob
	 * @return 调用失败返回 NULL 句柄
	 */
	public static native long skfGenerateAgreementDataWithECC(long containerHandle, int algID, byte[] sponsorID, byte[] pTempECCPubKeyBlob);
	
	/**
	 * 生成会话密钥ECC算法协商密钥数据
	 * @param containerHandle
	 * @param algID
	 * @param sponsorID
	 * @param pTempECCPubKeyBlob
	 * @param response_id
	 * @param pSponsorTempECCPubKeyBlob
	 * @param sponsor_id
	 * @return 调用失败返回 NULL 句柄
	 */
	public static native long skfGenerateAgreementDataAndKeyWithECC(long containerHandle, int algID, byte[] sponsorID, byte[] pTempECCPubKeyBlob,
			byte[] response_id, byte[] pSponsorTempECCPubKeyBlob, byte[] sponsor_id);
	
	/**
	 * 生成会话密钥ECC算法密钥协商
	 * @param containerHandle
	 * @param response_id
	 * @param response_temp_key_blob
	 * @param response_Id
	 * @return
	 */
	public static native long skfGenerateKeyWithECC(long containerHandle, byte[] response_id, byte[] response_temp_key_blob, byte[] response_Id);
	
	/**
	 * 导入密钥到密码设备
	 * @param containerHandle 密码设备句柄
	 * @param algID          算法标识
	 * @param wrappedKey     待导入密钥
	 * @return 会话密钥句柄
	 */
	public static native long skfImportSessionKey(long containerHandle, int algID, byte[] wrappedKey);
	
	
	
	///////////////////////////////////////////////////////////
	//对称算法
	
	public static native long skfSetSymmKey(long handle, byte[] pucKey, int ulAlgID);
	
	/**
	 * ivLen is passed apart from iv. After init, call skfEncrypt once, or call skfEncryptUpdate
	 * any number of times and then skfEncryptFinal, all on the same keyHandle.
	 */
	public static native int skfEncryptInit(long keyHandle, byte[] iv, int ivLen, int ulAlgID);
	
	public static native byte[] skfEncrypt(long keyHandle, byte[] plainText);
	
	public static native byte[] skfEncryptUpdate(long keyHandle, byte[] plainText);
	
	public static native byte[] skfEncryptFinal(long keyHandle);
	
	/**
	 * Same pattern for decryption: call skfDecrypt once, or call skfDecryptUpdate repeatedly and
	 * then skfDecryptFinal.
	 */
	public static native int skfDecryptInit(long keyHandle, byte[] iv, int ivLen, int ulAlgID);
	
	public static native byte[] skfDecrypt(long keyHandle, byte[] cipherText);
	
	public static native byte[] skfDecryptUpdate(long keyHandle, byte[] cipherText);
	
	public static native byte[] skfDecryptFinal(long keyHandle);
	
	
	////////////////////////////////////////////    
    //密码杂凑算法
    
    public static native long skfDigestInit(long handle, int ulAlgID); 
    
    /**
     * This is for SM3 ahead of SM2 signing. The hash starts from the ZA value computed from the
     * signer's id and public key, so the digest differs from plain skfDigestInit over the same
     * data.
     */
    public static native long skfDigestInitWithZA(long handle, int ulAlgID, byte[] pucPublicKey, byte[] id);
   
    public static native byte[] skfDigest(long handle, byte[] pbData);
    
    /**
     * Update returns only a status; the digest bytes come from skfDigest or skfDigestFinal.
     */
    public static native int skfDigestUpdate(long handle, byte[] pbData);
 
    public static native byte[] skfDigestFinal(long handle);

    
    ///////////////////////////////////////////////
    //句柄管理
    
    public static native int skfCloseHandle(long handle);
    
    ///////////////////////////////////////////////
    //MAC算法
    
    public static native long skfMacInit(long keyHandle, byte[] iv, int ulAlgID);

    /**
     * skfMacInit returns a new long handle. This call, skfMacUpdate and skfMacFinal take that
     * handle in keyHandle, not the key handle given to skfMacInit.
     */
    public static native byte[] skfMac(long keyHandle, byte[] pbData);
    
    public static native int skfMacUpdate(long keyHandle, byte[] pbData);

    public static native byte[] skfMacFinal(long keyHandle);
    
    ///////////////////////////////////////////////
    //文件
    
    public static native int skfCreateFile(long appHandle, String fileName, int nFileSize, int ulReadRights, int ulWriteRights);
	
	/**
	 * File calls take the application handle and a file name. skfCreateFile fixes the size with
	 * nFileSize and sets read and write rights from the SECURE_ values.
	 */
	public static native int skfDeleteFile(long appHandle, String fileName);
	
	/**
	 * As with skfEnumDev, the names come back in the byte buffer and their length through pulSize.
	 * Note that the docs give skfEnumDev's length in strings but skfEnumContainer's in bytes.
	 */
	public static native int skfEnumFiles(long appHandle, byte[] szFileInfo, int[] pulSize);
	
	public static native byte[] skfGetFileInfo(long appHandle, String fileName);
	
	public static native int skfWriteFile(long appHandle, String fileName, int offset, byte[] data);
	
	public static native byte[] skfReadFile(long appHandle, String fileName, int offset, int size);
}
