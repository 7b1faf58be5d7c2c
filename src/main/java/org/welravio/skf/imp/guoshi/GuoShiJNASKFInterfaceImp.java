/*
 * Wraps a native SKF key-device library, loaded through JNA into api, behind the SKFInterface
 * methods, and turns each native return code into a BaseResult. Calls must follow an order:
 * connectDev fills p_hdev, openApplication uses it to fill p_happ, and openContainer or
 * createContainer uses that to fill p_hcont. openDefault, changeApp and closeDefault run these
 * steps as one unit. Most wrappers copy Java arrays into JNA Memory, call the native function and
 * read outputs back from IntByReference or PointerByReference; a nonzero code is mapped through
 * toStatus and a caught exception becomes SERVER_ERROR. The handle references, the current names
 * and the certificate caches are instance state shared by all methods, so one instance follows one
 * device, application and container at a time.
 */
package org.welravio.skf.imp.guoshi;

import com.dranorix.skf.constant.AlgorithmID;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.welravio.base.CryptUtilManagement;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.skf.SGDTag;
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
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.cli.struct.Struct_SessionKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuoShiJNASKFInterfaceImp implements SKFInterface {

    /**
     * Catch blocks log here before returning SERVER_ERROR; digest and cMAC also log a nonzero code
     * from closing their temporary handle.
     */
    private static final Logger log = LoggerFactory.getLogger(GuoShiJNASKFInterfaceImp.class);
    /**
     * Shared singleton, used in this class only by exportCertBySkf to Base64-encode the exported
     * certificate bytes.
     */
    static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    /**
     * sm2Sign and sm2Verify both pass this fixed string to digest as clientPid, so signing and
     * verifying hash with the same id.
     */
    public static final String USER_ID = "1234567812345678";

    /**
     * JNA proxy for the native library, set by the String constructor or by loadSKF; the no-arg
     * constructor leaves it null until loadSKF succeeds.
     */
    private GuoShiSKFApiLibrary api;

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Holds the name given to the last successful connectDev; disConnectDev clears it, and
     * readFile's error log prints it.
     */
    private String deviceName;

    public String getAppName() {
        return appName;
    }

    public String getContainerName() {
        return containerName;
    }

    /**
     * Set by a successful openApplication and cleared by closeApplication; deleteApplication
     * compares against it to decide whether to drop p_happ.
     */
    private String appName;
    /**
     * Set on success by openContainer or createContainer and cleared by closeContainer;
     * deleteContainer compares against it to decide whether to drop p_hcont.
     */
    private String containerName;

    public GuoShiJNASKFInterfaceImp() {
    }

    /**
     * Loads the named native library through JNA and binds it to the GuoShiSKFApiLibrary
     * declarations; no device is connected yet, so connectDev comes next.
     */
    public GuoShiJNASKFInterfaceImp(String lib) {
        api = Native.loadLibrary(lib, GuoShiSKFApiLibrary.class);
    }

    /**
     * Only checks whether this object holds a device handle from connectDev; it does not query the
     * device, so the answer changes only when p_hdev is set or cleared.
     */
    @Override
    public boolean checkUkeyExistCache() {
        return p_hdev != null;
    }

    @Override
    public void setUkey() {

    }

    /**
     * Base64 certificate text filled by exportCertificate, one field per certificate kind; both
     * are reset whenever a container is opened or created, and importCertificate leaves them
     * untouched.
     */
    private String signCertCache;
    private String cryptedCertCache;

    /**
     * Replaces api with a newly loaded library and reports success; handles already held in
     * p_hdev, p_happ and p_hcont are left as they are.
     */
    @Override
    public BaseResult loadSKF(String libPath) {
        try {
            api = Native.loadLibrary(libPath, GuoShiSKFApiLibrary.class);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadSKF failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Handle references for the connected device, open application and open container, each null
     * when nothing is open. Being volatile, a reference written by one thread is seen by others.
     * Methods dereference them directly, so calling a method whose handle is missing throws a
     * NullPointerException, which the method's catch reports as SERVER_ERROR.
     */
    public volatile PointerByReference p_hdev = null;
    public volatile PointerByReference p_happ = null;
    public volatile PointerByReference p_hcont = null;

    /**
     * Uses a two-call pattern: the first call passes a null buffer to learn the needed size, and
     * the second fills a buffer of exactly that size. A size of 0 or 1 leaves room for at most a
     * terminator, so an empty list is returned without the second call. For example, names A and B
     * need 5 bytes (A, 0, B, 0, 0) and come back as [A, B] through parseNullTerminatedList.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> enumDev() {
        try {
            IntByReference size = new IntByReference(0);
            int ret = api.SKF_EnumDev(true, null, size);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            if (size.getValue() <= 1) return BaseResult.okData(Collections.emptyList());
            Memory buf = new Memory(size.getValue());
            ret = api.SKF_EnumDev(true, buf, size);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            List<String> names = parseNullTerminatedList(buf, size.getValue());
            return BaseResult.okData(names);
        } catch (Exception e) {
            log.error("enumDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * p_hdev is replaced before the native call so the library can write the handle into it. On a
     * nonzero code or a null handle it is reset to null, so checkUkeyExistCache reports false, and
     * deviceName changes only on success. A zero code with a null handle also counts as failure,
     * with its status taken from toStatus(0).
     */
    @Override
    public BaseResult connectDev(String inputDeviceName) {
        try {
            p_hdev = new PointerByReference();
            int ret = api.SKF_ConnectDev(inputDeviceName, p_hdev);
            if (ret != 0 || p_hdev.getValue() == null) {
                p_hdev = null;
                return BaseResult.error(toStatus(ret));
            }
            deviceName = inputDeviceName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("connectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * With no handle there is nothing to release, and the call reports success. p_hdev and
     * deviceName are cleared even when the native disconnect fails, so a later call never retries
     * the same handle.
     */
    @Override
    public BaseResult disConnectDev() {
        try {
            if (p_hdev == null) return BaseResult.ok();
            int ret = api.SKF_DisConnectDev(p_hdev.getValue());
            p_hdev = null;
            deviceName = null;
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("disConnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Queries the device by name, so it works without a connected handle; the native state code is
     * widened to long and not interpreted.
     */
    @Override
    public BaseResult<Long, IBaseStatus> getDevState(String inputDeviceName) {
        try {
            IntByReference state = new IntByReference(0);
            int ret = api.SKF_GetDevState(inputDeviceName, state);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData((long) state.getValue());
        } catch (Exception e) {
            log.error("getDevState exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Sets the label on the connected device; with p_hdev null the dereference throws and the
     * result is SERVER_ERROR.
     */
    @Override
    public BaseResult setLable(String lableName) {
        try {
            int ret = api.SKF_SetLabel(p_hdev.getValue(), lableName);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("setLable exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The native call fills a Struct_DEVINFO, and its fields are copied one by one into an
     * SKFDeviceInfo bean, so callers never hold the JNA structure.
     */
    @Override
    public BaseResult<SKFDeviceInfo, IBaseStatus> getDevInfo() {
        try {
            Struct_DEVINFO devInfo = new Struct_DEVINFO();
            int ret = api.SKF_GetDevInfo(p_hdev.getValue(), devInfo);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            SKFDeviceInfo info = new SKFDeviceInfo();
            info.Manufacturer = devInfo.Manufacturer;
            info.Issuer = devInfo.Issuer;
            info.Label = devInfo.Label;
            info.SerialNumber = devInfo.SerialNumber;
            info.AlgSymCap = devInfo.AlgSymCap;
            info.AlgAsymCap = devInfo.AlgAsymCap;
            info.AlgHashCap = devInfo.AlgHashCap;
            info.DevAuthAlgId = devInfo.DevAuthAlgId;
            info.TotalSpace = devInfo.TotalSpace;
            info.FreeSpace = devInfo.FreeSpace;
            info.MaxEccBufferSize = devInfo.MaxEccBufferSize;
            info.MaxBufferSize = devInfo.MaxBufferSize;
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getDevInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * A null timeout is sent as -1; other values pass through unchanged. unlockDev releases the
     * lock on the same device handle.
     */
    @Override
    public BaseResult lockDev(Integer timeOut) {
        try {
            int ret = api.SKF_LockDev(p_hdev.getValue(), timeOut == null ? -1 : timeOut.intValue());
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("lockDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult unlockDev() {
        try {
            int ret = api.SKF_UnlockDev(p_hdev.getValue());
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("unlockDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * devNameLen starts at the 256-byte capacity of devNameBuf so the native side knows how much
     * it may write. The name is read as UTF-8 up to the first zero byte, and it goes with the
     * event type into KeyEventInfo. The thread stays in this call until the native function
     * returns; cancelWaitForDevEvent issues the native cancel.
     */
    @Override
    public BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent() {
        try {
            Memory devNameBuf = new Memory(256);
            IntByReference devNameLen = new IntByReference(256);
            IntByReference event = new IntByReference(0);
            int ret = api.SKF_WaitForDevEvent(devNameBuf, devNameLen, event);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            KeyEventInfo info = new KeyEventInfo();
            info.setEventType(event.getValue());
            info.setDeviceName(devNameBuf.getString(0, "UTF-8"));
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("waitForDevEvent exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult cancelWaitForDevEvent() {
        try {
            int ret = api.SKF_CancelWaitForDevEvent();
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("cancelWaitForDevEvent exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult changeDevAuthKey() {
        return null;
    }

    /**
     * Exactly 16 bytes are always sent: the first 16 bytes of devAuth are copied into a fixed
     * buffer, so longer input is cut off. A connected device handle is required.
     */
    @Override
    public BaseResult devAuth(byte[] devAuth) {
        try {
            Memory authData = new Memory(16);
            authData.write(0, devAuth, 0, 16);
            int ret = api.SKF_DevAuth(p_hdev.getValue(), authData, 16);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("devAuth exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Acts on the open application handle, with PinType passed through unchanged. The retry count
     * written by the native call is not returned, so callers see only success or the mapped
     * status.
     */
    @Override
    public BaseResult changePIN(String oldPin, String newPIN, int PinType) {
        try {
            IntByReference retryCount = new IntByReference();
            int ret = api.SKF_ChangePIN(p_happ.getValue(), PinType, oldPin, newPIN, retryCount);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("changePIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult getPINInfo() {
        return null;
    }

    /**
     * A failure still carries data: the PinInfo with the remaining retry count and verify=false is
     * attached to the error result, so callers can show how many attempts remain. For example, if
     * the native side reports 2 after a wrong PIN, the error's data has pulRemainRetryCount=2.
     */
    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyPIN(String userPin, int pinType) {
        try {
            IntByReference retryCount = new IntByReference();
            int ret = api.SKF_VerifyPIN(p_happ.getValue(), pinType, userPin, retryCount);
            PinInfo pinInfo = new PinInfo();
            pinInfo.setPulRemainRetryCount((long) retryCount.getValue());
            pinInfo.setVerify(ret == 0);
            if (ret != 0) {
                BaseResult<PinInfo, IBaseStatus> result = BaseResult.error(toStatus(ret));
                result.setData(pinInfo);
                return result;
            }
            return BaseResult.okData(pinInfo);
        } catch (Exception e) {
            log.error("verifyPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Uses the admin PIN to set a new user PIN in the open application. As in verifyPIN, the retry
     * count is attached to an error result as well; the verify flag is not set here.
     */
    @Override
    public BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPIN) {
        try {
            IntByReference retryCount = new IntByReference();
            int ret = api.SKF_UnblockPIN(p_happ.getValue(), adminPin, newUserPIN, retryCount);
            PinInfo pinInfo = new PinInfo();
            pinInfo.setPulRemainRetryCount((long) retryCount.getValue());
            if (ret != 0) {
                BaseResult<PinInfo, IBaseStatus> result = BaseResult.error(toStatus(ret));
                result.setData(pinInfo);
                return result;
            }
            return BaseResult.okData(pinInfo);
        } catch (Exception e) {
            log.error("unlockPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * On success the new application handle replaces p_happ, so later PIN, file and container
     * calls act on it. The long arguments are cast to int, so values above Integer.MAX_VALUE wrap
     * around.
     */
    @Override
    public BaseResult createApplication(String appName, String superPIN, long PINTryCount, String defaultPin, long dwCreateFileRights) {
        try {
            PointerByReference phApp = new PointerByReference();
            int ret = api.SKF_CreateApplication(p_hdev.getValue(), appName, superPIN, (int) PINTryCount, defaultPin, (int) PINTryCount, (int) dwCreateFileRights, phApp);
            // A zero code with a null handle is still treated as failure, and its status comes
            // from toStatus(0).
            if (ret != 0 || phApp.getValue() == null) return BaseResult.error(toStatus(ret));
            p_happ = phApp;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Uses the same two-call sizing as enumDev, but a failed size query or a zero length is
     * reported as success with an empty list rather than as an error. Only a failure of the second
     * call becomes an error status.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> enumApplication() {
        try {
            IntByReference listLen = new IntByReference(0);
            int ret = api.SKF_EnumApplication(p_hdev.getValue(), null, listLen);
            if (ret != 0 || listLen.getValue() <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }
            Memory listBuf = new Memory(listLen.getValue());
            ret = api.SKF_EnumApplication(p_hdev.getValue(), listBuf, listLen);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(parseNullTerminatedList(listBuf, listLen.getValue()));
        } catch (Exception e) {
            log.error("enumApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteApplication(String appName) {
        try {
            int ret = api.SKF_DeleteApplication(p_hdev.getValue(), appName);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            // p_happ is cleared when the open application is the one deleted.
            if (appName.equals(this.appName)) {
                p_happ = null;
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Requires p_hdev. As in connectDev, p_happ is reset to null on failure and appName is set
     * only on success.
     */
    @Override
    public BaseResult openApplication(String inputAppName) {
        try {
            p_happ = new PointerByReference();
            int ret = api.SKF_OpenApplication(p_hdev.getValue(), inputAppName, p_happ);
            if (ret != 0 || p_happ.getValue() == null) {
                p_happ = null;
                return BaseResult.error(toStatus(ret));
            }
            appName = inputAppName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("openApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Clears p_happ and appName even if the native close fails. p_hcont is not touched here, so
     * closeDefault and changeApp close the container first.
     */
    @Override
    public BaseResult closeApplication() {
        try {
            if (p_happ == null) return BaseResult.ok();
            int ret = api.SKF_CloseApplication(p_happ.getValue());
            p_happ = null;
            appName = null;
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("closeApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Creates a file in the open application; the size and both rights values are cast from long
     * to int before the native call.
     */
    @Override
    public BaseResult createFile(String fileName, long fileSize, long readRights, long writeRights) {
        try {
            int ret = api.SKF_CreateFile(p_happ.getValue(), fileName, (int) fileSize, (int) readRights, (int) writeRights);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("createFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteFile(String fileName) {
        try {
            int ret = api.SKF_DeleteFile(p_happ.getValue(), fileName);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("deleteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Uses the same sizing and empty-list rules as enumApplication, applied to files in the open
     * application.
     */
    @Override
    public BaseResult enumFiles() {
        try {
            IntByReference listLen = new IntByReference(0);
            int ret = api.SKF_EnumFiles(p_happ.getValue(), null, listLen);
            if (ret != 0 || listLen.getValue() <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }

            Memory listBuf = new Memory(listLen.getValue());
            ret = api.SKF_EnumFiles(p_happ.getValue(), listBuf, listLen);
            if (ret != 0) return BaseResult.error(toStatus(ret));

            return BaseResult.okData(parseNullTerminatedList(listBuf, listLen.getValue()));
        } catch (Exception e) {
            log.error("enumFiles exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Copies the native file attribute structure field by field into an SKFFileAttributeInfo bean.
     */
    @Override
    public BaseResult<SKFFileAttributeInfo, IBaseStatus> getFileInfo(String fileName) {
        try {
            Struct_FILEATTRIBUTE fileAttr = new Struct_FILEATTRIBUTE();
            int ret = api.SKF_GetFileInfo(p_happ.getValue(), fileName, fileAttr);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            SKFFileAttributeInfo info = new SKFFileAttributeInfo();
            info.FileName = fileAttr.FileName;
            info.FileSize = fileAttr.FileSize;
            info.ReadRights = fileAttr.ReadRights;
            info.WriteRights = fileAttr.WriteRights;
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getFileInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Reads from file offset 0 into a buffer of outLen bytes. outSize goes in as that capacity and
     * comes back as the number of bytes read, which sets the length of the returned array. For
     * example, asking for 1024 bytes when the native side reports 300 returns a 300-byte array.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String fileName, long outLen) {
        try {
            Memory readBuf = new Memory(outLen);
            IntByReference outSize = new IntByReference((int) outLen);
            int ret = api.SKF_ReadFile(p_happ.getValue(), fileName, 0, (int) outLen, readBuf, outSize);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(readBuf.getByteArray(0, outSize.getValue()));
        } catch (Exception e) {
            log.error("readFile exception:deviceName:{}, filename: {}, len: {}", deviceName, fileName, outLen, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * writeLen must equal content.length; this is checked before any native call, and a mismatch
     * returns SAR_WRITEFILEERR. Data is always written from file offset 0.
     */
    @Override
    public BaseResult writeFile(String fileName, byte[] content, long writeLen) {
        if (content.length != writeLen) {
            return BaseResult.error(SKFStatus.SAR_WRITEFILEERR);
        }
        try {
            Memory writeBuf = new Memory(writeLen);
            writeBuf.write(0, content, 0, (int) writeLen);
            int ret = api.SKF_WriteFile(p_happ.getValue(), fileName, 0, writeBuf, (int) writeLen);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("writeFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * On success the new container becomes p_hcont and containerName, replacing the reference to
     * any container opened before.
     */
    @Override
    public BaseResult createContainer(String inputContainerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        try {
            PointerByReference phCont = new PointerByReference();
            int ret = api.SKF_CreateContainer(p_happ.getValue(), inputContainerName, phCont);
            if (ret != 0 || phCont.getValue() == null) return BaseResult.error(toStatus(ret));
            p_hcont = phCont;
            containerName = inputContainerName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Deletes a container by name inside the open application.
     */
    @Override
    public BaseResult deleteContainer(String containerName) {
        try {
            int ret = api.SKF_DeleteContainer(p_happ.getValue(), containerName);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            // p_hcont is cleared when the open container is the one deleted.
            if (containerName.equals(this.containerName)) {
                p_hcont = null;
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Uses the same sizing and empty-list rules as enumApplication; openDefault and changeApp pass
     * its result to getInitName.
     */
    @Override
    public BaseResult enumContainer() {
        try {
            IntByReference listLen = new IntByReference(0);
            int ret = api.SKF_EnumContainer(p_happ.getValue(), null, listLen);
            if (ret != 0 || listLen.getValue() <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }
            Memory listBuf = new Memory(listLen.getValue());
            ret = api.SKF_EnumContainer(p_happ.getValue(), listBuf, listLen);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(parseNullTerminatedList(listBuf, listLen.getValue()));
        } catch (Exception e) {
            log.error("enumContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The caches are cleared before the call, so they are empty even if opening fails. p_hcont is
     * reset to null on failure, and containerName is set only on success.
     */
    @Override
    public BaseResult openContainer(String containerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        try {
            p_hcont = new PointerByReference();
            int ret = api.SKF_OpenContainer(p_happ.getValue(), containerName, p_hcont);
            if (ret != 0 || p_hcont.getValue() == null) {
                p_hcont = null;
                return BaseResult.error(toStatus(ret));
            }
            this.containerName = containerName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("openContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Clears p_hcont and containerName even if the native close fails; the certificate caches keep
     * their values until the next open or create.
     */
    @Override
    public BaseResult closeContainer() {
        try {
            if (p_hcont == null) return BaseResult.ok();
            int ret = api.SKF_CloseContainer(p_hcont.getValue());
            p_hcont = null;
            containerName = null;
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("closeContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Requires an open container; the native type code is returned as a long and not interpreted.
     */
    @Override
    public BaseResult getContainerType() {
        try {
            IntByReference type = new IntByReference();
            int ret = api.SKF_GetContainerType(p_hcont.getValue(), type);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData((long) type.getValue());
        } catch (Exception e) {
            log.error("getContainerType exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * isSignFlag becomes 1 for the signing certificate and 0 otherwise, and the DER bytes are
     * copied into native memory of exactly their length.
     */
    @Override
    public BaseResult importCertificate(boolean isSignFlag, byte[] certificateEncode) {
        try {
            Memory certBuf = new Memory(certificateEncode.length);
            certBuf.write(0, certificateEncode, 0, certificateEncode.length);
            int ret = api.SKF_ImportCertificate(p_hcont.getValue(), isSignFlag ? 1 : 0, certBuf, certificateEncode.length);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("importCertificate exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Caches the signing and encryption certificates separately as Base64. A failed export is not
     * cached. openContainer and createContainer clear the caches, so another container's
     * certificates are exported anew.
     */
    @Override
    public BaseResult<String, IBaseStatus> exportCertificate(boolean isSignCertFlag) {
        // 如果已有缓存
        if (isSignCertFlag && signCertCache != null) {
            return BaseResult.okData(signCertCache);
        }
        if (!isSignCertFlag && cryptedCertCache != null) {
            return BaseResult.okData(cryptedCertCache);
        }
        BaseResult<String, IBaseStatus> result = exportCertBySkf(isSignCertFlag);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        String certStr = result.getData();
        if (isSignCertFlag) {
            signCertCache = certStr;
        } else {
            cryptedCertCache = certStr;
        }
        return result;
    }

    /**
     * Uses a fixed 4096-byte buffer. certLen goes in as that capacity and comes back as the
     * certificate's length.
     */
    private BaseResult<String, IBaseStatus> exportCertBySkf(boolean isSignCertFlag) {
        try {
            IntByReference certLen = new IntByReference(4096);
            Memory certBuf = new Memory(4096);
            int intSignCert = isSignCertFlag ? 1 : 0;
            int ret = api.SKF_ExportCertificate(p_hcont.getValue(), intSignCert, certBuf, certLen);
            if (ret != 0) {
                return BaseResult.error(toStatus(ret));
            }
            // Only certLen bytes are taken, so the Base64 text covers the certificate alone, not
            // the rest of the 4096-byte buffer.
            byte[] certBytes = certBuf.getByteArray(0, certLen.getValue());
            String certBase64 = cryptUtilManagement.toBase64String(certBytes);
            return BaseResult.okData(certBase64);
        } catch (Exception e) {
            log.error("exportCertBySkf exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Fills a buffer of exactly len bytes from the device's generator and returns all len bytes.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> getRandom(int len) {
        try {
            Memory buf = new Memory(len);
            int ret = api.SKF_GenRandom(p_hdev.getValue(), buf, len);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(buf.getByteArray(0, len));
        } catch (Exception e) {
            log.error("getRandom exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Generates the key pair in the open container; the native side writes the public key into the
     * structure, and that same structure is returned.
     */
    @Override
    public BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int ulALGID) {
        try {
            Struct_ECCPUBLICKEYBLOB pubKey = new Struct_ECCPUBLICKEYBLOB.ByReference();
            int ret = api.SKF_GenECCKeyPair(p_hcont.getValue(), ulALGID, pubKey);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(pubKey);
        } catch (Exception e) {
            log.error("genECCKeyPair exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Passes the enveloped key blob to the open container unchanged.
     */
    @Override
    public BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedkeyblob) {
        try {
            int ret = api.SKF_ImportECCKeyPair(p_hcont.getValue(), envelopedkeyblob);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("importECCKeyPair exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Signs the given bytes as an already computed digest, using the open container's key.
     * SKFConversionUtils.getSignData converts the signature structure into the returned bytes, and
     * sm2Sign supplies the digest.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> eCCSignData(long alg_hash, byte[] digestData) {
        try {
            Memory dataBuf = new Memory(digestData.length);
            dataBuf.write(0, digestData, 0, digestData.length);
            Struct_ECCSIGNATUREBLOB_V2 signature = new Struct_ECCSIGNATUREBLOB_V2();
            int ret = api.SKF_ECCSignData(p_hcont.getValue(), dataBuf, digestData.length, signature);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            byte[] sign = SKFConversionUtils.getSignData(signature);
            return BaseResult.okData(sign);
        } catch (Exception e) {
            log.error("eCCSignData exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Uses the device handle rather than a container because the public key is supplied by the
     * caller. The key and the signature bytes are first converted into native structures; only a
     * native return of 0 counts as valid.
     */
    @Override
    public BaseResult eCCVerify(ECPublicKey pPubKey, long alg_hash, byte[] digestData, byte[] signData) {
        try {
            Struct_ECCPUBLICKEYBLOB pubBlob = SKFConversionUtils.getPublicBlob(pPubKey);
            Memory dataBuf = new Memory(digestData.length);
            dataBuf.write(0, digestData, 0, digestData.length);
            Struct_ECCSIGNATUREBLOB_V2 sigBlob = SKFConversionUtils.parseSignData(signData);
            int ret = api.SKF_ECCVerify(p_hdev.getValue(), pubBlob, dataBuf, digestData.length, sigBlob);
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("eCCVerify exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Creates a session key in the open container and returns it wrapped under pPubKey. The
     * Struct_SessionKey keeps both the cipher blob and the new key handle, which encrypt, decrypt,
     * cMAC and closeHandle later read.
     */
    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> eCCExportSessionKey(ECPublicKey pPubKey, long algId) {
        try {
            Struct_ECCPUBLICKEYBLOB pubBlob = SKFConversionUtils.getPublicBlob(pPubKey);
            Struct_ECCCIPHERBLOB cipherBlob = new Struct_ECCCIPHERBLOB();
            PointerByReference phSessionKey = new PointerByReference();
            int ret = api.SKF_ECCExportSessionKey(p_hcont.getValue(), (int) algId, pubBlob, cipherBlob, phSessionKey);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            Struct_SessionKey sessionKey = new Struct_SessionKey(cipherBlob, phSessionKey);
            return BaseResult.okData(sessionKey);
        } catch (Exception e) {
            log.error("eCCExportSessionKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Encrypts on the device with an external public key, sizing the cipher blob from the
     * plaintext length. Its fields are copied into an SKFEccCipherBlob so SKFConversionUtils can
     * serialise it into the returned bytes.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey publicKey, byte[] indata) {
        try {
            Struct_ECCPUBLICKEYBLOB pubBlob = SKFConversionUtils.getPublicBlob(publicKey);
            Memory plainBuf = new Memory(indata.length);
            plainBuf.write(0, indata, 0, indata.length);
            Struct_ECCCIPHERBLOB cipherBlob = new Struct_ECCCIPHERBLOB(indata.length);
            int ret = api.SKF_ExtECCEncrypt(p_hdev.getValue(), pubBlob, plainBuf, indata.length, cipherBlob);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            SKFEccCipherBlob skfEccCipherBlob = new SKFEccCipherBlob();
            skfEccCipherBlob.XCoordinate = cipherBlob.XCoordinate;
            skfEccCipherBlob.YCoordinate = cipherBlob.YCoordinate;
            skfEccCipherBlob.HASH = cipherBlob.HASH;
            skfEccCipherBlob.ChiperLen = cipherBlob.ChiperLen;
            skfEccCipherBlob.Cipher = cipherBlob.Cipher;
            byte[] warpedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(skfEccCipherBlob);
            return BaseResult.okData(warpedKey);
        } catch (Exception e) {
            log.error("extECCEncrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Accepts only EC keys; any other PublicKey, including null, returns PARAM_ERROR without a
     * native call.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey pPubKey, byte[] indata) {
        if (pPubKey instanceof ECPublicKey) {
            return extECCEncrypt((ECPublicKey) pPubKey, indata);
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

    /**
     * First step on the initiating side of key agreement: the native call fills tempPubKey and an
     * agreement handle. Both go into Struct_AgreementData together with the id bytes. The handle
     * must later be passed to generateKeyWithECC along with the responder's keys and id.
     */
    @Override
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(long ulALGID, String sponsorIdStr) {
        try {
            Struct_ECCPUBLICKEYBLOB tempPubKey = new Struct_ECCPUBLICKEYBLOB();
            byte[] idBytes = sponsorIdStr.getBytes(StandardCharsets.UTF_8);
            Memory idBuf = new Memory(idBytes.length);
            idBuf.write(0, idBytes, 0, idBytes.length);
            PointerByReference phAgreement = new PointerByReference();
            int ret = api.SKF_GenerateAgreementDataWithECC(p_hcont.getValue(), (int) ulALGID, tempPubKey, idBuf, idBytes.length, phAgreement);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            Struct_AgreementData data = new Struct_AgreementData();
            data.setPhAgreementHandle(phAgreement);
            data.setTempECCPubKeyBlob(tempPubKey);
            data.setPbID(new Struct_DATABLOB(idBytes));
            return BaseResult.okData(data);
        } catch (Exception e) {
            log.error("generateAgreementDataWithECC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Handles the responding side in one call: from the initiator's public key, temporary key and
     * id, it produces this side's temporary key and the agreed key handle.
     */
    @Override
    public BaseResult generateAgreementDataAndKeyWithECC(long ulAlgID, Struct_ECCPUBLICKEYBLOB pEccPubKeyBlob, Struct_ECCPUBLICKEYBLOB sponsorTempP, String sponsorIdStr, String responseIdStr) {
        try {
            Struct_ECCPUBLICKEYBLOB myTempPubKey = new Struct_ECCPUBLICKEYBLOB();
            byte[] myIdBytes = responseIdStr.getBytes(StandardCharsets.UTF_8);
            Memory myIdBuf = new Memory(myIdBytes.length);
            myIdBuf.write(0, myIdBytes, 0, myIdBytes.length);
            byte[] sponsorIdBytes = sponsorIdStr.getBytes(StandardCharsets.UTF_8);
            Memory sponsorIdBuf = new Memory(sponsorIdBytes.length);
            sponsorIdBuf.write(0, sponsorIdBytes, 0, sponsorIdBytes.length);
            PointerByReference phKeyHandle = new PointerByReference();
            int ret = api.SKF_GenerateAgreementDataAndKeyWithECC(p_hcont.getValue(), (int) ulAlgID, pEccPubKeyBlob, sponsorTempP, myTempPubKey, myIdBuf, myIdBytes.length, sponsorIdBuf, sponsorIdBytes.length, phKeyHandle);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            // As in SKFCryptHandler: the agreed session key's handle in the handle slot, with this
            // side's temporary public key and id.
            Struct_AgreementData data = new Struct_AgreementData();
            data.setPhAgreementHandle(phKeyHandle);
            data.setTempECCPubKeyBlob(myTempPubKey);
            data.setPbID(new Struct_DATABLOB(myIdBytes));
            return BaseResult.okData(data);
        } catch (Exception e) {
            log.error("generateAgreementDataAndKeyWithECC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Completes the initiator's side: the handle from generateAgreementDataWithECC, together with
     * the responder's public key, temporary key and id, yields a session key handle, which is
     * returned as a new PointerByReference.
     */
    @Override
    public BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String responseIdStr) {
        try {
            byte[] idBytes = responseIdStr.getBytes(StandardCharsets.UTF_8);
            Memory idBuf = new Memory(idBytes.length);
            idBuf.write(0, idBytes, 0, idBytes.length);
            PointerByReference phKeyHandle = new PointerByReference();
            int ret = api.SKF_GenerateKeyWithECC(phAgreementHandle.getValue(), responsePublicBlob, rspTempECCPubKeyBlob, idBuf, idBytes.length, phKeyHandle);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(phKeyHandle);
        } catch (Exception e) {
            log.error("generateKeyWithECC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * exportPubKeyBlob returns null on any failure, which is reported here as PARAM_ERROR whatever
     * the native code was; a valid blob is converted into a Java ECPublicKey.
     */
    @Override
    public BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean isSignFlag) {
        try {
            Struct_ECCPUBLICKEYBLOB blob = exportPubKeyBlob(isSignFlag);
            if (blob == null) return BaseResult.error(BaseStatusImp.PARAM_ERROR);
            ECPublicKey ecPubKey = SKFConversionUtils.getPublicKey(blob);
            return BaseResult.okData(ecPubKey);
        } catch (Exception e) {
            log.error("exportPublicKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The wrapped bytes are parsed into an ECC cipher blob and laid out again in native memory: X
     * at offset 0 and Y at 64 (64 bytes each), HASH at 128 (32 bytes), ChiperLen as a 4-byte int
     * at 160, and Cipher from 164. The buffer is pbWrapedData.length bytes long, so a write past
     * its end throws and the result is SERVER_ERROR. For example, a 180-byte input has room for 16
     * cipher bytes.
     */
    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey(boolean isECC, long ulAlgID, byte[] pbWrapedData) {
        try {
            Struct_ECCCIPHERBLOB eccCipherBlob = SKFConversionUtils.getEccCipherBlob(pbWrapedData);
            Memory blobBuf = new Memory(pbWrapedData.length);
            int offset = 0;
            blobBuf.write(offset, eccCipherBlob.XCoordinate, 0, 64);
            offset += 64;
            blobBuf.write(offset, eccCipherBlob.YCoordinate, 0, 64);
            offset += 64;
            blobBuf.write(offset, eccCipherBlob.HASH, 0, 32);
            offset += 32;
            // setInt writes the length in the platform's native byte order.
            blobBuf.setInt(offset, eccCipherBlob.ChiperLen);
            offset += 4;
            blobBuf.write(offset, eccCipherBlob.Cipher, 0, eccCipherBlob.Cipher.length);
            PointerByReference phKey = new PointerByReference();
            int ret = api.SKF_ImportSessionKey(p_hcont.getValue(), (int) ulAlgID, blobBuf, pbWrapedData.length, phKey);
            if (ret != 0 || phKey.getValue() == null) return BaseResult.error(toStatus(ret));
            // The returned key holds only the handle; no cipher blob is kept, unlike in
            // eCCExportSessionKey.
            Struct_SessionKey sessionKey = new Struct_SessionKey(null, phKey);
            return BaseResult.okData(sessionKey);
        } catch (Exception e) {
            log.error("importSessionKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Imports the raw key bytes through the device handle rather than a container; the resulting
     * handle is wrapped in a Struct_SessionKey with no cipher blob.
     */
    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> setSymmKey(byte[] key, int algId) {
        try {
            Memory keyBuf = new Memory(key.length);
            keyBuf.write(0, key, 0, key.length);
            PointerByReference phKey = new PointerByReference();
            int ret = api.SKF_SetSymmKey(p_hdev.getValue(), keyBuf, algId, phKey);
            if (ret != 0 || phKey.getValue() == null) return BaseResult.error(toStatus(ret));
            Struct_SessionKey sessionKey = new Struct_SessionKey(null, phKey);
            return BaseResult.okData(sessionKey);
        } catch (Exception e) {
            log.error("setSymmKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * The session key must be a Struct_SessionKey; any other type makes the cast throw, and the
     * result is SERVER_ERROR. EncryptInit sets the IV and padding, and a single Encrypt call then
     * processes all the data.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFSessionKeyInfo skfSessionKeyInfo, byte[] contentBytes, SKFBlockCipherParam skfBlockCipherParam) {
        try {
            Struct_SessionKey sk = (Struct_SessionKey) skfSessionKeyInfo;
            Pointer hKey = sk.getPointerByReference().getValue();
            // ByValue makes JNA pass the structure's contents rather than a pointer to it.
            Struct_BLOCKCIPHERPARAM.ByValue param = new Struct_BLOCKCIPHERPARAM.ByValue();
            param.IV = skfBlockCipherParam.IV;
            param.IVLen = skfBlockCipherParam.IVLen;
            param.PaddingType = skfBlockCipherParam.PaddingType;
            int ret = api.SKF_EncryptInit(hKey, param);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            Memory plainBuf = new Memory(contentBytes.length);
            plainBuf.write(0, contentBytes, 0, contentBytes.length);
            // The output buffer has 16 bytes more than the input, and cipherLen comes back as the
            // actual length. For example, 30 plaintext bytes get a 46-byte buffer, and if the
            // native side pads to 16-byte blocks, 32 bytes are returned.
            int outBufSize = contentBytes.length + 16;
            Memory cipherBuf = new Memory(outBufSize);
            IntByReference cipherLen = new IntByReference(outBufSize);
            ret = api.SKF_Encrypt(hKey, plainBuf, contentBytes.length, cipherBuf, cipherLen);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(cipherBuf.getByteArray(0, cipherLen.getValue()));
        } catch (Exception e) {
            log.error("encrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Mirrors encrypt using DecryptInit and Decrypt. The output buffer is the input length plus
     * 16, and plainLen returns the real length, so removed padding makes the result shorter than
     * the input.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFSessionKeyInfo skfSessionKeyInfo, byte[] contentBytes, SKFBlockCipherParam skfBlockCipherParam) {
        try {
            Struct_SessionKey sk = (Struct_SessionKey) skfSessionKeyInfo;
            Pointer hKey = sk.getPointerByReference().getValue();
            Struct_BLOCKCIPHERPARAM.ByValue param = new Struct_BLOCKCIPHERPARAM.ByValue();
            param.IV = skfBlockCipherParam.IV;
            param.IVLen = skfBlockCipherParam.IVLen;
            param.PaddingType = skfBlockCipherParam.PaddingType;
            int ret = api.SKF_DecryptInit(hKey, param);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            Memory cipherBuf = new Memory(contentBytes.length);
            cipherBuf.write(0, contentBytes, 0, contentBytes.length);
            int outBufSize = contentBytes.length + 16;
            Memory plainBuf = new Memory(outBufSize);
            IntByReference plainLen = new IntByReference(outBufSize);
            ret = api.SKF_Decrypt(hKey, cipherBuf, contentBytes.length, plainBuf, plainLen);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(plainBuf.getByteArray(0, plainLen.getValue()));
        } catch (Exception e) {
            log.error("decrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * pubkey and clientPid are optional; when both are null, DigestInit gets a null blob, a null
     * id and length 0. The hash buffer length comes from SGDTag.getHashLen, with 32 used when that
     * gives 0 or less, and hashLenRef returns the length actually written.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> digest(String clientPid, long alg_hash, byte[] bytes, ECPublicKey pubkey) {
        Pointer hHash = null;
        try {
            Struct_ECCPUBLICKEYBLOB pubBlob = null;
            Pointer idBuf = null;
            int idLen = 0;
            if (pubkey != null) {
                pubBlob = SKFConversionUtils.getPublicBlob(pubkey);
            }
            if (clientPid != null) {
                byte[] idBytes = clientPid.getBytes(StandardCharsets.UTF_8);
                idBuf = new Memory(idBytes.length);
                ((Memory) idBuf).write(0, idBytes, 0, idBytes.length);
                idLen = idBytes.length;
            }
            PointerByReference phHash = new PointerByReference();
            int ret = api.SKF_DigestInit(p_hdev.getValue(), (int) alg_hash, pubBlob, idBuf, idLen, phHash);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            hHash = phHash.getValue();
            Memory dataBuf = new Memory(bytes.length);
            dataBuf.write(0, bytes, 0, bytes.length);
            int hashLen = SGDTag.getHashLen(alg_hash);
            if (hashLen <= 0) hashLen = 32;
            Memory hashBuf = new Memory(hashLen);
            IntByReference hashLenRef = new IntByReference(hashLen);
            ret = api.SKF_Digest(hHash, dataBuf, bytes.length, hashBuf, hashLenRef);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(hashBuf.getByteArray(0, hashLenRef.getValue()));
        } catch (Exception e) {
            log.error("digest exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            int ret = api.SKF_CloseHandle(hHash);
            if (ret != 0) {
                log.error("digest exception: {}", toStatus(ret));
            }
        }
    }

    /**
     * Opens a MAC handle from the session key with the given IV and padding, feeds the whole
     * buffer in one Mac call into a 32-byte output, and trims the output to macLen. As in digest,
     * the handle is closed in finally on every path.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> cMAC(SKFSessionKeyInfo sessionK, byte[] buff, SKFBlockCipherParam skfBlockCipherParam) {
        Pointer hMac = null;
        try {
            Struct_SessionKey sk = (Struct_SessionKey) sessionK;
            Pointer hKey = sk.getPointerByReference().getValue();
            // This init call receives the plain structure, which JNA passes as a pointer, whereas
            // encrypt and decrypt pass a ByValue copy.
            Struct_BLOCKCIPHERPARAM macParam = new Struct_BLOCKCIPHERPARAM();
            macParam.IV = skfBlockCipherParam.IV;
            macParam.IVLen = skfBlockCipherParam.IVLen;
            macParam.PaddingType = skfBlockCipherParam.PaddingType;
            PointerByReference phMac = new PointerByReference();
            int ret = api.SKF_MacInit(hKey, macParam, phMac);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            hMac = phMac.getValue();
            Memory dataBuf = new Memory(buff.length);
            dataBuf.write(0, buff, 0, buff.length);
            Memory macBuf = new Memory(32);
            IntByReference macLen = new IntByReference(32);
            ret = api.SKF_Mac(hMac, dataBuf, buff.length, macBuf, macLen);
            if (ret != 0) return BaseResult.error(toStatus(ret));
            return BaseResult.okData(macBuf.getByteArray(0, macLen.getValue()));
        } catch (Exception e) {
            log.error("cMAC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            int ret = api.SKF_CloseHandle(hMac);
            if (ret != 0) {
                log.error("cMAC exception: {}", toStatus(ret));
            }
        }
    }

    /**
     * On success the handle inside the session key's PointerByReference is set to Pointer.NULL, so
     * every holder of that same reference sees it as closed; on failure the handle is kept.
     */
    @Override
    public BaseResult closeHandle(SKFSessionKeyInfo sessionKeyInfo) {
        try {
            Struct_SessionKey sk = (Struct_SessionKey) sessionKeyInfo;
            PointerByReference pbr = sk.getPointerByReference();
            Pointer pointer = pbr.getValue();
            int ret = api.SKF_CloseHandle(pointer);
            if (ret == 0) {
                pbr.setValue(Pointer.NULL);
            }
            return ret == 0 ? BaseResult.ok() : BaseResult.error(toStatus(ret));
        } catch (Exception e) {
            log.error("closeHandle exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    /**
     * Connects, then opens the application; a failing step's result is returned as it is, and
     * earlier steps stay open. A container is opened only for the application named
     * JITAPPLICATION_SM2: getInitName picks inputContainerName from enumContainer's list, or the
     * first container when inputContainerName is null. It fails with SAR_CONTAINER_NOT_FOUND if
     * the list is empty or lacks the name.
     */
    @Override
    public BaseResult openDefault(String inputDeviceName, String inputAppName, String inputContainerName) {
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
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }
        return openContainer(initName.getData());
    }

    /**
     * Closes the current container, clears the application's secure state and closes it, then
     * opens inputAppName; the results of the closing calls are ignored. For JITAPPLICATION_SM2,
     * getInitName receives a null name, so the first listed container is opened.
     */
    @Override
    public BaseResult changeApp(String inputAppName) {
        if (p_hcont != null) {
            closeContainer();
        }
        if (p_happ != null) {
            api.SKF_ClearSecureState(p_happ.getValue());
            closeApplication();
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, null);
        if (!initName.getResult()) {
            return initName;
        }
        return openContainer(initName.getData());
    }

    /**
     * Tears down in the reverse order of opening: container first, then the application after
     * clearing its secure state, then the device. Results of the individual steps are ignored, and
     * success is always returned.
     */
    @Override
    public BaseResult closeDefault() {
        if (p_hcont != null) {
            closeContainer();
        }
        if (p_happ != null) {
            api.SKF_ClearSecureState(p_happ.getValue());
            closeApplication();
        }
        if (p_hdev != null) {
            disConnectDev();
        }
        return BaseResult.ok();
    }

    /**
     * Hashes with SM3 over the message, USER_ID and pubkey, then signs that digest with the open
     * container's key. A failed digest becomes an error result carrying the digest's status.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> sm2Sign(byte[] bytes, ECPublicKey pubkey) {
        long alg_hash = AlgorithmID.SGD_SM3;
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, bytes, pubkey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        return eCCSignData(alg_hash, digestData);
    }

    /**
     * Hashes the same way as sm2Sign but with the caller's alg_hash. Success yields okData(TRUE);
     * a failed verification returns eCCVerify's error result rather than FALSE.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] bytes, byte[] sign, ECPublicKey pPubKey, long alg_hash) {
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, bytes, pPubKey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        BaseResult baseResult = eCCVerify(pPubKey, alg_hash, digestData, sign);
        if (baseResult.getResult()) {
            return BaseResult.okData(Boolean.TRUE);
        }
        return baseResult;
    }

    /**
     * Resolves a name against an enumeration result. An enumeration error passes through, a null
     * or empty list gives errStatus, a null inputName picks the first entry, and otherwise the
     * name must match an entry exactly. For example, with list [c1, c2], null gives c1, c2 gives
     * c2, and c3 gives errStatus.
     */
    private BaseResult<String, IBaseStatus> getInitName(BaseResult enumsResult, SKFStatus errStatus, String inputName) {
        if (!enumsResult.getResult()) {
            return BaseResult.error(enumsResult.getStatus());
        }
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

    /**
     * Uses the same two-call sizing as enumDev, then copies the raw blob bytes into the
     * structure's native memory, capped at the structure's size so a longer blob cannot overrun
     * it. Returns null on any failure and logs only exceptions.
     */
    private Struct_ECCPUBLICKEYBLOB exportPubKeyBlob(boolean isSignFlag) {
        try {
            IntByReference blobLen = new IntByReference(0);
            int ret = api.SKF_ExportPublicKey(p_hcont.getValue(), isSignFlag, null, blobLen);
            if (ret != 0 || blobLen.getValue() <= 0) return null;
            Memory buf = new Memory(blobLen.getValue());
            ret = api.SKF_ExportPublicKey(p_hcont.getValue(), isSignFlag, buf, blobLen);
            if (ret != 0) return null;
            Struct_ECCPUBLICKEYBLOB pubKey = new Struct_ECCPUBLICKEYBLOB();
            byte[] blobBytes = buf.getByteArray(0, blobLen.getValue());
            pubKey.getPointer().write(0, blobBytes, 0, Math.min(blobBytes.length, pubKey.size()));
            // read() loads the Java fields from the native memory just written; without it the
            // returned structure would keep its freshly constructed field values.
            pubKey.read();
            return pubKey;
        } catch (Exception e) {
            log.error("exportPubKeyBlob exception", e);
            return null;
        }
    }

    /**
     * Formats the code as uppercase hex padded to at least seven digits and looks that text up in
     * SKFStatus. For example, 255 becomes 00000FF, while a code that needs eight hex digits,
     * including any negative int, keeps all eight.
     */
    private IBaseStatus toStatus(int ret) {
        String hex = String.format("%07X", ret);
        return SKFStatus.getErrorInfo(hex);
    }

    /**
     * Splits the buffer at zero bytes, skips empty pieces and stops at the first pair of zeros.
     * For example, the bytes a, b, 0, c, d, 0, 0 give [ab, cd]; bytes after the last zero that
     * have no terminator are not returned.
     */
    private List<String> parseNullTerminatedList(Pointer buf, int totalLen) {
        List<String> names = new ArrayList<>();
        byte[] data = buf.getByteArray(0, totalLen);
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                if (i > start) {
                    names.add(new String(data, start, i - start, StandardCharsets.UTF_8));
                }
                start = i + 1;
                // A zero followed by another zero ends the list, so any bytes after that pair are
                // never parsed.
                if (i + 1 < data.length && data[i + 1] == 0) break;
            }
        }
        return names;
    }
}
