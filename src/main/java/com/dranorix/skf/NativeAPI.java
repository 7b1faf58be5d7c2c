/*
 * Declares the Java side of a native library that drives security devices through SKF-named calls,
 * and loads that library through one of the SKF_SetProvider overloads, which must run before any
 * native method here is called or the JVM throws UnsatisfiedLinkError. Most methods pass around
 * long handles: a device handle from SKF_ConnectDev leads to application handles, those lead to
 * container handles, and key, digest and MAC handles come from the crypto calls. Native failures
 * surface as SKFException. The only Java logic is SKF_ImportSessionKey, which routes a key to one
 * of two private natives by its runtime type.
 */
package com.dranorix.skf;

import com.dranorix.skf.compositedata.BlockCipherParam;
import com.dranorix.skf.compositedata.DevInfo;
import com.dranorix.skf.compositedata.ECCCipher;
import com.dranorix.skf.compositedata.ECCExportSessionKey;
import com.dranorix.skf.compositedata.ECCPrivateKey;
import com.dranorix.skf.compositedata.ECCPublicKey;
import com.dranorix.skf.compositedata.ECCResponseOut;
import com.dranorix.skf.compositedata.ECCSignature;
import com.dranorix.skf.compositedata.ECCSponsorOut;
import com.dranorix.skf.compositedata.EnvelopedKey;
import com.dranorix.skf.compositedata.FileAttribute;
import com.dranorix.skf.compositedata.PINInfo;
import com.dranorix.skf.compositedata.RSAExportSessionKey;
import com.dranorix.skf.compositedata.RSAPrivateKey;
import com.dranorix.skf.compositedata.RSAPublicKey;

/**
 * All native methods are instance methods, so callers need a NativeAPI object, while the library
 * loaded by SKF_SetProvider belongs to the class loader and serves every instance.
 */
public class NativeAPI {

	//SKF build in
	public native long 	 SKF_WaitForDevEvent(byte[] szDevName,
	 							      	   int[] pulDevNameLen,
	 							           int[] pulEvent);

	//SKF_Provider
	public final void SKF_SetProvider(String dllname){
		// System.load needs an absolute path to the library file and throws UnsatisfiedLinkError
		// if the file cannot be found or linked.
		System.load(dllname);
	}
	/**
	 * Either overload loads the library; calling one before the first native call is enough.
	 */
	public final void SKF_SetProvider(){
		// loadLibrary maps the bare name to the platform file name, such as
		// com_dranorix_skf_native.dll on Windows or libcom_middleware_skf_native.so on Linux,
		// and searches java.library.path.
		System.loadLibrary("com_dranorix_skf_native");
	}

	/**
	 * Unlike SKF_WaitForDevEvent above, which reports through its array arguments and a long
	 * result, this call declares SKFException for failures.
	 */
	public final native void 		SKF_CancelWaitForDevEvent() throws SKFException;
	/****************************management************************/
	//注册设备插拔事件监听器
	public native void registerDeviceEventListener(DeviceEventListener listener);
	//消除之前注册的设备插拔事件监听器
	public native void unregisterDeviceEventListener();
	//枚举当前连接的设备名称
	public final native String[] SKF_EnumDev() throws SKFException;
	//连接指定名称的设备
	public final native long   SKF_ConnectDev(String devName) throws SKFException;
	//中断已连接的设备
	public final native void   SKF_DisConnectDev(long hDev) throws SKFException;
	//获取设备状态
	public final native int    SKF_GetDevState(String devName) throws SKFException;
	//设置设备标签
	public final native void   SKF_SetLabel(long hDev, String label) throws SKFException;
	//获取设备信息
	public final native DevInfo SKF_GetDevInfo(long hDev) throws SKFException;
	//锁定设备是的访问操作互斥
	public final native void 	SKF_LockDev(long hDev, int timeout) throws SKFException;
	//解锁设备是的访问操作互斥
	public final native void 	SKF_UnlockDev(long hDev) throws SKFException;
	//透传运算(设备直接向硬件发送指令进行命令透传)
	public final native byte[] SKF_Transmit(long hDev, byte[] command) throws SKFException;
	//修改设备权限管理密钥
	public final native void 	SKF_ChangeDevAuthKey(long hDev, byte[] authKey)throws SKFException;
	//设备权限验证
	public final native void	SKF_DevAuth(long hDev, byte[] authData) throws SKFException;
	//PIN操作
	//修改用户PIN
	public final native void	SKF_ChangePIN(long hApplication, int userType,
			String oldPin, String newPin)throws SKFException;
	//获取PIN信息
	public final native PINInfo SKF_GetPINInfo(long hApplication, int pinType) throws SKFException;
	//校验PIN
	public final native void	SKF_VerifyPIN(long hApplication, int userType,  String pin)
															throws SKFException;
	//	解锁用户PIN
	public final native void	SKF_UnblockPIN(long hApplication,
			String adminPin, String newPin) throws SKFException;
	//清空安全状态
	public final native void SKF_ClearSecureState(long hApplication)throws SKFException;
	//创建应用
	public final native long	SKF_CreateApplication(long hDev,
										     String appName,
	  								    	 String adminPin,
	  							    		 int adminRights ,
  							    			 String userPin,
											 int userRights,
				    						 int createFlags)
	  										 throws SKFException;
	//枚举应用
	public final native String[] SKF_EnumApplication(long hDev)throws SKFException;
	//删除应用
	public final native void SKF_DeleteApplication(long hDev, String appName)throws SKFException;
	//打开应用
	public final native long SKF_OpenApplication(long hDev, String appName)throws SKFException;
	//关闭应用
	public final native void SKF_CloseApplication(long hApplication)throws SKFException;
	//创建文件
	public final native void SKF_CreateFile(long hApplication, String fileName, int fileSize,
			 										int readRights, int writeRights)throws SKFException;
	//删除文件
	public final native void  SKF_DeleteFile(long hApplication,String fileName)throws SKFException;
	/**
	 * The file calls take an application handle, not a device handle, and address each file by
	 * name within that application.
	 */
	public final native String[] SKF_EnumFiles(long hApplication)throws SKFException;
	public final native FileAttribute  SKF_GetFileInfo(long hApplication,String fileName)throws SKFException;
	/**
	 * offset and size pick the byte range to read, and the data comes back as a returned array
	 * rather than filling a caller buffer.
	 */
	public final native byte[]  SKF_ReadFile(long hApplication,String fileName,int offset,int size)throws SKFException;
	/**
	 * No length argument is taken, so the amount written at offset is the whole length of inbuf.
	 */
	public final native void   SKF_WriteFile(long hApplication,String fileName,int offset,byte[] inbuf)throws SKFException;
	//容器管理
	public final native long SKF_CreateContainer(long hApplication, String containerName)throws SKFException;
	
	/**
	 * Containers are named within an application, as files are.
	 */
	public final native void SKF_DeleteContainer(long hApplication,String containerName)throws SKFException;
	
	/**
	 * The returned long is the container handle that the certificate, key pair, signing and
	 * session key calls below take as hContainer.
	 */
	public final native long SKF_OpenContainer(long hApplication,String containerName)throws SKFException;
	
	/**
	 * Pair each container handle from SKF_OpenContainer or SKF_CreateContainer with one call here.
	 */
	public final native void SKF_CloseContainer(long hContainer)throws SKFException;
	
	public final native String[] SKF_EnumContainer(long hApplication)throws SKFException;
	
	public final native int SKF_GetContainerType(long hContainer)throws SKFException;
	
	/**
	 * bSignFlag is the same boolean selector that SKF_ExportCertificate and SKF_ExportPublicKey
	 * take.
	 */
	public final native void SKF_ImportCertificate(long hContainer, boolean bSignFlag, byte[] cert)throws SKFException;
	
	public final native byte[] SKF_ExportCertificate(long hContainer, boolean bSignFlag)throws SKFException;
	//密码服务
	public final native byte[] SKF_GenRandom(long hDev, int randomLen)throws SKFException;
	/**
	 * Takes the device handle rather than a container, and hands the generated private key back to
	 * Java as an RSAPrivateKey.
	 */
	public final native RSAPrivateKey SKF_GenExtRSAKey(long hDev, int bitsLen)throws SKFException;
	/**
	 * The pair is made inside the container and only its public half is returned.
	 */
	public final native RSAPublicKey SKF_GenRSAKeyPair(long hContainer,int bitsLen)throws SKFException;
	/**
	 * Both key halves arrive as raw byte arrays together with a symmetric algorithm id.
	 */
	public final native void SKF_ImportRSAKeyPair(long hContainer, int symAlgId, byte[] pub, byte[] pri) throws SKFException;
	public final native byte[] SKF_RSASignData(long hContainer,byte[] digest)throws SKFException;
	/**
	 * Has no return value, so a caller learns of a failed check only through the thrown
	 * SKFException.
	 */
	public final native void  SKF_RSAVerify(long hDev,RSAPublicKey rsa,byte[] digest,byte[] signature)throws SKFException;
	public final native RSAExportSessionKey SKF_RSAExportSessionKey(long hContainer,int symAlgId,RSAPublicKey rsa)throws SKFException;
	/**
	 * The Ext operations work on a device handle with keys supplied by the caller instead of keys
	 * held in a container.
	 */
	public final native byte[] SKF_ExtRSAPubKeyOperation(long hDev, RSAPublicKey filePublickey,byte[] inbuf)throws SKFException;
	public final native byte[] SKF_ExtRSAPriKeyOperation(long hDev,RSAPrivateKey file_private_key,byte[] encValue)throws SKFException;
	/**
	 * algId is a long here, while the other algorithm ids in this class are ints.
	 */
	public final native ECCPublicKey SKF_GenECCKeyPair(long hContainer,long algId)throws SKFException;
	public final native void SKF_ImportECCKeyPair(long hContainer, EnvelopedKey envelopedKey) throws SKFException;
	/**
	 * Signs with the container's key; the input parameter is named inData, while the verify calls
	 * name it digest.
	 */
	public final native ECCSignature SKF_ECCSignData(long hContainer,byte[] inData)throws SKFException;
	public final native void  SKF_ECCVerify(long hDev,ECCPublicKey ecc,byte[] digest,ECCSignature signature)throws SKFException;
	public final native ECCExportSessionKey SKF_ECCExportSessionKey(long hContainer,int symAlgId,ECCPublicKey ecc)throws SKFException;
	/**
	 * The ECCCipher returned here is the type SKF_ExtECCDecrypt, SKF_ECCDecrypt and
	 * SKF_ImportSessionKey accept.
	 */
	public final native ECCCipher SKF_ExtECCEncrypt(long hDev,ECCPublicKey ecc,byte[] plainText)throws SKFException;
	public final native byte[] SKF_ExtECCDecrypt(long hDev,ECCPrivateKey file_private_key,ECCCipher eccCipher)throws SKFException;
	public final native ECCSignature SKF_ExtECCSign( long hDev, ECCPrivateKey eccPrivateKey,byte[] digest)
			throws SKFException;
	public final native void  SKF_ExtECCVerify(long hDev,ECCPublicKey file_public_key,byte[] digest,ECCSignature signature)
			throws SKFException;
	/**
	 * First step of the ECC key agreement: the sponsor side passes its container, an algorithm id
	 * and its own ID and gets an ECCSponsorOut.
	 */
	public final native ECCSponsorOut SKF_GenerateAgreementDataWithECC(long hContainer,int algid,byte[] sponsorID )
			throws SKFException;
	/**
	 * The responder side takes the sponsor's public key, temporary public key and ID together with
	 * its own ID, and returns an ECCResponseOut.
	 */
	public final native ECCResponseOut SKF_GenerateAgreementDataAndKeyWithECC(long hContainer,int algid,
																				ECCPublicKey sponsorPublicKey,
																				ECCPublicKey sponsorTmpPublicKey,
																				byte[] sponsorId ,byte[] responseID )
			throws SKFException;
	/**
	 * Finishes the agreement with the responder's two public keys and ID, the counterparts of the
	 * sponsor values used in the responder step; the long result is a key handle.
	 */
	public final native long SKF_GenerateKeyWithECC(long hAgreementHandle,ECCPublicKey responsePublicKey,
			ECCPublicKey responseTmpPublicKey,byte[] responseID)
			throws SKFException;
	/**
	 * Declared as Object, so the caller must test the runtime type of the result before casting
	 * it.
	 */
	public final native Object SKF_ExportPublicKey(long hContainer, boolean bSignFlag)
			throws SKFException;
	/**
	 * The key's runtime type picks the native call: a byte[] goes to the RSA variant and an
	 * ECCCipher to the ECC variant. Any other object, and null since instanceof is false for null,
	 * ends in an exception.
	 */
	public final long SKF_ImportSessionKey(long hContainer, int algid, Object key)
			throws SKFException{
		if(key instanceof byte[])
			return SKF_ImportSessionKeyRSA(hContainer, algid, (byte[])key);
		else if(key instanceof ECCCipher)
			return SKF_ImportSessionKeyECC(hContainer, algid, (ECCCipher)key);
		// The name given here becomes "SKF_ImportSessionKey" in the exception, whose description
		// then reads "SKF_ImportSessionKey Error 0Xa000006, line:0!" with a retry count of 0.
		throw new SKFException(SKFException.SAR_INVALIDPARAMERR,
				"SKF_1ImportSessionKey",
				0,
				0);
	}
	
	/**
	 * Private, so within this class it is reached only through SKF_ImportSessionKey.
	 */
	private native long SKF_ImportSessionKeyRSA(long hContainer, int algid, byte[] key)
			throws SKFException;
	private native long SKF_ImportSessionKeyECC(long hContainer, int algid, ECCCipher key)
			throws SKFException;
	/**
	 * Turns raw key bytes into a key handle usable by the Encrypt, Decrypt and MacInit calls.
	 */
	public final native long SKF_SetSymmKey(long hDev,byte[] key,int symmetricAlgorithmId)throws SKFException;
	/**
	 * Only the Init call takes a BlockCipherParam. The single-shot and Update/Final calls on the
	 * same hKey have no parameter for it, so Init has to run before them.
	 */
	public final native void SKF_EncryptInit(long hKey,BlockCipherParam blockCipherParam)throws SKFException;
	public final native byte[] SKF_Encrypt(long hKey,byte[] plainText)throws SKFException;
	public final native byte[] SKF_EncryptUpdate(long hKey,byte[] plainText)throws SKFException;
	/**
	 * Final takes only the handle and returns whatever output remains after the Update calls.
	 */
	public final native byte[] SKF_EncryptFinal(long hKey)throws SKFException;
	public final native void SKF_DecryptInit(long hKey,BlockCipherParam blockCipherParam)throws SKFException;
	public final native byte[] SKF_Decrypt(long hKey,byte[] encryptedData)throws SKFException;
	public final native byte[] SKF_DecryptUpdate(long hKey,byte[] encryptedData)throws SKFException;
	public final native byte[] SKF_DecryptFinal(long hKey)throws SKFException;
	/**
	 * Returns a digest handle used by SKF_Digest, SKF_DigestUpdate and SKF_DigestFinal; the ECC
	 * public key and user id are passed in with the algorithm id.
	 */
	public final native long SKF_DigestInit(long hDev,int digestAlgorithmId,ECCPublicKey eccPubKey,byte[] userId)throws SKFException;
	public final native byte[] SKF_Digest(long hDigest,byte[] data)throws SKFException;
	/**
	 * Returns nothing, so digest output is available only from SKF_Digest or SKF_DigestFinal.
	 */
	public final native void SKF_DigestUpdate(long hDigest,byte[] data)throws SKFException;
	public final native byte[] SKF_DigestFinal(long hDigest)throws SKFException;
	/**
	 * Unlike encryption, which keeps using hKey, this returns a separate MAC handle that the three
	 * MAC calls below take.
	 */
	public final native long SKF_MacInit(long hKey,BlockCipherParam blockCipherParam)throws SKFException;
	public final native byte[] SKF_Mac(long hMac,byte[] data)throws SKFException;
	public final native void SKF_MacUpdate(long hMac,byte[] data)throws SKFException;
	public final native byte[] SKF_MacFinal(long hMac)throws SKFException;
	/**
	 * Devices, applications and containers have their own close calls above; this one takes any
	 * long handle.
	 */
	public final native void SKF_CloseHandle(long hHandle)throws SKFException;
	/**
	 * Returns the plaintext from an ECCCipher using the container's key.
	 */
	public final native byte[] SKF_ECCDecrypt(long hContainer,boolean isSign,ECCCipher eccCipher)throws SKFException;
	public final native byte[] SKF_RSADecrypt(long hDev,boolean isSign,byte[] encryptedData)throws SKFException;
}
