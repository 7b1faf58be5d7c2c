/*
 * Carries out the SDK's cryptographic work on a security device reached through SKFInterface, and
 * on the per-device cryptor beans: it builds and parses PKCS#7 enveloped key files, derives the
 * working encryption key, encrypts and decrypts names and contents, hashes, signs and verifies,
 * and orders and checks certificate chains. In a key file's P7, the 32-byte content holds the MAC
 * IV and content IV, and each recipient carries the SM4 key wrapped to that recipient's public
 * key. parseP7 extracts these values, and wrapEncryptKey imports the key into the device and
 * derives the working key with a CBC MAC. prepareEncryptKey stores the main and review beans on
 * the DeviceWrap, and prepareCryptor must then attach cryptors to both, because most other methods
 * only hand the bean's key and P7 info to its cryptor. Review key files add a second wrapping
 * layer, which genReviewKeyParam creates and parseReviewKeyParam and reviewBean reverse.
 */
package org.welravio.crypto.impl;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.dranorix.skf.constant.AlgorithmID;
import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.crypted.CryptedReviewInfo;
import org.welravio.bean.crypted.CryptedReviewWarp;
import org.welravio.bean.crypted.ICustomCryptor;
import org.welravio.bean.crypted.impl.HardwareCryptor;
import org.welravio.bean.crypted.impl.SoftwareCryptor;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.BaseResultParams;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.pki.p7.RecipientInfoPase;
import org.welravio.common.util.serial.SerialUtils;
import org.welravio.common.validate.PathValidator;
import org.welravio.config.SDKConfig;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.crypto.ICryptoService;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.MacCache;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.bean.SKFBlockCipherParam;
import org.welravio.skf.bean.SKFEccCipherBlob;
import org.welravio.skf.bean.SKFSessionKeyInfo;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICryptoServiceImpl implements ICryptoService {

    private final Logger log = LoggerFactory.getLogger(ICryptoServiceImpl.class);

    /**
     * Shared helper for certificate parsing, PKCS#7 building and parsing, and software SM2/SM4
     * operations; every method that needs these goes through this one reference.
     */
    private CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();
    /**
     * Private, so the only instance is the one InnerInstance creates.
     */
    private ICryptoServiceImpl() { }
    /**
     * Signing runs entirely through the bean's cryptor, so whether the device or a software key
     * pair signs depends on what prepareCryptor attached.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genSign(CryptedHandleBean cryptedHandleBean, byte[] data, X509Certificate signCert) {
        ICustomCryptor customSigner = cryptedHandleBean.getCryptor();
        return customSigner.genSign(data,signCert);
    }

    /**
     * Finds the recipient of an enveloped P7 that belongs to this device and returns its wrapped
     * key together with the two IVs from the P7 content. The certificate from
     * exportCertificate(false) is Base64-decoded and parsed, and the recipient whose serial number
     * equals that certificate's serial is chosen. A failure to parse the certificate or the P7
     * gives KEY_CONTENT_PARSE_ERROR; no matching serial gives KEY_UKEY_PARSE_ERROR.
     */
    @Override
    public BaseResult<UKeyP7Info, IBaseStatus> parseP7(SKFInterface activeSKF, byte[] p7) {
        // 用户名证书对应的数字证书序列号
        BaseResult<String, IBaseStatus> exportCertificate = activeSKF.exportCertificate(false);
        String certificateData = exportCertificate.getData();
        X509Certificate userX509Cert = null;
        try {
            userX509Cert = cryptUtilManagement.getCertificate(cryptUtilManagement.decodeBase64(certificateData));
        } catch (Exception e) {
            log.error("parseP7error:get userX509error : {}", certificateData, e);
            return BaseResult.error(SDKStatusImp.KEY_CONTENT_PARSE_ERROR);
        }
        BigInteger userX509CertSerialNumber = userX509Cert.getSerialNumber();
        // P7 信息解析
        RecipientInfoPase decryptInfo = null;
        P7ParseEnvelopedData parse = null;
        try {
            parse = cryptUtilManagement.p7ParseEnvelopedData(p7);
        } catch (Exception e) {
            log.error("parseP7error: p7: {}", HexStringUtils.toHexString(p7), e);
            return BaseResult.error(SDKStatusImp.KEY_CONTENT_PARSE_ERROR);
        }
        byte[] encryptedContent = parse.getP7encryptedContent();
        List<RecipientInfoPase> recipientInfoPases = parse.getRecipientInfoPases();
        // Matching uses the serial number alone, not the issuer, so if two recipients share a
        // serial the earlier one in the list wins.
        for (RecipientInfoPase recipientInfoPase : recipientInfoPases) {
            if (userX509CertSerialNumber.equals(recipientInfoPase.getRecipientSerialNumber())) {
                decryptInfo = recipientInfoPase;
                break;
            }
        }
        if (decryptInfo == null) {
            log.error("error key parse p7! ");
            return BaseResult.error(SDKStatusImp.KEY_UKEY_PARSE_ERROR);
        }
        byte[] ecryptedKey = decryptInfo.getEcryptedKey();
        byte[] macIv = new byte[16];
        byte[] contentIv = new byte[16];
        // The layout mirrors genP7: bytes 0-15 are the MAC IV and bytes 16-31 the content IV.
        // Content shorter than 32 bytes makes arraycopy throw IndexOutOfBoundsException instead of
        // returning an error result.
        System.arraycopy(encryptedContent, 0, macIv, 0, 16);
        System.arraycopy(encryptedContent, 16, contentIv, 0, 16);
        UKeyP7Info uKeyP7Info = new UKeyP7Info();
        uKeyP7Info.setEcryptedKey(ecryptedKey);
        uKeyP7Info.setContentIv(contentIv);
        uKeyP7Info.setMacIv(macIv);
        uKeyP7Info.setCertSerialNumber(userX509CertSerialNumber);
        uKeyP7Info.setP7(p7);
        return BaseResult.okData(uKeyP7Info);
    }

    /**
     * Hashes through the bean's cryptor, which is hardware- or software-backed depending on what
     * prepareCryptor attached.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genHash(CryptedHandleBean cryptedHandleBean,
                                                   byte[] data, long algId, ECPublicKey pubkey) {
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();
        return cryptor.genHash(data,algId,pubkey);
    }
    /**
     * Hashes on the given device directly. The same fixed 16-character string is passed on every
     * call, so the same data, algorithm and key always give the same digest.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genHash(SKFInterface skf, byte[] data, long algId, ECPublicKey pubkey) {
        return skf.digest("1234567812345678",algId,data,pubkey);
    }

    /**
     * Builds a HAFSCache that maps each decrypted path to its encrypted path, together with the
     * two segment caches, for a whole set of encrypted paths. Each segment after the first is
     * looked up in the local cache, then in macCache, and only then decrypted with the bean's
     * cryptor, so a name shared by many paths is decrypted once. The first segment is copied
     * unchanged. For example, segments ["root","E1","E2"] that decrypt to "a" and "b" give
     * "\root\a\b", mapped to the original path.
     */
    @Override
    public BaseResult<HAFSCache, IBaseStatus> decryptedMap(Set<String> filePaths, CryptedHandleBean cryptedHandleBean, MacCache macCache) {
        // 解密所有文件
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();
        // Encrypted segment to plain segment.
        Map<String, String> cryptedToDecryptcache = new HashMap<>();
        // Plain segment to encrypted segment; if two encrypted segments decrypt to the same text,
        // the later one overwrites the earlier.
        Map<String, String> cache = new HashMap<>();
        // Full plain path to the original encrypted path; this is the map callers use to resolve a
        // plain path.
        Map<String, String> cryptedMatchMap = new HashMap<>();
        filePaths.forEach(filepath -> {
            List<String> fileDirs = PathValidator.splitPath(filepath);
            // The first segment is enclosed in backslashes and later segments are joined without a
            // trailing one, so a path with only one segment becomes "\first\".
            StringBuilder decryptedDirs = new StringBuilder("\\");
            decryptedDirs.append(fileDirs.get(0)).append("\\");
            for (int i = 1; i < fileDirs.size(); i++) {
                String encrypted = fileDirs.get(i);
                String decryptDir = cryptedToDecryptcache.get(encrypted);
                if (decryptDir == null) {
                    // 缓存中没有
                    // 去判断 MacCache
                    // 缓存中有 => 直接获取
                    String decryptStr = macCache.getKeyByValue(encrypted);
                    if (decryptStr == null) {
                        byte[] data = Base64Utils.decode(encrypted);
                        BaseResult<byte[], IBaseStatus> decrypted = cryptor.decrypt(data, encryptKey,p7Info);
                        // A name that does not decrypt leaves its path out of the map.
                        if (!decrypted.getResult()) {
                            return;
                        }
                        byte[] decryptData = decrypted.getData();
                        decryptStr = new String(decryptData, StandardCharsets.UTF_8);
                    }
                    // 放入缓存
                    cryptedToDecryptcache.put(encrypted,decryptStr);
                    cache.put(decryptStr,encrypted);
                    decryptDir = decryptStr;
                }
                decryptedDirs.append(decryptDir);
                if (i < fileDirs.size() - 1) {
                    decryptedDirs.append("\\");
                }
            }
            // If two encrypted paths decrypt to the same plain path, only the last one iterated is
            // kept, and the Set's iteration order decides which one that is.
            cryptedMatchMap.put(decryptedDirs.toString(),filepath);
        });
        // 构建HASH
        HAFSCache hafsCache = new HAFSCache();
        hafsCache.setCryptedMatchMap(cryptedMatchMap);
        hafsCache.setCryptedCache(cache);
        hafsCache.setRevertCryptedCache(cryptedToDecryptcache);
        return BaseResult.okData(hafsCache);
    }

    /**
     * This pair handles names: decryptReviewData decrypts path segments through decrypt, while
     * contents go through encryptData/decryptData. Both pairs pass the bean's key and P7 info to
     * its cryptor.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(byte[] data,CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();
        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();
        return customEncryptor.encrypt(data, encryptKey,p7Info);
    }
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptedData,CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();
        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();
        return customEncryptor.decrypt(encryptedData, encryptKey,p7Info);
    }

    /**
     * Content pair; how it differs from encrypt/decrypt is decided by the cryptor.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encryptData(byte[] data, CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();
        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();
        return customEncryptor.encryptData(data, encryptKey,p7Info);
    }
    @Override
    public BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptedData,CryptedHandleBean cryptedHandleBean) {
        byte[] encryptKey = cryptedHandleBean.getEncryptKey();
        ICustomCryptor customEncryptor = cryptedHandleBean.getCryptor();
        UKeyP7Info p7Info = cryptedHandleBean.getuKeyP7Info();
        return customEncryptor.decryptData(encryptedData, encryptKey,p7Info);
    }
    /**
     * Encrypts with a per-call key. The P7's wrapped key is imported into the device, a random
     * 16-byte salt is CBC-MACed under macIv to produce the working key, and the PKCS#5-padded data
     * is encrypted under that key with contentIv. The output is the salt followed by the
     * ciphertext; with a 16-byte block, 20 bytes of data pad to 32, giving 48 bytes in total.
     * decrypt below reads the salt back from the first 16 bytes.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFInterface activeSKF, byte[] data, byte[] ecryptedKey, byte[] macIv, byte[] contentIv) {
        BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey = activeSKF.importSessionKey(true,AlgorithmID.SGD_SMS4_CBC,ecryptedKey);
        SKFSessionKeyInfo skPointer = importSessionKey.getData();
        BaseResult<byte[], IBaseStatus> random = activeSKF.getRandom(16);
        byte[] macSalt = random.getData();

        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC",macIv);
        BaseResult<byte[], IBaseStatus> encryptKeyResult = activeSKF.cMAC(skPointer,macSalt,cbc);
        byte[] encryptKey = encryptKeyResult.getData();
        BaseResult<SKFSessionKeyInfo, IBaseStatus> sysmmKey = activeSKF.setSymmKey(encryptKey,AlgorithmID.SGD_SMS4_CBC);
        SKFSessionKeyInfo macPointer = sysmmKey.getData();
        SKFBlockCipherParam cbc1 = SKFConversionUtils.getBlockCipherParam("CBC",contentIv);
        byte[] paddingData = PKCS5PaddingUtils.padPKCS5(data);
        BaseResult<byte[], IBaseStatus> encryptedResult = activeSKF.encrypt(macPointer,paddingData,cbc1);
        // Both handles are closed on both paths, so neither the imported session key nor the
        // derived key stays open on the device.
        if(!encryptedResult.getResult()){
            activeSKF.closeHandle(skPointer);
            activeSKF.closeHandle(macPointer);
            return encryptedResult;
        }
        byte[] encryptedResultData = encryptedResult.getData();
        int fileLen = macSalt.length + encryptedResultData.length;
        byte[] fileByte = new byte[fileLen];
        System.arraycopy(macSalt, 0, fileByte, 0, macSalt.length);
        System.arraycopy(encryptedResultData, 0, fileByte, macSalt.length, encryptedResultData.length);
        activeSKF.closeHandle(skPointer);
        activeSKF.closeHandle(macPointer);
        return BaseResult.okData(fileByte);
    }
    /**
     * Reverses encrypt: it takes the salt from the first 16 bytes, re-derives the same key with
     * cMAC under macIv, decrypts with contentIv and strips the padding. Input shorter than 16
     * bytes gives a negative array size and throws NegativeArraySizeException. Any device decrypt
     * failure is reported as DECRYPTION_FAILED, not as the device's own status.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFInterface activeSKF, byte[] encryptData, byte[] ecryptedKey, byte[] macIv, byte[] contentIv) {
        BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey = activeSKF.importSessionKey(true,AlgorithmID.SGD_SMS4_CBC,ecryptedKey);
        SKFSessionKeyInfo skPointer = importSessionKey.getData();
        byte[] macSalt = new byte[16];
        byte[] encryptedData = new byte[encryptData.length - 16];
        System.arraycopy(encryptData, 0, macSalt, 0, 16);
        System.arraycopy(encryptData, 16, encryptedData, 0, encryptedData.length);
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC",macIv);
        BaseResult<byte[], IBaseStatus> encryptKeyResult = activeSKF.cMAC(skPointer,macSalt,cbc);
        byte[] encryptKey = encryptKeyResult.getData();
        BaseResult<SKFSessionKeyInfo, IBaseStatus> sysmmKey = activeSKF.setSymmKey(encryptKey,AlgorithmID.SGD_SMS4_CBC);
        SKFSessionKeyInfo macPointer = sysmmKey.getData();
        SKFBlockCipherParam cbc1 = SKFConversionUtils.getBlockCipherParam("CBC",contentIv);
        BaseResult<byte[], IBaseStatus> decrypt = activeSKF.decrypt(macPointer,encryptedData,cbc1);
        if(!decrypt.getResult()){
            activeSKF.closeHandle(skPointer);
            activeSKF.closeHandle(macPointer);
            return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }
        activeSKF.closeHandle(skPointer);
        activeSKF.closeHandle(macPointer);
        byte[] decryptData = decrypt.getData();
        byte[] plainData = PKCS5PaddingUtils.removePadding(decryptData);
        return BaseResult.okData(plainData);
    }

    /**
     * Verifies on the device directly, with SM3 as the digest algorithm.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(SKFInterface activeSKF, byte[] inData, byte[] signData, ECPublicKey publicKey) {
        return activeSKF.sm2Verify(inData,signData,publicKey,AlgorithmID.SGD_SM3);
    }

    /**
     * The cryptor first reformats the signature into the form its own sm2Verify takes; a
     * formatting failure returns the cryptor's error status, not a false result.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(CryptedHandleBean cryptedHandleBean,byte[] decrypted, byte[] signData, ECPublicKey publicKey) {
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();
        BaseResult<byte[], IBaseStatus> formatSignDataResult = cryptor.formatSignData(signData);
        if(!formatSignDataResult.getResult()){
            return BaseResult.error(formatSignDataResult.getStatus());
        }
        byte[] formatSignData = formatSignDataResult.getData();
        return cryptor.sm2Verify(decrypted,formatSignData,publicKey);
    }

    /**
     * Builds an enveloped P7 whose content is macIv followed by contentIv, wrapping one SM4 key
     * per certificate. For the main all-key file, the IVs come from the device RNG and the key
     * from cryptUtilManagement. For the review key file, all three come from reviewKeyFileData,
     * which must be a serialized CryptedReviewInfo (what parseReviewKeyParam returns), not the
     * wrapped file. A deserialization failure is thrown as RuntimeException; a P7 build failure
     * returns PARAM_ERROR.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genP7(DeviceWrap deviceWrap, List<X509Certificate> certificates,
                                                 UKeyFileEnum uKeyFileEnum, byte[] reviewKeyFileData) {
        SKFInterface skf = deviceWrap.getSkf();
        byte[] macIv = new byte[16];
        byte[] contentIv = new byte[16];
        byte[] sm4Key = new byte[16];
        if(uKeyFileEnum == UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE){
            macIv = skf.getRandom(16).getData();
            contentIv = skf.getRandom(16).getData();
            sm4Key = cryptUtilManagement.sm4GenKey();
        }else if(uKeyFileEnum == UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE){
            try {
                // Taking the IVs and key from the review info is what lets wrapEncryptKey on this
                // P7 derive the same working key that reviewBean derives from the review file,
                // since both CBC-MAC contentIv under macIv with that key.
                CryptedReviewInfo reviewInfo = SerialUtils.deserialize(reviewKeyFileData, CryptedReviewInfo.class);
                macIv = reviewInfo.getMacIv();
                contentIv = reviewInfo.getContentIv();
                sm4Key = reviewInfo.getSm4Key();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        byte[] p7encryptedContent = new byte[32];
        System.arraycopy(macIv, 0, p7encryptedContent, 0, 16);
        System.arraycopy(contentIv, 0, p7encryptedContent, 16, 16);

        List<byte[]> recipientInfo = new ArrayList<>();
        // 生成多人的密钥
        for (X509Certificate certificate : certificates) {
            // The software SM2 ciphertext is converted into the device's ECC cipher blob byte
            // form, which is what importSessionKey receives in wrapEncryptKey on a device that
            // holds the matching private key.
            byte[] encrypt = cryptUtilManagement.sm2Encrypt(certificate.getPublicKey(), sm4Key);
            SKFEccCipherBlob eccCipherBlob = SKFConversionUtils.parseSM2Cipher(encrypt);
            byte[] encryptedBytes = SKFConversionUtils.eccCipherBlob2ByteArrays(eccCipherBlob);
            recipientInfo.add(encryptedBytes);
        }
        byte[] p7 = null;
        try {
            p7 = cryptUtilManagement.p7BuildEnvelopedData(certificates,recipientInfo,p7encryptedContent);
        } catch (Exception e) {
            log.error("p7 create error: p7encryptedContent\n{} ", p7encryptedContent,e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        return BaseResult.okData(p7);
    }

    /**
     * Derives the name of a file's signature file. It joins the root, directory and file name with
     * backslashes, collapses repeated backslashes, hashes the UTF-8 bytes with SHA-256 through the
     * bean's cryptor, and Base64-encodes the 32-byte digest. Because the name depends only on the
     * path, it can be recomputed from the path at any time.
     */
    @Override
    public BaseResult<String, IBaseStatus> getFileSignPath(String encryptedFileRoot, String dirPath, String fileName, CryptedHandleBean cryptedHandleBean) {
        // 最后保存的地址
        String absoluatePath = encryptedFileRoot;
        //判断当前路径是否是根目录。
        if("\\".equals(dirPath) || "".equals(dirPath)){

        }else {
            // 加密路径
            absoluatePath = encryptedFileRoot + "\\"+dirPath;
        }
        // Collapsing lets dirPath carry its own leading or trailing backslash: root "D:\enc",
        // dirPath "\a\" and fileName "f" first give "D:\enc\\a\\f", then "D:\enc\a\f", the same
        // result as dirPath "a".
        String fileAbsolutePath = absoluatePath + "\\" + fileName;
        // 替换所有的多个反斜杠为一个 反斜杠
        fileAbsolutePath = fileAbsolutePath.replaceAll("\\\\+", "\\\\");
        // 对文件路径计算摘要，作为签名文件名
        ICustomCryptor customCrypter = cryptedHandleBean.getCryptor();
        BaseResult<byte[], IBaseStatus> hashResult = customCrypter.genHash(
                fileAbsolutePath.getBytes(StandardCharsets.UTF_8),
                AlgorithmID.SGD_SHA256,null);
        if(!hashResult.getResult()){
            return BaseResult.error(hashResult.getStatus());
        }
        String path = Base64Utils.toBase64String(hashResult.getData());
        return BaseResult.okData(path);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> buildSignDataP7(CryptedHandleBean cryptedHandleBean,
                                                           X509Certificate signCert, byte[] messageDigest, byte[] fileInfoData, byte[] signFileData) {
        ICustomCryptor cryptor = cryptedHandleBean.getCryptor();
        return cryptor.buildSignDataP7(signCert,messageDigest,fileInfoData,signFileData);
    }

    /**
     * Any parse failure, whatever its cause, becomes PARAM_ERROR.
     */
    @Override
    public BaseResult<PKCS7ParsedSignData, IBaseStatus> parseSignedDataP7(byte[] p7Sign) {
        try{
            PKCS7ParsedSignData pkcs7ParsedData  = cryptUtilManagement.p7ParseSignedData(p7Sign);
            return BaseResult.okData(pkcs7ParsedData);
        }catch (Exception e){
            log.error("parseSignedDataP7 error: \n",e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    /**
     * Decrypts an audit item as exportReviewData hands it over: name is its encrypted path under
     * the audit root ("\E1\E2\En"), data its stored content. The review key is the one the
     * device holds: a blue key's review bean, or a red key's admin review file.
     */
    @Override
    public BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(DeviceWrap deviceWrap, String name, byte[] data) {
        // The stored review bean is used only when it has a cryptor and a key. Otherwise the bean
        // is rebuilt from the admin review file cached for APP3, and since the rebuilt bean is not
        // stored on deviceWrap, every such call parses the file and derives the key again.
        CryptedHandleBean bean = deviceWrap.getReviewcryptedHandleBean();
        if (bean == null || bean.getCryptor() == null || bean.getEncryptKey() == null) {
            byte[] reviewData = IStorageServiceImpl.getInstance().getSKFDataFromCache(deviceWrap,
                    UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName());
            if (reviewData == null) {
                return BaseResult.error(SDKStatusImp.KEY_CONTENT_PARSE_ERROR);
            }
            BaseResult<CryptedHandleBean, IBaseStatus> reviewBean = reviewBean(deviceWrap, reviewData);
            if (!reviewBean.getResult()) {
                return BaseResult.error(reviewBean.getStatus());
            }
            bean = reviewBean.getData();
        }
        StringBuilder plainPath = new StringBuilder();
        // Each segment is decrypted on its own and rejoined with a leading backslash, so "\E1\E2"
        // becomes "\p1\p2". A single failing segment fails the whole item with DECRYPTION_FAILED.
        for (String segment : PathValidator.splitPath(name)) {
            BaseResult<byte[], IBaseStatus> plainSegment = decrypt(Base64Utils.decode(segment), bean);
            if (!plainSegment.getResult() || plainSegment.getData() == null) {
                return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
            }
            plainPath.append("\\").append(new String(plainSegment.getData(), StandardCharsets.UTF_8));
        }
        // Contents go through decryptData, while names went through decrypt, matching the pair
        // each kind of data was stored with.
        BaseResult<byte[], IBaseStatus> plainData = decryptData(data, bean);
        if (!plainData.getResult() || plainData.getData() == null) {
            return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
        }
        return BaseResult.okData(new FileNodeRsp(plainPath.toString(), false, plainData.getData()));
    }
    /**
     * Must run before prepareCryptor, which attaches cryptors to the two beans set here. If
     * wrapping the review P7 fails, the main bean has already been stored on deviceWrap.
     */
    @Override
    public BaseResult<DeviceWrap, IBaseStatus> prepareEncryptKey(DeviceWrap deviceWrap, byte[] mainP7, byte[] reviewP7) {
        SKFInterface activeSKF = deviceWrap.getSkf();
        // 主密钥
        BaseResult<CryptedHandleBean, IBaseStatus> wrapMain = wrapEncryptKey(activeSKF,mainP7);
        if(!wrapMain.getResult()){
            return BaseResult.error(wrapMain.getStatus());
        }
        CryptedHandleBean wrapMainData = wrapMain.getData();
        deviceWrap.setCryptedHandleBean(wrapMainData);
        // 复核密钥
        BaseResult<CryptedHandleBean, IBaseStatus> wrapReview = wrapEncryptKey(activeSKF, reviewP7);
        if(!wrapReview.getResult()){
            return BaseResult.error(wrapReview.getStatus());
        }
        CryptedHandleBean wrapReviewData = wrapReview.getData();
        deviceWrap.setReviewcryptedHandleBean(wrapReviewData);
        return BaseResult.okData(deviceWrap);
    }
    /**
     * Turns a P7 into a bean with its working key. It imports this device's wrapped SM4 key and
     * CBC-MACs contentIv under macIv, so the key is fixed per P7 rather than salted per call as in
     * encrypt. The bean has no cryptor yet; prepareCryptor supplies it.
     */
    private BaseResult<CryptedHandleBean, IBaseStatus> wrapEncryptKey(SKFInterface activeSKF,byte[] p7){
        BaseResult<UKeyP7Info, IBaseStatus> parseResult = parseP7(activeSKF, p7);
        if(!parseResult.getResult()){
            return BaseResult.error(parseResult.getStatus());
        }
        UKeyP7Info p7Info = parseResult.getData();
        byte[] ecryptedKey = p7Info.getEcryptedKey();
        byte[] macIv = p7Info.getMacIv();
        byte[] contentIv = p7Info.getContentIv();
        BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey = activeSKF.importSessionKey(true,AlgorithmID.SGD_SMS4_CBC,ecryptedKey);
        SKFSessionKeyInfo skPointer = importSessionKey.getData();
        byte[] macSalt = contentIv;
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC",macIv);
        BaseResult<byte[], IBaseStatus> encryptKeyResult = activeSKF.cMAC(skPointer,macSalt,cbc);
        byte[] encryptKey = encryptKeyResult.getData();
        CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();
        cryptedHandleBean.setEncryptKey(encryptKey);
        cryptedHandleBean.setuKeyP7Info(p7Info);
        // Only the session key handle is opened here; the derived key leaves as plain bytes held
        // in the bean.
        activeSKF.closeHandle(skPointer);
        return BaseResult.okData(cryptedHandleBean);
    }

    /**
     * Attaches cryptors: the main bean always gets a HardwareCryptor on the device, and the review
     * bean gets a SoftwareCryptor when role > 2, otherwise another HardwareCryptor. The main bean
     * is returned. Both beans must already be set by prepareEncryptKey, or the setCryptor calls
     * throw NullPointerException.
     */
    @Override
    public BaseResult<CryptedHandleBean, IBaseStatus> prepareCryptor(DeviceWrap deviceWrap) {
        int role = deviceWrap.getRole();
        SKFInterface defaultSKF = deviceWrap.getSkf();
        CryptedHandleBean cryptedHandleBean = deviceWrap.getCryptedHandleBean();
        cryptedHandleBean.setCryptor(new HardwareCryptor(defaultSKF));
        ICustomCryptor cryptor = null;
        // In this branch a fresh SM2 key pair is certified by the device. A TBS certificate for
        // the owner's user name is built under the exported signing certificate, signed with the
        // device key, and assembled into childCert, which SoftwareCryptor then uses together with
        // the key pair.
        if(role > 2){
            KeyPair keyPair = null;
            X509Certificate childCert = null;
            X509Certificate issueSignCertX509 = null;
            try {
                String userName = deviceWrap.getOwnerInfo().getUserName();
                // 获取签名证书
                BaseResult<String, IBaseStatus> exportCertificate = defaultSKF.exportCertificate(true);
                String signCert = exportCertificate.getData();
                issueSignCertX509 = cryptUtilManagement.getCertificateFromBase64Str(signCert);
                keyPair = cryptUtilManagement.sm2GenKey();
                byte[] tbsDer = cryptUtilManagement.tbsCertDerGen(issueSignCertX509, keyPair, userName);
                // 签名原文
                BaseResult<byte[], IBaseStatus> signResult = defaultSKF.sm2Sign(tbsDer, (ECPublicKey) issueSignCertX509.getPublicKey());
                byte[] signature = signResult.getData();
                byte[] certDer = cryptUtilManagement.buildCertDerEncode(tbsDer, signature);
                childCert = cryptUtilManagement.getCertificate(certDer);
            } catch (CertificateException | IOException | NoSuchProviderException e) {
                log.error("prepareSigner error: ",e);
                return BaseResult.error(SDKStatusImp.KEY_UKEY_SIGNER_ERROR);
            }
            cryptor = new SoftwareCryptor(issueSignCertX509,childCert,keyPair);
        }else{
            cryptor = new HardwareCryptor(defaultSKF);
        }
        CryptedHandleBean reviewcryptedHandleBean = deviceWrap.getReviewcryptedHandleBean();
        reviewcryptedHandleBean.setCryptor(cryptor);
        return BaseResult.okData(cryptedHandleBean);
    }

    /**
     * Orders the list from leaf to root, then requires both a cryptographic chain check and that
     * the last (root) certificate's encoding equals the decoded configured CHAIN. On failure, each
     * ordered certificate is added to the error parameters as cert0, cert1, and so on, and is also
     * logged.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> checkCertChainValidate(List<X509Certificate> certificates) {
        try {
            List<X509Certificate> updateCert = updateCertificateOrder(certificates);
            // the chain must also end in the configured root (CHAIN), the SDK's trust anchor
            boolean valid = cryptUtilManagement.checkCertChainValidate(updateCert) && Arrays.equals(
                    updateCert.get(updateCert.size() - 1).getEncoded(),
                    Base64Utils.decode(SDKConfig.getInstance().CHAIN));
            if(valid){
                return BaseResult.okData(valid);
            }
            BaseResultParams baseResultParams = BaseResultParams.build("checkCertChainValidate");
            for (int i = 0; i < updateCert.size(); i++) {
                String base64String = Base64Utils.toBase64String(updateCert.get(i).getEncoded());
                baseResultParams.add("cert" + i,base64String);
                log.error(base64String);
            }
            return BaseResult.errorAddParam(SDKStatusImp.CERTIFICATE_CHAIN_VERIFICATION_FAILED,baseResultParams);
        } catch (CertificateEncodingException e) {
            // An encoding failure is rethrown unchecked rather than returned as a result.
            throw new RuntimeException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // no certificate, several leaves, or a missing link: not a chain
            return BaseResult.error(SDKStatusImp.CERTIFICATE_CHAIN_VERIFICATION_FAILED);
        }
    }

    /**
     * Creates a review key file. Device-random macIv, contentIv and SM4 key are serialized as a
     * CryptedReviewInfo, padded, and SM4-CBC-encrypted with a random warpIv under a session key
     * that the device generates and wraps to the certificate from exportCertificate(false). The
     * result is the serialized CryptedReviewWarp of warpIv, wrapped key and ciphertext, which
     * parseReviewKeyParam opens on a device holding the matching private key.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> genReviewKeyParam(DeviceWrap deviceWrap) {
        // 生成文件加密的必要参数 macIV contentIV sm4key
        SKFInterface skf = deviceWrap.getSkf();
        byte[] macIv = skf.getRandom(16).getData();
        byte[] contentIv = skf.getRandom(16).getData();
        byte[] sm4Key = skf.getRandom(16).getData();
        // 构建实体类
        byte[] warpedKey = null;
        byte[] warpIv = null;
        byte[] encryptedData = null;

        BaseResult<String, IBaseStatus> exportCertificate = skf.exportCertificate(false);
        String userCert = exportCertificate.getData();
        X509Certificate userX509Cert = null;
        try {
            userX509Cert = cryptUtilManagement.getCertificateFromBase64Str(userCert);
        } catch (Exception e) {
            log.error("cert error: cert\n{} ",userCert,e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        BaseResult<SKFSessionKeyInfo, IBaseStatus> sessionKeyResult = skf.eCCExportSessionKey(
                (ECPublicKey) userX509Cert.getPublicKey(), AlgorithmID.SGD_SMS4_CBC);
        SKFSessionKeyInfo skfSessionKeyInfo = sessionKeyResult.getData();

        // 用公钥包装会话密钥
        warpedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(skfSessionKeyInfo.getEcccipherblob());

        CryptedReviewInfo cryptedReviewInfo = new CryptedReviewInfo(macIv,contentIv,sm4Key);
        BaseResult<byte[], IBaseStatus> serial = SerialUtils.serial(cryptedReviewInfo);
        // 使用会话密钥 进行SM4加密
        byte[] serialData = serial.getData();
        byte[] padPKCS5 = PKCS5PaddingUtils.padPKCS5(serialData);
        warpIv = skf.getRandom(16).getData();
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC",warpIv);
        // The handle from eCCExportSessionKey serves directly as the encryption key and is closed
        // once the ciphertext exists.
        BaseResult<byte[], IBaseStatus> encrypt = skf.encrypt(skfSessionKeyInfo,padPKCS5,cbc);
        encryptedData = encrypt.getData();
        CryptedReviewWarp cryptedReviewWarp = new CryptedReviewWarp(warpIv,warpedKey,encryptedData);
        skf.closeHandle(skfSessionKeyInfo);
        return SerialUtils.serial(cryptedReviewWarp);
    }

    /**
     * Reverses genReviewKeyParam: it deserializes the wrap, imports the wrapped key, decrypts with
     * warpIv, strips the padding and returns the serialized CryptedReviewInfo bytes that
     * reviewBean and genP7 deserialize. Malformed serialized input gives PARAM_ERROR; device
     * failures pass on their own status.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> parseReviewKeyParam(DeviceWrap activeDevice, byte[] reviewKeyFileData) {
        // 对复核密钥文件进行解析 获取原始reviewkeyInfo
        SKFInterface skf = activeDevice.getSkf();
        CryptedReviewWarp reviewWarp = null;
        try {
            reviewWarp = SerialUtils.deserialize(reviewKeyFileData, CryptedReviewWarp.class);
        } catch (Exception e) {
            log.error("parseReviewKeyParam err: deviceName {}, reviewKey{}",activeDevice,
                    HexStringUtils.toHexString(reviewKeyFileData));
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        byte[] encryptedData = reviewWarp.getEncryptedData();
        byte[] warpIv = reviewWarp.getWarpIv();
        byte[] encryptedKey = reviewWarp.getEncryptedKey();
        BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey = skf.importSessionKey(true,AlgorithmID.SGD_SMS4_CBC,encryptedKey);
        if(!importSessionKey.getResult()){
            return BaseResult.error(importSessionKey.getStatus());
        }
        SKFSessionKeyInfo pointer = importSessionKey.getData();
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC",warpIv);
        BaseResult<byte[], IBaseStatus> decrypt = skf.decrypt(pointer,encryptedData,cbc);
        if(!decrypt.getResult()){
            skf.closeHandle(pointer);
            return BaseResult.error(decrypt.getStatus());
        }
        byte[] decryptData = decrypt.getData();
        byte[] removePaddingData = PKCS5PaddingUtils.removePadding(decryptData);
        skf.closeHandle(pointer);
        return BaseResult.okData(removePaddingData);
    }

    /**
     * Orders certificates from leaf to root by following each issuer name to the matching subject
     * name; a one-certificate list is returned unchanged, without checks. For example, [root,
     * leaf, intermediate] becomes [leaf, intermediate, root]. It throws IllegalArgumentException
     * for a null or empty list, and IllegalStateException for no leaf, several leaves, a loop, or
     * a chain that leaves certificates out.
     */
    public static List<X509Certificate> updateCertificateOrder(List<X509Certificate> certs) {
        if (certs == null || certs.isEmpty()) {
            throw new IllegalArgumentException("Certificate list is empty");
        }

        if (certs.size() == 1) {
            return certs; // 单证书直接返回
        }

        // 建 subject -> certificate 映射
        Map<String, X509Certificate> subjectMap = new HashMap<>();
        Set<String> issuerSet = new HashSet<>();

        for (X509Certificate cert : certs) {
            // Keys are the RFC 2253 names from getName(). Two certificates with the same subject
            // keep only the later one here, so the walk misses one of them and the size check
            // fails.
            subjectMap.put(cert.getSubjectX500Principal().getName(), cert);
            issuerSet.add(cert.getIssuerX500Principal().getName());
        }

        // 找到 leaf cert：subject 不在任何 issuer 中
        X509Certificate leaf = null;
        for (X509Certificate cert : certs) {
            String subject = cert.getSubjectX500Principal().getName();
            // A self-signed root has its subject in the issuer set, so it is never taken for a
            // leaf.
            if (!issuerSet.contains(subject)) {
                if (leaf != null) {
                    throw new IllegalStateException("Multiple leaf certificates found");
                }
                leaf = cert;
            }
        }

        if (leaf == null) {
            throw new IllegalStateException("Cannot determine leaf certificate");
        }

        List<X509Certificate> ordered = new ArrayList<>();
        Set<String> visited = new HashSet<>();

        X509Certificate current = leaf;

        while (current != null) {
            String subject = current.getSubjectX500Principal().getName();

            if (!visited.add(subject)) {
                throw new IllegalStateException("Certificate chain loop detected");
            }

            ordered.add(current);

            String issuer = current.getIssuerX500Principal().getName();

            // 自签名根证书终止
            if (issuer.equals(subject)) {
                break;
            }

            // An issuer with no certificate in the list gives null and ends the walk; the count
            // check below then reports the gap.
            current = subjectMap.get(issuer);
        }

        // This also rejects extra certificates off the leaf's path. For example, an unrelated
        // self-signed root is not a leaf and is never visited, so the ordered list ends up one
        // short.
        if (ordered.size() != certs.size()) {
            throw new IllegalStateException(
                    "Certificate chain is incomplete or broken. "
                            + "expected=" + certs.size() + ", actual=" + ordered.size()
            );
        }

        return ordered;
    }



    /**
     * 复核信息数据解密
     *
     * @param deviceWrap 设备包装类
     * @param reviewData 复核密钥保护数据
     * @param constant 数据内容
     *
     * @return decrypt
     */
    /**
     * The review key's bean: the CryptedReviewInfo that reviewData (an admin review file) wraps
     * for this device, turned into its encryption key with the device's MAC.
     */
    private BaseResult<CryptedHandleBean, IBaseStatus> reviewBean(DeviceWrap deviceWrap, byte[] reviewData) {
        // The resulting key matches the one wrapEncryptKey derives from a review P7 built from the
        // same review info: the SM4 key is loaded directly as a symmetric key, and contentIv is
        // CBC-MACed under macIv. The bean always uses a HardwareCryptor on this device, whatever
        // the role.
        SKFInterface skf = deviceWrap.getSkf();
        // 通过 复核密钥保护数据得到 复核密钥
        BaseResult<byte[], IBaseStatus> parseReviewKeyParam = parseReviewKeyParam(deviceWrap, reviewData);
        if(!parseReviewKeyParam.getResult()){
            return BaseResult.error(parseReviewKeyParam.getStatus());
        }
        byte[] reviewInfoData = parseReviewKeyParam.getData();
        CryptedReviewInfo reviewInfo = null;
        try {
            reviewInfo = SerialUtils.deserialize(reviewInfoData, CryptedReviewInfo.class);
        } catch (Exception e) {
            log.error("SerialUtils.deserialize error",e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }

        // 密钥 通过 macIv encryptKey加密macSalt获取
        // 然后使用 获取到的密钥 通过contentIv 解密数据
        UKeyP7Info p7Info = new UKeyP7Info();
        p7Info.setMacIv(reviewInfo.getMacIv());
        p7Info.setContentIv(reviewInfo.getContentIv());

        CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();
        cryptedHandleBean.setCryptor(new HardwareCryptor(skf));
        cryptedHandleBean.setuKeyP7Info(p7Info);

        BaseResult<SKFSessionKeyInfo, IBaseStatus> symmKeyResult = skf.setSymmKey(reviewInfo.getSm4Key(),
                AlgorithmID.SGD_SMS4_CBC);
        if(!symmKeyResult.getResult()){
            return BaseResult.error(symmKeyResult.getStatus());
        }
        SKFSessionKeyInfo skPointer = symmKeyResult.getData();
        byte[] macSalt = reviewInfo.getContentIv();
        SKFBlockCipherParam cbc = SKFConversionUtils.getBlockCipherParam("CBC",reviewInfo.getMacIv());
        BaseResult<byte[], IBaseStatus> encryptKeyResult = skf.cMAC(skPointer,macSalt,cbc);
        if(!encryptKeyResult.getResult()){
            skf.closeHandle(skPointer);
            return BaseResult.error(encryptKeyResult.getStatus());
        }
        byte[] encryptKey = encryptKeyResult.getData();
        cryptedHandleBean.setEncryptKey(encryptKey);
        skf.closeHandle(skPointer);
        return BaseResult.okData(cryptedHandleBean);
    }

    /**
     * constant is a hex string of content encrypted under the review key. It is decoded, decrypted
     * through decryptData with a review bean freshly derived from reviewData, and read as UTF-8.
     */
    @Override
    public BaseResult<String, IBaseStatus> decrypteConstant(DeviceWrap deviceWrap, byte[] reviewData, String constant) {
        BaseResult<CryptedHandleBean, IBaseStatus> reviewBean = reviewBean(deviceWrap, reviewData);
        if (!reviewBean.getResult()) {
            return BaseResult.error(reviewBean.getStatus());
        }
        CryptedHandleBean cryptedHandleBean = reviewBean.getData();
        // 使用复核密钥解密数据内容
        // 输出解密后的文件内容
        byte[] encryptedConstant = HexStringUtils.decode(constant);
        BaseResult<byte[], IBaseStatus> decrypt = decryptData(encryptedConstant,cryptedHandleBean);
        if(!decrypt.getResult()){
            return BaseResult.error(decrypt.getStatus());
        }
        byte[] decryptData = decrypt.getData();
        String dataStr = new String(decryptData,StandardCharsets.UTF_8);
        return BaseResult.okData(dataStr);
    }

    /**
     * Holder class: the JVM initialises it, and so creates the single instance, once, on the first
     * getInstance call.
     */
    private static class InnerInstance {
        private static final ICryptoServiceImpl instance = new ICryptoServiceImpl();
    }

    public static ICryptoService getInstance() {
        return ICryptoServiceImpl.InnerInstance.instance;
    }

}
