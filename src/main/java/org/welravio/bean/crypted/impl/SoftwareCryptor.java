package org.welravio.bean.crypted.impl;

import java.io.IOException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;

import com.dranorix.skf.constant.AlgorithmID;
import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.config.SDKConfig;
import org.welravio.constant.SDKStatusImp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Software ICustomCryptor that signs with the held keyPair. issuerCert can only be set through the
 * three-argument constructor and is used only as the second certificate in the P7 chain, before
 * the configured root.
 */
public class SoftwareCryptor implements ICustomCryptor {

    Logger log = LoggerFactory.getLogger(HardwareCryptor.class);
    private CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    X509Certificate issuerCert;
    X509Certificate childCert;
    KeyPair keyPair;

    public SoftwareCryptor(){

    }
    public SoftwareCryptor(X509Certificate issuerCert, X509Certificate childCert, KeyPair keyPair) {
        this.issuerCert = issuerCert;
        this.childCert = childCert;
        this.keyPair = keyPair;
    }

    public X509Certificate getChildCert() {
        return childCert;
    }

    public void setChildCert(X509Certificate childCert) {
        this.childCert = childCert;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * 获取签名证书
     *
     * @return 签名证书
     */
    @Override
    public BaseResult<X509Certificate,IBaseStatus> getSignCert() {
        // Returns whatever childCert holds, which may be null after the no-argument constructor.
        return BaseResult.okData(childCert);
    }

    /**
     * sm生成签名
     *
     * @param data 原数据
     * @return 签名数据
     */
    @Override
    public BaseResult<byte[],IBaseStatus> genSign(byte[] data, X509Certificate signCert ) {
        // Always signs with keyPair's private key. The signCert argument only appears in the error
        // log. A missing keyPair or a signing failure returns PARAM_ERROR.
        try {
            // 使用keyPair对数据进行签名
            byte[] signature = cryptUtilManagement.sm2Sign(data, keyPair.getPrivate());
            return BaseResult.okData(signature);
        }catch (Exception e){
            log.error("genSign error param: {}, {}", data, signCert, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    /**
     * 使用公钥进行验签
     *
     * @param plainData 原数据
     * @param signData 签名数据
     * @param publicKey 公钥
     * @return 验签结果
     */
    @Override
    public BaseResult<Boolean,IBaseStatus> sm2Verify(byte[] plainData, byte[] signData, ECPublicKey publicKey) {
        try {
            boolean verifyResult = cryptUtilManagement.sm2Verify(plainData, signData, publicKey);
            // A false result is turned into an error, so a successful result always carries true.
            if (verifyResult) return BaseResult.okData(verifyResult);
            return BaseResult.error(SDKStatusImp.SIGNATURE_VERIFICATION_FAILED);

        } catch (Exception e) {
            // 处理解析异常
            log.error("sm2Verify error param: \nplainData: {} \nsignData{}", plainData, signData, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    /**
     * 根据算法Id：生成哈希值
     *
     * @param plainData 原数据
     * @param algId   算法ID 4:SHA256 1:SM3
     * @return 哈希值
     */
    @Override
    public BaseResult<byte[],IBaseStatus> genHash(byte[] plainData, long algId, ECPublicKey pubkey) {
        // Only 4 (SHA-256) and 1 (SM3) are accepted; any other id gives PARAM_ERROR. The SM3
        // branch hashes with the pubkey argument.
        if (algId == AlgorithmID.SGD_SHA256){
            final byte[] hash = cryptUtilManagement.digest256(plainData);
            return BaseResult.okData(hash);
        }else if (algId == AlgorithmID.SGD_SM3){
            final byte[] hash = cryptUtilManagement.digestSM3(plainData, pubkey);
            return BaseResult.okData(hash);
        }else {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }

    }

    /**
     * 执行加密操作
     *
     * @param plainData         需要加密的数据
     * @param encryptKey        加密key
     * @param p7Info ASN1结构
     * @return 加密后的结果数据
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(byte[] plainData, byte[] encryptKey, UKeyP7Info p7Info) {
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();
        // The salt reuses the content IV, so the same PIN and p7Info always derive the same key.
        // decrypt must derive its key the same way, and must not use encryptData's random salt.
        byte[] macSalt = contentIv;
        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(plainData);
        byte[] encryptedResultData = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, paddingData, true);
        return BaseResult.okData(encryptedResultData);
    }
    /**
     * 执行解密操作
     *
     * @param encryptedData     加密后的数据
     * @param encryptKey        加密key
     * @param p7Info ASN1结构
     * @return 解密后的数据
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptedData, byte[] encryptKey, UKeyP7Info p7Info) {
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();
        byte[] macSalt = contentIv;
        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        byte[] paddedData = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, encryptedData, false);
        // Padding is stripped only after CBC decryption, in the reverse order of encrypt.
        byte[] plainData = PKCS5PaddingUtils.removePadding(paddedData);
        return BaseResult.okData(plainData);
    }
    /**
     * 执行加密操作,软算,结果为随机salt加密文
     *
     * @param plainData         需要加密的数据
     * @param encryptKey        加密key
     * @param p7Info ASN1结构
     * @return 加密后的结果数据
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encryptData(byte[] plainData, byte[] encryptKey, UKeyP7Info p7Info) {
        // A fresh random 16-byte salt is drawn on every call, so the derived key differs each
        // time. Output is salt(16) followed by ciphertext. For example, 20 plain bytes pad to 32
        // with 16-byte SM4 blocks, giving a 48-byte result.
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();
        byte[] macSalt = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(macSalt);
        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        // NOTE 软加密：pkcs5填充
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(plainData);
        byte[] encryptedResultData = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, paddingData, true);
        // NOTE 软加密：合并salt与密文
        int fileLen = macSalt.length + encryptedResultData.length;
        byte[] fileByte = new byte[fileLen];
        System.arraycopy(macSalt, 0, fileByte, 0, macSalt.length);
        System.arraycopy(encryptedResultData, 0, fileByte, macSalt.length, encryptedResultData.length);
        return BaseResult.okData(fileByte);
    }
    /**
     * 执行解密操作
     *
     * @param encryptedData     加密后的数据
     * @param encryptKey        加密key
     * @param p7Info ASN1结构
     * @return 解密后的数据
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptedData, byte[] encryptKey, UKeyP7Info p7Info) {
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();

        // NOTE 分割salt
        byte[] macSalt = new byte[16];
        // Splits the layout written by encryptData: the first 16 bytes are the salt, the rest is
        // ciphertext. Input shorter than 16 bytes gives a negative array size and throws. Nothing
        // here is caught, so failures propagate.
        byte[] encryptedFileData = new byte[encryptedData.length - macSalt.length];
        System.arraycopy(encryptedData, 0, macSalt, 0, macSalt.length);
        System.arraycopy(encryptedData, macSalt.length, encryptedFileData, 0, encryptedFileData.length);

        byte[] fileEncryptKey = cryptUtilManagement.sm4DeriveKey(encryptKey, macIv, macSalt);
        byte[] paddedData = cryptUtilManagement.sm4CBC(fileEncryptKey, contentIv, encryptedFileData, false);
        byte[] plainData = PKCS5PaddingUtils.removePadding(paddedData);
        return BaseResult.okData(plainData);
    }
    /**
     * 构建 签名数据，无硬件环境的P7内容工厂
     *
     * @param signCert 签名证书
     * @param fileHashData 文件摘要
     * @param fileInfo 文件信息
     * @param fileSignData  签名数据
     * @return P7 签名数据
     */
    @Override
    public BaseResult<byte[], IBaseStatus> buildSignDataP7(X509Certificate signCert, byte[] fileHashData,
                                                          byte[] fileInfo, byte[] fileSignData) {
        List<X509Certificate> x509Certificates = new ArrayList<>();
        x509Certificates.add(signCert);
        x509Certificates.add(issuerCert);
        try {
            // The chain is ordered signer first, then issuer, then the root from SDKConfig.CHAIN
            // (as in HardwareCryptor), so the P7 verifies on its own. After the no-argument
            // constructor issuerCert is null, and that null is still added to the list.
            x509Certificates.add(cryptUtilManagement.getCertificate(Base64Utils.decode(SDKConfig.getInstance().CHAIN)));
            byte[] fileSign = cryptUtilManagement.p7BuildSignData(x509Certificates, signCert, fileHashData, fileInfo, fileSignData );
            return BaseResult.okData(fileSign);
        }catch (Exception e){
            log.error("buildSignDataP7 error: \n", e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    /**
     * 格式化P7 签名数据
     *
     * @param p7SignData P7 签名数据
     * @return 格式化后的 签名数据
     */
    @Override
    public BaseResult<byte[],IBaseStatus> formatSignData(byte[] p7SignData) {
        byte[] formatBC = null;
        try {
            formatBC = cryptUtilManagement.formatForBouncyCastle(p7SignData);
        } catch (IOException e) {
            log.error("Software signData format error:{}", HexStringUtils.toHexString(p7SignData), e);
            // A formatting IOException is reported as a signature verification failure, not as a
            // parameter error.
            return BaseResult.error(SDKStatusImp.SIGNATURE_VERIFICATION_FAILED);
        }
        return BaseResult.okData(formatBC);
    }
}
