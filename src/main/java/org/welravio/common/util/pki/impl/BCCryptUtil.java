/*
 * Wraps Bouncy Castle to provide SM2 key, signature and encryption operations, SM3 and SHA-256
 * hashing, SM4 block modes, and X.509 and PKCS#7 encoding behind ICryptUtil. The static block
 * registers the BC provider, and every "BC" lookup depends on it. Certificate issuance is split
 * into steps: tbsCertDerGen emits the to-be-signed DER, the caller signs it, and
 * buildCertDerEncode wraps the TBS and signature into a certificate. The PKCS#7 methods assemble
 * and read SignedData and EnvelopedData by hand from ASN.1 objects, leaving all signing and
 * encryption to the caller. The format* methods convert SM2 signatures between raw 64-byte r||s
 * and DER SEQUENCE forms. Apart from the constants and the logger, the class keeps no state
 * between calls.
 */
package org.welravio.common.util.pki.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.symmetric.SM4;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.welravio.common.util.pki.ICryptUtil;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.pki.p7.RecipientInfoPase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call creates its own engines, generators and SecureRandom instances, so no call depends on
 * what an earlier call left behind.
 */
public class BCCryptUtil implements ICryptUtil {

    /**
     * calculateZ uses these 16 ASCII bytes as the signer identity, which gives ENTL = 16 * 8 = 128
     * bits, written as the two bytes 0x00 0x80.
     */
    public static final String USER_ID = "1234567812345678";

    /**
     * Provider name used with getInstance lookups; it resolves only because the static block below
     * registers the provider.
     */
    public static final String BC = "BC";
    private static final String EC = "EC";
    /**
     * The same curve name is passed to ECGenParameterSpec, GMNamedCurves, ECNamedCurveTable and
     * the JCE named-curve table, so all four must recognise it.
     */
    private static final String ECC_SM2 = "sm2p256v1";
    /**
     * The parse methods accept this content type and the next one in addition to the standard CMS
     * ones; the build methods always emit the CMS OIDs.
     */
    private static final ASN1ObjectIdentifier GM_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    private static final ASN1ObjectIdentifier GM_ENVELOPED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");

    private Logger log = LoggerFactory.getLogger(BCCryptUtil.class);

    static {
        // Runs once at class load; Security.addProvider returns -1 and changes nothing if a
        // provider of that name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    @Override
    public X509Certificate getP7bLastCert(String p7bBase64) throws CertificateException, NoSuchProviderException {
        // The Base64 text must hold a certificate bundle that the X.509 factory can read; the
        // factory returns every certificate it finds.
        byte[] p7bBytes = Base64.decode(p7bBase64);
        CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
        Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(p7bBytes));
        if (certs.isEmpty()) {
            return null;
        }
        // The collection is treated as a list so that its last element, in the order stored in the
        // bundle, can be returned; an empty bundle returns null above.
        List<? extends Certificate> certList = (List<? extends Certificate>) certs;
        return (X509Certificate) certList.get(certList.size() - 1);
    }

    @Override
    public X509Certificate getCertificate(byte[] data) throws CertificateException, IOException, NoSuchProviderException {
        return getCertificate(new ByteArrayInputStream(data));
    }


    /**
     * Closes the stream after a successful parse, so callers must not reuse it.
     */
    public static X509Certificate getCertificate(InputStream in) throws CertificateException, IOException, NoSuchProviderException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
        X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(in);
        in.close();
        return x509Cert;
    }

    @Override
    public X509Certificate getCertificateFromBase64Str(String certStr) throws CertificateException, IOException, NoSuchProviderException {
        // Decodes the Base64 text and parses the resulting bytes as one certificate.
        byte[] decode = Base64.decode(certStr);
        return getCertificate(decode);
    }

    /**
     * 手动逐层验证证书链
     * @param certChain 证书链列表，第0位是 EE 证书，最后一位是 Root 证书。
     */
    @Override
    public boolean checkCertChainValidate(List<X509Certificate> certChain) {
        // This check sits outside the try, so a null or empty chain throws instead of returning
        // false.
        if (certChain == null || certChain.isEmpty()) {
            throw new IllegalArgumentException("证书链不能为空");
        }

        int chainLength = certChain.size();
        log.debug("开始验证证书链，当前证书层级长度: " + chainLength);
        // One timestamp is taken so that every certificate in the chain is judged at the same
        // instant.
        Date now = new Date(); // 获取当前系统时间进行有效期判定

        // Every failed check below throws, and the catch turns it into false, so true is returned
        // only when all checks pass.
        try {
            // ---------------------------------------------------------
            // 逐层级验证 (从 Index 0 到 Length - 2)
            // ---------------------------------------------------------
            for (int i = 0; i < chainLength - 1; i++) {
                // Each pass checks element i against its issuer at i+1. For a chain of 3 the pairs
                // are (0,1) and (1,2), and the root is checked separately afterwards. For a chain
                // of 1 the loop does not run and only the root checks apply.
                X509Certificate currentCert = certChain.get(i);     // 当前证书 (下级)
                X509Certificate issuerCert = certChain.get(i + 1);  // 颁发者证书 (上级)

                // checkValidity on the next line throws the expired or not-yet-valid exception,
                // which the catch logs.
                log.debug("正在验证第 {} 层证书: Subject={}", (i + 1), currentCert.getSubjectX500Principal());

                // 1-1 检查当前证书时间有效性 (验证 not_before 和 not_after)
                currentCert.checkValidity(now);

                // 1-2 检查颁发者主题与上级主题是否匹配
                if (!currentCert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                    // Thrown when the lower certificate's issuer principal differs from the upper
                    // certificate's subject principal.
                    throw new Exception(String.format("证书链断裂：第 %d 层的颁发者与上级主题不匹配", (i + 1)));
                }

                // 1-3 手动用上级证书的公钥验证下级证书的签名
                boolean isSigValid = verifySignatureManually(currentCert, issuerCert.getPublicKey());
                // verifySignatureManually returns false rather than throwing, so its result must
                // be turned into an exception here to reach the catch.
                if (!isSigValid) {
                    throw new Exception(String.format("证书链断裂：第 %d 层证书的手动签名校验未通过", (i + 1)));
                }
                // Next, getBasicConstraints returns -1 for a non-CA and otherwise the path length
                // limit. At i = 0 any CA passes, including pathLen 0. At i = 1 the issuer needs
                // pathLen ≥ 1, because one intermediate sits below it.
                log.debug("-> 第 {} 层证书手动签名校验通过。", (i + 1));

                // 1-4 上级须为 CA，且其路径长度约束容得下它下面的 i 个中间证书
                if (issuerCert.getBasicConstraints() < i) {
                    throw new Exception(String.format("证书链断裂：第 %d 层证书的颁发者不是可签发该层的 CA", (i + 1)));
                }
            }

            // ---------------------------------------------------------
            // 验证顶层 Root 证书 (自签名验证)
            // ---------------------------------------------------------
            X509Certificate rootCert = certChain.get(certChain.size() - 1);
            // The last element is treated as the root. For a one-element chain it is the only
            // certificate, and only the checks below apply to it.
            log.debug("正在验证根证书: Subject=[{}}]", rootCert.getSubjectX500Principal());

            // The root must be within its validity period, self-issued (issuer equals subject),
            // and verifiable with its own public key through the registered BC provider; verify
            // throws on a mismatch.
            rootCert.checkValidity(now);

            if (!rootCert.getIssuerX500Principal().equals(rootCert.getSubjectX500Principal())) {
                throw new Exception("警告：传入的顶层证书不是自签名根证书，请确保其已被系统授信。");
            }

            // 自签名校验：使用根证书自身的公钥
            rootCert.verify(rootCert.getPublicKey(), BC);
            log.debug("-> 根证书自签名校验通过。");

            return true;
        } catch (Exception e) {
            log.error("checkCertChainValidate error: \n {}", e);
        }
        return false;
    }

    /**
     * 直接调用底层 BC 签名引擎手动进行签名比对
     */
    public boolean verifySignatureManually(X509Certificate currentCert, PublicKey issuerPublicKey) {
        // Verifies the certificate's TBS bytes against its signature with the issuer's key, using
        // the algorithm named in the certificate. Any exception, such as an unknown algorithm name
        // or a key of the wrong type, is logged and yields false.
        try {
            // 不调用 X509Certificate 自带的 verify()

            // 1. 提取签名算法名称 和待校验的明文数据 (TBS 字节码)
            String sigAlgName = currentCert.getSigAlgName();
            log.debug("开始手动验证签名，算法名称: {}", sigAlgName);

            // The TBS bytes are the signed part of the certificate; the signature is checked
            // against these bytes, not against the whole encoding.
            byte[] tbsData = currentCert.getTBSCertificate();
            byte[] signatureBytes = currentCert.getSignature();

            // 2. 直接实例化底层的签名引擎 (绑定 BouncyCastle Provider 实例)
            Signature signature = Signature.getInstance(sigAlgName, new BouncyCastleProvider());

            // 3. 将上级公钥装载进引擎，执行验签
            signature.initVerify(issuerPublicKey);
            // The Signature comes from a new BouncyCastleProvider instance instead of a lookup by
            // name, so this step does not depend on the provider being registered.
            signature.update(tbsData);

            // 返回最原始的验签结果
            boolean isValid = signature.verify(signatureBytes);
            // A false result means only that verification failed; exceptions are handled
            // separately in the catch.
            if (!isValid) {
                log.error("手动签名比对失败：密文解密后与明文 Hash 不匹配");
            }
            return isValid;
        } catch (Exception e) {
            log.error("手动验证签名期间发生异常: ", e);
            return false;
        }
    }

    @Override
    public KeyPair sm2GenKey() {
        // Any failure is printed and null is returned, so callers must check for null.
        try {
            return sm2Generator().generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a fresh generator for EC keys on the SM2 named curve, seeded with a new SecureRandom.
     */
    private static KeyPairGenerator sm2Generator() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
        ECGenParameterSpec sm2Spec = new ECGenParameterSpec(ECC_SM2);
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(EC, BC);
        keyGen.initialize(sm2Spec, new SecureRandom());
        return keyGen;
    }

    /**
     * SM2 签名
     */
    @Override
    public byte[] sm2Sign(byte[] hash, PrivateKey privateKey) throws Exception {
        // Converts the JCA key through its PKCS#8 encoding into BC lightweight parameters; keys
        // that are not EC fail the cast with ClassCastException.
        ECPrivateKeyParameters ecPrivKeyParams = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(privateKey.getEncoded());
        SM2Signer signer = new SM2Signer();
        // SM2 signing is randomized, so two calls with the same input give different signatures
        // that both verify.
        CipherParameters param = new ParametersWithRandom(ecPrivKeyParams, new SecureRandom());
        signer.init(true, param); // true for sign

        // SM2Signer treats these bytes as the message: it prepends its own Z value for its default
        // ID and hashes with SM3 before signing. By default it outputs a DER SEQUENCE of r and s.
        signer.update(hash, 0, hash.length);
        return signer.generateSignature();
    }

    @Override
    public boolean sm2Verify(byte[] hash, byte[] signature, ECPublicKey publicKey) throws Exception {
        ECPublicKeyParameters pubKeyParams = (ECPublicKeyParameters) PublicKeyFactory.createKey(publicKey.getEncoded());
        SM2Signer verifier = new SM2Signer();
        // Mirrors sm2Sign: the same bytes must be passed, and the signature must use the DER r,s
        // encoding that SM2Signer expects.
        verifier.init(false, pubKeyParams); // false for verify

        verifier.update(hash, 0, hash.length);
        return verifier.verifySignature(signature);
    }

    @Override
    public byte[] digest256(byte[] data) {
        // SHA-256 over the whole array; an empty array still yields a 32-byte hash.
        Digest sha256 = new SHA256Digest();
        sha256.update(data, 0, data.length);
        byte[] hash = new byte[sha256.getDigestSize()];
        sha256.doFinal(hash, 0);
        return hash;
    }

    @Override
    public byte[] digestSM3(byte[] data, ECPublicKey pubkey) {
        // 将公钥类型转换为 Bouncy Castle 的 ECPublicKey 实现
        BCECPublicKey bcecPublicKey = (BCECPublicKey) pubkey;

        // 计算签名者的身份信息摘要 (SM3)
        byte[] z = calculateZ(USER_ID, bcecPublicKey.getQ());

        // SM3 算法初始化
        Digest sm3 = new SM3Digest();

        // 将身份信息摘要添加到消息
        sm3.update(z, 0, z.length);

        // 将消息内容添加到消息
        sm3.update(data, 0, data.length);

        // 计算并获取聚合后的 SM3 摘要
        byte[] hash = new byte[sm3.getDigestSize()]; // 创建一个与 SM3 摘要大小相同的字节数组
        // The result is SM3(Z || data), where Z (32 bytes) is hashed before the data. The cast
        // above accepts only BC public keys; other ECPublicKey implementations throw
        // ClassCastException.
        sm3.doFinal(hash, 0); // 计算并获取 SM3 摘要

        return hash;
    }

    /**
     * Hashes ENTL || ID || a || b || xG || yG || xA || yA with SM3, with every curve value fixed
     * at 32 bytes.
     */
    public byte[] calculateZ(String userId, ECPoint publicKey) {
        // The domain parameters are rebuilt from GMNamedCurves on every call.
        ECDomainParameters sm2Domain = getSM2DomainParams();
        byte[] userIdBytes = userId.getBytes(StandardCharsets.UTF_8);
        // ENTL is the ID length in bits, and only its low 16 bits are written below.
        int entl = userIdBytes.length * 8;

        // 动态大小的 byte 数组
        // entl(2) + userId + a(32) + b(32) + xG(32) + yG(32) + xA(32) + yA(32) = 192 bytes fixed part
        byte[] zSource = new byte[2 + userIdBytes.length + (32 * 6)];
        int offset = 0;

        // 1. ENTL
        zSource[offset++] = (byte) (entl >> 8 & 0xff);
        // The high byte was written first, so ENTL is big-endian; for USER_ID that gives 0x00 then
        // 0x80.
        zSource[offset++] = (byte) (entl & 0xff);

        // 2. User ID
        System.arraycopy(userIdBytes, 0, zSource, offset, userIdBytes.length);
        // The offset now sits after the ID; for USER_ID that is 2 + 16 = 18.
        offset += userIdBytes.length;

        // 3. EC Parameters (Force 32 bytes)
        // 这个方法会向 zSource 写入数据并移动 offset
        offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getA().toBigInteger());
        // Each putBigInteger call writes exactly 32 bytes and returns 32, so six calls fill the
        // 192 bytes reserved for curve and key values.
        offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getB().toBigInteger());

        offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineXCoord().toBigInteger());
        offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineYCoord().toBigInteger());

        // These are the signer's public point coordinates, the only key-specific part of Z.
        offset += putBigInteger(zSource, offset, publicKey.getAffineXCoord().toBigInteger());
        offset += putBigInteger(zSource, offset, publicKey.getAffineYCoord().toBigInteger());

        SM3Digest digest = new SM3Digest();
        // By now the offset equals the array length: for USER_ID, 18 + 192 = 210 bytes.
        digest.update(zSource, 0, offset);
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }

    private static ECDomainParameters getSM2DomainParams() {
        X9ECParameters sm2 = GMNamedCurves.getByName(ECC_SM2);
        return new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN(), sm2.getH());
    }

    /**
     * 确保将 BigInteger 强制填充为 32 字节写入数组
     * @return 返回写入的长度 (始终为 32)
     */
    private static int putBigInteger(byte[] buffer, int offset, BigInteger value) {
        // toByteArray is two's complement, so a 256-bit value with its top bit set comes out as 33
        // bytes with a leading 0x00. For 33 bytes, copyOffset is 1 and length 32, so no padding is
        // written. For 31 bytes, copyOffset is 0 and length 31, so one zero byte is written first.
        byte[] temp = value.toByteArray();

        // 情况1：BigInteger 自带一个符号位 0x00，通常是 33 字节
        // 我们只需要后 32 字节
        int copyOffset = temp.length > 32 ? temp.length - 32 : 0;
        int length = Math.min(32, temp.length);

        // 如果不足 32 字节 (比如是 31 字节)，我们需要填充前导 0
        // 计算需要补多少个 0
        for (int i = 0; i < 32 - length; i++) {
            // The padding loop advances only the local offset; callers advance their own offset by
            // the value returned, always 32.
            buffer[offset++] = 0;
        }

        // 复制实际内容
        System.arraycopy(temp, copyOffset, buffer, offset, length);

        return 32;
    }

    /**
     * 使用 SM2 算法加密数据
     */
    @Override
    public byte[] sm2Encrypt(PublicKey publicKey, byte[] data) {
        // The key is converted onto the SM2 domain; see convertToECPublicKeyParameters.
        ECPublicKeyParameters sm2PublicKey = convertToECPublicKeyParameters(publicKey);

        // 初始化SM2加密引擎
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // In C1C3C2 mode the output is the 65-byte uncompressed point C1, then the 32-byte SM3
        // value C3, then the ciphertext C2, so a 16-byte input gives 16 + 97 = 113 bytes.
        engine.init(true, new ParametersWithRandom(sm2PublicKey, new SecureRandom()));

        try {
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            // The checked exception is rethrown unchecked to match the interface signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * 将 ECPublicKey 转换为 ECPublicKeyParameters
     */
    public ECPublicKeyParameters convertToECPublicKeyParameters(PublicKey publicKey) {
        // Only the point Q is taken from the key. The domain parameters always come from the SM2
        // entry in ECNamedCurveTable, whatever curve the key was made on, and the cofactor is left
        // to ECDomainParameters' default.
        if (!(publicKey instanceof ECPublicKey)) {
            throw new IllegalArgumentException("公钥不是 ECPublicKey 类型！");
        }

        // 将 ECPublicKey 转换为 BCECPublicKey
        BCECPublicKey ecPublicKey = (BCECPublicKey) publicKey;

        // 获取椭圆曲线参数
        X9ECParameters x9ECParameters = ECNamedCurveTable.getByName(ECC_SM2);  // 使用 Bouncy Castle 默认的 SM2 曲线

        // 提取公钥点
        ECPoint q = ecPublicKey.getQ();

        // 创建 ECPublicKeyParameters
        return new ECPublicKeyParameters(q, new ECDomainParameters(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN()));
    }

    /**
     * Produces the DER TBSCertificate that a caller must sign with SM3withSM2 and then pass, with
     * the signature, to buildCertDerEncode. The issuer name is the issuing certificate's subject.
     */
    @Override
    public byte[] tbsCertDerGen(X509Certificate issueSignCertX509, KeyPair keyPair, String label) throws CertificateEncodingException, IOException {
        /* ========== 1. 获取签发者证书信息 ========== */
        X500Name issuer = new JcaX509CertificateHolder(issueSignCertX509).getSubject();
        // Validity is copied from the issuer, so the new certificate starts and ends exactly when
        // its issuer does.
        Date issuerNotBefore = issueSignCertX509.getNotBefore();
        Date issuerNotAfter = issueSignCertX509.getNotAfter();
        // The subject key must be a BC EC public key, or this cast throws ClassCastException.
        BCECPublicKey subPublicKey = (BCECPublicKey) keyPair.getPublic();

        /* ========== 2. 替换 CN 构建子证书 DN ========== */
        String subName = issuer.toString().replaceAll("(?<=CN=)[^,]+", label);
        // The lookbehind replaces every value that follows "CN=" up to the next comma. For
        // example, "CN=Root CA,O=Org" with label "dev1" becomes "CN=dev1,O=Org". With no CN the
        // subject equals the issuer. replaceAll treats "$" and "\" in the label as replacement
        // syntax.
        X500Name subject = new X500Name(subName);

        /* ========== 3. 子公钥 ========== */
        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(subPublicKey.getEncoded());

        // 签名算法
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");

        /* ========== 4. 构建 TBSCertificate ========== */
        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        // The serial is the current time in milliseconds, so two certificates generated in the
        // same millisecond get the same serial.
        tbsGen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.currentTimeMillis())));
        // This algorithm must match the outer algorithm that buildCertDerEncode writes; both use
        // SM3WITHSM2.
        tbsGen.setSignature(sigAlg);
        tbsGen.setIssuer(issuer);
        tbsGen.setStartDate(new Time(issuerNotBefore));
        tbsGen.setEndDate(new Time(issuerNotAfter)); // 保证sub证书有效期不超过issuer证书
        tbsGen.setSubject(subject);
        tbsGen.setSubjectPublicKeyInfo(subPubKeyInfo);
        // No extensions are set, so the result is a v3 TBS without basic constraints or key usage.
        TBSCertificate tbsCert = tbsGen.generateTBSCertificate();
        return tbsCert.getEncoded(ASN1Encoding.DER);
    }

    /**
     * Wraps an already signed TBS into an X.509 Certificate. The signature bytes are stored as
     * given, so they must already be in the encoding that verifiers expect; for SM2 that is the
     * DER r,s sequence that formatForBouncyCastle produces.
     */
    @Override
    public byte[] buildCertDerEncode(byte[] tbsDer, byte[] signature) throws IOException {
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");

        ASN1InputStream asn1InputStream = new ASN1InputStream(tbsDer);
        ASN1Primitive object = asn1InputStream.readObject();
        // Parsing checks that the bytes are a well-formed TBSCertificate before they are wrapped.
        TBSCertificate tbsCertificate = TBSCertificate.getInstance(object);
        // 签名值 BIT STRING
        DERBitString sigBitString = new DERBitString(signature);

        /* ========== 构建最终 X.509 Certificate ========== */
        ASN1EncodableVector certVec = new ASN1EncodableVector();
        // The order TBS, algorithm, signature BIT STRING is fixed by the X.509 Certificate
        // structure.
        certVec.add(tbsCertificate);
        certVec.add(sigAlg);
        certVec.add(sigBitString);
        // getInstance checks that the three-element sequence matches the Certificate structure.
        org.bouncycastle.asn1.x509.Certificate certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(new DERSequence(certVec));
        return certificate.getEncoded(ASN1Encoding.DER);
    }

    @Override
    public byte[] sm4GenKey() {
        // The key comes from BC's SM4 key generator, which has not been initialised explicitly, so
        // the generator's default key size applies.
        return new SM4KeyGen().getEncoded();
    }

    /**
     * The subclass exists only to reach the protected engineGenerateKey of the key generator SPI.
     */
    static class SM4KeyGen extends SM4.KeyGen {
        byte[] getEncoded() {
            SecretKey secretKey = engineGenerateKey();
            return secretKey.getEncoded();
        }
    }

    /**
     * SM4的密钥派生算法
     * @param sm4Key 密钥
     * @param macIv 随机iv
     * @param macSalt 加密的数据
     */
    @Override
    public byte[] sm4DeriveKey(byte[] sm4Key, byte[] macIv, byte[] macSalt) {
        // CBC-encrypts the salt with the key and IV and keeps only the last ciphertext block, so
        // each output byte depends on every salt block.
        BlockCipher sm4 = new CBCBlockCipher(new SM4Engine());
        sm4.init(true, new ParametersWithIV(new KeyParameter(sm4Key), macIv));

        // The salt must be a non-empty multiple of 16 bytes: a trailing partial block makes
        // processBlock throw, and an empty salt makes copyOfRange below throw. For a 32-byte salt
        // the result is the second ciphertext block.
        byte[] out = new byte[macSalt.length];
        for (int i = 0; i < macSalt.length; i += 16) {
            sm4.processBlock(macSalt, i, out, i);
        }

        return Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    /**
     * SM4-ECB 加密/解密（无 IV）
     */
    @Override
    public byte[] sm4ECB(byte[] key, byte[] data, boolean forEncryption) {
        // No padding is added or removed; each 16-byte block is processed independently with the
        // same key.
        if (key.length != 16) throw new IllegalArgumentException("SM4 key must be 16 bytes");
        if (data.length % 16 != 0) throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");

        BlockCipher sm4 = new SM4Engine();
        sm4.init(forEncryption, new KeyParameter(key));

        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            sm4.processBlock(data, i, out, i);
        }
        return out;
    }

    /**
     * SM4-CBC 加密/解密（必须提供 IV）
     */
    @Override
    public byte[] sm4CBC(byte[] key, byte[] iv, byte[] data, boolean forEncryption) {
        // Both checks run before any work, so a bad key, IV or data length throws without
        // producing output.
        if (key.length != 16 || iv.length != 16)
            throw new IllegalArgumentException("SM4 key and IV must be 16 bytes");
        if (data.length % 16 != 0)
            throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");
        BlockCipher sm4 = new CBCBlockCipher(new SM4Engine());
        sm4.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        // The CBC chaining state carries over from block to block inside this cipher, so blocks
        // must be processed in order; a new cipher per call means no state carries over between
        // calls.
        for (int i = 0; i < data.length; i += 16) {
            sm4.processBlock(data, i, out, i);
        }
        return out;
    }

    @Override
    public ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Builds an SM2 public key from its affine coordinates through the BC KeyFactory. The
        // result is a BC key, which digestSM3 and convertToECPublicKeyParameters cast to
        // BCECPublicKey.
        ECNamedCurveParameterSpec spec = org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(ECC_SM2);

        ECNamedCurveSpec params = new ECNamedCurveSpec(ECC_SM2, spec.getCurve(), spec.getG(), spec.getN());

        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(new java.security.spec.ECPoint(x, y), params);
        return (ECPublicKey) KeyFactory.getInstance(EC, BC).generatePublic(pubKeySpec);
    }

    @Override
    public byte[] getSubjectPublicKeyInfo(PublicKey ecPublicKey) throws IOException {
        // getEncoded on a public key returns its SubjectPublicKeyInfo DER, which is parsed here to
        // reach the key bits.
        ASN1InputStream asn1InputStream = new ASN1InputStream(ecPublicKey.getEncoded());
        ASN1Primitive asn1Obj = asn1InputStream.readObject();
        asn1InputStream.close();

        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(asn1Obj);

        // 提取内部的 BIT STRING 内容 (公钥 ECPoint 的编码字节)
        ASN1BitString publicKeyData = spki.getPublicKeyData();
        // Only the BIT STRING payload is returned, without the algorithm identifier. For an
        // uncompressed EC point that is 65 bytes: 0x04 followed by the 32-byte X and Y.
        return publicKeyData.getBytes();
    }

    @Override
    public String toBase64String(byte[] result) {
        return Base64.toBase64String(result);
    }

    @Override
    public byte[] decodeBase64(String data) {
        return Base64.decode(data);
    }

    /**
     * 构建P7数字信封（EnvelopedData），content 不再加密，原样存入 encryptedContent
     */
    @Override
    public byte[] p7BuildEnvelopedData(List<X509Certificate> certs, List<byte[]> encryptedKeys, byte[] content) throws Exception {
        // Certificates and encrypted keys are paired by index, so both lists must be in the same
        // order.
        if (certs.size() != encryptedKeys.size()) {
            throw new IllegalArgumentException("证书数量与加密密钥数量不一致");
        }
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate cert = certs.get(i);
            // Each recipient is identified by issuer DN and serial number, the untagged form that
            // p7ParseEnvelopedData reads back as a serial number.
            IssuerAndSerialNumber rid = new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber());
            // The encrypted key bytes are stored as given, labelled sm2encrypt; no encryption
            // happens in this method.
            recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(rid),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt), new DEROctetString(encryptedKeys.get(i)))));
        }
        // The content is labelled SM4-CBC with no IV parameter but stored exactly as passed, so
        // callers supply content that is already encrypted.
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc), new DEROctetString(content));
        // No originator info and no unprotected attributes are written.
        EnvelopedData envelopedData = new EnvelopedData(null, new DLSet(recipientInfos), encryptedContentInfo, (ASN1Set) null);
        // DL 编码：定长编码，SET 不排序，保持接收者顺序
        return new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData).getEncoded(ASN1Encoding.DL);
    }

    /**
     * 解析P7数字信封，支持 PKCS#7 和 GM/T 0010 的内容类型
     */
    @Override
    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7) throws Exception {
        // The input must be exactly one complete DER or BER object.
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7));
        ASN1ObjectIdentifier contentType = contentInfo.getContentType();
        if (!CMSObjectIdentifiers.envelopedData.equals(contentType) && !GM_ENVELOPED_DATA.equals(contentType)) {
            throw new IllegalArgumentException("不是数字信封类型: " + contentType);
        }
        // Either accepted content type is decoded with the same EnvelopedData structure.
        EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
        P7ParseEnvelopedData result = new P7ParseEnvelopedData();
        // The encrypted content must be present in the envelope; its octets are copied into the
        // result unchanged.
        result.setP7encryptedContent(envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets());
        ASN1Set recipientInfos = envelopedData.getRecipientInfos();
        for (int i = 0; i < recipientInfos.size(); i++) {
            // Each recipient must be a key-transport recipient; any other kind makes getInstance
            // throw.
            KeyTransRecipientInfo keyTrans = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(recipientInfos.getObjectAt(i)).getInfo());
            RecipientIdentifier rid = keyTrans.getRecipientIdentifier();
            RecipientInfoPase recipientInfoPase = new RecipientInfoPase();
            // An untagged identifier is IssuerAndSerialNumber. A tagged one (subject key
            // identifier) leaves the serial unset but still records the key.
            if (!rid.isTagged()) {
                recipientInfoPase.setRecipientSerialNumber(IssuerAndSerialNumber.getInstance(rid.getId()).getSerialNumber().getValue());
            }
            recipientInfoPase.setEcryptedKey(keyTrans.getEncryptedKey().getOctets());
            // Recipients are added in the order they appear in the encoded SET.
            result.getRecipientInfoPases().add(recipientInfoPase);
        }
        return result;
    }

    /**
     * 构建P7签名数据（SignedData），signature 是对 customData||原文 预先计算的 SM2 签名，
     * 因此不使用 CMSSignedDataGenerator；digest 作为非签名属性 messageDigest 携带
     */
    @Override
    public byte[] p7BuildSignData(List<X509Certificate> certs, X509Certificate signCert, byte[] digest, byte[] customData, byte[] signature) throws Exception {
        // SM3 is declared both in the digestAlgorithms set and in the SignerInfo.
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
        ASN1EncodableVector certVector = new ASN1EncodableVector();
        // Null certificates are skipped, and the others keep their list order in the output.
        for (X509Certificate cert : certs) {
            if (cert != null) {
                certVector.add(ASN1Primitive.fromByteArray(cert.getEncoded()));
            }
        }
        // A null customData leaves out eContent, giving a detached signature.
        ContentInfo encapContentInfo = new ContentInfo(CMSObjectIdentifiers.data, customData == null ? null : new DEROctetString(customData));
        IssuerAndSerialNumber sid = new IssuerAndSerialNumber(X500Name.getInstance(signCert.getIssuerX500Principal().getEncoded()), signCert.getSerialNumber());
        // A null digest means no unsigned attributes are written at all.
        ASN1Set unsignedAttrs = digest == null ? null : new DLSet(new Attribute(CMSAttributes.messageDigest, new DLSet(new DEROctetString(digest))));
        // No signed attributes are included, so the signature covers whatever bytes the caller
        // signed.
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(sid), digestAlgorithm, (ASN1Set) null,
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DEROctetString(signature), unsignedAttrs);
        // 证书用 BERSet 且整体 DL 编码，SET 不排序，保持 签名者证书, 上级证书 的顺序
        SignedData signedData = new SignedData(new DLSet(digestAlgorithm), encapContentInfo, new BERSet(certVector), null, new DLSet(signerInfo));
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DL);
    }

    /**
     * 解析P7签名数据，支持 PKCS#7 和 GM/T 0010 的内容类型；与 SignerInfo 匹配的签名者证书放在第0位
     */
    @Override
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7) throws Exception {
        // Only the first SignerInfo is read; an empty signerInfos set throws.
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7));
        ASN1ObjectIdentifier contentType = contentInfo.getContentType();
        if (!CMSObjectIdentifiers.signedData.equals(contentType) && !GM_SIGNED_DATA.equals(contentType)) {
            throw new IllegalArgumentException("不是签名数据类型: " + contentType);
        }
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        SignerIdentifier sid = signerInfo.getSID();
        // A tagged (key identifier) SID leaves signerId null, so no certificate is moved to the
        // front.
        IssuerAndSerialNumber signerId = sid.isTagged() ? null : IssuerAndSerialNumber.getInstance(sid.getId());
        PKCS7ParsedSignData result = new PKCS7ParsedSignData();
        ASN1Set certSet = signedData.getCertificates();
        // The loop also guards against an absent certificates set, which yields an empty
        // certificate list.
        for (int i = 0; certSet != null && i < certSet.size(); i++) {
            // Each entry is re-encoded and parsed into a JCA certificate through getCertificate.
            X509Certificate cert = getCertificate(certSet.getObjectAt(i).toASN1Primitive().getEncoded());
            // A certificate whose serial and issuer both match the SID goes to index 0, and the
            // rest are appended in encoded order; if several match, the last one ends up first.
            if (signerId != null && cert.getSerialNumber().equals(signerId.getSerialNumber().getValue())
                    && X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).equals(signerId.getName())) {
                result.getCerts().add(0, cert);
            } else {
                result.getCerts().add(cert);
            }
        }
        ASN1Encodable content = signedData.getEncapContentInfo().getContent();
        // Detached data gives an empty array rather than null.
        result.setCustomData(content == null ? new byte[0] : ASN1OctetString.getInstance(content).getOctets());
        // The raw signature octets are returned, in whatever encoding the signer used.
        result.setSign(signerInfo.getEncryptedDigest().getOctets());
        return result;
    }


    @Override
    public byte[] formatToStrictAsn1(byte[] signBytes) throws IOException {
        // 1. 解析原始 ASN.1
        ASN1InputStream asn1In = new ASN1InputStream(signBytes);
        // The input must be a DER SEQUENCE whose first two elements are INTEGERs, or these casts
        // throw ClassCastException.
        ASN1Sequence seq = (ASN1Sequence) asn1In.readObject();
        asn1In.close();

        BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getValue();

        // 2. 格式化 R 和 S
        byte[] rBytes = getAsn1IntegerBytes(r);
        // Each integer comes back as a full TLV whose value is 32 or 33 bytes.
        byte[] sBytes = getAsn1IntegerBytes(s);

        // 3. 手动拼接 30 [Len] R S
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The length is written as a single byte; the most it can be is 2 * (2 + 33) = 70, which
        // is under 128, so short form always holds.
        baos.write(0x30);
        baos.write(rBytes.length + sBytes.length);
        baos.write(rBytes);
        baos.write(sBytes);
        return baos.toByteArray();
    }

    /**
     * 获取符合严格 DER 规范的 ASN.1 INTEGER 字节串 (包含 Tag 02 和 Length)
     * 完全脱离 org.bouncycastle.asn1.DERInteger
     */
    private byte[] getAsn1IntegerBytes(BigInteger value) {
        // When toByteArray gives 33 bytes with a leading zero, the value is positive with its top
        // bit set, and that zero must stay.
        byte[] src = value.toByteArray();
        // 处理 33 字节情况 (带 00 前缀)
        if (src.length == 33 && src[0] == 0) {
            return buildTLV(0x02, src);
        }
        // 处理不足 32 字节的情况 (补 0)
        byte[] standard32 = new byte[32];
        // A shorter value is right-aligned, with leading zero bytes added up to 32; for a 31-byte
        // value, destPos is 1. A longer value keeps only its low 32 bytes.
        int srcPos = Math.max(0, src.length - 32);
        int destPos = Math.max(0, 32 - src.length);
        int length = Math.min(src.length, 32);
        System.arraycopy(src, srcPos, standard32, destPos, length);
        // 处理符号位
        if ((standard32[0] & 0x80) != 0) {
            // Prepending a zero keeps the INTEGER positive when the 32-byte value's top bit is
            // set.
            byte[] withZero = new byte[33];
            System.arraycopy(standard32, 0, withZero, 1, 32);
            return buildTLV(0x02, withZero);
        }
        return buildTLV(0x02, standard32);
    }

    /**
     * 构建 TLV (Tag-Length-Value)
     */
    private byte[] buildTLV(int tag, byte[] value) {
        // The length is a single byte, so this handles values up to 127 bytes; here they are
        // always 32 or 33.
        byte[] res = new byte[2 + value.length];
        res[0] = (byte) tag;
        res[1] = (byte) value.length;
        System.arraycopy(value, 0, res, 2, value.length);
        return res;
    }

    @Override
    public byte[] formatForBouncyCastle(byte[] signBytes) throws IOException {
        // Null or empty input is returned unchanged.
        if (signBytes == null || signBytes.length == 0) {
            return signBytes;
        }
        BigInteger r, s;

        // 1. 识别格式并提取 R/S
        if (signBytes.length == 64) {
            // R(32位) + S(32位) 纯拼接
            byte[] rBytes = new byte[32];
            byte[] sBytes = new byte[32];
            System.arraycopy(signBytes, 0, rBytes, 0, 32);
            System.arraycopy(signBytes, 32, sBytes, 0, 32);
            // The signum-1 constructor reads r and s as unsigned, so a leading byte of 0x80 or
            // higher still gives a positive value.
            r = new BigInteger(1, rBytes);
            s = new BigInteger(1, sBytes);
        } else {
            // 尝试容错解析 ASN.1 编码
            BigInteger[] rs = extractBigIntegerTolerant(signBytes);
            // Input that is neither 64 bytes nor parseable as SEQUENCE{INTEGER, INTEGER} is
            // returned unchanged.
            if (rs == null) {
                return signBytes;
            }
            r = rs[0];
            s = rs[1];
        }

        // 2. 使用 BC 内置类构造 DER 编码的签名
        ASN1EncodableVector v = new ASN1EncodableVector();
        // ASN1Integer uses minimal encoding, so the output is canonical DER: a 0x00 prefix appears
        // only when the top bit is set, and leading zero bytes are dropped.
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        return new DERSequence(v).getEncoded();
    }

    @Override
    public byte[] formatForUKEY(byte[] signBytes) throws IOException {
        if (signBytes == null || signBytes.length == 0) {
            return signBytes;
        }
        BigInteger r, s;
        // 1. 识别格式并提取 R/S (64字节裸字节 或 ASN.1 编码)
        if (signBytes.length == 64) {
            // The 64-byte form is r in the first 32 bytes and s in the last 32.
            byte[] rBytes = new byte[32];
            byte[] sBytes = new byte[32];
            System.arraycopy(signBytes, 0, rBytes, 0, 32);
            System.arraycopy(signBytes, 32, sBytes, 0, 32);
            r = new BigInteger(1, rBytes);
            s = new BigInteger(1, sBytes);
        } else {
            // Any other length goes through the tolerant parser; if it fails, the input is
            // returned unchanged.
            BigInteger[] rs = extractBigIntegerTolerant(signBytes);
            if (rs == null) {
                return signBytes;
            }
            r = rs[0];
            s = rs[1];
        }
        // 2. 强制填充到 32 字节
        byte[] r32 = toFixed32Bytes(r);
        // Both values become exactly 32 bytes; a 33-byte encoding with a leading zero loses that
        // zero.
        byte[] s32 = toFixed32Bytes(s);
        // 3. 手动拼装 30 [Length] 02 [rLen] [r] 02 [sLen] [s]
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x30);
        // The body length is 2 + 32 + 2 + 32 = 68 (0x44). The INTEGER lengths are always 32, so a
        // value with its top bit set is written without the 0x00 prefix.
        baos.write(0x02 + r32.length + 0x02 + s32.length);
        baos.write(0x02);
        baos.write(r32.length);
        baos.write(r32, 0, r32.length);
        baos.write(0x02);
        baos.write(s32.length);
        baos.write(s32, 0, s32.length);
        return baos.toByteArray();
    }

    /**
     * 容错式解析器：按顺序读取 SEQUENCE 中的两个 INTEGER (R 和 S)，均按无符号数处理
     */
    private BigInteger[] extractBigIntegerTolerant(byte[] src) {
        // Reads tag 0x30 and the length byte. A long-form length is skipped by its byte count
        // without being checked, and each INTEGER must use a one-byte length. Trailing bytes after
        // s are ignored.
        try {
            int pos = 0;
            if (src[pos++] != 0x30) return null;
            int seqLen = src[pos++] & 0xff;
            if ((seqLen & 0x80) != 0) pos += (seqLen & 0x7f);
            // 读取第一个整数 R
            if (src[pos++] != 0x02) return null;
            int rLen = src[pos++] & 0xff;
            byte[] rBytes = new byte[rLen];
            System.arraycopy(src, pos, rBytes, 0, rLen);
            pos += rLen;
            // 读取第二个整数 S
            if (src[pos++] != 0x02) return null;
            int sLen = src[pos++] & 0xff;
            byte[] sBytes = new byte[sLen];
            System.arraycopy(src, pos, sBytes, 0, sLen);

            // Reading both values as unsigned lets an INTEGER written without a 0x00 prefix still
            // give a positive value.
            return new BigInteger[]{new BigInteger(1, rBytes), new BigInteger(1, sBytes)};
        } catch (Exception e) {
            // Reading past the end of the array lands here and yields null, so truncated input is
            // reported the same way as a wrong tag.
            return null;
        }
    }

    /**
     * Examples: 33 bytes keep the last 32, and 31 bytes get one leading zero.
     */
    private byte[] toFixed32Bytes(BigInteger val) {
        byte[] src = val.toByteArray();
        byte[] dest = new byte[32];
        // When the encoding is already 32 bytes, the array from toByteArray is returned as it is.
        if (src.length == 32) return src;
        if (src.length > 32) {
            System.arraycopy(src, src.length - 32, dest, 0, 32);
        } else {
            System.arraycopy(src, 0, dest, 32 - src.length, src.length);
        }
        return dest;
    }
}
