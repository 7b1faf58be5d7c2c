/*
 * Holds a fixed SM2 root key and self-signed root certificate plus one fixed review key, and
 * builds the rest of the test PKI from them with the BouncyCastle provider, which the static block
 * registers before any key or certificate work runs. Config constants are encrypted and decrypted
 * by SoftwareCryptor under a key that sm4DeriveKey makes from the review key's SM4 key and two
 * IVs, with the same IVs passed in a UKeyP7Info. New SM2 key pairs get SM3withSM2 certificates
 * whose basic-constraints and key-usage extensions depend on Usage. issueFromRoot signs them with
 * the root, starting a day back and capped at the root's own validity.
 */
package org.welravio.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.CryptedReviewInfo;
import org.welravio.bean.crypted.impl.SoftwareCryptor;
import org.welravio.common.util.bytes.HexStringUtils;

/**
 * Stand-in for the CA and key-issuing system that provisions keys before the SDK sees them (not
 * part of the SDK): the fixed test PKI and review-key data it signs and encrypts with, and the
 * cryptography it uses. A stand-in key and the SDK config agree because both are made from this
 * data: {@link StandInIssuer} issues keys with it, and {@code StandInIssuer.main} computes the
 * config values (CHAIN, MANAGE_PIN, UNLOCK, /cert/*.cer) from it.
 *
 * <p>The data below was generated once by {@code StandInIssuer.main newdata}; it is test data only.
 */
public final class StandInPki {

    /** Plaintext of SDKConfig.MANAGE_PIN: the user PIN of APP3 on every stand-in key. */
    public static final String MANAGE_PIN = "manage-20250101";
    /** Plaintext of SDKConfig.UNLOCK: the admin PIN of APP2 on every stand-in key. */
    public static final String UNLOCK_PIN = "unlock-20250101";
    /** Admin PIN of APP3 (never used by the SDK). */
    public static final String APP3_ADMIN_PIN = "admin3-20250101";

    /** Subject of the test root; valid 2025-01-01 to 2055-01-01 (UTC). */
    static final String ROOT_SUBJECT = "CN=Welravio Stand-in Test Root,O=Welravio Stand-in,C=CN";

    /** The test root's SM2 private key, PKCS#8 DER, Base64. */
    static final String ROOT_KEY_B64 = "MIGTAgEAMBMGByqGSM49AgEGCCqBHM9VAYItBHkwdwIBAQQgdtpWDVmZG/6q1/0OQpHkDGlmYYRRjGyaFLq0R/gNO9SgCgYIKoEcz1UBgi2hRANCAAQ2hwl/tr/5MIaGEXT9238DmoDvciBR2KPIOLr3IU73ExrVSB30DOXeo3J1VOYE9bEPOh7zqekTDdP2C0LlRO8J";
    /** The test root's self-signed certificate (SM3withSM2), DER, Base64: the config's CHAIN. */
    static final String ROOT_CERT_B64 = "MIIB2TCCAX6gAwIBAgIISs6pi4/v1JEwCgYIKoEcz1UBg3UwTzEkMCIGA1UEAwwbV2VscmF2aW8gU3RhbmQtaW4gVGVzdCBSb290MRowGAYDVQQKDBFXZWxyYXZpbyBTdGFuZC1pbjELMAkGA1UEBhMCQ04wIBcNMjUwMTAxMDAwMDAwWhgPMjA1NTAxMDEwMDAwMDBaME8xJDAiBgNVBAMMG1dlbHJhdmlvIFN0YW5kLWluIFRlc3QgUm9vdDEaMBgGA1UECgwRV2VscmF2aW8gU3RhbmQtaW4xCzAJBgNVBAYTAkNOMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAENocJf7a/+TCGhhF0/dt/A5qA73IgUdijyDi69yFO9xMa1Ugd9Azl3qNydVTmBPWxDzoe86npEw3T9gtC5UTvCaNCMEAwHQYDVR0OBBYEFL9JBvlCmtjkMrZCSSOv9fuSbQu9MA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgGGMAoGCCqBHM9VAYN1A0kAMEYCIQCDK+V8c126BhND+ZHSnX3tcCWs64+OoAYKQOYTeS9VXwIhAP9y3TihS9os0mkFD/0VfFLTv9uXhx18nIE8OunFBT4K";

    /** The ONE review key (CryptedReviewInfo) shared by every red key and the config, hex. */
    static final String REVIEW_MAC_IV = "838F45A1AA806A43C23B4D989204A0B4";
    static final String REVIEW_CONTENT_IV = "9DE7D9A902E2E1571F01D17DB0114809";
    static final String REVIEW_SM4_KEY = "671B0E2C85492E397EFED737140407CF";

    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private StandInPki() {
    }

    public static X509Certificate rootCert() {
        try {
            return CryptUtilManagement.getInstance().getCertificate(Base64.getDecoder().decode(ROOT_CERT_B64));
        } catch (Exception e) {
            throw new IllegalStateException("bad stand-in root certificate", e);
        }
    }

    static PrivateKey rootKey() {
        return privateKey(Base64.getDecoder().decode(ROOT_KEY_B64));
    }

    /** The fixed review key as the SDK's bean. */
    public static CryptedReviewInfo reviewInfo() {
        return new CryptedReviewInfo(HexStringUtils.decode(REVIEW_MAC_IV), HexStringUtils.decode(REVIEW_CONTENT_IV),
                HexStringUtils.decode(REVIEW_SM4_KEY));
    }

    /**
     * A config constant (MANAGE_PIN, UNLOCK): hex of salt(16) || SM4-CBC(k2, contentIv, PKCS5(pin)),
     * i.e. SoftwareCryptor.encryptData(pin, k1, {macIv, contentIv}) with k1 = CBC-MAC(sm4Key, macIv,
     * contentIv), which is the key ICryptoServiceImpl.decrypteConstant derives on the red key.
     */
    public static String encryptConstant(String plaintext) {
        return HexStringUtils.toHexString(new SoftwareCryptor()
                .encryptData(plaintext.getBytes(StandardCharsets.UTF_8), constantKey(), reviewP7Info()).getData());
    }

    /** The inverse of {@link #encryptConstant}, as decrypteConstant computes it. */
    public static String decryptConstant(String hex) {
        byte[] plain = new SoftwareCryptor().decryptData(HexStringUtils.decode(hex), constantKey(), reviewP7Info())
                .getData();
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] constantKey() {
        CryptedReviewInfo info = reviewInfo();
        return CryptUtilManagement.getInstance().sm4DeriveKey(info.getSm4Key(), info.getMacIv(), info.getContentIv());
    }

    private static UKeyP7Info reviewP7Info() {
        CryptedReviewInfo info = reviewInfo();
        UKeyP7Info p7Info = new UKeyP7Info();
        p7Info.setMacIv(info.getMacIv());
        p7Info.setContentIv(info.getContentIv());
        return p7Info;
    }

    // ------------------------------------------------------------------ key pairs and certificates

    public static KeyPair newSm2KeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static PrivateKey privateKey(byte[] pkcs8) {
        try {
            return KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                    .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A positive random 64-bit serial number; distinct for every certificate issued. */
    static BigInteger newSerial() {
        return new BigInteger(63, RANDOM).setBit(62);
    }

    /** What a certificate is for. */
    enum Usage {
        ROOT, SIGN, ENC, END_ENTITY
    }

    /**
     * A certificate for publicKey signed by issuerKey with SM3withSM2 (default SM2 ID); issuerCert
     * null makes it self-signed.
     */
    static X509Certificate certificate(String subject, PublicKey publicKey, X509Certificate issuerCert,
                                       PrivateKey issuerKey, Date notBefore, Date notAfter, Usage usage) {
        try {
            X500Name issuerName = issuerCert == null ? new X500Name(subject)
                    : X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, newSerial(), notBefore,
                    notAfter, new X500Name(subject), publicKey);
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
            if (issuerCert != null) {
                builder.addExtension(Extension.authorityKeyIdentifier, false,
                        utils.createAuthorityKeyIdentifier(issuerCert));
            }
            switch (usage) {
                case ROOT:
                    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                    builder.addExtension(Extension.keyUsage, true,
                            new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
                    break;
                case SIGN:
                    // The SDK issues child certificates with the key's signing key (role > 2), so
                    // the signing certificate may sign certificates, one level down.
                    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
                    builder.addExtension(Extension.keyUsage, true, new KeyUsage(
                            KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyCertSign));
                    break;
                case ENC:
                    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
                    builder.addExtension(Extension.keyUsage, true, new KeyUsage(
                            KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));
                    break;
                default:
                    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
                    builder.addExtension(Extension.keyUsage, true,
                            new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
                    break;
            }
            return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(
                    builder.build(new JcaContentSignerBuilder("SM3withSM2")
                            .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(issuerKey)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot issue " + subject, e);
        }
    }

    /**
     * A certificate issued by the test root: valid from a day ago for the given number of years,
     * never beyond the root's own end.
     */
    static X509Certificate issueFromRoot(String subject, PublicKey publicKey, int years, Usage usage) {
        X509Certificate root = rootCert();
        long now = System.currentTimeMillis();
        Date notBefore = new Date(Math.max(now - 86_400_000L, root.getNotBefore().getTime()));
        Date notAfter = new Date(Math.min(now + years * 365L * 86_400_000L, root.getNotAfter().getTime()));
        return certificate(subject, publicKey, root, rootKey(), notBefore, notAfter, usage);
    }

    static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }
}
