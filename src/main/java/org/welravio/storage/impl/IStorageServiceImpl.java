/*
 * Implements the storage service over a key's SKF applications and its HAFS file tree. SKF reads
 * switch to the requested application, then always return to APP2 and re-verify the stored login
 * PIN. Successful reads are cached per key until that key's storage is cleared. initMK and genkey
 * build enveloped main and review key files for one key's encryption certificate. They log into
 * HAFS with the fixed HAFS PIN and write both files at the root, along with any missing file type
 * root. clearStorage formats the tree and resets the key's queue, handle beans and cache.
 */
package org.welravio.storage.impl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dranorix.skf.constant.PINType;
import org.welravio.base.CryptUtilManagement;
import org.welravio.base.UKeyUtils;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.bean.PinInfo;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.queue.PersistentTaskHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存储层接口实现
 * <p>
 * Must not reach IControlServiceImpl.getInstance() while being built: the control service creates
 * this one from its own field initialiser.
 */
public class IStorageServiceImpl implements IStorageService {

    /**
     * Serves both as the HAFS root directory and as the separator that exists() puts between a
     * directory and a file name.
     */
    private static final String HAFS_ROOT = "\\";

    private final Logger log = LoggerFactory.getLogger(IStorageServiceImpl.class);

    /**
     * Taken once, when the singleton is built. Every key-file step below uses it to build and
     * parse the enveloped files.
     */
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    private final CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    /**
     * Successful SKF reads by serial number, application and file name.
     */
    private final Map<String, byte[]> skfDataCache = new ConcurrentHashMap<>();

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private IStorageServiceImpl() {
    }

    /**
     * Selects appName on the key and reads fileName from it, returning the changeApp failure or
     * the readFile result as is. A device without SKF gives PARAM_ERROR.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> getSKFData(DeviceWrap device, String appName, String fileName) {
        SKFInterface skf = device == null ? null : device.getSkf();
        if (skf == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        try {
            // A failed switch returns its status before any read, but the finally block below
            // still runs and reselects APP2.
            BaseResult changeResult = skf.changeApp(appName);
            if (!changeResult.getResult()) {
                return BaseResult.error(changeResult.getStatus());
            }
            return UKeyUtils.readFile(skf, fileName);
        } finally {
            // changeApp drops the PIN state, and callers go on with APP2: select it again and
            // re-verify the stored login PIN (same idiom as the control service's changeApp).
            skf.changeApp(UKeyAppEnum.APP2_NAME.getValue());
            // The results of these calls are ignored, so a failed reselect or PIN check never
            // changes what the method returns. Without a stored login PIN the key is left on APP2
            // unverified.
            String loginPwd = device.getLoginPwd();
            if (loginPwd != null) {
                skf.verifyPIN(loginPwd, PINType.USER_TYPE);
            }
        }
    }

    /**
     * Returns the cached bytes, or reads them through getSKFData and caches them. Every failure
     * gives null, including a missing device or serial number, and failures are never cached, so
     * the next call tries the key again. The same array object goes to every caller.
     */
    @Override
    public byte[] getSKFDataFromCache(DeviceWrap device, String appName, String fileName) {
        if (device == null || device.getSerialNumber() == null) {
            return null;
        }
        // For example, serial "K1", app "A" and file "f" give the key "K1|A|f".
        String key = cacheKey(device.getSerialNumber(), appName, fileName);
        byte[] cached = skfDataCache.get(key);
        if (cached != null) {
            return cached;
        }
        BaseResult<byte[], IBaseStatus> read = getSKFData(device, appName, fileName);
        if (!read.getResult() || read.getData() == null) {
            log.warn("skf read {} {} failed: {}", appName, fileName, read.getStatus());
            return null;
        }
        // The entry stays until clearCache drops this serial number, so later changes to the file
        // on the key are not seen until then.
        skfDataCache.put(key, read.getData());
        return read.getData();
    }

    /**
     * Checks the loaded tree first, so a missing file yields HAFS_FILE_NOT_FOUND_ERROR, which
     * initMK tells apart from other read failures.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> fileExistAndRead(DeviceWrap device, String dirPath, String fileName) {
        HAFileSystemManage hm = device == null ? null : device.getHaFileSystemManage();
        if (hm == null || fileName == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // A null or empty directory means the root, so ("", "k") is looked up as "\k".
        String dir = dirPath == null || dirPath.isEmpty() ? HAFS_ROOT : dirPath;
        if (!exists(hm, dir, fileName)) {
            return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
        }
        return hm.readFile(dir, fileName);
    }

    /**
     * Logs into the device's HAFS under its default name. initMK, genkey and clearStorage pass the
     * fixed HAFS PIN here, not the user PIN.
     */
    @Override
    public BaseResult loginHA(DeviceWrap device, String pin) {
        HAFileSystemManage hm = device == null ? null : device.getHaFileSystemManage();
        if (hm == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        return hm.loginHA(device.getDefaultName(), pin);
    }

    /**
     * Re-creates a key's own storage. It needs the correct user PIN and an existing review key
     * file at the root. On success it returns the PIN check result, so the caller gets the same
     * PinInfo as login.
     */
    @Override
    public BaseResult<PinInfo, IBaseStatus> initMK(DeviceWrap fileDevice, String pin) {
        if (fileDevice == null || fileDevice.getSkf() == null) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
        }
        HAFileSystemManage hm = fileDevice.getHaFileSystemManage();
        // Red keys have no storage.
        if (hm == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // The user PIN result is returned as is, as login does.
        BaseResult<PinInfo, IBaseStatus> verifyPIN = fileDevice.getSkf().verifyPIN(pin, PINType.USER_TYPE);
        // A wrong PIN is not an error here: the PinInfo with isVerify false goes back unchanged,
        // and nothing on the key has been touched yet.
        if (!verifyPIN.getResult() || verifyPIN.getData() == null || !verifyPIN.getData().isVerify()) {
            return verifyPIN;
        }
        // The HAFS login uses the fixed HAFS PIN; the user PIN only gates entry.
        BaseResult loginResult = loginHA(fileDevice, UKeyAppEnum.HAFS_PIN.getValue());
        if (!loginResult.getResult()) {
            return BaseResult.error(loginResult.getStatus());
        }
        // The review key is shared by the whole deployment, so its file is kept across the format.
        BaseResult<byte[], IBaseStatus> reviewFile = fileExistAndRead(fileDevice, HAFS_ROOT,
                UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName());
        // Not found maps to FILE_MK_NO_INIT, so a key whose review key file was never written
        // cannot be re-initialised this way. Any other read failure keeps its own status.
        if (!reviewFile.getResult()) {
            return BaseResult.error(reviewFile.getStatus() == HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR
                    ? SDKStatusImp.FILE_MK_NO_INIT : reviewFile.getStatus());
        }
        byte[] reviewP7 = reviewFile.getData();
        // The new main key file is built before the format, so a failure leaves the storage as it was.
        BaseResult<List<X509Certificate>, IBaseStatus> certs = encryptCertificates(fileDevice);
        if (!certs.getResult()) {
            return BaseResult.error(certs.getStatus());
        }
        BaseResult<byte[], IBaseStatus> mainP7 = cryptoService.genP7(fileDevice, certs.getData(),
                UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE, null);
        if (!mainP7.getResult()) {
            return BaseResult.error(mainP7.getStatus());
        }
        // From here the tree is empty, and the review key file comes back only through the
        // reviewP7 bytes held in memory.
        BaseResult formatResult = hm.formatHA();
        if (!formatResult.getResult()) {
            return BaseResult.error(formatResult.getStatus());
        }
        BaseResult writeResult = writeKeyFiles(hm, mainP7.getData(), reviewP7);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        // Same key and cryptor preparation as after login.
        BaseResult<DeviceWrap, IBaseStatus> prepareResult = cryptoService.prepareEncryptKey(fileDevice,
                mainP7.getData(), reviewP7);
        if (!prepareResult.getResult()) {
            return BaseResult.error(prepareResult.getStatus());
        }
        BaseResult<CryptedHandleBean, IBaseStatus> cryptorResult = cryptoService.prepareCryptor(fileDevice);
        if (!cryptorResult.getResult()) {
            return BaseResult.error(cryptorResult.getStatus());
        }
        // The PIN check is returned, not a Boolean, so a success is a verified PinInfo.
        return verifyPIN;
    }

    /**
     * Provisions deviceName's storage from the active red key. The review key material in the red
     * key's APP3 file is re-enveloped for the target, and a fresh main key file is generated. The
     * target is not formatted: replaceRootFile swaps the two root files and leaves everything else
     * in place.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> genkey(UKeyWrap wrap, String deviceName) {
        Map<String, DeviceWrap> deviceMap = wrap.getDeviceMap();
        // The red key must be the wrap's active device and both keys must be in its device map;
        // otherwise the result is UKEY_NOT_FOUND.
        DeviceWrap red = deviceMap.get(wrap.getActiveDevice());
        DeviceWrap target = deviceMap.get(deviceName);
        if (red == null || target == null || target.getSkf() == null) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
        }
        HAFileSystemManage hm = target.getHaFileSystemManage();
        if (hm == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // Review key material of the deployment, unwrapped by the active red key.
        byte[] reviewWarp = getSKFDataFromCache(red, UKeyAppEnum.APP3_NAME.getValue(),
                UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName());
        // Null covers a missing serial number, a failed switch to APP3 and a failed read alike,
        // all reported as PARAM_ERROR. A cached copy is used when present, so the red key's file
        // is read only once until its cache is cleared.
        if (reviewWarp == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // The parsed output becomes the last genP7 argument for the review file, where the main
        // key file passes null.
        BaseResult<byte[], IBaseStatus> reviewInfo = cryptoService.parseReviewKeyParam(red, reviewWarp);
        if (!reviewInfo.getResult()) {
            return BaseResult.error(reviewInfo.getStatus());
        }
        // Both files are enveloped to the target's encryption certificate alone: the target's
        // next login (parseP7) looks its recipient up by that serial number.
        BaseResult<List<X509Certificate>, IBaseStatus> certs = encryptCertificates(target);
        if (!certs.getResult()) {
            return BaseResult.error(certs.getStatus());
        }
        // Both envelopes are built before the HAFS login, so a failing genP7 leaves the target
        // untouched.
        BaseResult<byte[], IBaseStatus> mainP7 = cryptoService.genP7(target, certs.getData(),
                UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE, null);
        if (!mainP7.getResult()) {
            return BaseResult.error(mainP7.getStatus());
        }
        BaseResult<byte[], IBaseStatus> reviewP7 = cryptoService.genP7(target, certs.getData(),
                UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE, reviewInfo.getData());
        if (!reviewP7.getResult()) {
            return BaseResult.error(reviewP7.getStatus());
        }
        BaseResult loginResult = loginHA(target, UKeyAppEnum.HAFS_PIN.getValue());
        if (!loginResult.getResult()) {
            return BaseResult.error(loginResult.getStatus());
        }
        BaseResult writeResult = writeKeyFiles(hm, mainP7.getData(), reviewP7.getData());
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    /**
     * Formats deviceName's HAFS, then drops what the process holds for it: its pending task queue,
     * both crypted handle beans and its cached SKF reads. No user PIN is checked here; only the
     * fixed HAFS PIN is used.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> clearStorage(UKeyWrap wrap, String deviceName) {
        DeviceWrap target = wrap.getDeviceMap().get(deviceName);
        if (target == null) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
        }
        HAFileSystemManage hm = target.getHaFileSystemManage();
        if (hm == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        BaseResult loginResult = loginHA(target, UKeyAppEnum.HAFS_PIN.getValue());
        if (!loginResult.getResult()) {
            return BaseResult.error(loginResult.getStatus());
        }
        // The format also removes both key files.
        BaseResult formatResult = hm.formatHA();
        if (!formatResult.getResult()) {
            return BaseResult.error(formatResult.getStatus());
        }
        // The in-memory reset follows only a successful format; when the format fails, queued
        // tasks, handle beans and cached reads are all kept.
        PersistentTaskHandler.rmQueue(deviceName);
        target.setCryptedHandleBean(new CryptedHandleBean());
        target.setReviewcryptedHandleBean(new CryptedHandleBean());
        // Removes every cached SKF read of this key, whatever the application or file, so later
        // reads of this key go to the hardware again.
        clearCache(target.getSerialNumber());
        return BaseResult.okData(Boolean.TRUE);
    }

    /**
     * The device's encryption certificate (APP2, first container) as the only recipient.
     */
    private BaseResult<List<X509Certificate>, IBaseStatus> encryptCertificates(DeviceWrap device) {
        // The exported certificate is Base64 text. It is decoded and parsed into the single
        // recipient, and any parse failure becomes KEY_CONTENT_PARSE_ERROR with the text logged.
        BaseResult<String, IBaseStatus> exported = device.getSkf().exportCertificate(false);
        if (!exported.getResult()) {
            return BaseResult.error(exported.getStatus());
        }
        List<X509Certificate> certs = new ArrayList<>(1);
        try {
            certs.add(cryptUtilManagement.getCertificate(cryptUtilManagement.decodeBase64(exported.getData())));
        } catch (Exception e) {
            log.error("encrypt cert parse error: {}", exported.getData(), e);
            return BaseResult.error(SDKStatusImp.KEY_CONTENT_PARSE_ERROR);
        }
        return BaseResult.okData(certs);
    }

    /**
     * Replaces both key files at the HAFS root, then makes each missing file type root, so an
     * empty store lists as empty; the first failure is returned.
     */
    private BaseResult writeKeyFiles(HAFileSystemManage hm, byte[] mainP7, byte[] reviewP7) {
        // The main file goes first; if it fails, the review file is not touched and no directories
        // are made.
        BaseResult mainResult = replaceRootFile(hm, UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE.getFileName(), mainP7);
        if (!mainResult.getResult()) {
            return mainResult;
        }
        BaseResult result = replaceRootFile(hm, UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName(), reviewP7);
        // The loop skips every type once result is a failure, so the first failed write or
        // createDir is what returns. A fresh tree holding only the two root files gets "\record"
        // and then "\need-review". A tree that already has both gets no calls and returns the
        // review write result.
        for (UKeyFileDirPath type : UKeyFileDirPath.values()) {
            if (result.getResult() && !hm.getFileNodeMap().containsKey(type.getFilePath())) {
                result = hm.createDir(type.getFilePath());
            }
        }
        return result;
    }

    /**
     * Any existing file is deleted first and then written anew; a failed delete stops before the
     * write and is returned.
     */
    private BaseResult replaceRootFile(HAFileSystemManage hm, String fileName, byte[] data) {
        if (exists(hm, HAFS_ROOT, fileName)) {
            BaseResult deleteResult = hm.deleteFile(HAFS_ROOT, fileName);
            if (!deleteResult.getResult()) {
                return deleteResult;
            }
        }
        return hm.createAndWriteFile(HAFS_ROOT, fileName, data, false);
    }

    /**
     * Looks the file up in the loaded tree: root keys are "\name", others "dir\name".
     */
    private boolean exists(HAFileSystemManage hm, String dir, String fileName) {
        // Dir "\" with "k.p7" gives "\k.p7", and dir "\record" gives "\record\k.p7". A null node
        // map counts as not existing.
        String path = HAFS_ROOT.equals(dir) ? dir + fileName : dir + HAFS_ROOT + fileName;
        return hm.getFileNodeMap() != null && hm.getFileNodeMap().containsKey(path);
    }

    private static String cacheKey(String serialNumber, String appName, String fileName) {
        // The '|' separators keep the parts apart and let clearCache match one serial number by
        // prefix.
        return serialNumber + "|" + appName + "|" + fileName;
    }

    private void clearCache(String serialNumber) {
        if (serialNumber != null) {
            // The separator in the prefix stops serial "K1" from also removing the entries of
            // "K12".
            String prefix = serialNumber + "|";
            skfDataCache.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }

    /**
     * Holder class: the instance is created when getInstance first loads it.
     */
    private static class InnerInstance {
        private static final IStorageServiceImpl instance = new IStorageServiceImpl();
    }

    /**
     * Class initialisation runs once and is serialised by the JVM, so concurrent first callers
     * share one instance without locking.
     */
    public static IStorageService getInstance() {
        return IStorageServiceImpl.InnerInstance.instance;
    }
}
