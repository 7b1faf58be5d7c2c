/*
 * Declares one contract for certificate parsing and chain checks, SM2 keys, signing, verification
 * and encryption, SM3 and SHA-256 digests, SM4 keys and block modes, Base64, and building and
 * parsing PKCS#7 enveloped and signed data. Certificate assembly takes two steps: tbsCertDerGen
 * yields the to-be-signed bytes, the caller signs them, and buildCertDerEncode joins those bytes
 * with the signature. p7BuildSignData likewise embeds a signature computed beforehand rather than
 * signing.
 */
package org.welravio.common.util.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;

public interface ICryptUtil {
    /**
     * 解析P7b证书文件最后一个证书对象
     */
    public X509Certificate getP7bLastCert(String p7bPath) throws CertificateException, NoSuchProviderException;
    /**
     * 解析公钥证书文件
     */
    public X509Certificate getCertificate(byte[] pubKeyCertificateData) throws CertificateException, IOException, NoSuchProviderException;
    /**
     * 解析Base64PEM格式证书
     *
     * @param base64PEMCert Base64证书串
     */
    public X509Certificate getCertificateFromBase64Str(String base64PEMCert) throws CertificateException, IOException, NoSuchProviderException;
    /**
     * 验证证书链
     * @param certChain 第一个证书是根证书，第二个证书是二级证书，第三个证书是三级证书，依此类推
     */
    public boolean checkCertChainValidate(List<X509Certificate> certChain);


    /**
     * Key pair whose private key feeds sm2Sign and whose public key serves sm2Verify and
     * sm2Encrypt.
     */
    public KeyPair sm2GenKey();
    /**
     * Returns signature bytes that sm2Verify checks and p7BuildSignData can embed.
     */
    public byte[] sm2Sign(byte[] message, PrivateKey priKey) throws Exception;
    public boolean sm2Verify(byte[] message, byte[] signature, ECPublicKey publicKey) throws Exception;

    /**
     * sha256 摘要
     */
    public byte[] digest256(byte[] bytes);

    /**
     * 根据公钥和原文摘要
     */
    public byte[] digestSM3(byte[] bytes, ECPublicKey publicKey);


    /**
     * Unlike sm2Sign and sm2Verify, this declares no checked exceptions.
     */
    public byte[] sm2Encrypt(PublicKey publicKey, byte[] plainText);


    /**
     * 获取证书的tbs ( 仅对于有数字签名的 X.509 证书，也就是公钥证书PKC，而不是属性证书AC。)
     * 用于根据tbs与原文制作数字签名
     * */
    public byte[] tbsCertDerGen(X509Certificate newCert, KeyPair newKeyPair, String sigAlg) throws CertificateEncodingException, IOException;
    /**
     * 包装原证书+签名，组成完整证书
     */
    public byte[] buildCertDerEncode(byte[] originalCertTbs, byte[] signature) throws IOException;


    /**
     * Raw SM4 key bytes (SM4 keys are 128 bits), usable as mainKey for sm4DeriveKey or directly
     * with sm4CBC and sm4ECB.
     */
    public byte[] sm4GenKey();

    /**
     * 对对称密钥进行再处理（派生）得到密钥加密和mac密钥
     */
    public byte[] sm4DeriveKey(byte[] mainKey, byte[] salt, byte[] info);


    /**
     * One method covers both directions: forEncryption true encrypts in, false decrypts it, with
     * iv as the CBC initial vector.
     */
    public byte[] sm4CBC(byte[] key, byte[] iv, byte[] in, boolean forEncryption);

    /**
     * Same direction switch as sm4CBC, but ECB mode takes no IV.
     */
    public byte[] sm4ECB(byte[] key, byte[] in, boolean forEncryption);

    /**
     * 根据x,y获取公钥
     */
    ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException;
    /**
     * Encodes publicKey as a SubjectPublicKeyInfo, e.g. a key that getPublicKey built from x and
     * y.
     */
    byte[] getSubjectPublicKeyInfo(PublicKey publicKey) throws IOException;
    /**
     * byte[] 转base64 基数64编码
     */
    public String toBase64String(byte[] bytes);
    /**
     * toBase64String 的逆操作
     */
    public byte[] decodeBase64(String base64);

    /*** P7 */

    /**
     * 构建P7数字信封：第i个接收者为 certs.get(i)，其加密密钥为 encryptedKeys.get(i)，content 原样存为加密内容
     */
    public byte[] p7BuildEnvelopedData(List<X509Certificate> certs, List<byte[]> encryptedKeys, byte[] content) throws Exception;

    /**
     * 解析P7数字信封，返回加密内容和各接收者的证书序列号及加密密钥
     */
    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7) throws Exception;

    /**
     * 构建P7签名数据：signature 为预先计算的 SM2 签名，customData 存为原文内容，digest 可为 null
     *
     * @param certs 签名者证书, 上级证书...（null 会被跳过）
     */
    public byte[] p7BuildSignData(List<X509Certificate> certs, X509Certificate signCert, byte[] digest, byte[] customData, byte[] signature) throws Exception;

    /**
     * 解析P7签名数据，证书列表中签名者证书在第0位
     */
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7) throws Exception;

    /*** 格式化 */

    /**
     * 转为严格的 ASN.1 der编码
     */
    @Deprecated
    public byte[] formatToStrictAsn1(byte[] derBytes) throws IOException ;

    /**
     * 转为 {@link org.bouncycastle.jce.provider.BouncyCastleProvider} 可识别的证书格式
     */
    public byte[] formatForBouncyCastle(byte[] derBytes) throws IOException;
/**
 * 根据UKEY公钥生成证书的格式
 * */
public byte[] formatForUKEY(byte[] derBytes) throws IOException;
}
