/*
 * Implements SKFInterface by calling a native smart-key library through a JNA proxy, one SKF_
 * function per call via GuoShiProxyHandler.invokeSKF, and wrapping each outcome in a BaseResult.
 * The instance holds three nested handles in p_hdev, p_happ and p_hcont: device calls dereference
 * the device handle, PIN, file and container calls the application handle, and key, certificate
 * and signing calls the container handle, so connectDev, openApplication and openContainer must
 * run in that order, as openDefault does, and closeDefault undoes them in reverse. Variable-length
 * outputs are read with a size query followed by a second call with a buffer, and name lists come
 * back as zero-separated bytes split by parseNullTerminatedList. A native failure returns the
 * library's status, while a Java exception in most methods is logged and reported as SERVER_ERROR.
 * Exported certificates are cached per container until another container is opened or created.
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
import org.welravio.base.loader.GuoShiProxyHandler;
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

/**
 * One instance tracks at most one device, one application and one container at a time; opening
 * another replaces the stored handle holder without closing the one it held.
 */
public class GuoShiJNASKFImpProxy implements SKFInterface {
    private static final Logger log = LoggerFactory.getLogger(GuoShiJNASKFImpProxy.class);
    /**
     * Used here only by exportCertBySkf, to turn the exported certificate bytes into Base64 text.
     */
    static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    /**
     * Fixed user id that sm2Sign and sm2Verify both hand to digest, so signing and verifying hash
     * with the same id; digest sends it as UTF-8 bytes.
     */
    public static final String USER_ID="1234567812345678";
    /**
     * JNA proxy for the native library. The path constructor and loadSKF set it; after the
     * no-argument constructor it stays null until loadSKF succeeds, and every native call goes
     * through it.
     */
    private GuoShiSKFApiLibrary api;
    private String deviceName;
    private String appName;
    private String containerName;
    /**
     * Base64 text of the signing certificate last exported from the open container; null means it
     * has not been exported since the last container switch.
     */
    private String signCertCache;
    /**
     * Base64 text of the certificate exported with isSignCert false; null means it must be fetched
     * from the device again.
     */
    private String cryptedCertCache;

    /**
     * Holder filled by SKF_ConnectDev. Device-level methods call getValue() on it, so using them
     * while it is null raises NullPointerException, which their catch blocks report as
     * SERVER_ERROR; checkUkeyExistCache reads only whether it is set.
     */
    public volatile PointerByReference p_hdev=null;
    /**
     * Application handle holder, set by openApplication or createApplication and dropped by
     * closeApplication, by a failed openApplication, or by deleting the application recorded in
     * appName.
     */
    public volatile PointerByReference p_happ=null;
    /**
     * Container handle holder, set by openContainer or createContainer and dropped by
     * closeContainer, a failed openContainer, or deleting the container named in containerName.
     */
    public volatile PointerByReference p_hcont=null;

    public String getDeviceName() {
        return deviceName;
    }

    public String getAppName() {
        return appName;
    }

    public String getContainerName() {
        return containerName;
    }

    public GuoShiJNASKFImpProxy(){
    }

    /**
     * Loads the library at path and binds it to GuoShiSKFApiLibrary, as loadSKF does, but with no
     * try block, so any failure goes straight to the caller.
     */
    public GuoShiJNASKFImpProxy(String path){
        api = Native.loadLibrary(path, GuoShiSKFApiLibrary.class);
    }

    @Override
    public boolean checkUkeyExistCache() {
        // Answers from the stored holder only and does not ask the device, so a key removed after
        // connectDev still reads as present until disConnectDev clears the holder.
        return p_hdev != null;
    }

    @Override
    public void setUkey() {

    }

    @Override
    public BaseResult loadSKF(String path) {
        // Only api is replaced; any handles already stored in p_hdev, p_happ and p_hcont are kept
        // as they are.
        try {
            api = Native.loadLibrary(path, GuoShiSKFApiLibrary.class);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadSKF failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumDev() {
        // Two-call pattern: the first call passes a null buffer so the library writes only the
        // needed length into size, then a buffer of exactly that length is filled by the second
        // call.
        try {
            IntByReference size = new IntByReference(0);
            Object[] args = new Object[]{true, null, size};
            Class<?>[] classes = new Class<?>[]{boolean.class, Pointer.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfEnumDev = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumDev", args, classes);
            if (!skfEnumDev.getResult()) {
                return BaseResult.error(skfEnumDev.getStatus());
            }
            int bufLen = size.getValue();
            // A length of 0 or 1 can hold at most a closing zero byte and no name, so an empty
            // list is returned without the second call.
            if (bufLen <= 1) {
                return BaseResult.okData(Collections.emptyList());
            }
            Memory buf = new Memory(bufLen);
            // size is reused, so it goes in as the buffer capacity and comes back as the number of
            // bytes the library wrote.
            Object[] args2 = new Object[]{true, buf, size};
            skfEnumDev = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumDev", args2, classes);
            if (!skfEnumDev.getResult()) {
                return BaseResult.error(skfEnumDev.getStatus());
            }
            // The second call may report less than the first, so parsing uses this filled length
            // rather than bufLen.
            int filledLen = size.getValue();
            if (filledLen <= 1) {
                return BaseResult.okData(Collections.emptyList());
            }
            List<String> names = parseNullTerminatedList(buf, filledLen);
            return BaseResult.okData(names);
        } catch (Exception e) {
            log.error("enumDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult connectDev(String deviceName) {
        try {
            // A fresh holder is created for each connect and receives the device handle from the
            // library; deviceName is recorded only after the call reports success.
            p_hdev = new PointerByReference();
            Object[] args = new Object[]{deviceName, p_hdev};
            Class<?>[] classes = new Class<?>[]{String.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ConnectDev", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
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
            // With no device holder there is nothing to disconnect, so this is reported as success
            // without calling the library.
            if (this.p_hdev == null) {
                return BaseResult.ok();
            }
            Object[] args = new Object[]{p_hdev.getValue()};
            Class<?>[] classes = new Class<?>[]{Pointer.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_DisConnectDev", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // Cleared only after the library reports success, so a failed disconnect keeps the
            // handle and deviceName for another attempt.
            this.p_hdev = null;
            this.deviceName = null;
            return skfResult;
        } catch (Exception e) {
            log.error("disConnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Long, IBaseStatus> getDevState(String deviceName) {
        try {
            IntByReference state = new IntByReference(0);
            Object[] args = new Object[]{deviceName, state};
            Class<?>[] classes = new Class<?>[]{String.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GetDevState", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData((long) state.getValue());
        } catch (Exception e) {
            log.error("getDevState exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult setLable(String labelName) {
        try {
            // Needs a connected device; the label text is handed to the library as a Java String
            // through JNA.
            Object[] args = new Object[]{p_hdev.getValue(), labelName};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_SetLabel", args, classes);
            if (skfResult.getResult()) {
                return skfResult;
            } else {
                return BaseResult.error(skfResult.getStatus());
            }
        } catch (Exception e) {
            log.error("setLable exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFDeviceInfo, IBaseStatus> getDevInfo() {
        try {
            // The library fills this structure in place; its fields are then copied one by one
            // into a plain SKFDeviceInfo bean, which is what the caller receives.
            Struct_DEVINFO devInfo = new Struct_DEVINFO();
            Object[] args = new Object[]{p_hdev.getValue(), devInfo};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Struct_DEVINFO.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GetDevInfo", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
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

    @Override
    public BaseResult lockDev(Integer timeOut) {
        try {
            // A null timeOut is sent as -1; any other value is unboxed and sent unchanged.
            Object[] args = new Object[]{p_hdev.getValue(), timeOut == null ? -1 : timeOut};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_LockDev", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("lockDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult unlockDev() {
        try {
            Object[] args = new Object[]{p_hdev.getValue()};
            Class<?>[] classes = new Class<?>[]{Pointer.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_UnlockDev", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("unlockDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent() {
        try {
            // Fixed 256-byte buffer for the device name, with devNameLen starting at the same
            // capacity.
            Memory devNameBuf = new Memory(256);
            IntByReference devNameLen = new IntByReference(256);
            IntByReference event = new IntByReference(0);
            Object[] args = new Object[]{devNameBuf, devNameLen, event};
            Class<?>[] classes = new Class<?>[]{Pointer.class, IntByReference.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_WaitForDevEvent", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            KeyEventInfo info = new KeyEventInfo();
            info.setEventType(event.getValue());
            // getString reads from the start of the buffer up to the first zero byte as UTF-8, so
            // the length the library returns in devNameLen is not consulted.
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
            // Takes no handle at all, so it can be called with no device connected.
            Object[] args = new Object[]{};
            Class<?>[] classes = new Class<?>[]{};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CancelWaitForDevEvent", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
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
            // Exactly 16 bytes are sent: the first 16 bytes of data, copied into a 16-byte native
            // buffer, with 16 passed as the length.
            Memory authData = new Memory(16);
            authData.write(0, data, 0, 16);
            Object[] args = new Object[]{p_hdev.getValue(), authData, 16};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_DevAuth", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("devAuth exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult changePIN(String oldPin, String newPIN, int PinType) {
        try {
            // Acts on the open application; the remaining-retry count the library writes here is
            // not returned, so callers see only success or the native status.
            IntByReference retryCount = new IntByReference();
            Object[] args = new Object[]{p_happ.getValue(), PinType, oldPin, newPIN, retryCount};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, String.class, String.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ChangePIN", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("changePIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult getPINInfo() {
        return null;
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyPIN(String pin, int pinType) {
        // The library writes the remaining number of tries here whether or not the PIN matches.
        try {
            IntByReference retryCount = new IntByReference();
            Object[] args = new Object[]{p_happ.getValue(), pinType, pin, retryCount};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, String.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_VerifyPIN", args, classes);
            // PinInfo is built before the status check, so a wrong PIN still returns an error
            // result carrying data, for example verify false with a remaining retry count of 4 if
            // the library reports 4.
            PinInfo pinInfo = new PinInfo();
            pinInfo.setPulRemainRetryCount((long) retryCount.getValue());
            pinInfo.setVerify(skfResult.getResult());
            if (!skfResult.getResult()) {
                BaseResult<PinInfo, IBaseStatus> result = BaseResult.error(skfResult.getStatus());
                result.setData(pinInfo);
                return result;
            }
            return BaseResult.okData(pinInfo);
        } catch (Exception e) {
            log.error("verifyPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus>  unlockPIN(String adminPin, String newUserPIN) {
        try {
            // The retry count is copied into PinInfo on both success and failure; unlike
            // verifyPIN, the verify flag is not set.
            IntByReference retryCount = new IntByReference();
            Object[] args = new Object[]{p_happ.getValue(), adminPin, newUserPIN, retryCount};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, String.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_UnblockPIN", args, classes);
            PinInfo pinInfo = new PinInfo();
            pinInfo.setPulRemainRetryCount((long) retryCount.getValue());
            if (!skfResult.getResult()) {
                BaseResult<PinInfo, IBaseStatus> result = BaseResult.error(skfResult.getStatus());
                result.setData(pinInfo);
                return result;
            }
            return BaseResult.okData(pinInfo);
        } catch (Exception e) {
            log.error("unlockPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createApplication(String appName, String adminPin, long retryCount, String userPin, long dwCreateFileRights) {
        try {
            // The long arguments are narrowed to int for the native call. On success the new
            // application handle replaces p_happ, while the appName field is left as it was.
            PointerByReference phApp = new PointerByReference();
            Object[] args = new Object[]{p_hdev.getValue(), appName, adminPin, (int) retryCount, userPin, (int) retryCount, (int) dwCreateFileRights, phApp};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, String.class, int.class, String.class, int.class, int.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CreateApplication", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            this.p_happ = phApp;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumApplication() {
        try {
            IntByReference listLen = new IntByReference(0);
            Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, IntByReference.class};
            Object[] args = new Object[]{p_hdev.getValue(), null, listLen};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumApplication", args, classes);
            if (!skfResult.getResult() || listLen.getValue() <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }
            Memory listBuf = new Memory(listLen.getValue());
            Object[] args2 = new Object[]{p_hdev.getValue(), listBuf, listLen};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumApplication", args2, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(parseNullTerminatedList(listBuf, listLen.getValue()));
        } catch (Exception e) {
            log.error("enumApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteApplication(String appName) {
        try {
            // The application is deleted by name under the connected device.
            Object[] args = new Object[]{p_hdev.getValue(), appName};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_DeleteApplication", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // The application handle is dropped when the open application is the one deleted.
            if (appName.equals(this.appName)) {
                this.p_happ = null;
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult openApplication(String appName) {
        try {
            // The holder is stored before the call so the library can fill it; a failed status or
            // a null handle resets p_happ to null, so after a reported failure no application
            // reads as open.
            this.p_happ = new PointerByReference();
            Object[] args = new Object[]{p_hdev.getValue(), appName, p_happ};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_OpenApplication", args, classes);
            if (!skfResult.getResult() || p_happ.getValue() == null) {
                this.p_happ = null;
                return BaseResult.error(skfResult.getStatus());
            }
            this.appName = appName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("openApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult closeApplication() {
        try {
            // No open application is treated as success without calling the library.
            if (p_happ == null) {
                return BaseResult.ok();
            }
            Object[] args = new Object[]{p_happ.getValue()};
            Class<?>[] classes = new Class<?>[]{Pointer.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CloseApplication", args, classes);
            // Both fields are cleared before the status is checked, so even a failed close forgets
            // the application and later calls need openApplication again.
            this.p_happ = null;
            this.appName = null;
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("closeApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createFile(String fileName, long contentLen, long ulReadRights, long ulWriteRights) {
        try {
            // Creates the file in the open application; size and both rights values are narrowed
            // from long to int.
            Object[] args = new Object[]{p_happ.getValue(), fileName, (int) contentLen, (int) ulReadRights, (int) ulWriteRights};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, int.class, int.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CreateFile", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult deleteFile(String fileName) {
        try {
            // Deletes by name within the open application.
            Object[] args = new Object[]{p_happ.getValue(), fileName};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_DeleteFile", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult enumFiles() {
        try {
            IntByReference listLen = new IntByReference(0);
            Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, IntByReference.class};
            Object[] args = new Object[]{p_happ.getValue(), null, listLen};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumFiles", args, classes);
            if (!skfResult.getResult() || listLen.getValue() <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }
            Memory listBuf = new Memory(listLen.getValue());
            Object[] args2 = new Object[]{p_happ.getValue(), listBuf, listLen};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumFiles", args2, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(parseNullTerminatedList(listBuf, listLen.getValue()));
        } catch (Exception e) {
            log.error("enumFiles exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFFileAttributeInfo, IBaseStatus> getFileInfo(String fileName) {
        try {
            // Filled in place by the library and then copied into an SKFFileAttributeInfo bean.
            Struct_FILEATTRIBUTE fileAttr = new Struct_FILEATTRIBUTE();
            Object[] args = new Object[]{p_happ.getValue(), fileName, fileAttr};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, Struct_FILEATTRIBUTE.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GetFileInfo", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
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

    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String fileName, long readLen) {
        try {
            // Reads from offset 0. outLen goes in as the capacity and comes back as the bytes
            // actually read, and only those are returned; for example readLen 1024 with 300 bytes
            // reported gives a 300-byte array.
            Memory readBuf = new Memory(readLen);
            IntByReference outLen = new IntByReference((int) readLen);
            Object[] args = new Object[]{p_happ.getValue(), fileName, 0, (int) readLen, readBuf, outLen};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, int.class, int.class, Pointer.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ReadFile", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(readBuf.getByteArray(0, outLen.getValue()));
        } catch (Exception e) {
            log.error("readFile exception:deviceName:{}, filename: {}, len: {}", deviceName, fileName, readLen, e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult writeFile(String fName, byte[] contentData, long dwLen) {
        // The declared length must equal the array length; a mismatch returns SAR_WRITEFILEERR
        // without calling the library.
        if(contentData.length != dwLen){
            return BaseResult.error(SKFStatus.SAR_WRITEFILEERR);
        }

        try {
            // The whole content is written from offset 0 of the file in a single call.
            Memory writeBuf = new Memory(dwLen);
            writeBuf.write(0, contentData, 0, (int) dwLen);
            Object[] args = new Object[]{p_happ.getValue(), fName, 0, writeBuf, (int) dwLen};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, int.class, Pointer.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_WriteFile", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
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
            // A separate holder is used so p_hcont is replaced only when creation succeeds and a
            // non-null handle comes back; the previous container handle is not closed.
            PointerByReference phCont = new PointerByReference();
            Object[] args = new Object[]{p_happ.getValue(), containerName, phCont};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CreateContainer", args, classes);
            if (!skfResult.getResult() || phCont.getValue() == null) {
                return BaseResult.error(skfResult.getStatus());
            }
            this.p_hcont = phCont;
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
            // Deletes by name within the open application.
            Object[] args = new Object[]{p_happ.getValue(), containerName};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_DeleteContainer", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // The container handle is dropped when the open container is the one deleted.
            // containerName is left as it was.
            if (containerName.equals(this.containerName)) {
                this.p_hcont = null;
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult enumContainer() {
        // Same size-then-fill pattern over the open application. openDefault and changeApp feed
        // this list to getInitName to choose which container to open.
        try {
            IntByReference listLen = new IntByReference(0);
            Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, IntByReference.class};
            Object[] args = new Object[]{p_happ.getValue(), null, listLen};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumContainer", args, classes);
            if (!skfResult.getResult() || listLen.getValue() <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }
            Memory listBuf = new Memory(listLen.getValue());
            Object[] args2 = new Object[]{p_happ.getValue(), listBuf, listLen};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_EnumContainer", args2, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(parseNullTerminatedList(listBuf, listLen.getValue()));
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
            // Assigned before the call so the library can fill it; a failed status or a null
            // handle resets p_hcont to null.
            this.p_hcont = new PointerByReference();
            Object[] args = new Object[]{p_happ.getValue(), containerName, p_hcont};
            Class<?>[] classes = new Class<?>[]{Pointer.class, String.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_OpenContainer", args, classes);
            if (!skfResult.getResult() || p_hcont.getValue() == null) {
                this.p_hcont = null;
                return BaseResult.error(skfResult.getStatus());
            }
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
            // No open container is treated as success without calling the library.
            if (p_hcont == null) {
                return BaseResult.ok();
            }
            Object[] args = new Object[]{p_hcont.getValue()};
            Class<?>[] classes = new Class<?>[]{Pointer.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CloseContainer", args, classes);
            // Cleared before the status check, so a failed close still leaves no container open on
            // this side.
            this.p_hcont = null;
            this.containerName = null;
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("closeContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult getContainerType() {
        try {
            IntByReference type = new IntByReference();
            // Reads the type of the open container; the native int is widened to long.
            Object[] args = new Object[]{p_hcont.getValue(), type};
            Class<?>[] classes = new Class<?>[]{Pointer.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GetContainerType", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData((long) type.getValue());
        } catch (Exception e) {
            log.error("getContainerType exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult importCertificate(boolean isSignCert, byte[] certificateEncode) {
        try {
            // The whole encoded certificate is copied into a native buffer of its exact length,
            // and isSignCert is sent as 1 or 0.
            Memory certBuf = new Memory(certificateEncode.length);
            certBuf.write(0, certificateEncode, 0, certificateEncode.length);
            Object[] args = new Object[]{p_hcont.getValue(), isSignCert ? 1 : 0, certBuf, certificateEncode.length};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, Pointer.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ImportCertificate", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("importCertificate exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<String, IBaseStatus> exportCertificate(boolean isSignCert) {
        // Each certificate type has its own cache. Once a cache is filled, it is returned without
        // calling the device, until openContainer or createContainer clears it. A failed
        // export leaves the cache unset, so the next call tries the device again.
        if (isSignCert && this.signCertCache != null) {
            return BaseResult.okData(this.signCertCache);
        }
        if (!isSignCert && this.cryptedCertCache != null) {
            return BaseResult.okData(this.cryptedCertCache);
        }
        BaseResult<String, IBaseStatus> result = exportCertBySkf(isSignCert);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus());
        }
        String certStr = result.getData();
        if (isSignCert) {
            this.signCertCache = certStr;
        } else {
            this.cryptedCertCache = certStr;
        }
        return result;
    }

    /**
     * Does the native export behind exportCertificate's cache, always asking the open container
     * and returning the certificate as Base64 text.
     */
    private BaseResult<String, IBaseStatus> exportCertBySkf(boolean isSignCert) {
        try {
            // Capacity is a fixed 4096 bytes; certLen goes in as that capacity and comes back as
            // the certificate length, which selects how many bytes are encoded, for example 812
            // reported gives 812 bytes.
            IntByReference certLen = new IntByReference(4096);
            Memory certBuf = new Memory(4096);
            int intSignCert = isSignCert ? 1 : 0;
            Object[] args = new Object[]{p_hcont.getValue(), intSignCert, certBuf, certLen};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, Pointer.class, IntByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ExportCertificate", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            byte[] certBytes = certBuf.getByteArray(0, certLen.getValue());
            String certBase64 = cryptUtilManagement.toBase64String(certBytes);
            return BaseResult.okData(certBase64);
        } catch (Exception e) {
            log.error("exportCertBySkf exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> getRandom(int len) {
        try {
            Memory buf = new Memory(len);
            Object[] args = new Object[]{p_hdev.getValue(), buf, len};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GenRandom", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(buf.getByteArray(0, len));
        } catch (Exception e) {
            log.error("getRandom exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId) {
        try {
            // The ByReference subclass makes JNA pass a pointer, so the library writes the new
            // public key into this structure, which is then returned as is.
            Struct_ECCPUBLICKEYBLOB pubKey = new Struct_ECCPUBLICKEYBLOB.ByReference();
            Object[] args = new Object[]{p_hcont.getValue(), algId, pubKey};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GenECCKeyPair", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(pubKey);
        } catch (Exception e) {
            log.error("genECCKeyPair exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedkeyblob) {
        try {
            // The enveloped key structure is handed to the open container unchanged.
            Object[] args = new Object[]{p_hcont.getValue(), envelopedkeyblob};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Struct_ENVELOPEDKEYBLOB.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ImportECCKeyPair", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("importECCKeyPair exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> eCCSignData(long algId, byte[] pbData) {
        try {
            // The bytes are signed as given; sm2Sign passes an SM3 digest here, not the raw
            // message.
            Memory dataBuf = new Memory(pbData.length);
            dataBuf.write(0, pbData, 0, pbData.length);
            Struct_ECCSIGNATUREBLOB_V2 signature = new Struct_ECCSIGNATUREBLOB_V2();
            Object[] args = new Object[]{p_hcont.getValue(), dataBuf, pbData.length, signature};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, int.class, Struct_ECCSIGNATUREBLOB_V2.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ECCSignData", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // SKFConversionUtils turns the signature structure filled by the library into the byte
            // array returned to the caller.
            byte[] sign = SKFConversionUtils.getSignData(signature);
            return BaseResult.okData(sign);
        } catch (Exception e) {
            log.error("eCCSignData exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult eCCVerify(ECPublicKey publicKey, long algId, byte[] pbData, byte[] sign) {
        try {
            // Verification runs on the device handle, so it needs a connected device but no open
            // container; the key and signature are first converted into native structures.
            Struct_ECCPUBLICKEYBLOB pubBlob = SKFConversionUtils.getPublicBlob(publicKey);
            Memory dataBuf = new Memory(pbData.length);
            dataBuf.write(0, pbData, 0, pbData.length);
            Struct_ECCSIGNATUREBLOB_V2 sigBlob = SKFConversionUtils.parseSignData(sign);
            Object[] args = new Object[]{p_hdev.getValue(), pubBlob, dataBuf, pbData.length, sigBlob};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class, Struct_ECCSIGNATUREBLOB_V2.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ECCVerify", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("eCCVerify exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> eCCExportSessionKey(ECPublicKey publicKey, long algId) {
        try {
            // The library fills cipherBlob and returns a session key handle; both are kept in a
            // Struct_SessionKey so encrypt, decrypt and cMAC can use the key and closeHandle can
            // release it.
            Struct_ECCPUBLICKEYBLOB pubBlob = SKFConversionUtils.getPublicBlob(publicKey);
            Struct_ECCCIPHERBLOB cipherBlob = new Struct_ECCCIPHERBLOB();
            PointerByReference phSessionKey = new PointerByReference();
            Object[] args = new Object[]{p_hcont.getValue(), (int) algId, pubBlob, cipherBlob, phSessionKey};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class, Struct_ECCCIPHERBLOB.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ECCExportSessionKey", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            Struct_SessionKey sessionKey = new Struct_SessionKey(cipherBlob, phSessionKey);
            return BaseResult.okData(sessionKey);
        } catch (Exception e) {
            log.error("eCCExportSessionKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey publicKey, byte[] indata) {
        try {
            Struct_ECCPUBLICKEYBLOB pubBlob = SKFConversionUtils.getPublicBlob(publicKey);
            Memory plainBuf = new Memory(indata.length);
            plainBuf.write(0, indata, 0, indata.length);
            // The cipher structure is sized from the plaintext length before the call.
            Struct_ECCCIPHERBLOB cipherBlob = new Struct_ECCCIPHERBLOB(indata.length);
            Object[] args = new Object[]{p_hdev.getValue(), pubBlob, plainBuf, indata.length, cipherBlob};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class, Struct_ECCCIPHERBLOB.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ExtECCEncrypt", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // The filled structure is copied into an SKFEccCipherBlob so SKFConversionUtils can
            // serialize it into a single byte array for the caller.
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

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] indata) {
        // Only elliptic-curve keys are accepted; any other key type returns PARAM_ERROR without
        // calling the library.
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
        try {
            Struct_ECCPUBLICKEYBLOB tempPubKey = new Struct_ECCPUBLICKEYBLOB();
            byte[] idBytes = pid.getBytes(StandardCharsets.UTF_8);
            Memory idBuf = new Memory(idBytes.length);
            idBuf.write(0, idBytes, 0, idBytes.length);
            PointerByReference phAgreement = new PointerByReference();
            Object[] args = new Object[]{p_hcont.getValue(), (int) ulAlgId, tempPubKey, idBuf, idBytes.length, phAgreement};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GenerateAgreementDataWithECC", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // The agreement handle, temporary key and id are bundled so the caller can later pass
            // the handle to generateKeyWithECC.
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

    @Override
    public BaseResult generateAgreementDataAndKeyWithECC(long ulAlgId, Struct_ECCPUBLICKEYBLOB publicBlob, Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob, String serverPid, String clientPid) {
        try {
            Struct_ECCPUBLICKEYBLOB myTempPubKey = new Struct_ECCPUBLICKEYBLOB();
            byte[] myIdBytes = clientPid.getBytes(StandardCharsets.UTF_8);
            Memory myIdBuf = new Memory(myIdBytes.length);
            myIdBuf.write(0, myIdBytes, 0, myIdBytes.length);
            byte[] sponsorIdBytes = serverPid.getBytes(StandardCharsets.UTF_8);
            Memory sponsorIdBuf = new Memory(sponsorIdBytes.length);
            sponsorIdBuf.write(0, sponsorIdBytes, 0, sponsorIdBytes.length);
            PointerByReference phKeyHandle = new PointerByReference();
            Object[] args = new Object[]{p_hcont.getValue(), (int) ulAlgId, publicBlob, tempECCPubKeyBlob, myTempPubKey, myIdBuf, myIdBytes.length, sponsorIdBuf, sponsorIdBytes.length, phKeyHandle};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class, Struct_ECCPUBLICKEYBLOB.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class, Pointer.class, int.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GenerateAgreementDataAndKeyWithECC", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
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

    @Override
    public BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String responsePid) {
        try {
            byte[] idBytes = responsePid.getBytes(StandardCharsets.UTF_8);
            Memory idBuf = new Memory(idBytes.length);
            idBuf.write(0, idBytes, 0, idBytes.length);
            PointerByReference phKeyHandle = new PointerByReference();
            Object[] args = new Object[]{phAgreementHandle.getValue(), responsePublicBlob, rspTempECCPubKeyBlob, idBuf, idBytes.length, phKeyHandle};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Struct_ECCPUBLICKEYBLOB.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_GenerateKeyWithECC", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(phKeyHandle);
        } catch (Exception e) {
            log.error("generateKeyWithECC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean signFlag) {
        try {
            Struct_ECCPUBLICKEYBLOB blob = exportPubKeyBlob(signFlag);
            if (blob == null) {
                return BaseResult.error(BaseStatusImp.PARAM_ERROR);
            }
            ECPublicKey ecPubKey = SKFConversionUtils.getPublicKey(blob);
            return BaseResult.okData(ecPubKey);
        } catch (Exception e) {
            log.error("exportPublicKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey(boolean isECC, long algId, byte[] warpedData) {
        try {
            // The wrapped bytes are parsed into their parts and then laid out again in the native
            // order: 64-byte X, 64-byte Y, 32-byte hash, 4-byte length, then the cipher bytes.
            Struct_ECCCIPHERBLOB eccCipherBlob = SKFConversionUtils.getEccCipherBlob(warpedData);
            // Sized to the input length. For a 16-byte cipher the layout needs 64+64+32+4+16 = 180
            // bytes, so warpedData must be at least that long, or Memory's bounds check throws and
            // SERVER_ERROR is returned.
            Memory blobBuf = new Memory(warpedData.length);
            int offset = 0;
            blobBuf.write(offset, eccCipherBlob.XCoordinate, 0, 64);
            offset += 64;
            blobBuf.write(offset, eccCipherBlob.YCoordinate, 0, 64);
            offset += 64;
            blobBuf.write(offset, eccCipherBlob.HASH, 0, 32);
            offset += 32;
            // The length is written as a 4-byte int in the platform's native byte order.
            blobBuf.setInt(offset, eccCipherBlob.ChiperLen);
            offset += 4;
            blobBuf.write(offset, eccCipherBlob.Cipher, 0, eccCipherBlob.Cipher.length);
            PointerByReference phKey = new PointerByReference();
            Object[] args = new Object[]{p_hcont.getValue(), (int) algId, blobBuf, warpedData.length, phKey};
            Class<?>[] classes = new Class<?>[]{Pointer.class, int.class, Pointer.class, int.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ImportSessionKey", args, classes);
            if (!skfResult.getResult() || phKey.getValue() == null) {
                return BaseResult.error(skfResult.getStatus());
            }
            // Only the key handle is kept, since no cipher blob is produced on import.
            Struct_SessionKey sessionKey = new Struct_SessionKey(null, phKey);
            return BaseResult.okData(sessionKey);
        } catch (Exception e) {
            log.error("importSessionKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> setSymmKey(byte[] key, int alg) {
        try {
            // The raw key bytes are sent under the device handle; the library returns a key
            // handle, which is wrapped without a cipher blob.
            Memory keyBuf = new Memory(key.length);
            keyBuf.write(0, key, 0, key.length);
            PointerByReference phKey = new PointerByReference();
            Object[] args = new Object[]{p_hdev.getValue(), keyBuf, alg, phKey};
            Class<?>[] classes = new Class<?>[]{Pointer.class, Pointer.class, int.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_SetSymmKey", args, classes);
            if (!skfResult.getResult() || phKey.getValue() == null) {
                return BaseResult.error(skfResult.getStatus());
            }
            Struct_SessionKey sessionKey = new Struct_SessionKey(null, phKey);
            return BaseResult.okData(sessionKey);
        } catch (Exception e) {
            log.error("setSymmKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] contentBytes, SKFBlockCipherParam skfBlockCipherParam) {
        try {
            // The key must be a Struct_SessionKey; any other SKFSessionKeyInfo fails the cast,
            // which the catch block reports as SERVER_ERROR.
            Struct_SessionKey sk = (Struct_SessionKey) sessionKeyInfo;
            Pointer hKey = sk.getPointerByReference().getValue();
            // The ByValue variant makes JNA pass the IV, its length and the padding type as a
            // structure copied by value into SKF_EncryptInit.
            Struct_BLOCKCIPHERPARAM.ByValue param = new Struct_BLOCKCIPHERPARAM.ByValue();
            param.IV = skfBlockCipherParam.IV;
            param.IVLen = skfBlockCipherParam.IVLen;
            param.PaddingType = skfBlockCipherParam.PaddingType;
            Object[] initArgs = new Object[]{hKey, param};
            Class<?>[] initClasses = new Class<?>[]{Pointer.class, Struct_BLOCKCIPHERPARAM.ByValue.class};
            // The key is re-initialized on every call, so each call encrypts one whole message
            // with the given IV.
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_EncryptInit", initArgs, initClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            Memory plainBuf = new Memory(contentBytes.length);
            plainBuf.write(0, contentBytes, 0, contentBytes.length);
            // Output capacity is the input length plus 16 spare bytes, for example 30 bytes of
            // plaintext get a 46-byte buffer; the result is cut to the length the library reports.
            int outBufSize = contentBytes.length + 16;
            Memory cipherBuf = new Memory(outBufSize);
            IntByReference cipherLen = new IntByReference(outBufSize);
            Object[] encryptArgs = new Object[]{hKey, plainBuf, contentBytes.length, cipherBuf, cipherLen};
            Class<?>[] encryptClasses = new Class<?>[]{Pointer.class, Pointer.class, int.class, Pointer.class, IntByReference.class};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_Encrypt", encryptArgs, encryptClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(cipherBuf.getByteArray(0, cipherLen.getValue()));
        } catch (Exception e) {
            log.error("encrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] cipherData, SKFBlockCipherParam skfBlockCipherParam) {
        try {
            // Same cast rule as encrypt: keys other than Struct_SessionKey end as SERVER_ERROR.
            Struct_SessionKey sk = (Struct_SessionKey) sessionKeyInfo;
            Pointer hKey = sk.getPointerByReference().getValue();
            Struct_BLOCKCIPHERPARAM.ByValue param = new Struct_BLOCKCIPHERPARAM.ByValue();
            param.IV = skfBlockCipherParam.IV;
            param.IVLen = skfBlockCipherParam.IVLen;
            param.PaddingType = skfBlockCipherParam.PaddingType;
            Object[] initArgs = new Object[]{hKey, param};
            Class<?>[] initClasses = new Class<?>[]{Pointer.class, Struct_BLOCKCIPHERPARAM.ByValue.class};
            // Re-initialized on every call, so each call decrypts one whole message with the given
            // IV.
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_DecryptInit", initArgs, initClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            Memory cipherBuf = new Memory(cipherData.length);
            cipherBuf.write(0, cipherData, 0, cipherData.length);
            // Output capacity is the cipher length plus 16 bytes; the plaintext returned is cut to
            // plainLen, which can be shorter once padding is removed.
            int outBufSize = cipherData.length + 16;
            Memory plainBuf = new Memory(outBufSize);
            IntByReference plainLen = new IntByReference(outBufSize);
            Object[] decryptArgs = new Object[]{hKey, cipherBuf, cipherData.length, plainBuf, plainLen};
            Class<?>[] decryptClasses = new Class<?>[]{Pointer.class, Pointer.class, int.class, Pointer.class, IntByReference.class};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_Decrypt", decryptArgs, decryptClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(plainBuf.getByteArray(0, plainLen.getValue()));
        } catch (Exception e) {
            log.error("decrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> digest(String userid, long algId, byte[] indata, ECPublicKey pubkey) {
        // Declared outside the try so the finally block can close the hash handle on every path
        // once SKF_DigestInit has succeeded.
        Pointer hHash = null;
        try {
            Struct_ECCPUBLICKEYBLOB pubBlob;
            Pointer idBuf = null;
            int idLen = 0;
            // Both the public key and the user id are optional; when absent, a null structure and
            // a null buffer with length 0 are sent to SKF_DigestInit.
            if (pubkey != null) {
                pubBlob = SKFConversionUtils.getPublicBlob(pubkey);
            } else {
                pubBlob = null;
            }
            if (userid != null) {
                byte[] idBytes = userid.getBytes(StandardCharsets.UTF_8);
                idBuf = new Memory(idBytes.length);
                ((Memory) idBuf).write(0, idBytes, 0, idBytes.length);
                idLen = idBytes.length;
            }
            PointerByReference phHash = new PointerByReference();
            Object[] initArgs = new Object[]{p_hdev.getValue(), (int) algId, pubBlob, idBuf, idLen, phHash};
            Class<?>[] initClasses = new Class<?>[]{Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_DigestInit", initArgs, initClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // Set only after a successful init, so a failed init leaves it null and the finally
            // block makes no close call.
            hHash = phHash.getValue();
            Memory dataBuf = new Memory(indata.length);
            dataBuf.write(0, indata, 0, indata.length);
            // The output buffer is sized from the algorithm id; an id unknown to SGDTag, giving 0
            // or less, falls back to 32 bytes, and the result is cut to the length the library
            // reports.
            int hashLen = SGDTag.getHashLen(algId);
            if (hashLen <= 0) {
                hashLen = 32;
            }
            Memory hashBuf = new Memory(hashLen);
            IntByReference hashLenRef = new IntByReference(hashLen);
            Object[] digestArgs = new Object[]{hHash, dataBuf, indata.length, hashBuf, hashLenRef};
            Class<?>[] digestClasses = new Class<?>[]{Pointer.class, Pointer.class, int.class, Pointer.class, IntByReference.class};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_Digest", digestArgs, digestClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(hashBuf.getByteArray(0, hashLenRef.getValue()));
        } catch (Exception e) {
            log.error("digest exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // Runs after a success, a native error or an exception, so the hash handle is released
            // whenever it was created.
            if (hHash != null) {
                Object[] closeArgs = new Object[]{hHash};
                Class<?>[] closeClasses = new Class<?>[]{Pointer.class};
                BaseResult<Integer, IBaseStatus> closeResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CloseHandle", closeArgs, closeClasses);
                if (!closeResult.getResult()) {
                    log.error("digest closeHandle failed: {}", closeResult.getStatus());
                } else {
                    // After a successful close the Java Pointer's address is set to 0 so it no
                    // longer holds the released handle; a failed close is only logged.
                    Pointer.nativeValue(hHash, 0);
                }
            }
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> cMAC(SKFSessionKeyInfo sessionK, byte[] indata, SKFBlockCipherParam skfBlockCipherParam) {
        // Declared outside the try so the finally block can release the MAC handle once
        // SKF_MacInit has returned it.
        Pointer hMac = null;
        try {
            Struct_SessionKey sk = (Struct_SessionKey) sessionK;
            Pointer hKey = sk.getPointerByReference().getValue();
            // Unlike encrypt and decrypt, the plain structure type is used, so JNA passes it to
            // SKF_MacInit by reference.
            Struct_BLOCKCIPHERPARAM macParam = new Struct_BLOCKCIPHERPARAM();
            macParam.IV = skfBlockCipherParam.IV;
            macParam.IVLen = skfBlockCipherParam.IVLen;
            macParam.PaddingType = skfBlockCipherParam.PaddingType;
            PointerByReference phMac = new PointerByReference();
            Object[] initArgs = new Object[]{hKey, macParam, phMac};
            Class<?>[] initClasses = new Class<?>[]{Pointer.class, Struct_BLOCKCIPHERPARAM.class, PointerByReference.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_MacInit", initArgs, initClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            hMac = phMac.getValue();
            Memory dataBuf = new Memory(indata.length);
            dataBuf.write(0, indata, 0, indata.length);
            // The MAC buffer holds 32 bytes, and the returned array is cut to the length the
            // library writes into macLen.
            Memory macBuf = new Memory(32);
            IntByReference macLen = new IntByReference(32);
            Object[] macArgs = new Object[]{hMac, dataBuf, indata.length, macBuf, macLen};
            Class<?>[] macClasses = new Class<?>[]{Pointer.class, Pointer.class, int.class, Pointer.class, IntByReference.class};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_Mac", macArgs, macClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.okData(macBuf.getByteArray(0, macLen.getValue()));
        } catch (Exception e) {
            log.error("cMAC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // The MAC handle is closed on every exit once it was obtained; a successful close
            // zeroes the Java pointer's address, and a failed close is only logged.
            if (hMac != null) {
                Object[] closeArgs = new Object[]{hMac};
                Class<?>[] closeClasses = new Class<?>[]{Pointer.class};
                BaseResult<Integer, IBaseStatus> closeResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CloseHandle", closeArgs, closeClasses);
                if (!closeResult.getResult()) {
                    log.error("cMAC closeHandle failed: {}", closeResult.getStatus());
                } else {
                    Pointer.nativeValue(hMac, 0);
                }
            }
        }
    }

    @Override
    public BaseResult closeHandle(SKFSessionKeyInfo sessionKeyInfo) {
        try {
            Struct_SessionKey sk = (Struct_SessionKey) sessionKeyInfo;
            PointerByReference pbr = sk.getPointerByReference();
            Pointer pointer = pbr.getValue();
            Object[] args = new Object[]{pointer};
            Class<?>[] classes = new Class<?>[]{Pointer.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_CloseHandle", args, classes);
            if (skfResult.getResult()) {
                // On success the holder is set to NULL, so the Struct_SessionKey no longer carries
                // the released handle; on failure the handle is left in place for another try.
                pbr.setValue(Pointer.NULL);
            }
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("closeHandle exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult openDefault(String inputDeviceName, String inputAppName, String inputContainerName) {
        BaseResult connectResult = connectDev(inputDeviceName);
        if (!connectResult.getResult()) return connectResult;

        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult() || !"JITAPPLICATION_SM2".equals(inputAppName))  return openAppResult;

        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) return initName;

        return openContainer(initName.getData());
    }

    @Override
    public BaseResult changeApp(String inputAppName) {
        // 关闭容器与application，并清除保存的信息
        if(p_hcont != null) closeContainer();
        if(p_happ != null) {
            clearSecureState();
            closeApplication();
        }

        // 打开
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult() || !"JITAPPLICATION_SM2".equals(inputAppName))  return openAppResult;

        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, null);
        if (!initName.getResult()) return initName;

        return openContainer(initName.getData());
    }

    @Override
    public BaseResult closeDefault() {
        if(p_hcont != null) closeContainer();
        if(p_happ != null) {
            clearSecureState();
            closeApplication();
        }
        if (p_hdev != null) disConnectDev();
        return BaseResult.ok();
    }

    /**
     * Sent for the open application before it is closed, while its handle is still valid; the
     * native result is ignored and no exception is caught here.
     */
    private void clearSecureState() {
        if (p_happ == null) return;
        Object[] args = new Object[]{p_happ.getValue()};
        Class<?>[] classes = new Class<?>[]{Pointer.class};
        GuoShiProxyHandler.invokeSKF(api, "SKF_ClearSecureState", args, classes);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey pubkey) {
        long alg_hash = AlgorithmID.SGD_SM3;
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pubkey);
        if (!digestResult.getResult()) return BaseResult.error(digestResult.getStatus());
        byte[] digestData = digestResult.getData();

        return eCCSignData(alg_hash, digestData);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] sign, ECPublicKey pPubKey, long alg_hash) {
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pPubKey);
        if (!digestResult.getResult()) return BaseResult.error(digestResult.getStatus());
        byte[] digestData = digestResult.getData();

        BaseResult baseResult = eCCVerify(pPubKey, alg_hash, digestData, sign);
        if (baseResult.getResult()) return BaseResult.okData(true);


        return baseResult;
    }

    /**
     * Picks a name from an enumeration result: an error passes through, and an empty or null list
     * gives errStatus. A null inputName takes the first entry, and otherwise the name must be
     * present, for example [c1, c2] gives c1 for null, c2 for c2, and errStatus for c3.
     */
    private BaseResult<String, IBaseStatus> getInitName(BaseResult enumsResult, SKFStatus errStatus, String inputName) {
        if (!enumsResult.getResult()) return BaseResult.error(enumsResult.getStatus());

        List<String> data = (List<String>) enumsResult.getData();
        if (data == null || data.isEmpty()) return BaseResult.error(errStatus);

        if (inputName == null) return BaseResult.okData(data.get(0));

        Optional<String> found = data.stream().filter(inputName::equals).findFirst();
        if (!found.isPresent()) return BaseResult.error(errStatus);

        return BaseResult.okData(found.get());
    }

    /**
     * Two-call export of the container's public key: a null buffer first asks for the length, then
     * a buffer of that length is filled. A failure, a length of 0 or below, or an exception all
     * give null.
     */
    private Struct_ECCPUBLICKEYBLOB exportPubKeyBlob(boolean signFlag) {
        try {
            IntByReference blobLen = new IntByReference(0);
            Class<?>[] classes = new Class<?>[]{Pointer.class, boolean.class, Pointer.class, IntByReference.class};
            Object[] args = new Object[]{p_hcont.getValue(), signFlag, null, blobLen};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ExportPublicKey", args, classes);
            if (!skfResult.getResult() || blobLen.getValue() <= 0) {
                return null;
            }
            Memory buf = new Memory(blobLen.getValue());
            Object[] args2 = new Object[]{p_hcont.getValue(), signFlag, buf, blobLen};
            skfResult = GuoShiProxyHandler.invokeSKF(api, "SKF_ExportPublicKey", args2, classes);
            if (!skfResult.getResult()) {
                return null;
            }
            Struct_ECCPUBLICKEYBLOB pubKey = new Struct_ECCPUBLICKEYBLOB();
            byte[] blobBytes = buf.getByteArray(0, blobLen.getValue());
            // At most the structure's size is copied into its memory, so extra bytes from the
            // library are dropped; read() then loads the Java fields from that memory.
            pubKey.getPointer().write(0, blobBytes, 0, Math.min(blobBytes.length, pubKey.size()));
            pubKey.read();
            return pubKey;
        } catch (Exception e) {
            log.error("exportPubKeyBlob exception", e);
            return null;
        }
    }

    /**
     * Splits a buffer of zero-terminated names; for the bytes A,0,B,C,0,0 it yields [A, BC]. Bytes
     * after the last zero with no terminator of their own are not returned.
     */
    private List<String> parseNullTerminatedList(Pointer buf, int totalLen) {
        List<String> names = new ArrayList<>();
        byte[] data = buf.getByteArray(0, totalLen);
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                // Consecutive zeros produce no empty names, because a segment is added only when
                // it has at least one byte.
                if (i > start) {
                    String name = new String(data, start, i - start, StandardCharsets.UTF_8);
                    names.add(name);
                }
                start = i + 1;
                // A zero right after a terminator marks the end of the list, so anything past the
                // double zero is ignored even if totalLen covers it.
                if (i + 1 < data.length && data[i + 1] == 0) {
                    break;
                }
            }
        }
        return names;
    }
}
