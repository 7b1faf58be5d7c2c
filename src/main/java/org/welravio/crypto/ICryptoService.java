/*
 * Interface for all cryptographic work on a key; every method returns a BaseResult with an
 * IBaseStatus, so each call reports a status along with its data. The signatures fix an order:
 * prepareEncryptKey takes the main and review key files and returns the DeviceWrap that
 * prepareCryptor turns into a CryptedHandleBean. Most data methods then take that bean, while the
 * SKFInterface overloads work directly on a key's SKF library.
 */
package org.welravio.crypto;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;
import java.util.Set;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyP7Info;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.MacCache;
import org.welravio.skf.SKFInterface;

/**
 * The SDK's cryptography: a device's keys and envelopes, file and name encryption, signatures.
 */
public interface ICryptoService {

    // Signing, digests and the key files (P7) of a device.
    BaseResult<byte[], IBaseStatus> genSign(CryptedHandleBean cryptedHandleBean, byte[] data, X509Certificate signCert);
    /**
     * Turns a key-file P7 into UKeyP7Info, using the given SKF library.
     */
    BaseResult<UKeyP7Info, IBaseStatus> parseP7(SKFInterface activeSKF, byte[] p7);
    /**
     * The two overloads differ only in where the device comes from, a prepared bean or an SKF
     * library; algId and pubkey are passed through.
     */
    BaseResult<byte[], IBaseStatus> genHash(CryptedHandleBean cryptedHandleBean, byte[] data, long algId, ECPublicKey pubkey);
    BaseResult<byte[], IBaseStatus> genHash(SKFInterface skf, byte[] data, long algId, ECPublicKey pubkey);
    /**
     * Builds the HAFSCache of decrypted and encrypted paths for the given set, with macCache
     * passed in as the lookup from encrypted to plain names.
     */
    BaseResult<HAFSCache, IBaseStatus> decryptedMap(Set<String> filePaths, CryptedHandleBean cryptedHandleBean, MacCache macCache);

    // Encryption with a device's main key (the bean's cryptor) or a wrapped session key.
    BaseResult<byte[], IBaseStatus> encrypt(byte[] data, CryptedHandleBean cryptedHandleBean);
    BaseResult<byte[], IBaseStatus> decrypt(byte[] encryptedData, CryptedHandleBean cryptedHandleBean);
    BaseResult<byte[], IBaseStatus> encryptData(byte[] data, CryptedHandleBean cryptedHandleBean);
    BaseResult<byte[], IBaseStatus> decryptData(byte[] encryptedData, CryptedHandleBean cryptedHandleBean);
    /**
     * These work with a wrapped session key given as bytes, with separate IVs for the MAC and the
     * content, through an SKF library rather than a prepared bean.
     */
    BaseResult<byte[], IBaseStatus> encrypt(SKFInterface activeSKF, byte[] data, byte[] ecryptedKey, byte[] macIv, byte[] contentIv);
    BaseResult<byte[], IBaseStatus> decrypt(SKFInterface activeSKF, byte[] encryptData, byte[] ecryptedKey, byte[] macIv, byte[] contentIv);

    // Verification.
    BaseResult<Boolean, IBaseStatus> sm2Verify(SKFInterface activeSKF, byte[] inData, byte[] signData, ECPublicKey publicKey);
    BaseResult<Boolean, IBaseStatus> sm2Verify(CryptedHandleBean cryptedHandleBean, byte[] decrypted, byte[] signData, ECPublicKey publicKey);

    // Envelopes, signed-data files and sign-file names.
    BaseResult<byte[], IBaseStatus> genP7(DeviceWrap deviceWrap, List<X509Certificate> certificates, UKeyFileEnum uKeyFileEnum, byte[] reviewKeyFileData);
    /**
     * Resolves the name under which a file's signature is stored, from its root, directory and
     * file name.
     */
    BaseResult<String, IBaseStatus> getFileSignPath(String encryptedFileRoot, String dirPath, String fileName, CryptedHandleBean cryptedHandleBean);
    BaseResult<byte[], IBaseStatus> buildSignDataP7(CryptedHandleBean cryptedHandleBean, X509Certificate signCert, byte[] messageDigest, byte[] fileInfoData, byte[] signFileData);
    /**
     * Needs no device: it takes only the signed bytes and returns the certificates, signature and
     * custom data.
     */
    BaseResult<PKCS7ParsedSignData, IBaseStatus> parseSignedDataP7(byte[] p7Sign);
    BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(DeviceWrap deviceWrap, String name, byte[] data);

    // Preparing a logged-in device's keys and cryptors.
    BaseResult<DeviceWrap, IBaseStatus> prepareEncryptKey(DeviceWrap deviceWrap, byte[] mainP7, byte[] reviewP7);
    BaseResult<CryptedHandleBean, IBaseStatus> prepareCryptor(DeviceWrap deviceWrap);
    /**
     * The chain check comes back as a Boolean inside the result.
     */
    BaseResult<Boolean, IBaseStatus> checkCertChainValidate(List<X509Certificate> certificates);

    // The review key shared with red keys, and the constants (MANAGE_PIN, UNLOCK) it decrypts.
    BaseResult<byte[], IBaseStatus> genReviewKeyParam(DeviceWrap deviceWrap);
    /**
     * Reads the review key data held in reviewKeyFileData, the same argument that genP7 takes.
     */
    BaseResult<byte[], IBaseStatus> parseReviewKeyParam(DeviceWrap activeDevice, byte[] reviewKeyFileData);
    /**
     * constant names the value to decrypt from reviewData, such as MANAGE_PIN or UNLOCK; the
     * result is returned as text.
     */
    BaseResult<String, IBaseStatus> decrypteConstant(DeviceWrap deviceWrap, byte[] reviewData, String constant);
}
