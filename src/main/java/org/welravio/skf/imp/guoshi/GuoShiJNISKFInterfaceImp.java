/*
 * Puts a native smart-key library, reached through the static NativeSkf methods, behind the
 * SKFInterface contract, and turns each native return code or zero handle into a BaseResult. Three
 * volatile handle fields form a chain. connectDev sets the device handle, openApplication or
 * createApplication derive the application handle from it, and openContainer or createContainer
 * derive the container handle from that; most methods read one of these, so calls must follow that
 * order and close in reverse, as closeDefault does. Binary records that cross the native boundary
 * (public-key blobs, signature blobs, cipher blobs, device and file info) are packed and unpacked
 * here, mostly little-endian through ByteBuffer. Exported certificates are cached as Base64 per
 * container. sm2Sign and sm2Verify first hash on the device, then sign or verify that hash.
 */
package org.welravio.skf.imp.guoshi;

import com.dranorix.skf.constant.AlgorithmID;
import com.sun.jna.ptr.PointerByReference;
import com.synelix.GuoShiJniLoadUtil;
import com.synelix.NativeSkf;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.welravio.base.CryptUtilManagement;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.BitOperator;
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
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuoShiJNISKFInterfaceImp implements SKFInterface {
    private final static Logger log = LoggerFactory.getLogger(GuoShiJNISKFInterfaceImp.class);

    /**
     * Shared singleton, used here only to Base64-encode certificate bytes in exportCertBySkf.
     */
    static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    /**
     * 132 = 4-byte bit length + 64-byte X + 64-byte Y. It is the minimum accepted length of native
     * public-key blobs and the exact size built by ecPublicKeyToFullBlob.
     */
    private static final int ECCPUBKEY_SIZE = 132;
    /**
     * 128 = 64 bytes for r followed by 64 bytes for s; the size of the blob parseSignInJni builds
     * for native verification.
     */
    private static final int ECCSIG_SIZE = 128;

    /**
     * sm2Sign and sm2Verify pass this to digest as UTF-8 bytes. Together with a non-null public
     * key, it makes digest take the skfDigestInitWithZA path.
     */
    public static final String USER_ID = "1234567812345678";

    /**
     * Name of the connected device, set by connectDev and cleared by disConnectDev; the two fields
     * below follow their application and container handles in the same way.
     */
    private String deviceName;
    private String appName;
    private String containerName;

    public String getDeviceName() {
        return deviceName;
    }

    public String getAppName() {
        return appName;
    }

    public String getContainerName() {
        return containerName;
    }

    /**
     * Native device handle; 0 means no device is connected. volatile makes a write from one thread
     * visible to others. Every device-level call (label, lock, random, symmetric key, digest,
     * verify) passes it through unchecked.
     */
    public volatile long p_hdev = 0;
    /**
     * Native application handle, set by openApplication or createApplication and used by PIN, file
     * and container calls; 0 means none is open.
     */
    public volatile long p_happ = 0;
    /**
     * Native container handle, set by openContainer or createContainer and used by certificate,
     * key-pair, signing and session-key calls; 0 means none is open.
     */
    public volatile long p_hcont = 0;

    /**
     * Base64 of the current container's signing certificate, or null until exportCertificate
     * fetches it; openContainer and createContainer reset it.
     */
    private String signCertCache;
    /**
     * Same as signCertCache, for the encryption certificate (isSignCert == false).
     */
    private String cryptedCertCache;

    public GuoShiJNISKFInterfaceImp() {
    }

    /**
     * A null path skips loading, which then has to happen through loadSKF or elsewhere before any
     * NativeSkf call.
     */
    public GuoShiJNISKFInterfaceImp(String path) {
        if (path != null) {
            GuoShiJniLoadUtil.loadNativeSkf(path);
        }
    }

    @Override
    public boolean checkUkeyExistCache() {
        // Reports only whether connectDev has stored a non-zero handle that disConnectDev has not
        // yet cleared; the device itself is not queried.
        return p_hdev != 0;
    }

    @Override
    public void setUkey() {
    }

    @Override
    public BaseResult loadSKF(String path) {
        // An Exception thrown while loading is logged and reported as SERVER_ERROR instead of
        // propagating.
        try {
            GuoShiJniLoadUtil.loadNativeSkf(path);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadSKF failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumDev() {
        try {
            // Two-call pattern. The first call, with a null buffer, only writes the needed byte
            // length into size[0]. The second call fills a buffer of exactly that length.
            int[] size = new int[]{0};
            int rv = NativeSkf.skfEnumDev(true, null, size);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            // A length of 0 or 1 can hold at most a terminator, so the method returns an empty
            // list without making the second call.
            if (size[0] <= 1) {
                return BaseResult.okData(Collections.emptyList());
            }
            byte[] nameList = new byte[size[0]];
            rv = NativeSkf.skfEnumDev(true, nameList, size);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            // The buffer holds names separated by NUL bytes, ended by a double NUL;
            // parseNullTerminatedList splits it.
            List<String> names = parseNullTerminatedList(nameList, size[0]);
            return BaseResult.okData(names);
        } catch (Exception e) {
            log.error("enumDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult connectDev(String deviceName) {
        try {
            // The native call returns the handle itself, not a status, so a 0 handle can only be
            // reported as the generic SAR_FAIL.
            long handle = NativeSkf.skfConnectDev(deviceName);
            if (handle == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            // On success the handle and name replace whatever device state the object held.
            this.p_hdev = handle;
            this.deviceName = deviceName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("connectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult disConnectDev() {
        try {
            // Without a handle there is nothing to release, so repeated calls succeed.
            if (this.p_hdev == 0) {
                return BaseResult.ok();
            }
            int rv = NativeSkf.skfDisConnectDev(this.p_hdev);
            // Handle and name are cleared even when the native call returns a non-zero code. The
            // object then treats the device as disconnected either way, while the result still
            // carries the mapped code.
            this.p_hdev = 0;
            this.deviceName = null;
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("disConnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Long, IBaseStatus> getDevState(String deviceName) {
        try {
            int[] state = new int[]{0};
            // Queried by name, so it needs no prior connectDev; the native state value is widened
            // to long unchanged.
            int rv = NativeSkf.skfGetDevState(deviceName, state);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            return BaseResult.okData((long) state[0]);
        } catch (Exception e) {
            log.error("getDevState exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult setLable(String labelName) {
        try {
            // Applies to the currently connected device.
            int rv = NativeSkf.skfSetLabel(this.p_hdev, labelName);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("setLable exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFDeviceInfo, IBaseStatus> getDevInfo() {
        try {
            byte[] raw = NativeSkf.skfGetDevInfo(this.p_hdev);
            if (raw == null || raw.length == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            // The device-info record is read field by field, little-endian. Each byte-array field
            // takes as many bytes as the array SKFDeviceInfo preallocates, so those array sizes
            // must match the native layout.
            ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            SKFDeviceInfo info = new SKFDeviceInfo();
            // Two bytes before Manufacturer are skipped and not stored.
            buf.get(); buf.get();
            buf.get(info.Manufacturer);
            buf.get(info.Issuer);
            buf.get(info.Label);
            buf.get(info.SerialNumber);
            // Four bytes after SerialNumber are skipped, then six 32-bit fields follow. A record
            // shorter than this layout throws BufferUnderflowException, which the catch below
            // reports as SERVER_ERROR.
            buf.get(); buf.get(); buf.get(); buf.get();
            info.AlgSymCap   = buf.getInt();
            info.AlgAsymCap  = buf.getInt();
            info.AlgHashCap  = buf.getInt();
            info.DevAuthAlgId = buf.getInt();
            info.TotalSpace  = buf.getInt();
            info.FreeSpace   = buf.getInt();
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getDevInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult lockDev(Integer timeOut) {
        try {
            // A null timeout is passed to the native call as -1.
            int rv = NativeSkf.skfLockDev(this.p_hdev, timeOut == null ? -1 : timeOut);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("lockDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult unlockDev() {
        try {
            int rv = NativeSkf.skfUnlockDev(this.p_hdev);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("unlockDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent() {
        try {
            // devNameLenInOut carries the buffer capacity in (256) and the number of bytes written
            // out. Only that many bytes are decoded.
            byte[] devNameBuffer = new byte[256];
            int[] devNameLenInOut = new int[]{devNameBuffer.length};
            int[] eventOut = new int[]{0};
            int rv = NativeSkf.skfWaitForDevEvent(devNameBuffer, devNameLenInOut, eventOut);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            KeyEventInfo info = new KeyEventInfo();
            // trim() removes characters up to U+0020, so trailing NUL bytes from the native buffer
            // are stripped along with spaces.
            info.setDeviceName(new String(devNameBuffer, 0, devNameLenInOut[0], StandardCharsets.UTF_8).trim());
            info.setEventType(eventOut[0]);
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("waitForDevEvent exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult cancelWaitForDevEvent() {
        try {
            // Takes no handle, so it is not tied to this object's connection state.
            int rv = NativeSkf.skfCancelWaitForDevEvent();
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("cancelWaitForDevEvent exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult changeDevAuthKey() {
        return null;
    }

    @Override
    public BaseResult devAuth(byte[] data) {
        try {
            // The authentication data goes to the native call unchanged, with the device handle.
            int rv = NativeSkf.skfDevAuth(this.p_hdev, data);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("devAuth exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult changePIN(String oldPin, String newPIN, int PinType) {
        try {
            // The native call fills the retry-count output, but only success or the mapped error
            // code is returned.
            int[] retryCount = new int[]{0};
            int rv = NativeSkf.skfChangePIN(this.p_happ, PinType, oldPin, newPIN, retryCount);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("changePIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult getPINInfo() {
        try {
            int[] maxRetry = new int[]{0};
            int[] remainRetry = new int[]{0};
            int[] defaultPin = new int[]{0};
            // Queries PIN type 1 on the open application. Of the three outputs, only the remaining
            // retry count is placed in PinInfo.
            int rv = NativeSkf.skfGetPINInfo(this.p_happ, 1, maxRetry, remainRetry, defaultPin);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            PinInfo pinInfo = new PinInfo();
            pinInfo.setPulRemainRetryCount((long) remainRetry[0]);
            return BaseResult.okData(pinInfo);
        } catch (Exception e) {
            log.error("getPINInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyPIN(String pin, int pinType) {
        try {
            int[] retryCount = new int[]{0};
            // A wrong PIN is not an error result. It comes back as ok with verify=false and the
            // remaining retry count, so callers must check the verify flag as well as getResult. A
            // success carries a null retry count.
            int rv = NativeSkf.skfVerifyPIN(this.p_happ, pinType, pin, retryCount);
            PinInfo pinInfo = new PinInfo();
            if (rv == 0) {
                pinInfo.setPulRemainRetryCount(null);
                pinInfo.setVerify(true);
                return BaseResult.okData(pinInfo);
            }
            if (rv == NativeSkf.SAR_PIN_INCORRECT) { // PIN incorrect / retry count
                pinInfo.setPulRemainRetryCount((long) retryCount[0]);
                pinInfo.setVerify(false);
                return BaseResult.okData(pinInfo);
            }
            return BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("verifyPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPIN) {
        try {
            int[] retryCount = new int[]{0};
            // Follows the same result convention as verifyPIN. An incorrect admin PIN gives ok
            // with verify=false and the remaining count; any other failure maps to an error
            // status.
            int rv = NativeSkf.skfUnblockPIN(this.p_happ, adminPin, newUserPIN, retryCount);
            PinInfo pinInfo = new PinInfo();
            if (rv == 0) {
                pinInfo.setPulRemainRetryCount(null);
                pinInfo.setVerify(true);
                return BaseResult.okData(pinInfo);
            }
            if (rv == NativeSkf.SAR_PIN_INCORRECT) {
                pinInfo.setPulRemainRetryCount((long) retryCount[0]);
                pinInfo.setVerify(false);
                return BaseResult.okData(pinInfo);
            }
            return BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("unlockPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createApplication(String appName, String adminPin, long retryCount, String userPin, long dwCreateFileRights) {
        try {
            // The single retryCount is passed as both the admin and the user PIN retry limit. The
            // long arguments are cast to int, so values outside int range wrap. A 0 handle is
            // reported as SAR_FAIL.
            long handle = NativeSkf.skfCreateApplication(this.p_hdev, appName, adminPin, (int) retryCount, userPin, (int) retryCount, (int) dwCreateFileRights);
            if (handle == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            // The new application becomes the current one; its name field is not set here.
            this.p_happ = handle;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumApplication() {
        try {
            int[] listLen = new int[]{0};
            // Unlike enumDev, a failing size query or a zero length gives an empty list rather
            // than an error. Only a failure of the second, filling call is reported as an error.
            int rv = NativeSkf.skfEnumApplication(this.p_hdev, null, listLen);
            if (rv != 0 || listLen[0] <= 0) {
                return BaseResult.okData(new ArrayList<String>());
            }
            byte[] listBuf = new byte[listLen[0]];
            rv = NativeSkf.skfEnumApplication(this.p_hdev, listBuf, listLen);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            List<String> apps = parseNullTerminatedList(listBuf, listLen[0]);
            return BaseResult.okData(apps);
        } catch (Exception e) {
            log.error("enumApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteApplication(String appName) {
        try {
            // Works by name under the connected device and does not touch p_happ or appName.
            int rv = NativeSkf.skfDeleteApplication(this.p_hdev, appName);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("deleteApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult openApplication(String appName) {
        try {
            // A 0 handle is reported as SAR_APPLICATION_NOT_EXISTS whatever the native cause,
            // since no status code comes back.
            long handle = NativeSkf.skfOpenApplication(this.p_hdev, appName);
            if (handle == 0) {
                return BaseResult.error(SKFStatus.SAR_APPLICATION_NOT_EXISTS);
            }
            this.appName = appName;
            this.p_happ = handle;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("openApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult closeApplication() {
        try {
            // Idempotent like disConnectDev. Handle and name are cleared even when the native
            // close returns a non-zero code.
            if (this.p_happ == 0) {
                return BaseResult.ok();
            }
            int rv = NativeSkf.skfCloseApplication(this.p_happ);
            this.p_happ = 0;
            this.appName = null;
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("closeApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createFile(String fileName, long contentLen, long ulReadRights, long ulWriteRights) {
        try {
            // Length and rights are cast from long to int; the file is created in the current
            // application.
            int rv = NativeSkf.skfCreateFile(this.p_happ, fileName, (int) contentLen, (int) ulReadRights, (int) ulWriteRights);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("createFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteFile(String fileName) {
        try {
            // Deletes by name in the current application.
            int rv = NativeSkf.skfDeleteFile(this.p_happ, fileName);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("deleteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult enumFiles() {
        try {
            int[] listLen = new int[]{0};
            // Uses the same two-call and empty-list rules as enumApplication, against the
            // application handle.
            int rv = NativeSkf.skfEnumFiles(this.p_happ, null, listLen);
            if (rv != 0 || listLen[0] <= 0) {
                return BaseResult.okData(new ArrayList<String>());
            }
            byte[] listBuf = new byte[listLen[0]];
            rv = NativeSkf.skfEnumFiles(this.p_happ, listBuf, listLen);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            List<String> files = parseNullTerminatedList(listBuf, listLen[0]);
            return BaseResult.okData(files);
        } catch (Exception e) {
            log.error("enumFiles exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFFileAttributeInfo, IBaseStatus> getFileInfo(String fileName) {
        try {
            // A null record or one shorter than 44 bytes is reported as SAR_FILE_NOT_EXIST.
            // Otherwise the name bytes fill info.FileName, followed by three little-endian ints:
            // size, read rights, write rights.
            byte[] raw = NativeSkf.skfGetFileInfo(this.p_happ, fileName);
            if (raw == null || raw.length < 44) {
                return BaseResult.error(SKFStatus.SAR_FILE_NOT_EXIST);
            }
            ByteBuffer fb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            SKFFileAttributeInfo info = new SKFFileAttributeInfo();
            fb.get(info.FileName);
            info.FileSize    = fb.getInt();
            info.ReadRights  = fb.getInt();
            info.WriteRights = fb.getInt();
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getFileInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String fileName, long readLen) {
        try {
            // Reads from offset 0 for up to readLen bytes, cast to int. The returned array is
            // passed back as is, and null maps to SAR_READFILEERR.
            byte[] data = NativeSkf.skfReadFile(this.p_happ, fileName, 0, (int) readLen);
            if (data == null) {
                return BaseResult.error(SKFStatus.SAR_READFILEERR);
            }
            return BaseResult.okData(data);
        } catch (Exception e) {
            log.error("readFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult writeFile(String fileName, byte[] contentData, long dataLen) {
        // The declared length must equal the array length, or the call is rejected before reaching
        // native code. A null contentData throws NullPointerException here, outside the try block.
        if (contentData.length != dataLen) {
            return BaseResult.error(SKFStatus.SAR_WRITEFILEERR);
        }
        try {
            // Writes the whole array starting at offset 0.
            int rv = NativeSkf.skfWriteFile(this.p_happ, fileName, 0, contentData);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("writeFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createContainer(String containerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        try {
            // A 0 handle is reported as SAR_FAIL. On success the new container replaces the
            // current handle and name.
            long handle = NativeSkf.skfCreateContainer(this.p_happ, containerName);
            if (handle == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            this.p_hcont = handle;
            this.containerName = containerName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteContainer(String containerName) {
        try {
            // Deletes by name in the current application and does not change p_hcont or
            // containerName.
            int rv = NativeSkf.skfDeleteContainer(this.p_happ, containerName);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("deleteContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult enumContainer() {
        try {
            int[] listLen = new int[]{0};
            // Same two-call and empty-list rules as enumApplication, listing containers of the
            // current application.
            int rv = NativeSkf.skfEnumContainer(this.p_happ, null, listLen);
            if (rv != 0 || listLen[0] <= 0) {
                return BaseResult.okData(new ArrayList<String>());
            }
            byte[] listBuf = new byte[listLen[0]];
            rv = NativeSkf.skfEnumContainer(this.p_happ, listBuf, listLen);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            List<String> containers = parseNullTerminatedList(listBuf, listLen[0]);
            return BaseResult.okData(containers);
        } catch (Exception e) {
            log.error("enumContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult openContainer(String containerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        try {
            // A 0 handle is reported as SAR_CONTAINER_NOT_FOUND for any native cause.
            long handle = NativeSkf.skfOpenContainer(this.p_happ, containerName);
            if (handle == 0) {
                return BaseResult.error(SKFStatus.SAR_CONTAINER_NOT_FOUND);
            }
            this.p_hcont = handle;
            this.containerName = containerName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("openContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult closeContainer() {
        try {
            // Idempotent like the other close methods. Handle and name are cleared even when the
            // native close returns a non-zero code.
            if (this.p_hcont == 0) {
                return BaseResult.ok();
            }
            int rv = NativeSkf.skfCloseContainer(this.p_hcont);
            this.p_hcont = 0;
            this.containerName = null;
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("closeContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult getContainerType() {
        try {
            int[] type = new int[]{0};
            // The native container type is returned widened to long.
            int rv = NativeSkf.skfGetContainerType(this.p_hcont, type);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            return BaseResult.okData((long) type[0]);
        } catch (Exception e) {
            log.error("getContainerType exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult importCertificate(boolean isSignCert, byte[] certificateEncode) {
        try {
            // isSignCert selects the signing or the encryption certificate slot of the current
            // container; the certificate caches are left as they are.
            int rv = NativeSkf.skfImportCertificate(this.p_hcont, isSignCert, certificateEncode);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("importCertificate exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<String, IBaseStatus> exportCertificate(boolean isSignCert) {
        // Each certificate type is cached as Base64 until openContainer or createContainer
        // clears the cache.
        if (isSignCert && signCertCache != null) {
            return BaseResult.okData(signCertCache);
        }
        if (!isSignCert && cryptedCertCache != null) {
            return BaseResult.okData(cryptedCertCache);
        }
        // Only a successful export is cached, so after a failure the next call asks the device
        // again.
        BaseResult<String, IBaseStatus> result = exportCertBySkf(isSignCert);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        String certStr = result.getData();
        if (isSignCert) {
            signCertCache = certStr;
        } else {
            cryptedCertCache = certStr;
        }
        return result;
    }

    private BaseResult<String, IBaseStatus> exportCertBySkf(boolean isSignCert) {
        try {
            // A null result maps to SAR_CERTNOTFOUNTERR; the raw certificate bytes are returned
            // Base64-encoded.
            byte[] cert = NativeSkf.skfExportCertificate(this.p_hcont, isSignCert);
            if (cert == null) {
                return BaseResult.error(SKFStatus.SAR_CERTNOTFOUNTERR);
            }
            String certBase64 = cryptUtilManagement.toBase64String(cert);
            return BaseResult.okData(certBase64);
        } catch (Exception e) {
            log.error("exportCertBySkf exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> getRandom(int len) {
        try {
            // Asks the connected device for len random bytes; null maps to SAR_GENRANDERR.
            byte[] random = NativeSkf.skfGenRandom(this.p_hdev, len);
            if (random == null) {
                return BaseResult.error(SKFStatus.SAR_GENRANDERR);
            }
            return BaseResult.okData(random);
        } catch (Exception e) {
            log.error("getRandom exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId) {
        try {
            // Generates the pair inside the current container and returns only its public-key
            // blob. Blobs shorter than 132 bytes are rejected; any bytes past 132 are ignored.
            byte[] pubBlobBytes = NativeSkf.skfGenECCKeyPair(this.p_hcont, algId);
            if (pubBlobBytes == null || pubBlobBytes.length < ECCPUBKEY_SIZE) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            ByteBuffer buf = ByteBuffer.wrap(pubBlobBytes).order(ByteOrder.LITTLE_ENDIAN);
            Struct_ECCPUBLICKEYBLOB blob = new Struct_ECCPUBLICKEYBLOB();
            // Layout: 4-byte little-endian bit length, then X and Y, each filling the preallocated
            // coordinate arrays of the blob.
            blob.BitLen = buf.getInt();
            buf.get(blob.XCoordinate);
            buf.get(blob.YCoordinate);
            return BaseResult.okData(blob);
        } catch (Exception e) {
            log.error("genECCKeyPair exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedkeyblob) {
        try {
            // The ECCCIPHERBLOB has variable-length Cipher, so the buffer size depends on it
            int size = envelopedkeyblob.ECCCipherBlob.size();
            // Header 4+4+4 = 12 bytes, 64-byte encrypted private key, 4-byte bit length plus
            // 64-byte X and 64-byte Y, which makes 208 bytes before the cipher blob. If size() is
            // 180, the buffer is 388 bytes.
            int envelopeSize = 4 + 4 + 4 + 64 + 4 + 64 + 64 + size;

            ByteBuffer envBuf = ByteBuffer.allocate(envelopeSize).order(ByteOrder.LITTLE_ENDIAN);

            // The three header ints are fixed values written by this method: 1,
            // AlgorithmID.SGD_SMS4_ECB and a bit length of 256. The envelope supplies none of
            // them.
            envBuf.putInt(1);
            envBuf.putInt(AlgorithmID.SGD_SMS4_ECB);
            envBuf.putInt(256);

            // This array and both coordinate arrays must be 64 bytes each for the offsets to line
            // up. A longer array, or a serialized cipher blob longer than size(), overflows the
            // buffer and is reported as SERVER_ERROR.
            envBuf.put(envelopedkeyblob.cbEncryptedPriKey); // 64

            // The public key's bit length is written as 256, not read from PubKey.
            envBuf.putInt(256);

            byte[] xPadded = envelopedkeyblob.PubKey.XCoordinate;
            byte[] yPadded = envelopedkeyblob.PubKey.YCoordinate;

            envBuf.put(xPadded); // 64
            envBuf.put(yPadded); // 64

            Struct_ECCCIPHERBLOB data = envelopedkeyblob.ECCCipherBlob;
            // Fields are copied into an SKFEccCipherBlob so that SKFConversionUtils can serialize
            // them into the byte form placed at the end of the envelope.
            SKFEccCipherBlob skfEccCipherBlob = new SKFEccCipherBlob();
            skfEccCipherBlob.XCoordinate = data.XCoordinate;
            skfEccCipherBlob.YCoordinate = data.YCoordinate;
            skfEccCipherBlob.HASH = data.HASH;
            skfEccCipherBlob.ChiperLen = data.ChiperLen;
            skfEccCipherBlob.Cipher = data.Cipher;

            byte[] warpedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(skfEccCipherBlob);
            envBuf.put(warpedKey);

            // The whole backing array is sent, including any tail left zero if the serialized blob
            // was shorter than size().
            int rv = NativeSkf.skfImportECCKeyPair(this.p_hcont, envBuf.array());
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("importECCKeyPair exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> eCCSignData(long algId, byte[] pbData) {
        // This method has no try block, so an exception from the native call reaches the caller
        // instead of becoming SERVER_ERROR. The container key signs pbData as given; sm2Sign
        // passes a digest.
        byte[] sigBlob = NativeSkf.skfECCSignData(this.p_hcont, pbData);
        if (sigBlob == null) {
            return BaseResult.error(SKFStatus.SAR_FAIL);
        }
        // The native signature blob is read as 64 bytes of r followed by 64 bytes of s. A blob
        // shorter than 128 bytes makes arraycopy throw.
        byte[] rAll = new byte[64];
        byte[] sAll = new byte[64];
        System.arraycopy(sigBlob, 0, rAll, 0, rAll.length);
        System.arraycopy(sigBlob, 64, sAll, 0, sAll.length);
        byte[] sign = SKFConversionUtils.getSignData(rAll, sAll);
        return BaseResult.okData(sign);
    }

    @Override
    public BaseResult eCCVerify(ECPublicKey publicKey, long algId, byte[] pbData, byte[] sign) {
        try {
            // The key becomes a blob sized by the curve (ecPublicKeyToBytes), and the encoded
            // signature becomes the 128-byte r/s blob. Verification runs on the device handle, so
            // no container is needed.
            byte[] pubBlob = ecPublicKeyToBytes(publicKey);
            byte[] sigBlob = parseSignInJni(sign);
            int rv = NativeSkf.skfECCVerify(p_hdev, pubBlob, pbData, sigBlob);
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("eCCVerify exception", e);
            // The failing inputs are logged to help match the exception to its data.
            log.error("eCCVerify pbData: {}", pbData);
            log.error("eCCVerify sign: {}", sign);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> eCCExportSessionKey(ECPublicKey publicKey, long algId) {
        try {
            // The native call creates a session key of algId, returns its handle through
            // sessionKey[0], and returns that key wrapped under the given public key. Both outputs
            // must be present.
            byte[] pubBlob = ecPublicKeyToBytes(publicKey);
            long[] sessionKey = new long[]{0};
            byte[] cipherBlob = NativeSkf.skfECCExportSessionKey(this.p_hcont, (int) algId, pubBlob, sessionKey);
            if (cipherBlob == null || sessionKey[0] == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            // The wrapped key is parsed and kept in the JNISessionKey together with the handle and
            // algorithm ID.
            SKFEccCipherBlob eccCipher = parseEccCipherFromWarpedData(cipherBlob);
            JNISessionKey sk = new JNISessionKey(sessionKey[0], (int) algId, eccCipher);
            return BaseResult.okData(sk);
        } catch (Exception e) {
            log.error("eCCExportSessionKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey publicKey, byte[] indata) {
        try {
            // Unlike ecPublicKeyToBytes, this blob always states 256 bits and forces each
            // coordinate to 32 bytes. The native cipher bytes are returned unparsed.
            byte[] pubBlob = ecPublicKeyToFullBlob(publicKey);
            byte[] cipherBlobBytes = NativeSkf.skfExtECCEncrypt(this.p_hdev, pubBlob, indata);
            if (cipherBlobBytes == null) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(cipherBlobBytes);
        } catch (Exception e) {
            log.error("extECCEncrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] indata) {
        // Any key that is not an ECPublicKey is rejected with PARAM_ERROR.
        if (publicKey instanceof ECPublicKey) {
            return extECCEncrypt((ECPublicKey) publicKey, indata);
        }
        return BaseResult.error(BaseStatusImp.PARAM_ERROR);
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
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult generateAgreementDataAndKeyWithECC(long ulAlgId, Struct_ECCPUBLICKEYBLOB publicBlob, Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob, String serverPid, String clientPid) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String responsePid) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean signFlag) {
        try {
            byte[] pubBlobBytes = NativeSkf.skfExportPublicKey(this.p_hcont, signFlag);
            if (pubBlobBytes == null || pubBlobBytes.length < ECCPUBKEY_SIZE) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            ByteBuffer buf = ByteBuffer.wrap(pubBlobBytes).order(ByteOrder.LITTLE_ENDIAN);
            // The bit length is read only to move past it.
            buf.getInt(); // BitLen

            // SKF ECCPUBLICKEYBLOB format:
            // - XCoordinate: 64 bytes (first 32 bytes = padding, last 32 bytes = actual X)
            // - YCoordinate: 64 bytes (first 32 bytes = padding, last 32 bytes = actual Y)
            byte[] xFull = new byte[64];
            byte[] yFull = new byte[64];
            buf.get(xFull);
            buf.get(yFull);

            // Extract actual 32-byte coordinates (last 32 bytes, skip leading padding)
            byte[] x = Arrays.copyOfRange(xFull, 32, 64);
            byte[] y = Arrays.copyOfRange(yFull, 32, 64);

            // Signum 1 makes each coordinate positive even when its first byte has the high bit
            // set, such as 0x80..., which would otherwise read as negative.
            BigInteger xInt = new BigInteger(1, x);
            BigInteger yInt = new BigInteger(1, y);

            // SKFConversionUtils turns the two integers into a Java ECPublicKey.
            ECPublicKey ecPubKey = SKFConversionUtils.getPublicKey(xInt, yInt);
            return BaseResult.okData(ecPubKey);
        } catch (Exception e) {
            log.error("exportPublicKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey(boolean isECC, long algId, byte[] warpedData) {
        try {
            // The parsed blob is not kept. The parse acts as a shape check: input too short for
            // its header or declared cipher length throws here and is reported as SERVER_ERROR
            // before any native call.
            parseEccCipherFromWarpedData(warpedData);
            // The native call unwraps the key with the current container; a 0 handle maps to
            // SAR_FAIL, and the returned key carries no cipher blob.
            long hKey = NativeSkf.skfImportSessionKey(this.p_hcont, (int) algId, warpedData);
            if (hKey == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            JNISessionKey sk = new JNISessionKey(hKey, (int) algId, null);
            return BaseResult.okData(sk);
        } catch (Exception e) {
            log.error("importSessionKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> setSymmKey(byte[] key, int algId) {
        try {
            // Loads raw key bytes as a session key on the connected device; a 0 handle maps to
            // SAR_FAIL.
            long hKey = NativeSkf.skfSetSymmKey(this.p_hdev, key, algId);
            if (hKey == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            JNISessionKey sk = new JNISessionKey(hKey, algId, null);
            return BaseResult.okData(sk);
        } catch (Exception e) {
            log.error("setSymmKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] contentBytes, SKFBlockCipherParam skfBlockCipherParam) {
        try {
            // The key info must be a JNISessionKey produced by this class. Any other
            // implementation throws ClassCastException, reported as SERVER_ERROR.
            JNISessionKey sk = (JNISessionKey) sessionKeyInfo;
            long hKey = sk.getHandle();
            // Only the first 16 IV bytes are used, and an IV shorter than 16 bytes throws on the
            // copy.
            byte[] ivJni = new byte[16];
            System.arraycopy(skfBlockCipherParam.IV, 0, ivJni, 0, ivJni.length);

            // Each call re-initialises the key with the IV and padding type and then encrypts the
            // whole input in one native call, so no state carries over between calls.
            int rv = NativeSkf.skfEncryptInit(hKey, ivJni, sk.getAlgId(), skfBlockCipherParam.PaddingType);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            byte[] ciphertext = NativeSkf.skfEncrypt(hKey, contentBytes);
            if (ciphertext == null) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(ciphertext);
        } catch (Exception e) {
            log.error("encrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] cipherData, SKFBlockCipherParam skfBlockCipherParam) {
        try {
            JNISessionKey sk = (JNISessionKey) sessionKeyInfo;
            long hKey = sk.getHandle();
            byte[] ivJni = new byte[16];
            System.arraycopy(skfBlockCipherParam.IV, 0, ivJni, 0, ivJni.length);

            // Mirrors encrypt: re-initialise with IV, algorithm and padding, then decrypt the
            // whole input in one call.
            int rv = NativeSkf.skfDecryptInit(hKey, ivJni, sk.getAlgId(), skfBlockCipherParam.PaddingType);
            if (rv != 0) {
                return BaseResult.error(toStatus(rv));
            }
            byte[] plaintext = NativeSkf.skfDecrypt(hKey, cipherData);
            if (plaintext == null) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(plaintext);
        } catch (Exception e) {
            log.error("decrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> digest(String userid, long algId, byte[] indata, ECPublicKey pubkey) {
        // Declared outside the try so the finally block can close whatever handle was opened.
        long hHash = 0;
        try {
            byte[] pubBlob = null;
            if (pubkey != null) {
                pubBlob = ecPublicKeyToBytes(pubkey);
            }

            // Determine which method to use
            byte[] userIdBytes = userid != null ? userid.getBytes(StandardCharsets.UTF_8) : null;
            // The ZA path needs both a public key and a user ID. sm2Sign and sm2Verify always pass
            // USER_ID, so for them the choice depends only on whether pubkey is null.
            boolean useZA = pubBlob != null && userIdBytes != null;

            if (useZA) {
                // Use skfDigestInitWithZA with user ID and public key
                hHash = NativeSkf.skfDigestInitWithZA(this.p_hdev, (int) algId, pubBlob, userIdBytes);
            } else {
                // Fallback: Use simple skfDigestInit
                hHash = NativeSkf.skfDigestInit(this.p_hdev, (int) algId);
            }

            // Both init calls return the hash handle directly; 0 is reported as SAR_HASHOBJERR.
            if (hHash == 0) {
                return BaseResult.error(SKFStatus.SAR_HASHOBJERR);
            }
            // The whole input is hashed in a single call; null maps to SAR_HASHERR.
            byte[] result = NativeSkf.skfDigest(hHash, indata);
            if (result == null) {
                return BaseResult.error(SKFStatus.SAR_HASHERR);
            }
            return BaseResult.okData(result);
        } catch (Exception e) {
            log.error("digest exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // Runs on every path, including early returns where hHash is still 0. A non-zero close
            // code is only logged and does not change the returned result.
            int rv = NativeSkf.skfCloseHandle(hHash);
            if (rv != 0) {
                log.error("digest exception: {}", BaseResult.error(toStatus(rv)));
            }
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> cMAC(SKFSessionKeyInfo sessionK, byte[] indata, SKFBlockCipherParam skfBlockCipherParam) {
        // Declared outside the try so the finally block can close the MAC handle.
        long hMac = 0;
        try {
            JNISessionKey sk = (JNISessionKey) sessionK;
            long hKey = sk.getHandle();
            byte[] ivJni = new byte[16];
            System.arraycopy(skfBlockCipherParam.IV, 0, ivJni, 0, ivJni.length);

            // The MAC uses the session key's handle, the first 16 IV bytes and the padding type;
            // no algorithm ID is passed here.
            hMac = NativeSkf.skfMacInit(hKey, ivJni, skfBlockCipherParam.PaddingType);
            if (hMac == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            byte[] macResult = NativeSkf.skfMac(hMac, indata);
            if (macResult == null) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(macResult);
        } catch (Exception e) {
            log.error("cMAC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // As in digest, this runs on every path, and a close failure is only logged.
            int rv = NativeSkf.skfCloseHandle(hMac);
            if (rv != 0) {
                log.error("cMAC exception: {}", BaseResult.error(toStatus(rv)));
            }
        }
    }

    @Override
    public BaseResult closeHandle(SKFSessionKeyInfo sessionKeyInfo) {
        try {
            // Releases the native key handle; the JNISessionKey still holds the number, so it must
            // not be used again afterwards.
            JNISessionKey sk = (JNISessionKey) sessionKeyInfo;
            int rv = NativeSkf.skfCloseHandle(sk.getHandle());
            return rv == 0 ? BaseResult.ok() : BaseResult.error(toStatus(rv));
        } catch (Exception e) {
            log.error("closeHandle exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult openDefault(String inputDeviceName, String inputAppName, String inputContainerName) {
        // Steps run device, application, then container, stopping at the first failure. Handles
        // opened by earlier steps stay open in that case.
        BaseResult connectResult = connectDev(inputDeviceName);
        if (!connectResult.getResult()) {
            return connectResult;
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        // Only the application named "JITAPPLICATION_SM2" gets a container opened. For any other
        // application the method ends after opening it.
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }
        // A given container name must appear in the enumeration; a null name selects the first
        // container listed.
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }

        return openContainer(initName.getData());
    }

    @Override
    public BaseResult changeApp(String inputAppName) {
        // The current container and application are released first, and the device connection is
        // kept. The results of these closes are ignored.
        if (this.p_hcont != 0) {
            closeContainer();
        }
        if (this.p_happ != 0) {
            // Runs while p_happ still holds the handle, since closeApplication zeroes it.
            NativeSkf.skfClearSecureState(this.p_happ);
            closeApplication();
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }

        // Here the first listed container is always chosen, with no name filter.
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, null);

        if (!initName.getResult()) {
            return initName;
        }

        return openContainer(initName.getData());
    }

    @Override
    public BaseResult closeDefault() {
        // Tears down in reverse order of openDefault. Each step runs only if its handle is set,
        // its result is ignored, and the method always returns ok.
        if (this.p_hcont != 0) {
            closeContainer();
        }
        if (this.p_happ != 0) {
            NativeSkf.skfClearSecureState(this.p_happ);
            closeApplication();
        }
        if (this.p_hdev != 0) {
            disConnectDev();
        }
        return BaseResult.ok();
    }

    @Override
    public BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey pubkey) {
        // Hashes with SGD_SM3. With a non-null pubkey the hash includes the ZA value for USER_ID;
        // with a null pubkey it is a plain hash. The container key then signs the digest.
        long alg_hash = AlgorithmID.SGD_SM3;
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pubkey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        return eCCSignData(alg_hash, digestData);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] sign, ECPublicKey pubkey, long alg_hash) {

        // The same digest as sm2Sign is computed with the caller's hash algorithm, then checked
        // against the signature on the device.
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pubkey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        BaseResult baseResult = eCCVerify(pubkey, alg_hash, digestData, sign);
        // Success yields Boolean.TRUE. A mismatch or any other failure comes back as an error
        // result, so this method never returns FALSE.
        if (baseResult.getResult()) {
            return BaseResult.okData(Boolean.TRUE);
        }
        return baseResult;
    }

    private BaseResult<String, IBaseStatus> getInitName(BaseResult enumsResult, SKFStatus errStatus, String inputName) {
        // Picks a name from an enumeration result. For the list [A, B], a null inputName gives A,
        // "B" gives B, and "C" gives errStatus, as does an empty or null list. An enumeration
        // failure passes its own status through.
        if (!enumsResult.getResult()) {
            return BaseResult.error(enumsResult.getStatus());
        }

        // Unchecked cast; the enumerate methods passed in put a List<String> in the data.
        List<String> data = (List<String>) enumsResult.getData();
        if (data == null || data.isEmpty()) {
            return BaseResult.error(errStatus);
        }
        if (inputName == null) {
            return BaseResult.okData(data.get(0));
        }
        Optional<String> found = data.stream().filter(inputName::equals).findFirst();
        if (!found.isPresent()) {
            return BaseResult.error(errStatus);
        }
        return BaseResult.okData(found.get());
    }

    private byte[] ecPublicKeyToFullBlob(ECPublicKey pubKey) {
        // Builds a 132-byte blob: int 256, then X and Y, each forced to 32 bytes and right-aligned
        // in a 64-byte field with 32 leading zero bytes.
        byte[] x = bigIntTo32Bytes(pubKey.getW().getAffineX());
        byte[] y = bigIntTo32Bytes(pubKey.getW().getAffineY());
        byte[] xPadded = new byte[64];
        byte[] yPadded = new byte[64];
        System.arraycopy(x, 0, xPadded, 32, 32);
        System.arraycopy(y, 0, yPadded, 32, 32);
        ByteBuffer buf = ByteBuffer.allocate(ECCPUBKEY_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(256);
        buf.put(xPadded);
        buf.put(yPadded);
        return buf.array();
    }

    private byte[] bigIntTo32Bytes(BigInteger val) {
        // toByteArray gives a minimal two's-complement form. A 33-byte array with a leading 0x00
        // sign byte keeps its last 32 bytes; a 31-byte value gets one leading zero. Longer inputs
        // keep only their low-order 32 bytes.
        byte[] raw = val.toByteArray();
        if (raw.length == 32) {
            return raw;
        }
        if (raw.length > 32) {
            byte[] result = new byte[32];
            System.arraycopy(raw, raw.length - 32, result, 0, 32);
            return result;
        }
        byte[] result = new byte[32];
        System.arraycopy(raw, 0, result, 32 - raw.length, raw.length);
        return result;
    }

    private byte[] ecPublicKeyToBytes(ECPublicKey pubKey) {
        // The coordinate width comes from the curve's field size, rounded up to whole bytes: 256
        // bits gives 32 bytes, and 521 bits gives 66, which exceeds 64 and throws.
        int bitLen = pubKey.getParams().getCurve().getField().getFieldSize();
        int coordByteLen = (bitLen + 7) / 8;
        final int targetLen = 64;
        if (coordByteLen > targetLen) {
            throw new IllegalArgumentException("Curve bit length " + bitLen + " exceeds maximum supported 512");
        }
        // Each coordinate is right-aligned in a 64-byte field, and the bit length written is the
        // curve's, not a fixed 256.
        byte[] xCoord = new byte[targetLen];
        byte[] yCoord = new byte[targetLen];

        // X 座標
        byte[] x = pubKey.getW().getAffineX().toByteArray();
        fillCoordinate(x, xCoord, coordByteLen, targetLen);

        // Y 座標
        byte[] y = pubKey.getW().getAffineY().toByteArray();
        fillCoordinate(y, yCoord, coordByteLen, targetLen);

        ByteBuffer buf = ByteBuffer.allocate(4 + targetLen + targetLen).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(bitLen);
        buf.put(xCoord);
        buf.put(yCoord);
        return buf.array();
    }

    private void fillCoordinate(byte[] src, byte[] dest, int srcLen, int destLen) {
        // With srcLen 32 and destLen 64: a 33-byte source starting 0x00 drops that sign byte into
        // dest[32..63]; a 30-byte source lands in dest[34..63]; any other longer source keeps its
        // last 32 bytes.
        if (src.length == srcLen + 1 && src[0] == 0) {
            System.arraycopy(src, 1, dest, destLen - srcLen, srcLen);
        } else if (src.length <= srcLen) {
            System.arraycopy(src, 0, dest, destLen - src.length, src.length);
        } else {
            System.arraycopy(src, src.length - srcLen, dest, destLen - srcLen, srcLen);
        }
    }

    private SKFEccCipherBlob parseEccCipherFromWarpedData(byte[] encode) {
        // Layout: X (64), Y (64), HASH (32), 4-byte cipher length, cipher. A total of 180 bytes
        // means a 164-byte header and 16 cipher bytes.
        int cipherLen = encode.length - (64 + 64 + 32 + 4);
        SKFEccCipherBlob blob = new SKFEccCipherBlob();
        blob.XCoordinate = new byte[64];
        blob.YCoordinate = new byte[64];
        blob.HASH = new byte[32];
        int src = 0;
        System.arraycopy(encode, src, blob.XCoordinate, 0, 64);
        src += 64;
        System.arraycopy(encode, src, blob.YCoordinate, 0, 64);
        src += 64;
        System.arraycopy(encode, src, blob.HASH, 0, 32);
        src += 32;
        byte[] cipherLenBytes = new byte[4];
        System.arraycopy(encode, src, cipherLenBytes, 0, 4);
        // The length is decoded by BitOperator, which sets its byte order. A length larger than
        // the remaining bytes, or negative, makes the following allocation or copy throw.
        blob.ChiperLen = BitOperator.fourBytesToInteger(cipherLenBytes);
        src += 4;
        blob.Cipher = new byte[blob.ChiperLen];
        System.arraycopy(encode, src, blob.Cipher, 0, blob.ChiperLen);
        return blob;
    }

    private IBaseStatus toStatus(int rv) {
        // The code is formatted as uppercase hex of at least seven digits, so 0x1 becomes
        // "0000001", and SKFStatus maps that string to a status. Negative codes print as eight
        // digits of their two's-complement form, such as "FFFFFFFF".
        String hex = String.format("%07X", rv);
        return SKFStatus.getErrorInfo(hex);
    }

    private List<String> parseNullTerminatedList(byte[] data, int totalLen) {
        List<String> names = new ArrayList<>();
        int start = 0;
        // Splits on NUL bytes within min(totalLen, data.length). For "ab\0cd\0\0" it returns [ab,
        // cd] and stops at the double NUL. Empty segments are skipped, and trailing text without a
        // final NUL is not added.
        int len = Math.min(totalLen, data.length);
        for (int i = 0; i < len; i++) {
            if (data[i] == 0) {
                if (i > start) {
                    names.add(new String(data, start, i - start, StandardCharsets.UTF_8));
                }
                start = i + 1;
                if (i + 1 < len && data[i + 1] == 0) {
                    return names;
                }
            }
        }
        return names;
    }

    private byte[] parseSignInJni(byte[] sign) {
        byte[] rb = new byte[32];
        byte[] r = new byte[32];
        byte[] sb = new byte[32];
        byte[] s = new byte[32];
        // A null or empty signature gives null instead of a blob.
        if (null == sign || sign.length == 0) {
            return null;
        }
        // rs signature parse
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] r_temp = new byte[32];

        // Reads the signature as a DER SEQUENCE of two INTEGERs with short-form lengths: byte 3 is
        // r's length, r starts at byte 4, and s's length byte sits two bytes after r ends. Bytes
        // are signed, so lengths above 127 would read as negative.
        int leng_r = sign[3];

        int leng_s = sign[3 + leng_r + 2];
        // r and s right-aligned in 32 bytes: a 33-byte value drops its sign byte, a shorter one
        // gets leading zeros
        for (int i = 0; i < 32; i++) {
            // Right-aligns r in 32 bytes. With leng_r 33, at starts at 5 and skips the sign byte;
            // with leng_r 31, the first position falls below 4 and is written as 0.
            int at = 4 + leng_r - 32 + i;
            baos.write(at < 4 ? 0 : sign[at]);
        }
        r = baos.toByteArray();
        baos.reset();

        // s is taken from the last 32 bytes of the array. Positions before the start of s's value
        // are written as 0, so with leng_s 31 only the first output byte is zero.
        int index_s = sign.length - 32;
        for (int i = 0; i < 32; i++) {
            baos.write(index_s + i < sign.length - leng_s ? 0 : sign[index_s + i]);
        }
        s = baos.toByteArray();
        baos.reset();
        // rb and sb are fresh zero arrays, so each 64-byte half is 32 zero bytes followed by the
        // value.
        byte[] rAll = byteMerger(rb, r);
        byte[] sAll = byteMerger(sb, s);

        // ECCSIGNATUREBLOB: r 64字节 + s 64字节, 共128字节
        byte[] sigBlob = new byte[ECCSIG_SIZE]; // 确保是128字节

        // r部分: 64字节
        System.arraycopy(rAll, 0, sigBlob, 0, rAll.length); // rAll应该是64字节

        // s部分: 64字节
        System.arraycopy(sAll, 0, sigBlob, rAll.length, sAll.length); // sAll应该是64字节

        // The result is the fixed 128-byte r/s blob that eCCVerify hands to the native call.
        return sigBlob;
    }


    /**
     * Returns first followed by second. Here it prefixes 32 zero bytes to a 32-byte value, giving 64
     * bytes.
     */
    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
