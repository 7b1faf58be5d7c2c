/*
 * Carries out signing, hashing, verification and symmetric encryption by calling the SKF binding
 * passed to the constructor; CryptUtilManagement handles certificate parsing, PKCS#7 assembly and
 * signature formatting. Encryption and decryption share one key scheme: the supplied key is
 * imported as an SM4-CBC session key, a CBC MAC over a salt under macIv becomes the file key, and
 * that key encrypts or decrypts the data under contentIv. encrypt and decrypt use contentIv as the
 * salt and work on bare ciphertext. encryptData and decryptData use a random 16-byte salt stored
 * in front of the ciphertext, so each pair reads only its own output.
 */
package org.welravio.bean.crypted.impl;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;

import com.dranorix.skf.constant.AlgorithmID;
import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.EncryptOperation;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.config.SDKConfig;
import org.welravio.constant.SDKStatusImp;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.bean.SKFBlockCipherParam;
import org.welravio.skf.bean.SKFSessionKeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName : HardwareCryptor
 * @description: 使用硬件功能 加密、验签等功能
 */

public class HardwareCryptor implements ICustomCryptor {

    Logger log = LoggerFactory.getLogger(HardwareCryptor.class);

    /**
     * Device binding that every cryptographic call in this class goes through; the constructor
     * sets it.
     */
    SKFInterface defaultSKF;
    /**
     * Shared utility instance used for Base64 decoding, certificate parsing, PKCS#7 building and
     * signature formatting.
     */
    private CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    public HardwareCryptor(SKFInterface defaultSKF) {
        this.defaultSKF = defaultSKF;
    }

    @Override
    public BaseResult<X509Certificate, IBaseStatus> getSignCert() {
        // The Base64 certificate is decoded and parsed. A parse failure is logged and reported as
        // PARAM_ERROR instead of being thrown.
        BaseResult<String, IBaseStatus> exportCertificate =
                defaultSKF.exportCertificate(true);
        //将base64证书转换为字节数组
        byte[] certDecoded = cryptUtilManagement.decodeBase64(exportCertificate.getData());
        X509Certificate signCert = null;
        try {
            signCert = cryptUtilManagement.getCertificate(certDecoded);
        } catch (Exception e) {
            log.error("cert error: cert\n{} ", signCert, e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        return BaseResult.okData(signCert);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> genSign(byte[] data, X509Certificate signCert) {
        // 获取签名公钥
        ECPublicKey publicKey = (ECPublicKey) signCert.getPublicKey();
        return defaultSKF.sm2Sign(data, publicKey);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> genHash(byte[] data, long algId, ECPublicKey pubkey) {
        // Delegates to the device digest with a fixed string constant as its first argument, so
        // every hash made here uses the same value in that position.
        return defaultSKF.digest("1234567812345678", algId, data, pubkey);
    }

    /**
     * 加密算法
     * 1、获取mac盐
     * 2、使用硬件计算 mac盐 + iv 的mac，得到文件密钥
     * 3、使用文件密钥 + iv 加密数据
     * 4、合成密文
     * @param data 待加密数据
     * @param encryptKey 加密key
     * @param p7Info p7Info 对象
     * @return
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(byte[] data, byte[] encryptKey, UKeyP7Info p7Info) {
        //todo 数据存在问题，直接把key带进去导入符号，没有加密导入密钥
        return cryptFunctional(data, encryptKey, p7Info, new EncryptOperation() {
            // The salt is the content IV itself, so decrypt can rebuild the file key from p7Info
            // alone.
            @Override
            public byte[] getMacSalt(byte[] contentIV, SKFInterface defaultSKF) {
                return contentIV;
            }

            // Nothing is prepended; the output is the bare ciphertext.
            @Override
            public byte[] concatFileByte(byte[] encryptedResultData, byte[] macSalt) {
                return  encryptedResultData;
            }
        });
    }


    @Override
    public BaseResult<byte[], IBaseStatus> encryptData(byte[] data, byte[] encryptKey, UKeyP7Info p7Info) {
        return cryptFunctional(data, encryptKey, p7Info, new EncryptOperation() {
            @Override
            public byte[] getMacSalt(byte[] contentIV, SKFInterface defaultSKF) {
                // The salt is 16 fresh random bytes from the device, so the derived file key
                // varies from call to call.
                return  defaultSKF.getRandom(16).getData();
            }

            @Override
            public byte[] concatFileByte(byte[] encryptedResultData, byte[] macSalt) {
                // The layout is salt, then ciphertext. A 16-byte salt plus 32 bytes of ciphertext
                // gives 48 bytes, and decryptData splits off the first 16 of them as the salt.
                int fileLen = macSalt.length + encryptedResultData.length;
                byte[] fileByte = new byte[fileLen];
                System.arraycopy(macSalt, 0, fileByte, 0, macSalt.length);
                System.arraycopy(encryptedResultData, 0, fileByte, macSalt.length, encryptedResultData.length);
                return  fileByte;
            }
        });
    }

    /**
     * Shared encryption pipeline. It imports the caller's key and lets the operation choose the
     * salt. It then derives the file key as the CBC MAC of that salt under macIv, pads the data
     * and encrypts it under contentIv. Finally it lets the operation assemble the output. Both
     * session keys it opens are closed before it returns, whether the encrypt step succeeds or
     * fails.
     */
    public BaseResult<byte[], IBaseStatus> cryptFunctional(byte[] data, byte[] encryptKey , UKeyP7Info p7Info,
                                                          EncryptOperation operation) {
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();
        // Opens a device session key for the caller's key; its handle has to be closed once the
        // file key has been derived and used.
        BaseResult<SKFSessionKeyInfo, IBaseStatus> mainKey = defaultSKF.setSymmKey(encryptKey, AlgorithmID.SGD_SMS4_CBC);
        SKFSessionKeyInfo skPointer = mainKey.getData();
        byte[] macSalt = operation.getMacSalt(p7Info.getContentIv(), defaultSKF);
        // 使用 macIv 构建cbc参数
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        // 计算mac盐的mac，作为文件密钥
        BaseResult<byte[], IBaseStatus> encryptKeyResult = defaultSKF.cMAC(skPointer, macSalt, cbc);
        // The MAC output is used directly as the SM4 key for the content, so the same key, macIv
        // and salt always yield the same file key.
        byte[] fileEncryptKey = encryptKeyResult.getData();

        // 生成加密密钥
        BaseResult<SKFSessionKeyInfo, IBaseStatus> sysmmKey =
                defaultSKF.setSymmKey(fileEncryptKey, AlgorithmID.SGD_SMS4_CBC);
        SKFSessionKeyInfo macPointer = sysmmKey.getData();
        // The content is encrypted under contentIv, a different IV from the macIv used for the
        // MAC.
        SKFBlockCipherParam cbc1 = SKFConversionUtils.getBlockCipherParam("CBC", contentIv);
        // 填充后使用文件密钥加密数据
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(data);
        // The data is padded first because CBC works on whole blocks; removePadding in the decrypt
        // methods undoes this.
        BaseResult<byte[], IBaseStatus> encryptedResult = defaultSKF.encrypt(macPointer, paddingData, cbc1);
        // On failure, both session handles are closed and the device's failed result is passed
        // back unchanged.
        if(!encryptedResult.getResult()){
            defaultSKF.closeHandle(skPointer);
            defaultSKF.closeHandle(macPointer);
            return  encryptedResult;
        }
        byte[] encryptedResultData = encryptedResult.getData();
        byte[] fileByte = operation.concatFileByte(encryptedResultData, macSalt);
        // The handles are released on success as well, since each setSymmKey call opened one on
        // the device.
        defaultSKF.closeHandle(skPointer);
        defaultSKF.closeHandle(macPointer);
        return  BaseResult.okData(fileByte);

    }

    /**
     * 解密算法
     * 1、以contentIv作为mac盐
     * 2、使用硬件计算 mac盐 + iv 的mac，得到文件密钥
     * 3、使用文件密钥 + iv 解密数据
     * 4、移除PKCS5填充
     * @param encryptData 密文
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info) {
        // Mirrors encrypt: the salt is contentIv, so only output from encrypt, not from
        // encryptData, decrypts here. Each step's result is checked, and the handles opened so far
        // are closed before any error return.
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();
        BaseResult<SKFSessionKeyInfo, IBaseStatus> mainKey = defaultSKF.setSymmKey(encryptKey, AlgorithmID.SGD_SMS4_CBC);
        // If the import fails, the device status is returned; no handle is open yet.
        if(!mainKey.getResult()){
            return  BaseResult.error(mainKey.getStatus());
        }
        SKFSessionKeyInfo skPointer = mainKey.getData();

        byte[] macSalt = contentIv;
        // 计算mac盐的mac，作为文件密钥
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        BaseResult<byte[], IBaseStatus> encryptKeyResult =
                defaultSKF.cMAC(skPointer, macSalt, cbc);
        // Only the main key handle exists at this point, so only that handle is closed.
        if(!encryptKeyResult.getResult()){
            defaultSKF.closeHandle(skPointer);
            return  BaseResult.error(encryptKeyResult.getStatus());
        }
        byte[] fileEncryptKey = encryptKeyResult.getData();

        BaseResult<SKFSessionKeyInfo, IBaseStatus> sysmmKey =
                defaultSKF.setSymmKey(fileEncryptKey, AlgorithmID.SGD_SMS4_CBC);
        // The main key handle is closed when the file key cannot be imported.
        if(!sysmmKey.getResult()){
            defaultSKF.closeHandle(skPointer);
            return  BaseResult.error(sysmmKey.getStatus());
        }
        SKFSessionKeyInfo macPointer = sysmmKey.getData();
        SKFBlockCipherParam cbc1 = SKFConversionUtils.getBlockCipherParam("CBC", contentIv);

        BaseResult<byte[], IBaseStatus> decrypt =
                defaultSKF.decrypt(macPointer, encryptData, cbc1);
        // Any device decryption failure is reported as DECRYPTION_FAILED rather than as the
        // device's own status.
        if(!decrypt.getResult()){
            defaultSKF.closeHandle(skPointer);
            defaultSKF.closeHandle(macPointer);
            return  BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }

        defaultSKF.closeHandle(skPointer);
        defaultSKF.closeHandle(macPointer);
        byte[] decryptData = decrypt.getData();
        // Strips the padding added by cryptFunctional, restoring the original plaintext length.
        byte[] plainData = PKCS5PaddingUtils.removePadding(decryptData);

        return BaseResult.okData(plainData);
    }

    /**
     * @param encryptData 密文结构：前16字节盐 + 密文
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptData, byte[] encryptKey, UKeyP7Info p7Info) {
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();
        BaseResult<SKFSessionKeyInfo, IBaseStatus> mainKey = defaultSKF.setSymmKey(encryptKey, AlgorithmID.SGD_SMS4_CBC);
        SKFSessionKeyInfo skPointer = mainKey.getData();

        byte[] macSalt = new byte[16];
        // The input must be at least 16 bytes long; otherwise this length is negative and
        // NegativeArraySizeException is thrown. A 48-byte input yields a 16-byte salt and 32 bytes
        // of ciphertext.
        byte[] encryptedData = new byte[encryptData.length - 16];
        System.arraycopy(encryptData, 0, macSalt, 0, 16);
        System.arraycopy(encryptData, 16, encryptedData, 0, encryptedData.length);
        // 计算mac盐的mac，作为文件密钥
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC", macIv);
        BaseResult<byte[], IBaseStatus> encryptKeyResult =
                defaultSKF.cMAC(skPointer, macSalt, cbc);
        byte[] fileEncryptKey = encryptKeyResult.getData();

        BaseResult<SKFSessionKeyInfo, IBaseStatus> sysmmKey =
                defaultSKF.setSymmKey(fileEncryptKey, AlgorithmID.SGD_SMS4_CBC);
        SKFSessionKeyInfo macPointer = sysmmKey.getData();
        SKFBlockCipherParam cbc1 = SKFConversionUtils.getBlockCipherParam("CBC", contentIv);

        BaseResult<byte[], IBaseStatus> decrypt =
                defaultSKF.decrypt(macPointer, encryptedData, cbc1);
        if(!decrypt.getResult()){
            defaultSKF.closeHandle(skPointer);
            defaultSKF.closeHandle(macPointer);
            return  BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }
        // Both session handles are closed before the padding is removed.
        defaultSKF.closeHandle(skPointer);
        defaultSKF.closeHandle(macPointer);
        byte[] decryptData = decrypt.getData();
        byte[] plainData = PKCS5PaddingUtils.removePadding(decryptData);

        return BaseResult.okData(plainData);
    }


    /**
     * sm2 验签
     *
     * @param data
     * @param signData
     * @param publicKey
     * @return {@link BaseResult<Boolean, IBaseStatus>}
     **/
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] data, byte[] signData,  ECPublicKey publicKey) {
        // Verification uses SM3 as the digest algorithm.
        return defaultSKF.sm2Verify(data, signData,  publicKey, AlgorithmID.SGD_SM3);
    }


    /**
     * <p>
     *     签名附加需要拼装成p7
     * </p>
     *
     * @param signCert
     * @param messageDigest
     * @param fileInfoData
     * @param signFileData
     * @return {@link BaseResult< byte [ ], IBaseStatus>}
     **/
    @Override
    public BaseResult<byte[], IBaseStatus> buildSignDataP7(X509Certificate signCert, byte[] messageDigest,
                                                           byte[] fileInfoData, byte[] signFileData) {
        // The root certificate comes from the Base64 CHAIN value in SDKConfig. A decode or parse
        // failure is thrown as RuntimeException instead of being returned as an error result.
        X509Certificate rootCert = null;
        try {
            rootCert = cryptUtilManagement.getCertificate(Base64Utils.decode(SDKConfig.getInstance().CHAIN));
        } catch (CertificateException | NoSuchProviderException | IOException e) {
            throw new RuntimeException(e);
        }
        // The chain passed to the PKCS#7 builder has two entries: the signing certificate,
        // followed by the root.
        List<X509Certificate> x509Certificates = new ArrayList<>();
        x509Certificates.add(signCert);
        x509Certificates.add(rootCert);

        try {
            // Any builder failure is logged and returned as PARAM_ERROR.
            byte[] fileSign = cryptUtilManagement.p7BuildSignData(x509Certificates, signCert, messageDigest,
                    fileInfoData, signFileData);
            return BaseResult.okData(fileSign);
        } catch (Exception e) {
            log.error("buildSignDataP7 error: \n", e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    /**
     * 格式化签名
     * @param signData
     * @return {@link  BaseResult<byte[], IBaseStatus>}
     **/
    @Override
    public BaseResult<byte[], IBaseStatus> formatSignData(byte[] signData) {
        byte[] formatted = null;
        try {
            // Conversion is delegated to formatForUKEY. An IOException is logged with the
            // signature in hex and reported as SIGNATURE_VERIFICATION_FAILED.
            formatted = cryptUtilManagement.formatForUKEY(signData);
        } catch (IOException e) {
            log.error("Hardware signData format error:{}", HexStringUtils.toHexString(signData), e);
            return BaseResult.error(SDKStatusImp.SIGNATURE_VERIFICATION_FAILED);
        }
        return BaseResult.okData(formatted);
    }
}
