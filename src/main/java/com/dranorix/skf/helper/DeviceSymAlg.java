package com.dranorix.skf.helper;

import com.dranorix.skf.SKFException;
import com.dranorix.skf.compositedata.BlockCipherParam;
import com.dranorix.skf.compositedata.ECCCipher;
import com.dranorix.skf.compositedata.ECCExportSessionKey;
import com.dranorix.skf.compositedata.ECCPublicKey;
import com.dranorix.skf.compositedata.ECCResponseOut;
import com.dranorix.skf.compositedata.RSAExportSessionKey;

/**
 * 功能：封装设备中的对称算法相关函数的java类。<br>
 *
 */
public class DeviceSymAlg{

	// 密钥句柄
	protected long m_hKey;
	// MAC句柄
	protected long m_hMac;
	
	// 私钥所有者设备对象。由于密钥句柄或者和设备相关联，因此，访问设备需要保留此设备句柄，否则会出错。
	protected Device m_device;

	// 创建此密钥的容器对象：只为在密钥存续期间保留它（它被回收时会关闭容器、应用和设备），release() 不释放它
	protected Device m_owner;
	
	// 包含有分离的加密密钥的CipherBlob结构
	private byte[] rsaCipherKey;
	// 包含有分离的加密密钥的ECCCipher结构。
	private ECCCipher eccCipher;
	//  ECC公钥
	private ECCPublicKey tempECCPubKeyBlob;
	
	/**
	 * 功能：根据已有的密钥句柄生成加解密对象
	 */
	protected DeviceSymAlg(long hKey){
		// Wraps an existing key handle only. No Device is owned, so release() frees no device, and
		// the three exported-key getters return null.
		m_hKey = hKey;
		eccCipher   = null;
		rsaCipherKey = null;
		m_device = null;
		m_hMac = 0;
		tempECCPubKeyBlob= null;
	}
	
	/**
	 * 功能：构造函数，根据已经导出的经过RSA算法保护的会话密钥，创建对象
	 * 
	 * @param rsaExportSessionKey
	 */	
	protected DeviceSymAlg(RSAExportSessionKey rsaExportSessionKey){
		// Keeps the RSA-wrapped key for getRsaCipherKey. Each constructor fills at most one of the
		// three exported values.
		m_hKey = rsaExportSessionKey.gethSessionKey();
		rsaCipherKey = rsaExportSessionKey.getCipherKey();
		eccCipher   = null;
		m_device = null;
		m_hMac = 0;
		tempECCPubKeyBlob= null;
	}
	
	/**
	 * 功能：构造函数，根据已经导出的经过ECC算法保护的会话密钥，创建对象
	 * 
	 * @param eccExportSessionKey
	 */	
	protected DeviceSymAlg(ECCExportSessionKey eccExportSessionKey){
		m_hKey = eccExportSessionKey.gethSessionKey();
		eccCipher  = eccExportSessionKey.getEccCipher();
		rsaCipherKey = null;
		m_device = null;
		m_hMac = 0;
		tempECCPubKeyBlob= null;
	}
	
	/**
	 * 功能：构造函数，根据已经获得的ECC会话密钥的协商返回值，创建DeviceSymAlg对象
	 * 
	 * @param eccResponseOut
	 */	
	protected DeviceSymAlg(ECCResponseOut eccResponseOut){
		m_hKey = eccResponseOut.gethSessionKey();
		eccCipher  = null;
		rsaCipherKey = null;
		m_device = null;
		m_hMac = 0;
		tempECCPubKeyBlob= eccResponseOut.getTempECCPubKeyBlob();
	}	

	/**
	 * 功能：使用密钥数据，直接创建DeviceSymAlg对象
	 * 
	 * @param deviceName
	 * @param bKey
	 * @param ulAlgID
	 * @throws SKFException
	 */
	public DeviceSymAlg(String deviceName, byte[] bKey, int ulAlgID) throws SKFException{
		// The device is opened first because SKF_SetSymmKey needs its handle. This object then
		// owns that Device and frees it in release().
		m_device = new Device(deviceName);
		m_hKey = Device.m_nativeAPI.SKF_SetSymmKey(this.m_device.getHandle(), bKey, ulAlgID);
		rsaCipherKey = null;
		eccCipher   = null;
		m_hMac = 0;
		tempECCPubKeyBlob= null;
	}
	
	/**
	 * 功能：使用密钥数据，直接创建DeviceSymAlg对象
	 * @param bKey
	 * @param ulAlgID
	 * @throws SKFException
	 */
	public DeviceSymAlg(byte[] bKey, int ulAlgID) throws SKFException{
		this(null, bKey, ulAlgID);
	}

	/**
	 * 功能：释放资源
	 */
	public void release() {
		
		// Handles are closed before the device they belong to. Close errors are ignored so the
		// rest is still freed. Zeroed fields make a repeated call, such as the one from finalize
		// after an explicit release, do nothing.
		if(0 != m_hKey) {
			try {
				Device.m_nativeAPI.SKF_CloseHandle(m_hKey);
			}
			catch (SKFException e) {
			}
			m_hKey = 0;
		}
		
		if(0 != m_hMac){
			try {
				Device.m_nativeAPI.SKF_CloseHandle(m_hMac);
			}
			catch (SKFException e) {
			}
			m_hMac = 0;
		}

		if (null != m_device) {
			m_device.release();
			m_device = null;
		}
	}
	
	/**
	 * 功能：析构函数，释放资源
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		this.release();	
		super.finalize();
	}

	
	/**
	 * 功能：获取RSA算法保护的rsaCipherKey值。
	 * 
	 * @return 密文结构对象
	 */
	public byte[] getRsaCipherKey() {
		return rsaCipherKey;
	}

	/**
	 * 功能：获取ECC算法保护的ECCCipher的值。
	 * 
	 * @return  返回ECCCipher对象
	 */	
	public ECCCipher getEccCipher() {
		return eccCipher;
	}
	
	
	
	/**
	 * 功能：获得 临时ECC公钥对 ，通常用于对方解密。
	 * 
	 * @return  返回临时ECC公钥
	 */
	public ECCPublicKey getTempECCPubKeyBlob() {
		return tempECCPubKeyBlob;
	}	


	/**
	 * 功能：用指定的密钥及算法执行加密操作
	 * 
	 * @param EncryptParam 加密参数
	 * 
	 * @param bData 明文数据
	 * 
	 * @return 密文数据
	 * 
	 * @throws SKFException
	 */	
	public byte[] SKF_Encrypt(BlockCipherParam EncryptParam, byte[] bData) throws SKFException{

		// 加密初始化
		Device.m_nativeAPI.SKF_EncryptInit(m_hKey, EncryptParam);
		// 针对单个数据的加密操作
		byte[] bEncryptedData = Device.m_nativeAPI.SKF_Encrypt(m_hKey, bData);

		// 返回密文数据
		return bEncryptedData;
	}
	
	/**
	 * 功能：运行对指定的对称密钥和算法的加密初始化
	 * 
	 * @param EncryptParam 加密参数
	 * 
	 * @throws SKFException
	 */		
	public void SKF_EncryptInit(BlockCipherParam EncryptParam)throws SKFException{
		// Begins a multi-part run on m_hKey: call SKF_EncryptUpdate any number of times, then
		// SKF_EncryptFinal. SKF_Encrypt also calls this init on the same handle.
		Device.m_nativeAPI.SKF_EncryptInit(m_hKey, EncryptParam);
	}
	
	/**
	 * 功能：进行多块数据的加密操作（不做最后一次数据更新）
	 * 
	 * @param bData
	 * 
	 * @return 密文数据
	 * 
	 * @throws SKFException
	 */
	public byte[] SKF_EncryptUpdate(byte[] bData) throws SKFException{
		return Device.m_nativeAPI.SKF_EncryptUpdate(m_hKey, bData);
	}

	/**
	 * 功能：进行最后一次加密操作
	 * 
	 * @return 密文数据
	 * 
	 * @throws SKFException
	 */
	public byte[] SKF_EncryptFinal() throws SKFException{
		// 最后一次加密
		return Device.m_nativeAPI.SKF_EncryptFinal(m_hKey);
	}

	/**
	 * 功能：用指定的密钥及算法执行解密操作
	 * 
	 * @param DecryptParam 解密参数
	 * 
	 * @param bEncryptedData 密文数据
	 * 
	 * @return  返回解密数据
	 * 
	 * @throws SKFException
	 */	
	public byte[] SKF_Decrypt(BlockCipherParam DecryptParam, byte[] bEncryptedData) throws SKFException{
		// 解密初始化
		Device.m_nativeAPI.SKF_DecryptInit(m_hKey, DecryptParam);
		// 针对单个数据的解密操作
		byte[] bDecryptedData = Device.m_nativeAPI.SKF_Decrypt(m_hKey, bEncryptedData);
		// 返回解密数据
		return bDecryptedData;
	}

	/**
	 * 功能：运行对指定的对称密钥和算法的解密初始化
	 * 
	 * @param DecryptParam 解密参数
	 * 
	 * @throws SKFException
	 */		
	public void SKF_DecryptInit(BlockCipherParam DecryptParam) throws SKFException{
		Device.m_nativeAPI.SKF_DecryptInit(m_hKey, DecryptParam);
	}

	/**
	 * 功能：进行多块数据的解密操作（不做最后一次数据更新）
	 * 
	 * @param bEncryptedData
	 * 
	 * @return 解密后的数据
	 * 
	 * @throws SKFException
	 */
	public byte[] SKF_DecryptUpdate(byte[] bEncryptedData) throws SKFException{
		// 对数据的一次解密操作
		byte[] bDecryptedData = Device.m_nativeAPI.SKF_DecryptUpdate(m_hKey, bEncryptedData);
		// 返回结果
		return bDecryptedData;
	}


	/**
	 * 功能：进行最后一次解密操作
	 * 
	 * @return 解密后的数据
	 * 
	 * @throws SKFException
	 */
	public byte[] SKF_DecryptFinal() throws SKFException{
		// 最后一次解密
		return Device.m_nativeAPI.SKF_DecryptFinal(m_hKey);
	}

	/**
	 * 功能：用指定的密钥及算法执行MAC运算
	 * 
	 * @param MacParam MAC运算参数
	 * 
	 * @param bData 要做MAC运算的数据
	 * 
	 * @return 返回MAC运算结果
	 * 
	 * @throws SKFException
	 */		
	public byte[] SKF_Mac(BlockCipherParam MacParam, byte[] bData) throws SKFException{
		// MAC初始化
		long hMac = Device.m_nativeAPI.SKF_MacInit(m_hKey, MacParam);

		// 对单个数据做MAC运算
		byte[] bMacResult;
		// The one-shot MAC handle is only local and is closed in finally on success or failure, so
		// a multi-part MAC held in m_hMac is untouched. A failed close never replaces the result
		// or the original exception.
		try {
			bMacResult = Device.m_nativeAPI.SKF_Mac(hMac, bData);
		} catch (SKFException e) {
			throw e;
		}
		finally{
			// 关闭MAC句柄
			try {
				Device.m_nativeAPI.SKF_CloseHandle(hMac);
			} catch (SKFException e) {
			}
		}
		return bMacResult;
	}
	
	/**
	 * 功能：运行对指定的对称密钥和算法的MAC初始化
	 * 
	 * @param MacParam MAC运算参数
	 * 
	 * @throws SKFException
	 */		
	public void SKF_MacInit(BlockCipherParam MacParam) throws SKFException{
		// An unfinished earlier MAC is closed so its handle is not leaked. Zeroing first means
		// that if the new init throws, m_hMac holds 0 and not a closed handle.
		if(0 != m_hMac) {
			try {
				Device.m_nativeAPI.SKF_CloseHandle(m_hMac);
			} catch (SKFException e) {
			}
			m_hMac = 0;
		}
		m_hMac = Device.m_nativeAPI.SKF_MacInit(m_hKey, MacParam);
	}
	
	/**
	 * 功能：进行多块数据的MAC运算（不做最后一次数据更新）
	 * 
	 * @param bData
	 * @throws SKFException
	 */
	public void SKF_MacUpdate(byte[] bData) throws SKFException{
		// m_hMac is 0 unless SKF_MacInit ran since the last SKF_MacFinal or release().
		Device.m_nativeAPI.SKF_MacUpdate(m_hMac, bData);
	}
	
	
	/**
	 * 功能：结束MAC运算，获得MAC结果
	 * 
	 * @return  返回MAC运算结果
	 * 
	 * @throws SKFException
	 */
	public byte[] SKF_MacFinal() throws SKFException{
		byte[] bMacResult;

		// The handle is closed and zeroed whether the final step succeeds or throws, so each new
		// MAC needs SKF_MacInit again.
		try {
			bMacResult = Device.m_nativeAPI.SKF_MacFinal(m_hMac);
		} catch (SKFException e) {
			throw e;
		}
		finally{
			// 关闭MAC句柄
			try {
				Device.m_nativeAPI.SKF_CloseHandle(m_hMac);
			} catch (SKFException e) {
			}
			m_hMac = 0;
		}

		return bMacResult;
	}
}
