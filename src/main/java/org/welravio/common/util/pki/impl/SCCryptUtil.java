/*
 * Provides SM2, SM3, SM4, SHA-256, X.509 and PKCS#7 helpers built on the SpongyCastle library,
 * behind the ICryptUtil contract. Issuing a certificate takes three steps: tbsCertDerGen builds
 * the unsigned TBSCertificate, the caller signs those bytes (for example with sm2Sign), and
 * buildCertDerEncode joins TBS, algorithm and signature into a full certificate. SM2 signatures
 * move between byte forms: DER from encodeSignature, raw 64-byte r||s, and fixed-width ASN.1 from
 * formatToStrictAsn1 and formatForUKEY, while formatForBouncyCastle turns raw or loose input back
 * into the DER that decodeSignature and sm2Verify read. The shared USER_ID feeds both the SM2
 * signer's ID parameter and calculateZ. Lookups of the provider named SC rely on the static block
 * having registered it when the class loaded.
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
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.crypto.SecretKey;

import org.welravio.common.util.pki.ICryptUtil;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.util.pki.p7.RecipientInfoPase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encoding;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.BERSet;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DLSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.asn1.cms.ContentInfo;
import org.spongycastle.asn1.cms.EncryptedContentInfo;
import org.spongycastle.asn1.cms.EnvelopedData;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.cms.KeyTransRecipientInfo;
import org.spongycastle.asn1.cms.RecipientIdentifier;
import org.spongycastle.asn1.cms.RecipientInfo;
import org.spongycastle.asn1.cms.SignedData;
import org.spongycastle.asn1.cms.SignerIdentifier;
import org.spongycastle.asn1.cms.SignerInfo;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.TBSCertificate;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;
import org.spongycastle.asn1.x9.ECNamedCurveTable;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.engines.SM4Engine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithID;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.spongycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.spongycastle.jcajce.provider.symmetric.SM4;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECNamedCurveSpec;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.util.encoders.Base64;

/**
 * Stateless apart from the logger and constants, so one instance can serve all callers; every
 * cipher, digest and signer is created anew inside each call.
 */
public class SCCryptUtil implements ICryptUtil {
    /**
     * Provider name passed to the getInstance calls below; those lookups resolve only because the
     * static block adds the provider first.
     */
    public static final String SC = "SC";

    /**
     * Used only by checkCert, which logs the validation exception before returning false.
     */
    private Logger log = LoggerFactory.getLogger(SCCryptUtil.class);


    private static final String EC = "EC";
    /**
     * Named curve used for key generation, for the Z domain parameters, for public-key rebuilding
     * and for encryption parameters, so all SM2 operations agree on one curve.
     */
    private static final String ECC_SM2 = "sm2p256v1";
    /**
     * Extra content type accepted by p7ParseSignedData next to the standard signedData identifier;
     * p7BuildSignData never writes it.
     */
    private static final ASN1ObjectIdentifier GM_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    /**
     * Extra content type accepted by p7ParseEnvelopedData; p7BuildEnvelopedData always writes the
     * standard envelopedData identifier instead.
     */
    private static final ASN1ObjectIdentifier GM_ENVELOPED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
    /**
     * Sixteen ASCII characters, so 16 bytes and an ENTL of 128 bits in calculateZ; sm2Sign,
     * sm2Verify and digestSM3 all use it, and signer and verifier must share the same value for
     * signatures to check.
     */
    public static final String USER_ID = "1234567812345678";


    static {
        // Runs once at class load, before any method can ask for the SC provider by name.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 从base64字符串 获取P7B证书数组中的最后一根证书
     *
     * @param p7bBase64 P7B证书的base64字符串
     * @return 最后一根证书, 证书为空时返回null
     */
    @Override
    public X509Certificate getP7bLastCert(String p7bBase64) throws CertificateException, NoSuchProviderException {
        // The base64 text must decode to a certificate bundle that the X.509 factory can read,
        // such as a PKCS#7 certificate set.
        byte[] p7bBytes = Base64.decode(p7bBase64);
        CertificateFactory cf = CertificateFactory.getInstance("X.509", SC);
        Collection<? extends Certificate> certs = cf.generateCertificates(new ByteArrayInputStream(p7bBytes));
        if (certs.isEmpty()) {
            return null;
        }
        // The cast assumes the factory returns a List, since the last certificate is picked by
        // index; the result is the last one in the order the factory returns.
        List<? extends Certificate> certList = (List<? extends Certificate>) certs;
        return (X509Certificate) certList.get(certList.size() - 1);
    }

    /**
     * Wraps the bytes in a stream so both overloads share one parsing path.
     */
    @Override
    public X509Certificate getCertificate(byte[] data) throws CertificateException, IOException, NoSuchProviderException {
        return getCertificate(new ByteArrayInputStream(data));
    }

    public X509Certificate getCertificate(InputStream in) throws CertificateException, IOException, NoSuchProviderException {
        // Instantiates the provider's certificate factory implementation directly and calls its
        // engine method, so no provider lookup by name happens here; one certificate is read from
        // the stream.
        org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory certificateFactory = new org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory();
        return (X509Certificate) certificateFactory.engineGenerateCertificate(in);
    }

    /**
     * Base64 text is decoded to DER bytes and then parsed like any other certificate.
     */
    @Override
    public X509Certificate getCertificateFromBase64Str(String certStr) throws CertificateException, IOException, NoSuchProviderException {
        return getCertificate(Base64.decode(certStr));
    }


    /**
     * 校验证书链
     *
     * @param certList 证书链列表 : 签名者证书, 中间证书 ...., 根证书
     * @return
     */
    @Override
    public boolean checkCertChainValidate(List<X509Certificate> certList) {
        // The list runs leaf first and root last. Each certificate is checked against the next
        // one as its trust anchor, which must be a CA allowing the path below it. A null list, or
        // one with fewer than two entries, throws IllegalArgumentException.
        if (certList != null && certList.size() >= 2) {
            // With n certificates there are n-1 checks; for leaf, intermediate, root the pairs are
            // (leaf, intermediate) with a required path length of at least 0 and (intermediate,
            // root) with at least 1. getBasicConstraints returns -1 for a non-CA, so a non-CA
            // issuer always fails.
            for (int i = 0; i < certList.size() - 1; i++) {
                X509Certificate currentCert = certList.get(i);
                X509Certificate issuerCert = certList.get(i + 1);
                // The issuer must be a CA whose path length allows the i certificates below it.
                boolean valid = issuerCert.getBasicConstraints() >= i && checkCert(currentCert, issuerCert);
                // The first failing pair ends the loop, so later pairs are not examined.
                if (!valid) {
                    return false;
                }
            }
            return true;
        } else {
            throw new IllegalArgumentException("证书链至少需要签名者证书和根证书");
        }
    }


    /**
     * 校验证书
     *
     * @param currentCert 当前待校验证书
     * @param issuerCert  颁发者证书
     * @return 校验成功--true,   校验失败--false
     */
    private boolean checkCert(X509Certificate currentCert, X509Certificate issuerCert) {
        // Validates one link: the path holds only the subject certificate, and the issuer is
        // supplied as the trust anchor instead of a path member, so PKIX checks the signature
        // against the issuer key, the name chaining and the validity period at the current time.
        try {
            List<X509Certificate> certPathList = new ArrayList<>();
            certPathList.add(currentCert);

            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(certPathList);
            TrustAnchor trustAnchor = new TrustAnchor(issuerCert, null);
            HashSet<TrustAnchor> trustAnchors = new HashSet<>();
            trustAnchors.add(trustAnchor);

            PKIXParameters params = new PKIXParameters(trustAnchors);
            // Without this call PKIX would demand revocation data that is never supplied, so every
            // validation would fail.
            params.setRevocationEnabled(false);     // 禁用CRL检查--根据需求，如果需要开启，相关的crl验证需要自行实现

            CertPathValidator validator = CertPathValidator.getInstance("PKIX", SC);
            // Failure is reported by exception, not by return value, which is why reaching the
            // next line means the link is valid.
            validator.validate(certPath, params);     // 验证证书路径
            return true;
        } catch (Exception e) {
            // Every exception, including a missing provider or a malformed certificate, is turned
            // into false, so callers cannot tell an invalid chain from a setup error.
            log.error("checkCertChainValidate error: {}", e.toString());
            return false;
        }
    }

    /**
     * A new generator is built for each call; on any exception the stack trace is printed and null
     * is returned, so callers must check for null.
     */
    @Override
    public KeyPair sm2GenKey() {
        try {
            return sm2Generator().generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generic EC generator from the SC provider, initialised with the named SM2 curve and a fresh
     * SecureRandom.
     */
    private KeyPairGenerator sm2Generator() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
        ECGenParameterSpec sm2Spec = new ECGenParameterSpec(ECC_SM2);
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(EC, SC);
        keyGen.initialize(sm2Spec, new SecureRandom());
        return keyGen;
    }

    /**
     * <p>
     * SM2签名操作
     * </p>
     *
     * @param hash
     * @param privateKey
     * @throws Exception
     */
    @Override
    public byte[] sm2Sign(byte[] hash, PrivateKey privateKey) throws Exception {
        // A new signer per call keeps calls independent, since SM2Signer holds state after init.
        SM2Signer sm2Signer = new SM2Signer();

        // The private key is converted to low-level parameters and paired with USER_ID, so the
        // signer uses the same identity as digestSM3 and sm2Verify.
        ParametersWithID param = new ParametersWithID(ECUtil.generatePrivateKeyParameter(privateKey), USER_ID.getBytes(StandardCharsets.UTF_8));
        sm2Signer.init(true, param);
        BigInteger[] bigIntegers = sm2Signer.generateSignature(hash);
        // The two integers are packed as DER so the output can go straight into sm2Verify or a
        // certificate or PKCS#7 structure.
        return encodeSignature(bigIntegers[0], bigIntegers[1]);
    }

    /**
     * Builds SEQUENCE { INTEGER r, INTEGER s } with minimal INTEGER encoding, so the total length
     * varies with the leading zeros and sign bytes of r and s, unlike the fixed 70 bytes of
     * formatForUKEY.
     */
    public byte[] encodeSignature(BigInteger r, BigInteger s) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        DERSequence seq = new DERSequence(v);
        return seq.getEncoded(ASN1Encoding.DER); // Returns DER encoded signature bytes
    }

    /**
     * <p>
     * SM2验签操作
     * </p>
     *
     * @param hash
     * @param signature
     * @param publicKey
     * @throws Exception
     */
    @Override
    public boolean sm2Verify(byte[] hash, byte[] signature, ECPublicKey publicKey) throws Exception {

        SM2Signer sm2Signer = new SM2Signer();
        // Same USER_ID as sm2Sign; a signature made with another identity will not verify.
        ParametersWithID param = new ParametersWithID(ECUtil.generatePublicKeyParameter(publicKey), USER_ID.getBytes(StandardCharsets.UTF_8));
        sm2Signer.init(false, param);

        // The signature must be an ASN.1 SEQUENCE of two INTEGERs; raw 64-byte r||s input has to
        // pass through formatForBouncyCastle first.
        BigInteger[] bigIntegers = decodeSignature(signature);
        return sm2Signer.verifySignature(hash, bigIntegers[0], bigIntegers[1]);
    }

    public BigInteger[] decodeSignature(byte[] derEncoded) throws IOException {
        // Reads only the first ASN.1 object, so trailing bytes are ignored; input that is not a
        // SEQUENCE of two INTEGERs fails with a ClassCastException at the casts below.
        ASN1InputStream asn1InputStream = new ASN1InputStream(new ByteArrayInputStream(derEncoded));
        ASN1Primitive primitive = asn1InputStream.readObject();
        ASN1Sequence sequence = (ASN1Sequence) primitive;
        BigInteger r = ((ASN1Integer) sequence.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) sequence.getObjectAt(1)).getValue();
        return new BigInteger[]{r, s};
    }

    /**
     * 摘要 SHA256
     *
     * @param data 摘要材料
     * @return
     */
    @Override
    public byte[] digest256(byte[] data) {
        // Plain SHA-256 over the whole array, giving 32 bytes, with no identity prefix, unlike
        // digestSM3.
        Digest sha256 = new SHA256Digest();
        sha256.update(data, 0, data.length);
        byte[] hash = new byte[sha256.getDigestSize()];
        sha256.doFinal(hash, 0);
        return hash;
    }

    /**
     * 摘要sm3
     *
     * @param data   : 摘要材料
     * @param pubkey
     * @return
     */
    @Override
    public byte[] digestSM3(byte[] data, ECPublicKey pubkey) {
        // The cast means only keys backed by the provider's BCECPublicKey are accepted; other
        // ECPublicKey implementations throw ClassCastException.
        BCECPublicKey bcecPublicKey = (BCECPublicKey) pubkey;
        // The result is SM3(Z || data), where Z binds USER_ID, the curve and this public key,
        // which is the message digest SM2 signing works on.
        byte[] Z = calculateZ(USER_ID, bcecPublicKey.getQ());
        Digest sm3 = new SM3Digest();
        sm3.update(Z, 0, Z.length);
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        return hash;
    }

    /**
     * Builds ENTL || ID || a || b || Gx || Gy || Px || Py and hashes it with SM3 to a 32-byte Z.
     */
    public byte[] calculateZ(String userId, ECPoint publicKey) {
        // 获取椭圆曲线域参数
        ECDomainParameters sm2Domain = getSM2DomainParams();

        // 用户ID
        byte[] userIdBytes = userId.getBytes(StandardCharsets.UTF_8);
        // ENTL is the ID length in bits: 16 bytes gives 128, written below as the two bytes 0x00
        // and 0x80; two bytes hold IDs of up to 8191 bytes.
        int entl = userIdBytes.length * 8;

        // 构造 Z 的输入数据
        byte[] zSource = new byte[2 + userIdBytes.length + 32 * 6];
        // The buffer holds 2 length bytes, the ID and six 32-byte fields; for a 16-byte ID that is
        // 2 + 16 + 192 = 210 bytes, and offset ends at exactly 210.
        int offset = 0;

        zSource[offset++] = (byte) ((entl >> 8) & 0xFF);
        zSource[offset++] = (byte) (entl & 0xFF);
        System.arraycopy(userIdBytes, 0, zSource, offset, userIdBytes.length);
        offset += userIdBytes.length;

        // 填充椭圆曲线参数 a, b, Gx, Gy
        offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getA().toBigInteger());
        offset += putBigInteger(zSource, offset, sm2Domain.getCurve().getB().toBigInteger());
        offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineXCoord().toBigInteger());
        offset += putBigInteger(zSource, offset, sm2Domain.getG().getAffineYCoord().toBigInteger());

        // 填充公钥 Px, Py
        offset += putBigInteger(zSource, offset, publicKey.getAffineXCoord().toBigInteger());
        offset += putBigInteger(zSource, offset, publicKey.getAffineYCoord().toBigInteger());

        // 计算摘要
        SM3Digest digest = new SM3Digest();
        // Only offset bytes are hashed, which here equals the full buffer length.
        digest.update(zSource, 0, offset);
        byte[] Z = new byte[digest.getDigestSize()];
        digest.doFinal(Z, 0);

        return Z;
    }

    /**
     * Rebuilds the SM2 domain from the named curve, including its cofactor.
     */
    private static ECDomainParameters getSM2DomainParams() {
        X9ECParameters sm2 = GMNamedCurves.getByName(ECC_SM2);
        return new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN(), sm2.getH());
    }

    /**
     * 向缓冲区写入32字节整数
     */
    private static int putBigInteger(byte[] buffer, int offset, BigInteger value) {
        // Example: a 256-bit value with its top bit set gives a 33-byte array with a leading 0x00,
        // so copyOffset is 1 and 32 bytes are copied; a 31-byte value gives one zero byte of
        // padding followed by its 31 bytes.
        byte[] temp = value.toByteArray();
        int copyOffset = temp.length > 32 ? temp.length - 32 : 0;
        int length = Math.min(32, temp.length);
        // 左侧补零
        for (int i = 0; i < 32 - length; i++) {
            buffer[offset++] = 0;
        }
        System.arraycopy(temp, copyOffset, buffer, offset, length);
        // Always reports 32, matching the fixed field width that calculateZ counts on.
        return 32;
    }

    /**
     * The public key must be a BCECPublicKey on the SM2 curve; the engine's C1C2C3 output is
     * reordered to C1C3C2 before return.
     */
    @Override
    public byte[] sm2Encrypt(PublicKey publicKey, byte[] data) {
        ECPublicKeyParameters sm2PublicKey = convertToECPublicKeyParameters(publicKey);
        SM2Engine engine = new SM2Engine();
        // A fresh SecureRandom makes each ciphertext different even for the same plaintext and
        // key.
        engine.init(true, new ParametersWithRandom(sm2PublicKey, new SecureRandom()));
        try {
            byte[] encryptedData = engine.processBlock(data, 0, data.length);
            return changeC1C2C3ToC1C3C2(encryptedData);
        } catch (InvalidCipherTextException | IOException e) {
            // Checked failures from encryption or reordering are wrapped in RuntimeException, so
            // the method declares none.
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces the unsigned TBSCertificate for a subject key issued under issueSignCertX509; the
     * caller signs the returned DER and passes both to buildCertDerEncode.
     */
    @Override
    public byte[] tbsCertDerGen(X509Certificate issueSignCertX509, KeyPair keyPair, String label) throws CertificateEncodingException, IOException {
        X500Name issuer = new JcaX509CertificateHolder(issueSignCertX509).getSubject();
        Date issuerNotBefore = issueSignCertX509.getNotBefore();
        Date issuerNotAfter = issueSignCertX509.getNotAfter();
        // 在代理签名证书情况下, subject的使用者相关信息与发证者相同, 此处进行代理使用者信息的替换
        BCECPublicKey subPublicKey = (BCECPublicKey) keyPair.getPublic();

        // Replaces the value after each "CN=" in the issuer name with label and keeps the other
        // attributes; a name without CN stays the same. Because replaceAll is used, "$" and "\" in
        // label are read as replacement syntax.
        String subName = issuer.toString().replaceAll("(?<=CN=)[^,]+", label);
        X500Name subject = new X500Name(subName);
        // 将公钥编码为 SubjectPublicKeyInfo
        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(subPublicKey.getEncoded());
        // 创建 TBSCertificate 结构（包含所有要签名的数据）
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        // The serial number is the current time in milliseconds, so two certificates made within
        // the same millisecond get the same serial.
        tbsGen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.currentTimeMillis())));  // 设置证书序列号
        // The algorithm inside the TBS has to match the outer one that buildCertDerEncode adds;
        // both use SM3WITHSM2.
        tbsGen.setSignature(sigAlg);  // 签名算法
        tbsGen.setIssuer(issuer);  // 设置签发者
        // The validity window is copied from the issuer certificate, so the new certificate
        // expires together with it.
        tbsGen.setStartDate(new Time(issuerNotBefore)); // 设置生效时间和过期时间
        tbsGen.setEndDate(new Time(issuerNotAfter));
        tbsGen.setSubject(subject);  // 设置证书主体
        tbsGen.setSubjectPublicKeyInfo(subPubKeyInfo);  // 设置公钥信息
        // 生成 TBSCertificate
        TBSCertificate tbsCert = tbsGen.generateTBSCertificate();
        // No extensions are set; the DER bytes returned are exactly what must be signed.
        return tbsCert.getEncoded(ASN1Encoding.DER);
    }

    /**
     * Any key that is not an ECPublicKey throws IllegalArgumentException; an ECPublicKey from
     * another implementation still fails at the BCECPublicKey cast.
     */
    public ECPublicKeyParameters convertToECPublicKeyParameters(PublicKey publicKey) {
        if (!(publicKey instanceof ECPublicKey)) {
            throw new IllegalArgumentException("公钥不是 ECPublicKey 类型！");
        }

        BCECPublicKey ecPublicKey = (BCECPublicKey) publicKey;
        // The domain is always the SM2 curve, whatever curve the key was created on; the cofactor
        // is not passed.
        X9ECParameters x9ECParameters = ECNamedCurveTable.getByName(ECC_SM2);

        // 获取公钥点坐标
        ECPoint q = ecPublicKey.getQ();
        // 创建 ECPublicKeyParameters
        return new ECPublicKeyParameters(q, new ECDomainParameters(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN()));
    }

    /**
     * 将SM2密文由 C1C2C3 格式转换为 C1C3C2 格式
     *
     * @param c1c2c3
     * @return
     */
    public byte[] changeC1C2C3ToC1C3C2(byte[] c1c2c3) throws IOException {
        // 此处的C1C2C3的C1，其中首字节已标记是否为压缩格式点
        final int c1Len = 65;
        // C1 is the 65-byte uncompressed point (one marker byte plus 32-byte X and Y) and C3 is
        // the 32-byte SM3 hash, so whatever remains is C2, the same length as the plaintext.
        final int c3Len = 32;
        // Example: a 10-byte plaintext gives 65 + 10 + 32 = 107 bytes, so c2Len is 10 and the
        // parts are [0,65), [65,75) and [75,107).
        int c2Len = c1c2c3.length - c1Len - c3Len;

        byte[] c1 = Arrays.copyOfRange(c1c2c3, 0, c1Len);
        byte[] c2 = Arrays.copyOfRange(c1c2c3, c1Len, c1Len + c2Len);
        byte[] c3 = Arrays.copyOfRange(c1c2c3, c1Len + c2Len, c1c2c3.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes C1, then C3, then C2; the total length is unchanged.
        out.write(c1);
        out.write(c3);
        out.write(c2);
        return out.toByteArray();
    }

    /**
     * Takes the DER from tbsCertDerGen and a signature over it, and returns the DER of the
     * complete certificate.
     */
    @Override
    public byte[] buildCertDerEncode(byte[] tbsDer, byte[] signature) throws IOException {
        // 构建完整的数字证书结构 Certificate := {tbsCertificate:TBSCertificate, signatureAlgorithm:AlgorithmIdentifier, signatureValue:BIT STRING}
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SM3WITHSM2");
        // The TBS bytes are parsed again so they are embedded as a structure and not as an opaque
        // octet string.
        ASN1InputStream asn1InputStream = new ASN1InputStream(tbsDer);
        ASN1Primitive object = asn1InputStream.readObject();
        TBSCertificate tbsCertificate = TBSCertificate.getInstance(object);
        // The signature bytes, usually the DER from sm2Sign, become the BIT STRING contents with
        // no unused bits.
        DERBitString sigBitString = new DERBitString(signature);// 签名数据

        // 组合完整的证书
        ASN1EncodableVector certVec = new ASN1EncodableVector();
        certVec.add(tbsCertificate);  // 添加 TBSCertificate
        certVec.add(sigAlg);  // 添加签名算法
        certVec.add(sigBitString);  // 添加签名数据

        // 创建完整的证书结构
        org.spongycastle.asn1.x509.Certificate certificate = org.spongycastle.asn1.x509.Certificate.getInstance(new DERSequence(certVec));
        return certificate.getEncoded(ASN1Encoding.DER); // 返回 DER 格式的证书
    }

    /**
     * Returns only the raw key bytes from the SM4 key generator, suitable for sm4CBC and sm4ECB
     * when 16 bytes long.
     */
    @Override
    public byte[] sm4GenKey() {
        return new SM4KeyGen().getEncoded();
    }

    /**
     * Subclassing exposes the protected engineGenerateKey, so a key can be made without a
     * KeyGenerator lookup by provider name.
     */
    static class SM4KeyGen extends SM4.KeyGen {
        byte[] getEncoded() {
            SecretKey secretKey = engineGenerateKey();
            return secretKey.getEncoded();
        }
    }

    /**
     * 推导sm4密钥: 用SM4-CBC加密盐值, 取最后一个16字节分组
     *
     * @param sm4Key  : 必须是sm4密钥
     * @param macIv   : CBC初始向量
     * @param macSalt : 盐值字节数组, 长度须为16的倍数
     * @return
     */
    @Override
    public byte[] sm4DeriveKey(byte[] sm4Key, byte[] macIv, byte[] macSalt) {
        // CBC chaining makes the last ciphertext block depend on every salt block and the IV, so
        // it serves as a 16-byte derived key.
        BlockCipher sm4 = new CBCBlockCipher(new SM4Engine());
        sm4.init(true, new ParametersWithIV(new KeyParameter(sm4Key), macIv));
        byte[] out = new byte[macSalt.length];
        // Example: a 32-byte salt is processed as two blocks at offsets 0 and 16, and the second
        // ciphertext block, bytes 16 to 32, is returned.
        for (int i = 0; i < macSalt.length; i += 16) {
            sm4.processBlock(macSalt, i, out, i);
        }
        return org.spongycastle.util.Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    @Override
    public byte[] sm4CBC(byte[] key, byte[] iv, byte[] data, boolean forEncryption) {
        // Both the SM4 key and the CBC IV are one 16-byte block; no padding is applied, so callers
        // pad first.
        if (key.length != 16 || iv.length != 16) {
            throw new IllegalArgumentException("SM4 key and IV must be 16 bytes");
        }
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");
        }
        // A new cipher per call means the IV never carries over between calls.
        BlockCipher sm4 = new CBCBlockCipher(new SM4Engine());
        sm4.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        // The same loop serves both directions because the CBC mode object applies the chaining
        // that init selected; empty data passes the checks and returns an empty array.
        for (int i = 0; i < data.length; i += 16) {
            sm4.processBlock(data, i, out, i);
        }
        return out;
    }

    @Override
    public byte[] sm4ECB(byte[] key, byte[] data, boolean forEncryption) {
        if (key.length != 16) {
            throw new IllegalArgumentException("SM4 key must be 16 bytes");
        }
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("Data must be 16-byte aligned (padded already)");
        }
        // ECB encrypts each 16-byte block on its own, so equal plaintext blocks give equal
        // ciphertext blocks.
        BlockCipher sm4 = new SM4Engine();
        sm4.init(forEncryption, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 16) {
            sm4.processBlock(data, i, out, i);
        }
        return out;
    }

    @Override
    public ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Converts the named SM2 curve into a JCA curve spec so the standard KeyFactory path can
        // build the key from affine x and y.
        ECNamedCurveParameterSpec spec = org.spongycastle.jce.ECNamedCurveTable.getParameterSpec(ECC_SM2);
        ECNamedCurveSpec params = new ECNamedCurveSpec(ECC_SM2, spec.getCurve(), spec.getG(), spec.getN());

        java.security.spec.ECPoint w = new java.security.spec.ECPoint(x, y);
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(w, params);
        // The returned key comes from the SC provider, so it can be passed to digestSM3 and
        // convertToECPublicKeyParameters, which need its BCECPublicKey type.
        return (ECPublicKey) KeyFactory.getInstance(EC, SC).generatePublic(pubKeySpec);
    }

    @Override
    public byte[] getSubjectPublicKeyInfo(PublicKey ecPublicKey) throws IOException {
        // getEncoded on a public key gives the X.509 SubjectPublicKeyInfo structure, parsed here
        // to reach the key bits.
        ASN1InputStream asn1InputStream = new ASN1InputStream(ecPublicKey.getEncoded());
        ASN1Primitive asn1Obj = asn1InputStream.readObject();
        asn1InputStream.close();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(asn1Obj);  //获取公钥信息
        DERBitString pubKeyBitString = spki.getPublicKeyData();
        // Only the BIT STRING contents are returned, which is the encoded EC point without its
        // algorithm identifier.
        return pubKeyBitString.getBytes();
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
        // certs and encryptedKeys are paired by index, so entry i of each must belong to the same
        // recipient.
        if (certs.size() != encryptedKeys.size()) {
            throw new IllegalArgumentException("证书数量与加密密钥数量不一致");
        }
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate cert = certs.get(i);
            // Each recipient is named by the issuer and serial number of its certificate, which
            // p7ParseEnvelopedData reads back.
            IssuerAndSerialNumber rid = new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber());
            recipientInfos.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(rid),
                    new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt), new DEROctetString(encryptedKeys.get(i)))));
        }
        // The content is stored exactly as given under the sms4_cbc identifier with no IV
        // parameter, so callers pass content that is already encrypted.
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(CMSObjectIdentifiers.data,
                new AlgorithmIdentifier(GMObjectIdentifiers.sms4_cbc), new DEROctetString(content));
        // Neither originator info nor unprotected attributes are written; with empty lists the
        // envelope has no recipients.
        EnvelopedData envelopedData = new EnvelopedData(null, new DLSet(recipientInfos), encryptedContentInfo, (ASN1Set) null);
        // DL 编码：定长编码，SET 不排序，保持接收者顺序
        return new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData).getEncoded(ASN1Encoding.DL);
    }

    /**
     * 解析P7数字信封，支持 PKCS#7 和 GM/T 0010 的内容类型
     */
    @Override
    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7) throws Exception {
        // The whole input must be one ContentInfo; its type is checked before the content is read
        // as EnvelopedData.
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7));
        ASN1ObjectIdentifier contentType = contentInfo.getContentType();
        if (!CMSObjectIdentifiers.envelopedData.equals(contentType) && !GM_ENVELOPED_DATA.equals(contentType)) {
            throw new IllegalArgumentException("不是数字信封类型: " + contentType);
        }
        EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
        P7ParseEnvelopedData result = new P7ParseEnvelopedData();
        // The encrypted content is returned as raw bytes; decrypting it is left to the caller.
        result.setP7encryptedContent(envelopedData.getEncryptedContentInfo().getEncryptedContent().getOctets());
        ASN1Set recipientInfos = envelopedData.getRecipientInfos();
        for (int i = 0; i < recipientInfos.size(); i++) {
            // Each recipient is read as key transport, matching what p7BuildEnvelopedData writes.
            KeyTransRecipientInfo keyTrans = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(recipientInfos.getObjectAt(i)).getInfo());
            RecipientIdentifier rid = keyTrans.getRecipientIdentifier();
            RecipientInfoPase recipientInfoPase = new RecipientInfoPase();
            // An untagged identifier is issuer and serial; a tagged one (subject key identifier)
            // leaves the serial unset on the result.
            if (!rid.isTagged()) {
                recipientInfoPase.setRecipientSerialNumber(IssuerAndSerialNumber.getInstance(rid.getId()).getSerialNumber().getValue());
            }
            recipientInfoPase.setEcryptedKey(keyTrans.getEncryptedKey().getOctets());
            // Recipients are added in their encoded order, which the DL encoding on the build side
            // keeps the same.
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
        // SM3 is declared as the digest algorithm both in the SignedData header and in the
        // SignerInfo.
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
        ASN1EncodableVector certVector = new ASN1EncodableVector();
        for (X509Certificate cert : certs) {
            // Null certificates are skipped; the rest keep the list order, which the BERSet and DL
            // encoding preserve.
            if (cert != null) {
                certVector.add(ASN1Primitive.fromByteArray(cert.getEncoded()));
            }
        }
        // A null customData leaves eContent absent, so the result is a detached signature.
        ContentInfo encapContentInfo = new ContentInfo(CMSObjectIdentifiers.data, customData == null ? null : new DEROctetString(customData));
        // The signer is named by the issuer and serial of signCert, which p7ParseSignedData later
        // uses to move that certificate to the front.
        IssuerAndSerialNumber sid = new IssuerAndSerialNumber(X500Name.getInstance(signCert.getIssuerX500Principal().getEncoded()), signCert.getSerialNumber());
        // The digest travels as an unsigned messageDigest attribute; a null digest leaves out
        // unsigned attributes.
        ASN1Set unsignedAttrs = digest == null ? null : new DLSet(new Attribute(CMSAttributes.messageDigest, new DLSet(new DEROctetString(digest))));
        // No signed attributes are written, so the signature bytes are stored exactly as given and
        // are not recomputed.
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(sid), digestAlgorithm, (ASN1Set) null,
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DEROctetString(signature), unsignedAttrs);
        // 证书用 BERSet 且整体 DL 编码，SET 不排序，保持 签名者证书, 上级证书 的顺序
        SignedData signedData = new SignedData(new DLSet(digestAlgorithm), encapContentInfo, new BERSet(certVector), null, new DLSet(signerInfo));
        // No CRLs are included; the whole structure is wrapped in a signedData ContentInfo and
        // DL-encoded.
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DL);
    }

    /**
     * 解析P7签名数据，支持 PKCS#7 和 GM/T 0010 的内容类型；与 SignerInfo 匹配的签名者证书放在第0位
     */
    @Override
    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7) throws Exception {
        // Input must be one ContentInfo whose type is the standard or GM signed-data identifier.
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7));
        ASN1ObjectIdentifier contentType = contentInfo.getContentType();
        if (!CMSObjectIdentifiers.signedData.equals(contentType) && !GM_SIGNED_DATA.equals(contentType)) {
            throw new IllegalArgumentException("不是签名数据类型: " + contentType);
        }
        SignedData signedData = SignedData.getInstance(contentInfo.getContent());
        // Only the first SignerInfo is read; further signers are ignored.
        SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        SignerIdentifier sid = signerInfo.getSID();
        // A tagged signer identifier (subject key identifier) gives null here, so no certificate
        // is matched and list order stays as encoded.
        IssuerAndSerialNumber signerId = sid.isTagged() ? null : IssuerAndSerialNumber.getInstance(sid.getId());
        PKCS7ParsedSignData result = new PKCS7ParsedSignData();
        ASN1Set certSet = signedData.getCertificates();
        // A missing certificates set skips the loop and leaves the list empty.
        for (int i = 0; certSet != null && i < certSet.size(); i++) {
            X509Certificate cert = getCertificate(certSet.getObjectAt(i).toASN1Primitive().getEncoded());
            // A certificate matches when its serial number and issuer name both equal the
            // SignerInfo's; if several match, each moves to the front, so the last match ends up
            // first.
            if (signerId != null && cert.getSerialNumber().equals(signerId.getSerialNumber().getValue())
                    && X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).equals(signerId.getName())) {
                result.getCerts().add(0, cert);
            } else {
                result.getCerts().add(cert);
            }
        }
        ASN1Encodable content = signedData.getEncapContentInfo().getContent();
        // Detached data yields an empty array instead of null.
        result.setCustomData(content == null ? new byte[0] : ASN1OctetString.getInstance(content).getOctets());
        // The stored signature octets are returned as written, with no change of format.
        result.setSign(signerInfo.getEncryptedDigest().getOctets());
        return result;
    }

    // 将 ASN.1 签名重新编码为 r、s 按32字节补齐(最高位为1时前补0x00)的 ASN.1 格式
    @Override
    public byte[] formatToStrictAsn1(byte[] signBytes) throws IOException {
        // 1. 解析原始 ASN.1 签名
        ASN1InputStream asn1In = new ASN1InputStream(signBytes);
        // The input must start with a SEQUENCE of two INTEGERs; anything else fails at the casts.
        ASN1Sequence seq = (ASN1Sequence) asn1In.readObject();
        asn1In.close();

        BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getValue();
        BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getValue();

        // 2. 转标准 INTEGER 编码（32 字节、补高位0）
        byte[] rBytes = getAsn1IntegerBytes(r);
        // Each INTEGER becomes a TLV with 32 or 33 value bytes, so short values keep leading zero
        // bytes.
        byte[] sBytes = getAsn1IntegerBytes(s);

        // 3. 构造签名 SEQUENCE
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x30); // SEQUENCE Tag
        // The content is at most 35 + 35 = 70 bytes, below 128, so one short-form length byte is
        // enough; example: r with its top bit set (35 bytes) and a short s padded to 32 (34 bytes)
        // give length 69 and 71 bytes in all.
        baos.write(rBytes.length + sBytes.length); //SEQUENCE 长度（仅内容长度）
        baos.write(rBytes);
        baos.write(sBytes);
        return baos.toByteArray();
    }

    /**
     * 返回 ASN.1 INTEGER 编码后的 TLV 字节
     */
    private byte[] getAsn1IntegerBytes(BigInteger value) {
        // Example: a 31-byte value gives srcPos 0, destPos 1 and length 31, so one zero byte is
        // prepended; a 33-byte array with a nonzero first byte keeps only its last 32 bytes.
        byte[] src = value.toByteArray();

        // 特判：Java中正常会在前面多补一个 0x00
        if (src.length == 33 && src[0] == 0x00) {
            // A 33-byte array starting with 0x00 is a 32-byte value with its top bit set, already
            // in the wanted form.
            return buildTLV(0x02, src);
        }

        // 补齐到 32 字节
        byte[] standard32 = new byte[32];
        int srcPos = Math.max(0, src.length - 32);
        int destPos = Math.max(0, 32 - src.length);
        int length = Math.min(src.length, 32);

        System.arraycopy(src, srcPos, standard32, destPos, length);

        // 如果最高位是 1，需要补 0x00 防止被当成负数
        if ((standard32[0] & 0x80) != 0) {
            // Prepending 0x00 keeps a value whose top bit is set from being read as negative.
            byte[] withZero = new byte[33];
            System.arraycopy(standard32, 0, withZero, 1, 32);
            return buildTLV(0x02, withZero);
        }

        // Values whose top bit is clear use exactly 32 value bytes.
        return buildTLV(0x02, standard32);
    }

    /**
     * Writes tag, one length byte and value; a single length byte holds lengths up to 127, and
     * here values are 32 or 33 bytes.
     */
    private byte[] buildTLV(int tag, byte[] value) {
        byte[] res = new byte[2 + value.length];
        res[0] = (byte) tag;
        res[1] = (byte) value.length;
        System.arraycopy(value, 0, res, 2, value.length);
        return res;
    }

    /**
     * 把签名转为 BouncyCastle 期望的 ASN.1 DER 格式,
     * 输入可以是原始签名 r||s（64字节）或 ASN.1 格式, 无法解析时原样返回
     *
     * @param signBytes
     * @return
     * @throws IOException
     */
    @Override
    public byte[] formatForBouncyCastle(byte[] signBytes) throws IOException {
        // Null or empty input is returned unchanged.
        if (signBytes == null || signBytes.length == 0) {
            return signBytes;
        }

        BigInteger r, s;

        // 原始 r||s 签名（64字节）
        if (signBytes.length == 64) {
            // The path is chosen by length alone: any 64-byte input is taken as raw r||s, split
            // into two 32-byte halves.
            byte[] rBytes = new byte[32];
            byte[] sBytes = new byte[32];
            System.arraycopy(signBytes, 0, rBytes, 0, 32);
            System.arraycopy(signBytes, 32, sBytes, 0, 32);
            // Signum 1 reads each half as unsigned, so a half with its top bit set stays positive.
            r = new BigInteger(1, rBytes);
            s = new BigInteger(1, sBytes);
        } else {
            // 尝试解析 ASN.1（容错）
            BigInteger[] rs = extractBigIntegerTolerant(signBytes);
            // Input that cannot be parsed is returned unchanged, so callers may get back their own
            // bytes.
            if (rs == null) return signBytes;
            r = rs[0];
            s = rs[1];
        }

        // 构建 ASN.1 SEQUENCE { INTEGER r, INTEGER s }
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));

        // Minimal DER INTEGERs, the form decodeSignature and sm2Verify accept.
        return new DERSequence(v).getEncoded();
    }

    /**
     * 把签名转换为 UKEY 期望的 r、s 各定长32字节的 ASN.1 格式
     *
     * @param signBytes
     * @return
     * @throws IOException
     */
    @Override
    public byte[] formatForUKEY(byte[] signBytes) throws IOException {
        // Same input handling as formatForBouncyCastle, but the output always has fixed-width
        // INTEGERs.
        if (signBytes == null || signBytes.length == 0) {
            return signBytes;
        }

        BigInteger r, s;

        // 原始 r||s 签名（64字节）
        if (signBytes.length == 64) {
            byte[] rBytes = new byte[32];
            byte[] sBytes = new byte[32];
            System.arraycopy(signBytes, 0, rBytes, 0, 32);
            System.arraycopy(signBytes, 32, sBytes, 0, 32);
            r = new BigInteger(1, rBytes);
            s = new BigInteger(1, sBytes);
        } else {
            // 尝试解析 ASN.1（容错）
            BigInteger[] rs = extractBigIntegerTolerant(signBytes);
            if (rs == null) return signBytes;
            r = rs[0];
            s = rs[1];
        }

        // 将 BigInteger 转为固定32字节
        byte[] r32 = toFixed32Bytes(r);
        // Each value becomes exactly 32 bytes, with no sign byte even when the top bit is set.
        byte[] s32 = toFixed32Bytes(s);

        // 构造 ASN.1 DER 编码
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x30); // SEQUENCE Tag
        // The contents are 2 + 32 + 2 + 32 = 68 bytes, so the output is always 70 bytes.
        baos.write(2 + r32.length + 2 + s32.length); //SEQUENCE 长度（仅内容长度）

        // r
        baos.write(0x02); // INTEGER
        baos.write(r32.length);
        baos.write(r32, 0, r32.length);

        // s
        baos.write(0x02);
        baos.write(s32.length);
        baos.write(s32, 0, s32.length);

        return baos.toByteArray();
    }

    /**
     * 容错解析 ASN.1 INTEGER r/s
     */
    private BigInteger[] extractBigIntegerTolerant(byte[] src) {
        // Hand-parses SEQUENCE { INTEGER, INTEGER } without checking the lengths against the input
        // size; any error, such as reading past the end, is caught and gives null.
        try {
            int pos = 0;

            // SEQUENCE
            if (src[pos++] != 0x30) return null;
            // A short-form length is simply read and not used further.
            int seqLen = src[pos++] & 0xFF;
            if ((seqLen & 0x80) != 0) {
                // 多字节长度
                int lenLen = seqLen & 0x7F;
                // For a long-form length such as 0x81 0x46, lenLen is 1 and that one length byte
                // is skipped.
                pos += lenLen; // 简化处理, 跳过长度字节
            }

            // r
            if (src[pos++] != 0x02) return null;
            // INTEGER lengths are read only in short form, which covers 32- and 33-byte values.
            int rLen = src[pos++] & 0xFF;
            byte[] rBytes = new byte[rLen];
            // An INTEGER that runs past the input throws here, which the catch turns into null.
            System.arraycopy(src, pos, rBytes, 0, rLen);
            pos += rLen;

            // s
            if (src[pos++] != 0x02) return null;
            int sLen = src[pos++] & 0xFF;
            byte[] sBytes = new byte[sLen];
            System.arraycopy(src, pos, sBytes, 0, sLen);

            // Values are read as unsigned, so a leading 0x00 sign byte has no effect and a set top
            // bit never makes them negative.
            BigInteger r = new BigInteger(1, rBytes);
            BigInteger s = new BigInteger(1, sBytes);
            return new BigInteger[]{r, s};
        } catch (Exception e) {
            // Any parse failure is reported as null, which both callers treat as "return the input
            // unchanged".
            return null;
        }
    }

    /**
     * 将 BigInteger 转为 32 字节（左补0或截断）
     */
    private byte[] toFixed32Bytes(BigInteger val) {
        // Example: a value with its top bit set gives 33 bytes starting 0x00, and only the last 32
        // are kept; the value 1 gives one byte, placed after 31 zero bytes.
        byte[] src = val.toByteArray();
        byte[] dest = new byte[32];

        // A 32-byte array is returned as is, since it already has the wanted width.
        if (src.length == 32) {
            return src;
        } else if (src.length > 32) {
            // 截掉最高位的 0x00
            System.arraycopy(src, src.length - 32, dest, 0, 32);
        } else {
            // 左侧补零
            System.arraycopy(src, 0, dest, 32 - src.length, src.length);
        }
        // dest holds the value right-aligned in 32 bytes for both shorter and longer inputs.
        return dest;
    }
}
