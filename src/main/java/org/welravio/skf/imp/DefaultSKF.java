/*
 * Drives a native SKF library, loaded through JNA, behind SKFInterface by holding one device
 * handle, one application handle and one container handle at a time and passing them to static
 * handler classes for each native call. The handles nest. connectDev fills p_hdev. openApplication
 * needs p_hdev and fills p_happ. openContainer or createContainer needs p_happ and fills p_hcont.
 * Device-level calls such as getRandom, digest, extECCEncrypt and eCCVerify use p_hdev, file and
 * PIN calls use p_happ, and key and certificate calls use p_hcont. openDefault and closeDefault
 * run that sequence forward and back. Native structs returned by the handlers are copied into bean
 * objects or byte arrays, and a handler failure is passed up as an error result carrying the
 * handler's status.
 */
package org.welravio.skf.imp;

import com.dranorix.skf.constant.AlgorithmID;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.List;
import java.util.Optional;

import org.welravio.base.DLLLoaderV2;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.bean.SKFBlockCipherParam;
import org.welravio.skf.bean.SKFDeviceInfo;
import org.welravio.skf.bean.SKFEccCipherBlob;
import org.welravio.skf.bean.SKFFileAttributeInfo;
import org.welravio.skf.bean.SKFSessionKeyInfo;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.cli.struct.Struct_HashBLOB;
import org.welravio.skf.cli.struct.Struct_SessionKey;
import org.welravio.skf.handle.BaseSKFHandler;
import org.welravio.skf.handle.SKFAppHandler;
import org.welravio.skf.handle.SKFContainerHandler;
import org.welravio.skf.handle.SKFCryptHandler;
import org.welravio.skf.handle.SKFDevHandler;
import org.welravio.skf.handle.SKFFileHandler;
import org.welravio.skf.handle.SKFVerifyHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSKF implements SKFInterface {
    static final Logger log = LoggerFactory.getLogger(DefaultSKF.class);
    /**
     * Passed together with the public key into every digest made by sm2Sign and sm2Verify, whereas
     * the public digest method takes its user id from the caller.
     */
    public static final String USER_ID = "1234567812345678";
    /**
     * deviceName, appName and containerName are set only after the matching connect or open
     * succeeds and are cleared when that handle is released; deleteApplication and deleteContainer
     * compare against them with equals.
     */
    private String deviceName;
    private String appName;
    private String containerName;
    /**
     * Both certificate caches are filled by exportCertificate on the first successful export and
     * returned from then on without asking the device, until openContainer (also through
     * changeApp and openDefault) or createContainer clears them.
     */
    private String signCertCache;
    private String cryptedCertCache;
    /**
     * Every handler call receives this; it stays null with the no-argument constructor until
     * setUkey or loadSKF is called.
     */
    WindowSKFApi ukey;//SKF函数句柄

    public String getDeviceName() {
        return deviceName;
    }

    public String getAppName() {
        return appName;
    }

    public String getContainerName() {
        return containerName;
    }

    @Override
    public boolean checkUkeyExistCache() {
        // Looks only at whether a device holder is held, without querying the device, so a
        // connected key still reads as present until disConnectDev or closeDefault sets p_hdev to
        // null.
        return p_hdev != null;
    }

    @Override
    public void setUkey() {
        // Takes the library from DLLLoaderV2 instead of a caller-given path; this replaces any
        // earlier ukey, while the handle fields keep their values.
        ukey = DLLLoaderV2.loadSKF();
    }

    /**
     * Each holder is created just before its native open so the library can write the handle into
     * it, and null means not open; volatile makes a new or cleared holder visible to other
     * threads.
     */
    public volatile PointerByReference p_hdev = null;
    public volatile PointerByReference p_happ = null;
    public volatile PointerByReference p_hcont = null;


    public DefaultSKF() {
    }

    public DefaultSKF(String path) {
        // Maps the library at path onto WindowSKFApi through JNA's Native.loadLibrary; a load
        // failure is thrown as an unchecked JNA error rather than returned.
        ukey = Native.loadLibrary(path, WindowSKFApi.class);
    }

    @Override
    public BaseResult loadSKF(String path) {
        // The result is always ok here, because a load failure is thrown before this line.
        ukey = Native.loadLibrary(path, WindowSKFApi.class);
        return BaseResult.ok();
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumDev() {
        return SKFDevHandler.enumDev(ukey);
    }

    @Override
    public BaseResult connectDev(String deviceName) {
        p_hdev = new PointerByReference(); //hDev用于保存打开设备后返回的设备句柄
        // p_hdev already holds a fresh holder at this point, so after a failed connect p_hdev is
        // non-null and checkUkeyExistCache returns true, while deviceName keeps its old value.
        BaseResult baseResult = SKFDevHandler.connectDev(ukey, deviceName, p_hdev);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.deviceName = deviceName;
        return baseResult;
    }

    @Override
    public BaseResult disConnectDev() {
        // The holder is freed and p_hdev and deviceName are cleared only when the native
        // disconnect succeeds; on failure both are kept as they were.
        BaseResult baseResult = SKFDevHandler.disConnectDev(ukey, p_hdev);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        //释放句柄值
        BaseSKFHandler.free(p_hdev);
        //释放关联对象
        p_hdev = null;
        this.deviceName = null;
        return baseResult;
    }

    @Override
    public BaseResult setLable(String labelName) {
        return SKFDevHandler.setLabel(ukey, p_hdev, labelName);
    }

    @Override
    public BaseResult<SKFDeviceInfo, IBaseStatus> getDevInfo() {
        // Only manufacturer, issuer, label and serial number are copied into the bean, and a
        // failure returns just the handler's status.
        BaseResult<Struct_DEVINFO, IBaseStatus> devInfo = SKFDevHandler.getDevInfo(ukey, p_hdev);
        if (!devInfo.getResult()) {
            return BaseResult.error(devInfo.getStatus());
        }
        Struct_DEVINFO data = devInfo.getData();
        SKFDeviceInfo skfDeviceInfo = new SKFDeviceInfo();
        skfDeviceInfo.Manufacturer = data.Manufacturer;
        skfDeviceInfo.Issuer = data.Issuer;
        skfDeviceInfo.Label = data.Label;
        skfDeviceInfo.SerialNumber = data.SerialNumber;
        return BaseResult.okData(skfDeviceInfo);
    }

    @Override
    public BaseResult<Long, IBaseStatus> getDevState(String deviceName) {
        // Works from the device name alone, so it needs no connected device handle.
        return SKFDevHandler.getDevState(ukey, deviceName);
    }

    @Override
    public BaseResult lockDev(Integer timeOut) {
        return SKFDevHandler.lockDev(ukey, p_hdev, timeOut);
    }

    @Override
    public BaseResult unlockDev() {
        return SKFDevHandler.unlockDev(ukey, p_hdev);
    }

    @Override
    public BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent() {
        // Needs no open handle, only the loaded library.
        return SKFDevHandler.waitForDevEvent(ukey);
    }

    @Override
    public BaseResult cancelWaitForDevEvent() {
        return SKFDevHandler.cancelWaitForDevEvent(ukey);
    }

    @Override
    public BaseResult changeDevAuthKey() {
        return null;
    }

    @Override
    public BaseResult devAuth(byte[] data) {
        // The authentication data is wrapped in a DATABLOB struct and checked against the
        // connected device handle, not the application handle.
        Struct_DATABLOB structDatablob = new Struct_DATABLOB(data);
        return SKFVerifyHandler.devAuth(ukey, p_hdev, structDatablob);
    }

    @Override
    public BaseResult changePIN(String oldPin, String newPIN, int PinType) {
        // PIN calls act on the open application, so openApplication must have succeeded first;
        // PinType is passed through unchanged.
        return SKFVerifyHandler.changePIN(ukey, p_happ, oldPin, newPIN, PinType);
    }

    @Override
    public BaseResult getPINInfo() {
        return null;
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyPIN(String pin, int pinType) {
        return SKFVerifyHandler.verifyPIN(ukey, p_happ, pin, pinType);
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPIN) {
        return SKFVerifyHandler.unblockPin(ukey, p_happ, adminPin, newUserPIN);
    }

    @Override
    public BaseResult createApplication(String appName, String adminPin, long retryCount, String userPin, long dwCreateFileRights) {
        // Creates the application on the connected device but does not open it, so openApplication
        // must follow before any file, PIN or container call on it.
        return SKFAppHandler.createApplication(ukey, p_hdev, appName, adminPin, retryCount, userPin, dwCreateFileRights);
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumApplication() {
        return SKFAppHandler.enumApplication(ukey, p_hdev);
    }

    @Override
    public BaseResult deleteApplication(String appName) {
        // Local state changes only when the native delete succeeds.
        BaseResult baseResult = SKFAppHandler.deleteApplication(ukey, p_hdev, appName);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        // The open application's handle goes only when it is the one deleted, and is not used again.
        if (appName.equals(this.appName)) {
            BaseSKFHandler.free(p_happ);
            p_happ = null;
            this.appName = null;
        }
        return baseResult;
    }

    @Override
    public BaseResult openApplication(String appName) {
        // p_happ is replaced before the native call and appName is set only on success, so after a
        // failure p_happ holds a fresh holder while appName keeps the previous name.
        p_happ = new PointerByReference();
        BaseResult baseResult = SKFAppHandler.openApp(ukey, p_hdev, appName, p_happ);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.appName = appName;
        return baseResult;
    }

    @Override
    public BaseResult closeApplication() {
        // Unlike disConnectDev and closeContainer, this frees the holder and clears p_happ and
        // appName whatever the native close returns, and then passes that result back.
        BaseResult baseResult = SKFAppHandler.closeApp(ukey, p_happ);
        //释放句柄
        BaseSKFHandler.free(p_happ);
        p_happ = null;
        this.appName = null;
        return baseResult;
    }

    @Override
    public BaseResult createFile(String fileName, long contentLen, long ulReadRights, long ulWriteRights) {
        // Files live in the open application; the size and the rights values are passed to the
        // handler as given.
        return SKFFileHandler.fileCreate(ukey, p_happ, fileName, contentLen, ulReadRights, ulWriteRights);
    }

    @Override
    public BaseResult deleteFile(String fileName) {
        return SKFFileHandler.deleteFile(ukey, p_happ, fileName);
    }

    @Override
    public BaseResult enumFiles() {
        return SKFFileHandler.enumFiles(ukey, p_happ);
    }

    @Override
    public BaseResult<SKFFileAttributeInfo, IBaseStatus> getFileInfo(String fileName) {
        BaseResult<Struct_FILEATTRIBUTE, IBaseStatus> fileInfo = SKFFileHandler.getFileInfo(ukey, p_happ, fileName);
        if (!fileInfo.getResult()) {
            return BaseResult.error(fileInfo.getStatus());
        }
        Struct_FILEATTRIBUTE data = fileInfo.getData();
        SKFFileAttributeInfo skfFileAttributeInfo = new SKFFileAttributeInfo();
        skfFileAttributeInfo.FileSize = data.FileSize;
        skfFileAttributeInfo.FileName = data.FileName;
        skfFileAttributeInfo.ReadRights = data.ReadRights;
        skfFileAttributeInfo.WriteRights = data.WriteRights;
        return BaseResult.okData(skfFileAttributeInfo);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String fileName, long readLen) {
        // readLen goes to the handler unchanged, and on success the bytes are returned in a new ok
        // result.
        BaseResult<byte[], IBaseStatus> readFile = SKFFileHandler.readFile(ukey, p_happ, fileName, readLen);
        if (!readFile.getResult()) {
            return BaseResult.error(readFile.getStatus());
        }
        byte[] data = readFile.getData();
        return BaseResult.okData(data);
    }

    @Override
    public BaseResult writeFile(String fileName, byte[] contentData, long dataLen) {
        //校验,获取到文件长度后不相等则为写入出错
        if (contentData.length != dataLen) {
            // For example, a 10-byte array with dataLen 12 returns SAR_WRITEFILEERR without a
            // native call; a null contentData throws NullPointerException at the length check.
            return BaseResult.error(SKFStatus.SAR_WRITEFILEERR);
        }
        return SKFFileHandler.writeFile(ukey, p_happ, fileName, contentData, dataLen);
    }

    @Override
    public BaseResult createContainer(String containerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        // Unlike openContainer, the handler creates and returns its own holder, which replaces
        // p_hcont only on success; on failure the previous container handle and name stay, though
        // the caches are already cleared.
        BaseResult<PointerByReference, IBaseStatus> pContainer = SKFContainerHandler.createPContainer(ukey, containerName, p_happ);
        if (pContainer.getResult()) {
            p_hcont = pContainer.getData();
            this.containerName = containerName;
        }
        return pContainer;
    }

    @Override
    public BaseResult deleteContainer(String containerName) {
        // The name check after a successful delete uses exact equals, so only a name written
        // exactly like containerName releases the open container's handle.
        BaseResult baseResult = SKFContainerHandler.delContainer(ukey, containerName, p_happ);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        // The open container's handle goes only when it is the one deleted, and is not used again.
        if (containerName.equals(this.containerName)) {
            BaseSKFHandler.free(p_hcont);
            p_hcont = null;
            this.containerName = null;
        }
        return baseResult;
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumContainer() {
        return SKFContainerHandler.enumContainer(ukey, p_happ);
    }

    @Override
    public BaseResult openContainer(String containerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        // The caches are cleared before the attempt, so even a failed open makes the next
        // exportCertificate go to the device; p_hcont is replaced before the call and
        // containerName is set only on success.
        p_hcont = new PointerByReference();
        BaseResult baseResult = SKFContainerHandler.openPContainer(ukey, p_happ, containerName, p_hcont);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.containerName = containerName;
        return baseResult;
    }

    @Override
    public BaseResult closeContainer() {
        // The holder is freed and p_hcont and containerName are cleared only when the native close
        // succeeds; on failure they are kept.
        BaseResult baseResult = SKFContainerHandler.closeContainer(ukey, p_hcont);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        //关闭句柄
        BaseSKFHandler.free(p_hcont);
        p_hcont = null;
        this.containerName = null;
        return baseResult;
    }

    @Override
    public BaseResult<Long, IBaseStatus> getContainerType() {
        return SKFContainerHandler.getPContainerType(ukey, p_hcont);
    }

    @Override
    public BaseResult importCertificate(boolean isSignCert, byte[] certificateEncode) {
        // Importing leaves the caches untouched, so a certificate already cached by
        // exportCertificate for the same slot is still returned after the import until a container
        // is opened or created again.
        return SKFContainerHandler.importCertificate(ukey, p_hcont, isSignCert, certificateEncode);
    }

    @Override
    public BaseResult<String, IBaseStatus> exportCertificate(boolean isSignCert) {
        // isSignCert picks the slot: true reads and fills signCertCache, false reads and fills
        // cryptedCertCache. A cache hit returns a new ok result with the same string. A failed
        // export leaves the cache null, so the next call asks the device again.
        if (isSignCert && signCertCache != null) {
            return BaseResult.okData(signCertCache);
        }
        if (!isSignCert && cryptedCertCache != null) {
            return BaseResult.okData(cryptedCertCache);
        }
        BaseResult<String, IBaseStatus> bySKFResult = exportCertBySkf(isSignCert);
        if (!bySKFResult.getResult()) {
            return BaseResult.error(bySKFResult.getStatus());
        }
        String certStr = bySKFResult.getData();
        if (isSignCert) {
            signCertCache = certStr;
        } else {
            cryptedCertCache = certStr;
        }
        return bySKFResult;
    }

    private BaseResult<String, IBaseStatus> exportCertBySkf(boolean isSignCert) {
        // Always reads through the open container handle, bypassing both caches.
        return SKFContainerHandler.exportCertificate(ukey, p_hcont, isSignCert);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> getRandom(int len) {
        // The random bytes come from the connected device rather than a container, and len is
        // passed unchanged.
        BaseResult<byte[], IBaseStatus> random = SKFCryptHandler.genRandom(ukey, p_hdev, len);
        if (!random.getResult()) {
            return BaseResult.error(random.getStatus());
        }
        return BaseResult.okData(random.getData());
    }

    @Override
    public BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId) {
        // Generates the pair in the open container and returns the public part as the native blob
        // struct, not converted to ECPublicKey the way exportPublicKey does.
        return SKFCryptHandler.genECCKeyPair(ukey, p_hcont, algId);
    }

    @Override
    public BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedkeyblob) {
        return SKFCryptHandler.importECCKeyPair(ukey, p_hcont, envelopedkeyblob);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> eCCSignData(long algId, byte[] pbData) {
        // pbData is stored as the blob's hash as given, with no hashing here, and sm2Sign passes
        // the digest it computed. algId goes into the blob constructor, and the V2 signature
        // struct is then flattened to bytes by getSignData.
        Struct_HashBLOB structHashBLOB = new Struct_HashBLOB(algId);
        structHashBLOB.hash = pbData;
        BaseResult<Struct_ECCSIGNATUREBLOB_V2, IBaseStatus> eCCSignData = SKFCryptHandler.eCCSignDataV2(ukey, p_hcont, structHashBLOB);
        if (!eCCSignData.getResult()) {
            return BaseResult.error(eCCSignData.getStatus());
        }
        Struct_ECCSIGNATUREBLOB_V2 data = eCCSignData.getData();
        byte[] sign = SKFConversionUtils.getSignData(data);
        return BaseResult.okData(sign);
    }

    @Override
    public BaseResult eCCVerify(ECPublicKey publicKey, long algId, byte[] pbData, byte[] sign) {
        // algId is not passed on. The verification runs on the connected device handle, with the
        // key converted to a blob and pbData sent unchanged.
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        /* 分解商密协议签名数据为 r,s */
        Struct_ECCSIGNATUREBLOB_V2 signBlob = SKFConversionUtils.parseSignData(sign);
        return SKFCryptHandler.eccVerifyV2(ukey, p_hdev, pPubKey, pbData, signBlob);
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> eCCExportSessionKey(ECPublicKey publicKey, long algId) {
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        // The Struct_SessionKey from the handler is returned as SKFSessionKeyInfo. encrypt,
        // decrypt, cMAC and closeHandle cast it back to Struct_SessionKey, so any other
        // SKFSessionKeyInfo implementation makes them throw ClassCastException.
        BaseResult<Struct_SessionKey, IBaseStatus> eCCExportSessionKey = SKFCryptHandler.eCCExportSessionKey(ukey, p_hcont, algId, pPubKey);
        if (!eCCExportSessionKey.getResult()) {
            return BaseResult.error(eCCExportSessionKey.getStatus());
        }
        //这里的sessionK保存对外就是用户不关心结构内容
        Struct_SessionKey sessionKey = eCCExportSessionKey.getData();
        return BaseResult.okData(sessionKey);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey publicKey, byte[] indata) {
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        // Uses the connected device with an external public key, not the container. The cipher
        // struct fields are copied into a bean that eccCipherBlob2ByteArrays serializes into one
        // byte array.
        BaseResult<Struct_ECCCIPHERBLOB, IBaseStatus> extECCEncrypt = SKFCryptHandler.extECCEncrypt(ukey, p_hdev, pPubKey, indata);
        if (!extECCEncrypt.getResult()) {
            return BaseResult.error(extECCEncrypt.getStatus());
        }
        Struct_ECCCIPHERBLOB data = extECCEncrypt.getData();
        SKFEccCipherBlob skfEccCipherBlob = new SKFEccCipherBlob();
        skfEccCipherBlob.XCoordinate = data.XCoordinate;
        skfEccCipherBlob.YCoordinate = data.YCoordinate;
        skfEccCipherBlob.HASH = data.HASH;
        skfEccCipherBlob.ChiperLen = data.ChiperLen;
        skfEccCipherBlob.Cipher = data.Cipher;
        byte[] warpedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(skfEccCipherBlob);
        return BaseResult.okData(warpedKey);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] indata) {
        Struct_ECCPUBLICKEYBLOB pPubKey;
        try {
            // This overload accepts any PublicKey. An IOException from converting it to a blob is
            // rethrown unchecked instead of being returned as an error result, and the rest
            // matches the ECPublicKey overload.
            pPubKey = SKFConversionUtils.getPublicBlob(publicKey);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        BaseResult<Struct_ECCCIPHERBLOB, IBaseStatus> extECCEncrypt = SKFCryptHandler.extECCEncrypt(ukey, p_hdev, pPubKey, indata);
        if (!extECCEncrypt.getResult()) {
            return BaseResult.error(extECCEncrypt.getStatus());
        }
        Struct_ECCCIPHERBLOB data = extECCEncrypt.getData();
        SKFEccCipherBlob skfEccCipherBlob = new SKFEccCipherBlob();
        skfEccCipherBlob.XCoordinate = data.XCoordinate;
        skfEccCipherBlob.YCoordinate = data.YCoordinate;
        skfEccCipherBlob.HASH = data.HASH;
        skfEccCipherBlob.ChiperLen = data.ChiperLen;
        skfEccCipherBlob.Cipher = data.Cipher;
        byte[] warpedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(skfEccCipherBlob);
        return BaseResult.okData(warpedKey);
    }

    @Override
    public BaseResult extECCDecrypt() {
        return null;
    }

    @Override
    public BaseResult extECCSign() {
        return null;
    }

    @Override
    public BaseResult extECCVerify() {
        return null;
    }

    @Override
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(long ulAlgId, String pid) {
        //转换Pid为ByTe
        Struct_DATABLOB pidData = new Struct_DATABLOB(pid.getBytes());
        return SKFCryptHandler.generateAgreementDataWithECC(ukey, p_hcont, ulAlgId, pidData);
    }

    @Override
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataAndKeyWithECC(long ulAlgId, Struct_ECCPUBLICKEYBLOB publicBlob, Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob, String rspPid, String clientPid) {
        //转换id为ByTe
        Struct_DATABLOB rspPidBlob = new Struct_DATABLOB(rspPid.getBytes());
        Struct_DATABLOB clientPidBlob = new Struct_DATABLOB(clientPid.getBytes());
        return SKFCryptHandler.generateAgreementDataAndKeyWithECC(ukey, p_hcont, ulAlgId, publicBlob, tempECCPubKeyBlob, rspPidBlob, clientPidBlob);
    }

    @Override
    public BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String rspPid) {
        //转换id为ByTe
        Struct_DATABLOB rspPidBlob = new Struct_DATABLOB(rspPid.getBytes());
        // Uses neither the device handle nor the container handle, only the phAgreementHandle
        // supplied by the caller.
        return SKFCryptHandler.generateKeyWithECC(ukey, phAgreementHandle, responsePublicBlob, rspTempECCPubKeyBlob, rspPidBlob);
    }


    @Override
    public BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean signFlag) {
        // signFlag is passed unchanged. A conversion failure in getPublicKey is logged together
        // with the blob and reported as PARAM_ERROR rather than thrown.
        BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> exportPublicKey = SKFCryptHandler.exportPublicKey(ukey, p_hcont, signFlag);
        if (!exportPublicKey.getResult()) {
            return BaseResult.error(exportPublicKey.getStatus());
        }
        Struct_ECCPUBLICKEYBLOB data = exportPublicKey.getData();
        try {
            ECPublicKey publicKey = SKFConversionUtils.getPublicKey(data);
            return BaseResult.okData(publicKey);
        } catch (Exception e) {
            log.error("getPublicKey error, {}",data,e);
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey(boolean isECC, long algId, byte[] warpedData) {
        // The handle holder from the handler is wrapped with a null first argument, so the
        // returned object carries just the key handle for later encrypt, decrypt, cMAC and
        // closeHandle calls.
        BaseResult<PointerByReference, IBaseStatus> importResult = SKFCryptHandler.importSessionKey(ukey, p_hcont, isECC, algId, warpedData);
        if (!importResult.getResult()) {
            return BaseResult.error(importResult.getStatus());
        }
        PointerByReference data = importResult.getData();
        Struct_SessionKey structSessionKey = new Struct_SessionKey(null, data);
        return BaseResult.okData(structSessionKey);
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> setSymmKey(byte[] key, int algId) {
        // The raw key is set on the connected device rather than a container and is wrapped the
        // same way as in importSessionKey.
        BaseResult<PointerByReference, IBaseStatus> setSymmKeyResult = SKFCryptHandler.setSymmKey(ukey, p_hdev, key, algId);
        if (!setSymmKeyResult.getResult()) {
            return BaseResult.error(setSymmKeyResult.getStatus());
        }
        PointerByReference data = setSymmKeyResult.getData();
        Struct_SessionKey structSessionKey = new Struct_SessionKey(null, data);
        return BaseResult.okData(structSessionKey);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] contentBytes, SKFBlockCipherParam skfBlockCipherParam) {
        Struct_SessionKey structSessionKey = (Struct_SessionKey) sessionKeyInfo;
        PointerByReference pointerByReference = structSessionKey.getPointerByReference();
        // encrypt and decrypt copy the bean's IV, IVLen and PaddingType into the by-value struct,
        // whereas cMAC uses the plain struct.
        Struct_BLOCKCIPHERPARAM.ByValue structBlockcipherparamByValue = new Struct_BLOCKCIPHERPARAM.ByValue();
        structBlockcipherparamByValue.IV = skfBlockCipherParam.IV;
        structBlockcipherparamByValue.IVLen = skfBlockCipherParam.IVLen;
        structBlockcipherparamByValue.PaddingType = skfBlockCipherParam.PaddingType;
        BaseResult<byte[], IBaseStatus> encrypt = SKFCryptHandler.encrypt(ukey, pointerByReference, contentBytes, structBlockcipherparamByValue);
        if (!encrypt.getResult()) {
            return BaseResult.error(encrypt.getStatus());
        }
        return BaseResult.okData(encrypt.getData());
    }

    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] cipherData, SKFBlockCipherParam skfBlockCipherParam) {
        Struct_SessionKey structSessionKey = (Struct_SessionKey) sessionKeyInfo;
        PointerByReference pointerByReference = structSessionKey.getPointerByReference();
        Struct_BLOCKCIPHERPARAM.ByValue structBlockcipherparamByValue = new Struct_BLOCKCIPHERPARAM.ByValue();
        structBlockcipherparamByValue.IV = skfBlockCipherParam.IV;
        structBlockcipherparamByValue.IVLen = skfBlockCipherParam.IVLen;
        structBlockcipherparamByValue.PaddingType = skfBlockCipherParam.PaddingType;
        // Uses the same parameter copy as encrypt; decryption matches only with the key, IV and
        // padding that were used to encrypt.
        BaseResult<byte[], IBaseStatus> decrypt = SKFCryptHandler.decrypt(ukey, pointerByReference, cipherData, structBlockcipherparamByValue);
        if (!decrypt.getResult()) {
            return BaseResult.error(decrypt.getStatus());
        }
        return BaseResult.okData(decrypt.getData());
    }

    @Override
    public BaseResult<byte[], IBaseStatus> digest(String userid, long algId, byte[] indata, ECPublicKey pubkey) {
        Struct_ECCPUBLICKEYBLOB pPubKey;
        // Without a public key, a newly constructed blob struct is passed in its place so the
        // handler always receives a blob; userid and algId are passed as given.
        if (pubkey == null) {
            pPubKey = new Struct_ECCPUBLICKEYBLOB();
        } else {
            pPubKey = SKFConversionUtils.getPublicBlob(pubkey);
        }

        BaseResult<byte[], IBaseStatus> digest = SKFCryptHandler.digest(ukey, p_hdev, userid, algId, indata, pPubKey);
        if(!digest.getResult()){
            return BaseResult.error(digest.getStatus());
        }
        return BaseResult.okData(digest.getData());
    }

    @Override
    public BaseResult<byte[], IBaseStatus> cMAC(SKFSessionKeyInfo sessionK, byte[] indata, SKFBlockCipherParam skfBlockCipherParam) {
        Struct_SessionKey structSessionKey = (Struct_SessionKey) sessionK;
        PointerByReference pointerByReference = structSessionKey.getPointerByReference();
        Struct_BLOCKCIPHERPARAM structBlockcipherparam = new Struct_BLOCKCIPHERPARAM();
        structBlockcipherparam.IV = skfBlockCipherParam.IV;
        structBlockcipherparam.IVLen = skfBlockCipherParam.IVLen;
        structBlockcipherparam.PaddingType = skfBlockCipherParam.PaddingType;
        // The MAC is computed by macByKeyV3 with the session key handle taken from the cast
        // sessionK.
        BaseResult<byte[], IBaseStatus> cMac = SKFCryptHandler.macByKeyV3(ukey, pointerByReference, indata, structBlockcipherparam);
        if(!cMac.getResult()){
            return BaseResult.error(cMac.getStatus());
        }
        return BaseResult.okData(cMac.getData());
    }

    @Override
    public BaseResult closeHandle(SKFSessionKeyInfo sessionKeyInfo) {
        Struct_SessionKey structSessionKey = (Struct_SessionKey) sessionKeyInfo;
        PointerByReference pointerByReference = structSessionKey.getPointerByReference();
        // The handle value is read out of the holder and closed natively. On success the holder is
        // set to Pointer.NULL so the same SKFSessionKeyInfo no longer points at the closed key; on
        // failure it is left unchanged.
        Pointer pointer = pointerByReference.getValue();
        BaseResult baseResult = BaseSKFHandler.closeHandle(ukey, pointer);
        if(baseResult.getResult()){
            pointerByReference.setValue(Pointer.NULL);
            return baseResult;
        }
        return baseResult;
    }

    @Override
    public BaseResult openDefault(String inputDeviceName, String inputAppName, String inputContainerName) {
        // Connects and opens the given names directly, without enumerating. A container is opened
        // only for JITAPPLICATION_SM2, picked by getInitName from the enumerated list, with the
        // first entry used when inputContainerName is null. A failing step returns at once,
        // leaving the earlier handles open.
        BaseResult connectResult = connectDev(inputDeviceName);
        if (!connectResult.getResult()) {
            return connectResult;
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }
        String containerName;
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }
        containerName = initName.getData();
        return openContainer(containerName);
    }

    @Override
    public BaseResult changeApp(String inputAppName) {
        // Closes the current container, then clears the secure state and closes the current
        // application, ignoring those results, and then opens inputAppName on the same device. For
        // JITAPPLICATION_SM2 the first enumerated container is opened, because no name is passed.
        if (p_hcont != null) {
            closeContainer();
        }
        if (p_happ != null) {
            BaseSKFHandler.clearSecureState(ukey, p_happ);
            closeApplication();
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }
        String containerName;
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, null);
        if (!initName.getResult()) {
            return initName;
        }
        containerName = initName.getData();
        return openContainer(containerName);
    }

    public BaseResult openDefault_old(String inputDeviceName, String inputAppName, String inputContainerName) {
        String devName;
        // Each level is resolved through getInitName, so a null input picks the first enumerated
        // device, application or container, and a given name must appear in its list. Unlike
        // openDefault, a container is opened for every application.
        BaseResult<String, IBaseStatus> initName = getInitName(enumDev(), SKFStatus.USBKEY_NOT_EXIST, inputDeviceName);
        if (!initName.getResult()) {
            return initName;
        }
        devName = initName.getData();
        BaseResult connectResult = connectDev(devName);
        if (!connectResult.getResult()) {
            return connectResult;
        }
        initName = getInitName(enumApplication(), SKFStatus.SAR_APPLICATION_NOT_EXISTS, inputAppName);
        if (!initName.getResult()) {
            return initName;
        }
        String appName = initName.getData();
        BaseResult openAppResult = openApplication(appName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        String containerName;
        initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }
        containerName = initName.getData();
        return openContainer(containerName);
    }

    @Override
    public BaseResult closeDefault() {
        // Closes in the reverse order of opening, skips levels whose holder is null and returns ok
        // whatever each step returned; the secure state is cleared before the application is
        // closed.
        if (p_hcont != null) {
            closeContainer();
        }
        if (p_happ != null) {
            BaseSKFHandler.clearSecureState(ukey, p_happ);
            closeApplication();
        }
        if (p_hdev != null) {
            disConnectDev();
        }
        return BaseResult.ok();
    }


    @Override
    public BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey pubkey) {
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(pubkey);
        // SM3 is fixed here. The digest is made on the connected device with USER_ID and pubkey,
        // and eCCSignData then signs it in the open container, so both p_hdev and p_hcont must be
        // open.
        long alg_hash = AlgorithmID.SGD_SM3;
        /** ECC消息摘要 */
        BaseResult<byte[], IBaseStatus> digestResult = SKFCryptHandler.digest(ukey, p_hdev, DefaultSKF.USER_ID, alg_hash, indata, pPubKey);
        if(!digestResult.getResult()){
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        log.debug("pbr_pbHashData: " + HexStringUtils.toHexString(digestData));
        /** 数字签名 */
        return eCCSignData(alg_hash,digestData);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] sign, ECPublicKey pubkey, long alg_hash) {
        // Makes the same digest as sm2Sign but with the caller's alg_hash, and the device verifies
        // the digest rather than the raw data. A signature from sm2Sign therefore needs alg_hash
        // equal to AlgorithmID.SGD_SM3.
        Struct_ECCPUBLICKEYBLOB pPubKey = SKFConversionUtils.getPublicBlob(pubkey);
        /** ECC消息摘要 */
        BaseResult<byte[], IBaseStatus> digestResult = SKFCryptHandler.digest(ukey, p_hdev, DefaultSKF.USER_ID, alg_hash, indata, pPubKey);
        if(!digestResult.getResult()){
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        log.debug("pbr_pbHashData: " + HexStringUtils.toHexString(digestData));
        /* 分解商密协议签名数据为 r,s */
        Struct_ECCSIGNATUREBLOB_V2 signBlob = SKFConversionUtils.parseSignData(sign);
        return SKFCryptHandler.eccVerifyV2(ukey, p_hdev, pPubKey, digestData, signBlob);
    }

    /**
     * Picks one name from an enumeration result: a failed enumeration passes its status through,
     * an empty list yields errStatus, a null inputName yields the first entry, and otherwise
     * inputName must be present exactly. For example, with ["A","B"], null gives "A", "B" gives
     * "B", and "C" gives errStatus.
     */
    private BaseResult<String, IBaseStatus> getInitName(BaseResult<List<String>, IBaseStatus> enumsResult, SKFStatus errStatus, String inputName) {
        if (!enumsResult.getResult()) {
            return BaseResult.error(enumsResult.getStatus());
        }
        List<String> data = enumsResult.getData();
        if (data.size() == 0) {
            return BaseResult.error(errStatus);
        }
        if (inputName == null) {
            return BaseResult.okData(data.get(0));
        }
        Optional<String> matchedName = data.stream().filter(inputName::equals).findFirst();
        if (!matchedName.isPresent()) {
            return BaseResult.error(errStatus);
        }
        return BaseResult.okData(matchedName.get());
    }
}
