/*
 * Routes every crypto request to one ICryptUtil chosen by platform; each method passes its
 * arguments through unchanged and returns or throws whatever the chosen implementation does. The
 * holder-class idiom creates the single instance on the first getInstance call, and the JVM's
 * class-initialization lock makes that creation happen exactly once.
 */
package org.welravio.base;

import com.sun.jna.Platform;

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

import org.welravio.common.util.pki.ICryptUtil;
import org.welravio.common.util.pki.impl.BCCryptUtil;
import org.welravio.common.util.pki.impl.SCCryptUtil;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;

/**
 * Singleton front of the crypto helpers: Spongy Castle on Android, Bouncy Castle elsewhere.
 */
public class CryptUtilManagement {

    /**
     * Chosen when the singleton is built, so the platform check runs once per JVM; the choice
     * cannot change later, because the private constructor allows no second instance.
     */
    private final ICryptUtil cryptUtil = Platform.isAndroid() ? new SCCryptUtil() : new BCCryptUtil();

    /**
     * Its static field is initialized only when getInstance first touches InnerInstance, not when
     * CryptUtilManagement itself loads.
     */
    private static class InnerInstance {
        private static final CryptUtilManagement instance = new CryptUtilManagement();
    }

    public static CryptUtilManagement getInstance() {
        return InnerInstance.instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private CryptUtilManagement() {
    }

    public X509Certificate getCertificate(byte[] data) throws CertificateException, IOException, NoSuchProviderException {
        return cryptUtil.getCertificate(data);
    }

    public X509Certificate getCertificateFromBase64Str(String base64PEMCert) throws CertificateException, IOException, NoSuchProviderException {
        return cryptUtil.getCertificateFromBase64Str(base64PEMCert);
    }

    public boolean checkCertChainValidate(List<X509Certificate> certChain) {
        return cryptUtil.checkCertChainValidate(certChain);
    }

    public KeyPair sm2GenKey() {
        return cryptUtil.sm2GenKey();
    }

    public byte[] sm2Sign(byte[] message, PrivateKey priKey) throws Exception {
        return cryptUtil.sm2Sign(message, priKey);
    }

    /**
     * Verification needs an ECPublicKey; getPublicKey can build one from raw x and y coordinates.
     */
    public boolean sm2Verify(byte[] message, byte[] signature, ECPublicKey publicKey) throws Exception {
        return cryptUtil.sm2Verify(message, signature, publicKey);
    }

    public byte[] digest256(byte[] bytes) {
        return cryptUtil.digest256(bytes);
    }

    /**
     * Takes the public key along with the bytes, which digest256 does not, so callers need the key
     * before hashing.
     */
    public byte[] digestSM3(byte[] bytes, ECPublicKey publicKey) {
        return cryptUtil.digestSM3(bytes, publicKey);
    }

    public byte[] sm2Encrypt(PublicKey publicKey, byte[] plainText) {
        return cryptUtil.sm2Encrypt(publicKey, plainText);
    }

    public ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        return cryptUtil.getPublicKey(x, y);
    }

    public byte[] getSubjectPublicKeyInfo(PublicKey publicKey) throws IOException {
        return cryptUtil.getSubjectPublicKeyInfo(publicKey);
    }

    /**
     * Pairs with buildCertDerEncode: this yields to-be-signed DER from an existing certificate and
     * a new key pair, and that one joins such bytes with a signature produced separately.
     */
    public byte[] tbsCertDerGen(X509Certificate newCert, KeyPair newKeyPair, String sigAlg) throws CertificateEncodingException, IOException {
        return cryptUtil.tbsCertDerGen(newCert, newKeyPair, sigAlg);
    }

    public byte[] buildCertDerEncode(byte[] originalCertTbs, byte[] signature) throws IOException {
        return cryptUtil.buildCertDerEncode(originalCertTbs, signature);
    }

    public byte[] sm4GenKey() {
        return cryptUtil.sm4GenKey();
    }

    public byte[] sm4DeriveKey(byte[] mainKey, byte[] salt, byte[] info) {
        return cryptUtil.sm4DeriveKey(mainKey, salt, info);
    }

    /**
     * One method serves both directions; forEncryption picks encryption or decryption with the
     * same key and iv.
     */
    public byte[] sm4CBC(byte[] key, byte[] iv, byte[] in, boolean forEncryption) {
        return cryptUtil.sm4CBC(key, iv, in, forEncryption);
    }

    public String toBase64String(byte[] bytes) {
        return cryptUtil.toBase64String(bytes);
    }

    public byte[] decodeBase64(String base64) {
        return cryptUtil.decodeBase64(base64);
    }

    /**
     * Both format methods take DER bytes and declare IOException for input they cannot handle.
     */
    public byte[] formatForBouncyCastle(byte[] derBytes) throws IOException {
        return cryptUtil.formatForBouncyCastle(derBytes);
    }

    public byte[] formatForUKEY(byte[] derBytes) throws IOException {
        return cryptUtil.formatForUKEY(derBytes);
    }

    /**
     * Takes recipient certificates and already-encrypted keys as separate lists, so key wrapping
     * happens before this call.
     */
    public byte[] p7BuildEnvelopedData(List<X509Certificate> certs, List<byte[]> encryptedKeys, byte[] content) throws Exception {
        return cryptUtil.p7BuildEnvelopedData(certs, encryptedKeys, content);
    }

    public P7ParseEnvelopedData p7ParseEnvelopedData(byte[] p7) throws Exception {
        return cryptUtil.p7ParseEnvelopedData(p7);
    }

    /**
     * Receives a digest and a finished signature rather than a private key, so the signing itself
     * happens before this call.
     */
    public byte[] p7BuildSignData(List<X509Certificate> certs, X509Certificate signCert, byte[] digest,
                                  byte[] customData, byte[] signature) throws Exception {
        return cryptUtil.p7BuildSignData(certs, signCert, digest, customData, signature);
    }

    public PKCS7ParsedSignData p7ParseSignedData(byte[] p7) throws Exception {
        return cryptUtil.p7ParseSignedData(p7);
    }
}
