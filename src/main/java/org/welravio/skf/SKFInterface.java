/*
 * Declares what the SDK can ask of a hardware key through an SKF library. This covers loading the
 * library, reaching a device and its PIN, applications and their files, containers and
 * certificates, and device-side cryptography. Calls are stateful. Most act on whatever the
 * instance opened earlier, either step by step through connectDev, openApplication and
 * openContainer, or all at once through openDefault. Keys, signatures and ciphertexts cross the
 * interface as Java keys or as the GM/T 0016 structs that SKFConversionUtils converts.
 */
package org.welravio.skf;

import com.sun.jna.ptr.PointerByReference;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.List;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.bean.SKFBlockCipherParam;
import org.welravio.skf.bean.SKFDeviceInfo;
import org.welravio.skf.bean.SKFFileAttributeInfo;
import org.welravio.skf.bean.SKFSessionKeyInfo;
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;

/**
 * One key maker's SKF (GM/T 0016) library, bound by JNA or JNI. An instance keeps the device,
 * application and container it has opened; every call reports its outcome as a BaseResult.
 */
public interface SKFInterface {

    // Library and session: the device, application and container opened by openDefault.
    boolean checkUkeyExistCache();
    void setUkey();
    BaseResult loadSKF(String path);

    // Device.
    BaseResult<List<String>, IBaseStatus> enumDev();
    BaseResult connectDev(String deviceName);
    BaseResult disConnectDev();
    BaseResult setLable(String labelName);
    BaseResult<SKFDeviceInfo, IBaseStatus> getDevInfo();
    BaseResult<Long, IBaseStatus> getDevState(String deviceName);
    BaseResult lockDev(Integer timeOut);
    BaseResult unlockDev();
    BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent();
    BaseResult cancelWaitForDevEvent();
    BaseResult changeDevAuthKey();
    BaseResult devAuth(byte[] data);

    // PIN; pinType 1 is the user PIN, 0 the admin PIN.
    BaseResult changePIN(String oldPin, String newPIN, int PinType);
    BaseResult getPINInfo();
    /**
     * verifyPIN and unlockPIN return a PinInfo, while changePIN and getPINInfo return a bare
     * BaseResult that carries only success and status.
     */
    BaseResult<PinInfo, IBaseStatus> verifyPIN(String pin, int pinType);
    BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPIN);

    // Applications and their files.
    BaseResult createApplication(String appName, String adminPin, long retryCount, String userPin, long dwCreateFileRights);
    BaseResult<List<String>, IBaseStatus> enumApplication();
    BaseResult deleteApplication(String appName);
    BaseResult openApplication(String appName);
    BaseResult closeApplication();
    BaseResult createFile(String fileName, long contentLen, long ulReadRights, long ulWriteRights);
    BaseResult deleteFile(String fileName);
    BaseResult enumFiles();
    /**
     * getFileInfo and readFile return data in the result; createFile, deleteFile, enumFiles and
     * writeFile report only success and status.
     */
    BaseResult<SKFFileAttributeInfo, IBaseStatus> getFileInfo(String fileName);
    BaseResult<byte[], IBaseStatus> readFile(String fileName, long readLen);
    BaseResult writeFile(String fileName, byte[] contentData, long dataLen);

    // Containers and their certificates; exportCertificate gives the Base64 DER.
    BaseResult createContainer(String containerName);
    BaseResult deleteContainer(String containerName);
    BaseResult<List<String>, IBaseStatus> enumContainer();
    BaseResult openContainer(String containerName);
    BaseResult closeContainer();
    BaseResult<Long, IBaseStatus> getContainerType();
    BaseResult importCertificate(boolean isSignCert, byte[] certificateEncode);
    BaseResult<String, IBaseStatus> exportCertificate(boolean isSignCert);

    // Crypto on the device.
    BaseResult<byte[], IBaseStatus> getRandom(int len);
    /**
     * The generated public key comes back as a blob; SKFConversionUtils.getPublicKey turns it into
     * an ECPublicKey.
     */
    BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId);
    BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedkeyblob);
    BaseResult<byte[], IBaseStatus> eCCSignData(long algId, byte[] pbData);
    BaseResult eCCVerify(ECPublicKey publicKey, long algId, byte[] pbData, byte[] sign);
    BaseResult<SKFSessionKeyInfo, IBaseStatus> eCCExportSessionKey(ECPublicKey publicKey, long algId);
    /**
     * There are overloads for an ECPublicKey and for any PublicKey, the same two forms
     * SKFConversionUtils.getPublicBlob accepts.
     */
    BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey publicKey, byte[] indata);
    BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] indata);
    BaseResult extECCDecrypt();
    BaseResult extECCSign();
    BaseResult extECCVerify();
    /**
     * These three calls form the two sides of an ECC key agreement. generateAgreementDataWithECC
     * starts it. generateAgreementDataAndKeyWithECC takes the other side's key blobs and ids.
     * generateKeyWithECC finishes with an agreement handle and the responder's blobs, and returns
     * a new handle.
     */
    BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(long ulAlgId, String pid);
    BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataAndKeyWithECC(long ulAlgId, Struct_ECCPUBLICKEYBLOB publicBlob, Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob, String rspPid, String clientPid);
    BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String rspPid);
    BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean signFlag);
    /**
     * importSessionKey, setSymmKey and eCCExportSessionKey return an SKFSessionKeyInfo. encrypt,
     * decrypt and cMAC take that object as their key, and closeHandle takes it back.
     */
    BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey(boolean isECC, long algId, byte[] warpedData);
    BaseResult<SKFSessionKeyInfo, IBaseStatus> setSymmKey(byte[] key, int algId);
    /**
     * The SKFBlockCipherParam can come from SKFConversionUtils.getBlockCipherParam, which sets
     * PaddingType 0 so the caller pads the data.
     */
    BaseResult<byte[], IBaseStatus> encrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] contentBytes, SKFBlockCipherParam skfBlockCipherParam);
    BaseResult<byte[], IBaseStatus> decrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] cipherData, SKFBlockCipherParam skfBlockCipherParam);
    /**
     * Besides the algorithm and the data, digest takes a user id and an ECPublicKey.
     */
    BaseResult<byte[], IBaseStatus> digest(String userid, long algId, byte[] indata, ECPublicKey pubkey);
    BaseResult<byte[], IBaseStatus> cMAC(SKFSessionKeyInfo sessionK, byte[] indata, SKFBlockCipherParam skfBlockCipherParam);
    BaseResult closeHandle(SKFSessionKeyInfo sessionKeyInfo);

    // Opening a device, application and container in one step.
    BaseResult openDefault(String inputDeviceName, String inputAppName, String inputContainerName);
    BaseResult changeApp(String inputAppName);
    BaseResult closeDefault();
    /**
     * Unlike eCCSignData, sm2Sign takes the public key along with the data and no algorithm id.
     */
    BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey pubkey);
    /**
     * The verification outcome comes back as a Boolean in the result's data, separate from the
     * call's own status; the hash algorithm is given as alg_hash.
     */
    BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] sign, ECPublicKey pubkey, long alg_hash);
}
