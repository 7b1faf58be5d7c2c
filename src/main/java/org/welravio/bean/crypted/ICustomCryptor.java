package org.welravio.bean.crypted;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.welravio.bean.UKeyP7Info;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;

/**
 * <p>
 *     加密算法自定义加密
 * </p>
 **/
public interface ICustomCryptor {

    /**
     * 获取当前设备使用签名证书
     * @return {@link BaseResult< X509Certificate, IBaseStatus>}
     **/
    BaseResult<X509Certificate, IBaseStatus> getSignCert();

    /**
     * 生成签名后的数据
     * @param data 待签数据
     * @param signCert 签名证书
     * @return {@link BaseResult< byte [ ], IBaseStatus>}
     **/
    BaseResult<byte[], IBaseStatus> genSign(byte[] data, X509Certificate signCert);

    /**
     * 生成hash数据
     * @param data 待签数据
     * @param algId 算法类型
     * @param pubkey 公钥
     * @return {@link BaseResult< byte [ ], IBaseStatus>}
     **/
    BaseResult<byte[], IBaseStatus> genHash(byte[] data, long algId, ECPublicKey pubkey);

    /**
     * 硬件加密功能
     * @param data 待加密数据
     * @param encryptKey 加密key
     * @param p7Info p7Info 对象
     * @return {@link BaseResult< byte [ ], IBaseStatus>}
     **/
    BaseResult<byte[], IBaseStatus> encrypt(byte[] data, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * Counterpart of encrypt: input is bare ciphertext and the salt is taken from p7Info's content
     * IV.
     */
    BaseResult<byte[], IBaseStatus> decrypt( byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * Like encrypt, but prepends a random salt to the output; read it back with decryptData, not
     * decrypt.
     */
    BaseResult<byte[], IBaseStatus> encryptData(byte[] data, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * Expects the salt-then-ciphertext layout written by encryptData.
     */
    BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptedData, byte[] encryptKey, UKeyP7Info p7Info);

    /**
     * sm2 验签
     * @param plainData
     * @param signData
     * @param publicKey
     * @return {@link BaseResult<Boolean, IBaseStatus>}
     **/
    BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] plainData, byte[] signData, ECPublicKey publicKey);

    /**
     * Builds a PKCS#7 signed structure from the certificate, digest, file info and signature.
     */
    BaseResult<byte[], IBaseStatus> buildSignDataP7(X509Certificate signCert, byte[] messageDigest,
                                                    byte[] fileInfoData, byte[] signFileData);

    /**
     * Converts a signature into the layout the device uses.
     */
    BaseResult<byte[], IBaseStatus> formatSignData(byte[] signData);
}
