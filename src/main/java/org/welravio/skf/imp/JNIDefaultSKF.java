/*
 * Adapts the SKF smart-key interface to a NativeAPI object. Most calls go through
 * JNISKFHandler.invokeMethod with a native method name, an argument array and, where given, the
 * matching parameter types, and the returned BaseResult is turned into the interface's types.
 * Three volatile handles form a chain: connectDev sets the device handle, openApplication the
 * application handle and openContainer the container handle. Each later call passes the handle of
 * its own level, so the chain must be opened in that order, and zero marks a level as closed.
 * openDefault, changeApp and closeDefault drive the whole chain, and static helpers convert
 * between Java EC keys, DER signatures and the fixed-width coordinate blobs the native side takes.
 */
package org.welravio.skf.imp;

import com.dranorix.skf.NativeAPI;
import com.dranorix.skf.SKFException;
import com.dranorix.skf.compositedata.BlockCipherParam;
import com.dranorix.skf.compositedata.DevInfo;
import com.dranorix.skf.compositedata.ECCCipher;
import com.dranorix.skf.compositedata.ECCExportSessionKey;
import com.dranorix.skf.compositedata.ECCPublicKey;
import com.dranorix.skf.compositedata.ECCSignature;
import com.dranorix.skf.compositedata.FileAttribute;
import com.dranorix.skf.constant.AlgorithmID;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayOutputStream;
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
import org.welravio.common.util.bytes.BitOperator;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.bean.SKFBlockCipherParam;
import org.welravio.skf.bean.SKFDeviceInfo;
import org.welravio.skf.bean.SKFEccCipherBlob;
import org.welravio.skf.bean.SKFEccSignatureBlob;
import org.welravio.skf.bean.SKFFileAttributeInfo;
import org.welravio.skf.bean.SKFSessionKeyInfo;
import org.welravio.skf.bean.jni.JNIECCExportSessionKey;
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.handle.JNISKFHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNIDefaultSKF implements SKFInterface {
    final static Logger log = LoggerFactory.getLogger(JNIDefaultSKF.class);
    static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();
    /**
     * Passed as the user id to digest by both sm2Sign and sm2Verify, so signing and verifying hash
     * with the same identity bytes.
     */
    public final static String USER_ID = "1234567812345678";
    /**
     * Each instance has its own NativeAPI. The path constructor and loadSKF set its provider, and
     * every native call in this class goes through it.
     */
    private NativeAPI ukey = new NativeAPI();
    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public String getAppName() {
        return appName;
    }

    public String getContainerName() {
        return containerName;
    }

    private String appName;
    private String containerName;
    /**
     * Base64 certificate caches, one for the signing certificate and one for the encryption
     * certificate. exportCertificate fills them, and createContainer and openContainer clear them;
     * null means no export since the last clear.
     */
    private String signCertCache;
    private String cryptedCertCache;
    /**
     * Native handles for device, application and container, where zero means that level is not
     * open. The open methods set them only on success, the close methods reset them to zero only
     * on success, and checkUkeyExistCache, changeApp and closeDefault test them against zero.
     */
    public volatile long p_hdev = 0;
    public volatile long p_happ = 0;
    public volatile long p_hcont = 0;

    public JNIDefaultSKF() {
    }

    /**
     * A null path skips SKF_SetProvider, so loadSKF can still set the provider later.
     */
    public JNIDefaultSKF(String path) {
        if (path != null) {
            ukey.SKF_SetProvider(path);
        }
    }

    /**
     * Answers from the cached device handle alone without asking the device. It turns true after a
     * successful connectDev and false after a successful disConnectDev.
     */
    @Override
    public boolean checkUkeyExistCache() {
        return p_hdev != 0;
    }

    @Override
    public void setUkey() {
    }

    /**
     * Reports success whatever SKF_SetProvider does, unless it throws.
     */
    @Override
    public BaseResult loadSKF(String path) {
        ukey.SKF_SetProvider(path);
        return BaseResult.ok();
    }

    /**
     * SKF_EnumDev takes no arguments, so the parameter-type array is null. An error keeps only the
     * status and drops the handler's data. A null or empty name array becomes an empty list;
     * otherwise the names are copied into a new ArrayList in the order the native call returned
     * them.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> enumDev() {
        Object[] args = new Object[0];
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_EnumDev", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        String[] data = (String[]) baseResult.getData();
        if (data == null || data.length == 0) {
            return BaseResult.okData(Collections.emptyList());
        }
        List<String> strings = new ArrayList<>(Arrays.asList(data));
        return BaseResult.okData(strings);
    }

    /**
     * The handle and name are stored only when the call succeeds, so a failed connect leaves any
     * earlier handle in place. The handler's result is returned unchanged, with the device handle
     * as its data.
     */
    @Override
    public BaseResult connectDev(String deviceName) {
        Object[] args = new Object[]{deviceName};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_ConnectDev", args, null);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        Long data = (Long) baseResult.getData();
        this.p_hdev = data;
        this.deviceName = deviceName;
        return baseResult;
    }

    /**
     * The handle and name are cleared only on success; after a failure p_hdev still holds the old
     * handle.
     */
    @Override
    public BaseResult disConnectDev() {
        Object[] args = new Object[]{p_hdev};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_DisConnectDev", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        this.p_hdev = 0L;
        this.deviceName = null;
        return baseResult;
    }

    @Override
    public BaseResult setLable(String labelName) {
        Object[] args = new Object[]{p_hdev, labelName};
        Class<?>[] params = new Class[]{long.class, String.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_SetLabel", args, params);
    }

    /**
     * Copies the UTF-8 bytes of manufacturer, issuer, label and serial number into the start of
     * the matching SKFDeviceInfo byte arrays, and the remaining bytes of those arrays keep their
     * initial contents. No other DevInfo field is copied. A string whose encoding is longer than
     * its target array makes arraycopy throw.
     */
    @Override
    public BaseResult<SKFDeviceInfo, IBaseStatus> getDevInfo() {
        Object[] args = new Object[]{p_hdev};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_GetDevInfo", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        DevInfo devInfo = (DevInfo) baseResult.getData();
        SKFDeviceInfo skfDeviceInfo = new SKFDeviceInfo();
        byte[] manufacturerBytes = devInfo.getManufacturer().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(manufacturerBytes, 0, skfDeviceInfo.Manufacturer, 0, manufacturerBytes.length);
        byte[] issuerBytes = devInfo.getIssuer().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(issuerBytes, 0, skfDeviceInfo.Issuer, 0, issuerBytes.length);
        byte[] labelBytes = devInfo.getLabel().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(labelBytes, 0, skfDeviceInfo.Label, 0, labelBytes.length);
        byte[] serialBytes = devInfo.getSerialNumber().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(serialBytes, 0, skfDeviceInfo.SerialNumber, 0, serialBytes.length);


        return BaseResult.okData(skfDeviceInfo);
    }

    @Override
    public BaseResult lockDev(Integer timeOut) {
        Object[] args = new Object[]{p_hdev, timeOut};
        Class<?>[] params = new Class[]{long.class, int.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_LockDev", args, params);
    }

    @Override
    public BaseResult unlockDev() {
        Object[] args = new Object[]{p_hdev};
        Class<?>[] params = new Class[]{long.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_UnlockDev", args, params);
    }

    /**
     * Calls NativeAPI directly instead of going through the handler, and builds the result itself
     * from the native return code.
     */
    @Override
    public BaseResult<KeyEventInfo, IBaseStatus> waitForDevEvent() {
        KeyEventInfo keyEventInfo = new KeyEventInfo();
        long result = 0;
        byte[] devNameBuffer = new byte[256];
        // In/out length: it goes in as the buffer size, 256, and comes back as the length of the
        // device name, which is then used to cut the string.
        int[] devNameLenInOut = new int[]{devNameBuffer.length};
        int[] eventOut = new int[]{0};
        // Exceptions from the native call are printed and rethrown unchecked instead of being
        // returned as a BaseResult.
        try {
            result = ukey.SKF_WaitForDevEvent(devNameBuffer, devNameLenInOut, eventOut);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        if (result == 0) {
            // Decoded with the platform default charset; trim also strips trailing NUL and other
            // control characters.
            keyEventInfo.setDeviceName(new String(devNameBuffer, 0, devNameLenInOut[0]).trim());
            keyEventInfo.setEventType(eventOut[0]);
            return BaseResult.okData(keyEventInfo);
        } else {
            // A nonzero code is looked up by its uppercase hex text, so a return of 255 becomes
            // "FF".
            String retHex = Long.toHexString(result).toUpperCase();
            IBaseStatus errorInfo = SKFStatus.getErrorInfo(retHex);
            return BaseResult.error(errorInfo);
        }


    }

    /**
     * A native SKFException becomes an unchecked RuntimeException; otherwise success is reported.
     */
    @Override
    public BaseResult cancelWaitForDevEvent() {
        try {
            ukey.SKF_CancelWaitForDevEvent();
            return BaseResult.ok();
        } catch (SKFException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BaseResult changeDevAuthKey() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult devAuth(byte[] data) {
        Object[] args = new Object[]{p_hdev, data};
        Class<?>[] params = new Class[]{long.class, byte[].class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_DevAuth", args, params);
    }

    /**
     * Works on the application handle, so openApplication must succeed first. The PIN type comes
     * before the two PIN strings in the native argument order.
     */
    @Override
    public BaseResult changePIN(String oldPin, String newPIN, int PinType) {
        Object[] args = new Object[]{p_happ, PinType, oldPin, newPIN};
        Class<?>[] params = new Class[]{long.class, int.class, String.class, String.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_ChangePIN", args, params);
    }

    @Override
    public BaseResult getPINInfo() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Needs an open application. A correct PIN yields verify true and no retry count.
     */
    @Override
    public BaseResult<PinInfo, IBaseStatus> verifyPIN(String pin, int pinType) {
        Object[] args = new Object[]{p_happ, pinType, pin};
        Class<?>[] params = new Class[]{long.class, int.class, String.class};
        PinInfo pinInfo = new PinInfo();
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_VerifyPIN", args, params);
        if (baseResult.getResult()) {
            pinInfo.setPulRemainRetryCount(null);
            pinInfo.setVerify(true);
            return BaseResult.okData(pinInfo);
        }
        // A wrong PIN is reported as a successful BaseResult whose PinInfo has verify false and
        // the remaining retries taken from the SKFException in the result data. Callers must
        // therefore read the PinInfo verify flag, not getResult. For example, a wrong PIN with two
        // tries left yields verify false and count 2.
        if (baseResult.getStatus() == SKFStatus.SAR_PIN_INCORRECT) {
            SKFException data = (SKFException) baseResult.getData();
            int retryCounts = data.getRetryCounts();
            pinInfo.setPulRemainRetryCount((long) retryCounts);
            pinInfo.setVerify(false);
            return BaseResult.okData(pinInfo);
        }
        // Any other failure is passed through with its original status and data.
        return baseResult;
    }

    /**
     * Same result shape as verifyPIN, but it calls SKF_UnblockPIN with the admin PIN and the new
     * user PIN on the application handle.
     */
    @Override
    public BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPIN) {
        PinInfo pinInfo = new PinInfo();
        Object[] args = new Object[]{p_happ, adminPin, newUserPIN};
        Class<?>[] params = new Class[]{long.class, String.class, String.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_UnblockPIN", args, params);
        if (baseResult.getResult()) {
            pinInfo.setPulRemainRetryCount(null);
            pinInfo.setVerify(true);
            return BaseResult.okData(pinInfo);
        }
        if (baseResult.getStatus() == SKFStatus.SAR_PIN_INCORRECT) {
            SKFException data = (SKFException) baseResult.getData();
            int retryCounts = data.getRetryCounts();
            pinInfo.setPulRemainRetryCount((long) retryCounts);
            pinInfo.setVerify(false);
            return BaseResult.okData(pinInfo);
        }
        return baseResult;
    }

    /**
     * The long arguments are narrowed to int for the native parameters, so values beyond the int
     * range wrap. On success the new application handle replaces p_happ, and later file, PIN and
     * container calls act on the new application.
     */
    @Override
    public BaseResult createApplication(String appName, String adminPin, long retryCount, String userPin, long dwCreateFileRights) {
        Object[] args = new Object[]{p_hdev, appName, adminPin, (int) retryCount, userPin, (int) retryCount, (int) dwCreateFileRights};
        Class<?>[] params = new Class[]{long.class, String.class, String.class, int.class, String.class, int.class, int.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_CreateApplication", args, params);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.p_happ = (Long) baseResult.getData();
        return baseResult;
    }

    /**
     * Lists the application names on the connected device, with the same rule as enumDev that a
     * null or empty array becomes an empty list.
     */
    @Override
    public BaseResult<List<String>, IBaseStatus> enumApplication() {
        Object[] args = new Object[]{p_hdev};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_EnumApplication", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        String[] data = (String[]) baseResult.getData();
        if (data == null || data.length == 0) {
            return BaseResult.okData(Collections.emptyList());
        }
        List<String> strings = new ArrayList<>(Arrays.asList(data));
        return BaseResult.okData(strings);
    }

    @Override
    public BaseResult deleteApplication(String appName) {
        Object[] args = new Object[]{p_hdev, appName};
        Class<?>[] params = new Class[]{long.class, String.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_DeleteApplication", args, params);
    }

    /**
     * Needs a connected device. The name and handle are stored only on success, so a failed open
     * leaves the previous application's handle and name.
     */
    @Override
    public BaseResult openApplication(String appName) {
        Object[] args = new Object[]{p_hdev, appName};
        Class<?>[] params = new Class[]{long.class, String.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_OpenApplication", args, params);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.appName = appName;
        this.p_happ = (Long) baseResult.getData();
        return baseResult;
    }

    /**
     * The handle is reset and the name cleared only when the native close succeeds.
     */
    @Override
    public BaseResult closeApplication() {
        Object[] args = new Object[]{p_happ};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_CloseApplication", args, params);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.p_happ = 0L;
        this.appName = null;
        return baseResult;
    }

    /**
     * Needs an open application. The long size and rights are narrowed to int for the native call.
     */
    @Override
    public BaseResult createFile(String fileName, long contentLen, long ulReadRights, long ulWriteRights) {
        Object[] args = new Object[]{p_happ, fileName, (int) contentLen, (int) ulReadRights, (int) ulWriteRights};
        Class<?>[] params = new Class[]{long.class, String.class, int.class, int.class, int.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_CreateFile", args, params);
    }

    @Override
    public BaseResult deleteFile(String fileName) {
        Object[] args = new Object[]{p_happ, fileName};
        Class<?>[] params = new Class[]{long.class, String.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_DeleteFile", args, params);
    }

    /**
     * Same list conversion as enumDev, applied to the files of the open application.
     */
    @Override
    public BaseResult enumFiles() {
        Object[] args = new Object[]{p_happ};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_EnumFiles", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        String[] data = (String[]) baseResult.getData();
        if (data == null || data.length == 0) {
            return BaseResult.okData(Collections.emptyList());
        }
        List<String> strings = new ArrayList<>(Arrays.asList(data));
        return BaseResult.okData(strings);
    }

    /**
     * Converts FileAttribute into SKFFileAttributeInfo: the name becomes UTF-8 bytes, and the size
     * and rights are copied as they are.
     */
    @Override
    public BaseResult<SKFFileAttributeInfo, IBaseStatus> getFileInfo(String fileName) {
        Object[] args = new Object[]{p_happ, fileName};
        Class<?>[] params = new Class[]{long.class, String.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_GetFileInfo", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        FileAttribute data = (FileAttribute) baseResult.getData();
        SKFFileAttributeInfo fileAttributeInfo = new SKFFileAttributeInfo();
        fileAttributeInfo.FileName = data.getFileName().getBytes(StandardCharsets.UTF_8);
        fileAttributeInfo.FileSize = data.getFileSize();
        fileAttributeInfo.ReadRights = data.getReadRights();
        fileAttributeInfo.WriteRights = data.getWriteRights();
        return BaseResult.okData(fileAttributeInfo);
    }

    /**
     * Always reads from offset zero. The requested length is narrowed to int, and the handler's
     * result, with the bytes as data on success, is returned unchanged.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> readFile(String fileName, long readLen) {
        Object[] args = new Object[]{p_happ, fileName, 0, (int) readLen};
        Class<?>[] params = new Class[]{long.class, String.class, int.class, int.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_ReadFile", args, params);
    }

    /**
     * Always writes the whole contentData array at offset zero.
     */
    @Override
    public BaseResult writeFile(String fileName, byte[] contentData, long dataLen) {
        Object[] args = new Object[]{p_happ, fileName, 0, contentData};
        Class<?>[] params = new Class[]{long.class, String.class, int.class, byte[].class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_WriteFile", args, params);
    }

    /**
     * On success the new container becomes the current one by taking p_hcont and containerName.
     */
    @Override
    public BaseResult createContainer(String containerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        // The caches were cleared before this call, so they stay empty even if the creation fails.
        Object[] args = new Object[]{p_happ, containerName};
        Class<?>[] params = new Class[]{long.class, String.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_CreateContainer", args, params);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.p_hcont = (Long) baseResult.getData();
        this.containerName = containerName;
        return baseResult;
    }

    @Override
    public BaseResult deleteContainer(String containerName) {
        Object[] args = new Object[]{p_happ, containerName};
        Class<?>[] params = new Class[]{long.class, String.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_DeleteContainer", args, params);
    }

    /**
     * Its list also feeds getInitName in openDefault and changeApp, where an empty list means
     * there is no container to open.
     */
    @Override
    public BaseResult enumContainer() {
        Object[] args = new Object[]{p_happ};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_EnumContainer", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        String[] data = (String[]) baseResult.getData();
        if (data == null || data.length == 0) {
            return BaseResult.okData(Collections.emptyList());
        }
        List<String> strings = new ArrayList<>(Arrays.asList(data));

        return BaseResult.okData(strings);
    }

    /**
     * On success the opened container replaces the current one; a failed open leaves the old
     * handle in place, with the caches already emptied.
     */
    @Override
    public BaseResult openContainer(String containerName) {
        // another container: its certificates are exported anew
        signCertCache = cryptedCertCache = null;
        Object[] args = new Object[]{p_happ, containerName};
        Class<?>[] params = new Class[]{long.class, String.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_OpenContainer", args, params);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.p_hcont = (Long) baseResult.getData();
        this.containerName = containerName;
        return baseResult;
    }

    /**
     * The handle is reset and the name cleared only when the native close succeeds.
     */
    @Override
    public BaseResult closeContainer() {
        Object[] args = new Object[]{p_hcont};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_CloseContainer", args, params);
        if (!baseResult.getResult()) {
            return baseResult;
        }
        this.p_hcont = 0L;
        this.containerName = null;
        return baseResult;
    }

    /**
     * Calls NativeAPI directly. An SKFException is rethrown as a RuntimeException, so this method
     * returns either an ok result or an exception, never an error result. The int state is widened
     * to long.
     */
    @Override
    public BaseResult<Long, IBaseStatus> getDevState(String deviceName) {//return state
        Object[] args = new Object[]{deviceName};
        Class<?>[] params = new Class[]{String.class};
        int data = 0;
        try {
            data = ukey.SKF_GetDevState(deviceName);
        } catch (SKFException e) {
            throw new RuntimeException(e);
        }
        return BaseResult.okData((long) data);
    }

    /**
     * Needs an open container. The handler's int data is widened to long.
     */
    @Override
    public BaseResult<Long, IBaseStatus> getContainerType() {//containerType
        Object[] args = new Object[]{p_hcont};
        Class<?>[] params = new Class[]{long.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_GetContainerType", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        int data = (int) baseResult.getData();
        return BaseResult.okData((long) data);
    }

    /**
     * Needs an open container; the boolean picks the signing or the encryption certificate slot.
     */
    @Override
    public BaseResult importCertificate(boolean isSignCert, byte[] certificateEncode) {
        Object[] args = new Object[]{p_hcont, isSignCert, certificateEncode};
        Class<?>[] params = new Class[]{long.class, boolean.class, byte[].class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_ImportCertificate", args, params);
    }

    @Override
    public BaseResult<String, IBaseStatus> exportCertificate(boolean isSignCert) {
        // One cache per certificate kind holds the first successful export as Base64. Later calls
        // return it without touching the device, until openContainer or createContainer
        // clears the caches.
        if (isSignCert && signCertCache != null) {
            return BaseResult.okData(signCertCache);
        } else if (!isSignCert && cryptedCertCache != null) {
            return BaseResult.okData(cryptedCertCache);
        } else {
            BaseResult<String, IBaseStatus> bySKFResult = exportCertBySkf(isSignCert);
            // A failed export leaves the cache unset, so the next call asks the device again.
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
    }

    /**
     * Fetches the raw certificate bytes through SKF_ExportCertificate and encodes them as Base64
     * with the shared CryptUtilManagement instance.
     */
    private BaseResult<String, IBaseStatus> exportCertBySkf(boolean isSignCert) {
        Object[] args = new Object[]{p_hcont, isSignCert};
        Class<?>[] params = new Class[]{long.class, boolean.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_ExportCertificate", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        byte[] result = (byte[]) baseResult.getData();
        String base64String = cryptUtilManagement.toBase64String(result);
        return BaseResult.okData(base64String);
    }

    /**
     * Uses only the device handle, so a connected device is enough. The result data is the byte
     * array returned by the native call.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> getRandom(int len) {
        Object[] args = new Object[]{p_hdev, len};
        Class<?>[] params = new Class[]{long.class, int.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_GenRandom", args, params);
    }

    @Override
    public BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult importECCKeyPair(Struct_ENVELOPEDKEYBLOB envelopedkeyblob) {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Signs pbData through the open container; sm2Sign supplies it as an SM3 digest. Because r and
     * s are copied starting at offset 32, each must be at most 32 bytes or arraycopy throws. A
     * 31-byte r lands at offsets 33 to 63 behind 33 zero bytes. The padded pair is packed by
     * SKFConversionUtils.getSignData.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> eCCSignData(long algId, byte[] pbData) {
        Object[] args = new Object[]{p_hcont, pbData};
        Class<?>[] params = new Class[]{long.class, byte[].class};
        BaseResult<ECCSignature, IBaseStatus> baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_ECCSignData", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        ECCSignature eccSignature = baseResult.getData();
        // r and s are right-aligned into 64-byte blob fields
        byte[] allR = new byte[64];
        System.arraycopy(eccSignature.getR(), 0, allR, 32, eccSignature.getR().length);
        byte[] allS = new byte[64];
        System.arraycopy(eccSignature.getS(), 0, allS, 32, eccSignature.getS().length);

        byte[] sign = SKFConversionUtils.getSignData(allR, allS);
        return BaseResult.okData(sign);
    }

    /**
     * Turns the Java key into a blob with 32-byte coordinates and the DER signature into raw r and
     * s through parseSignData, then runs the native check on the container handle. The handler's
     * result is the verdict; no separate boolean is produced.
     */
    @Override
    public BaseResult eCCVerify(ECPublicKey publicKey, long algId, byte[] pbData, byte[] sign) {
        ECCPublicKey publicBlob = getPublicBlob(publicKey);
        SKFEccSignatureBlob signBlob = parseSignData(sign);
        ECCSignature eccSignature = new ECCSignature(signBlob.r, signBlob.s);

        Object[] args = new Object[]{p_hcont, publicBlob, pbData, eccSignature};
        Class<?>[] params = new Class[]{long.class, ECCPublicKey.class, byte[].class, ECCSignature.class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_ECCVerify", args, params);
    }


    /**
     * Requests SKF_ECCExportSessionKey for algId under the given public key. The returned X and Y
     * are right-aligned into 64-byte fields as in eCCSignData. The blob and the native key handle
     * are carried together in a JNIECCExportSessionKey, which later drives encrypt, decrypt, cMAC
     * and closeHandle.
     */
    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> eCCExportSessionKey(ECPublicKey publicKey, long algId) {
        ECCPublicKey publicBlob = getPublicBlob(publicKey);
        Object[] args = new Object[]{p_hcont, (int) algId, publicBlob};
        Class<?>[] params = new Class[]{long.class, int.class, ECCPublicKey.class};
        BaseResult<ECCExportSessionKey, IBaseStatus> baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_ECCExportSessionKey", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        ECCExportSessionKey data = baseResult.getData();
        long hSessionKey = data.gethSessionKey();
        ECCCipher eccCipher = data.getEccCipher();
        SKFEccCipherBlob cipherBlob = new SKFEccCipherBlob();
        byte[] xCoordinate = eccCipher.getXCoordinate();
        byte[] yCoordinate = eccCipher.getYCoordinate();
        byte[] allX = new byte[64];
        System.arraycopy(xCoordinate, 0, allX, 32, xCoordinate.length);
        byte[] allY = new byte[64];
        System.arraycopy(yCoordinate, 0, allY, 32, yCoordinate.length);

        cipherBlob.XCoordinate = allX;
        cipherBlob.YCoordinate = allY;
        cipherBlob.HASH = eccCipher.getHASH();
        cipherBlob.Cipher = eccCipher.getCipher();
        JNIECCExportSessionKey jnieccExportSessionKey = new JNIECCExportSessionKey(cipherBlob, hSessionKey);
        return BaseResult.okData(jnieccExportSessionKey);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(ECPublicKey publicKey, byte[] indata) {
        throw new RuntimeException("Not Implemented");
    }


    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] indata) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult extECCDecrypt() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult extECCSign() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult extECCVerify() {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(long ulAlgId, String pid) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataAndKeyWithECC(long ulAlgId, Struct_ECCPUBLICKEYBLOB publicBlob, Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob, String rspPid, String clientPid) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob, Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String rspPid) {
        throw new RuntimeException("Not Implemented");
    }


    @Override
    public BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean signFlag) {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * Parses the wrapped key with getEccCipherBlob, undoes the 64-byte padding used on export, and
     * imports the key into the open container. The handle is wrapped with a null cipher blob,
     * which is enough because encrypt, decrypt, cMAC and closeHandle read only the handle.
     */
    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey(boolean isECC, long algId, byte[] warpedData) {
        SKFEccCipherBlob eccCipherBlob = getEccCipherBlob(warpedData);
        byte[] xAll = eccCipherBlob.XCoordinate;
        byte[] yAll = eccCipherBlob.YCoordinate;
        // take the low 32 bytes of the 64-byte coordinate fields
        byte[] x = new byte[32];
        System.arraycopy(xAll, 32, x, 0, x.length);
        byte[] y = new byte[32];
        System.arraycopy(yAll, 32, y, 0, y.length);

        ECCCipher eccCipher = new ECCCipher(x, y, eccCipherBlob.HASH, eccCipherBlob.Cipher);
        Object[] args = new Object[]{p_hcont, (int) algId, eccCipher};
        Class<?>[] params = new Class[]{long.class, int.class, ECCCipher.class};
        BaseResult<Long, IBaseStatus> baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_ImportSessionKeyECC", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        Long data = baseResult.getData();
        JNIECCExportSessionKey jnieccExportSessionKey = new JNIECCExportSessionKey(null, data);
        return BaseResult.okData(jnieccExportSessionKey);
    }

    /**
     * The plain key bytes go to the device handle, not a container. The resulting key handle is
     * wrapped like an imported session key, with no cipher blob.
     */
    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> setSymmKey(byte[] key, int algId) {
        Object[] args = new Object[]{p_hdev, key, algId};
        Class<?>[] params = new Class[]{long.class, byte[].class, int.class};
        BaseResult<Long, IBaseStatus> baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_SetSymmKey", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        Long data = baseResult.getData();
        JNIECCExportSessionKey jnieccExportSessionKey = new JNIECCExportSessionKey(null, data);
        return BaseResult.okData(jnieccExportSessionKey);
    }

    /**
     * Two native steps in fixed order: SKF_EncryptInit binds the padding type and the first 16 IV
     * bytes to the key handle, then SKF_Encrypt processes contentBytes in one call. An init
     * failure returns its status before any data is sent. sessionKeyInfo must be a
     * JNIECCExportSessionKey, or the cast throws ClassCastException.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] contentBytes, SKFBlockCipherParam skfBlockCipherParam) {
        JNIECCExportSessionKey jnieccExportSessionKey = (JNIECCExportSessionKey) sessionKeyInfo;
        long hKey = jnieccExportSessionKey.gethSessionKey();
        BlockCipherParam blockCipherParam = getJNIBlockCipherParam(skfBlockCipherParam.PaddingType, skfBlockCipherParam.IV);
        Object[] args = new Object[]{hKey, blockCipherParam};
        Class<?>[] params = new Class[]{long.class, BlockCipherParam.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_EncryptInit", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        args = new Object[]{hKey, contentBytes};
        params = new Class[]{long.class, byte[].class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_Encrypt", args, params);
    }


    /**
     * Mirrors encrypt with SKF_DecryptInit followed by SKF_Decrypt. The same padding type and IV
     * as on encryption must be supplied for the ciphertext to decrypt.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFSessionKeyInfo sessionKeyInfo, byte[] cipherData, SKFBlockCipherParam skfBlockCipherParam) {
        JNIECCExportSessionKey jnieccExportSessionKey = (JNIECCExportSessionKey) sessionKeyInfo;
        long hKey = jnieccExportSessionKey.gethSessionKey();
        BlockCipherParam blockCipherParam = getJNIBlockCipherParam(skfBlockCipherParam.PaddingType, skfBlockCipherParam.IV);
        Object[] args = new Object[]{hKey, blockCipherParam};
        Class<?>[] params = new Class[]{long.class, BlockCipherParam.class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_DecryptInit", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }

        args = new Object[]{hKey, cipherData};
        params = new Class[]{long.class, byte[].class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_Decrypt", args, params);
    }

    /**
     * A null public key sends a null blob to SKF_DigestInit; with a key, its 32-byte-coordinate
     * blob goes along. The user id is encoded with the platform default charset. The hash handle
     * returned by init is the input of SKF_Digest, which hashes indata in a single call.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> digest(String userid, long algId, byte[] indata, ECPublicKey pubkey) {
        ECCPublicKey publicBlob;
        if (pubkey == null) {
            publicBlob = null;
        } else {
            publicBlob = getPublicBlob(pubkey);
        }

        byte[] userIdBytes = userid.getBytes();
        Object[] args = new Object[]{p_hdev, (int) algId, publicBlob, userIdBytes};
        Class<?>[] params = new Class[]{long.class, int.class, ECCPublicKey.class, byte[].class};
        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_DigestInit", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        long hHash = (long) baseResult.getData();
        args = new Object[]{hHash, indata};
        params = new Class[]{long.class, byte[].class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_Digest", args, params);
    }

    /**
     * The init step on the session key handle yields a separate MAC handle, and SKF_Mac runs on
     * that MAC handle rather than on the key. The IV is cut to 16 bytes as in encrypt.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> cMAC(SKFSessionKeyInfo sessionK, byte[] indata, SKFBlockCipherParam skfBlockCipherParam) {
        JNIECCExportSessionKey jnieccExportSessionKey = (JNIECCExportSessionKey) sessionK;
        long hKey = jnieccExportSessionKey.gethSessionKey();
        BlockCipherParam blockCipherParam = getJNIBlockCipherParam(skfBlockCipherParam.PaddingType, skfBlockCipherParam.IV);
        Object[] args = new Object[]{hKey, blockCipherParam};
        Class<?>[] params = new Class[]{long.class, BlockCipherParam.class};

        BaseResult baseResult = JNISKFHandler.invokeMethod(ukey, "SKF_MacInit", args, params);
        if (!baseResult.getResult()) {
            return BaseResult.error(baseResult.getStatus());
        }
        long hMac = (long) baseResult.getData();
        args = new Object[]{hMac, indata};
        params = new Class[]{long.class, byte[].class};
        return JNISKFHandler.invokeMethod(ukey, "SKF_Mac", args, params);
    }

    /**
     * Releases the key handle held in the wrapper. Afterwards that wrapper must not be passed to
     * encrypt, decrypt or cMAC, since it still carries the closed handle value.
     */
    @Override
    public BaseResult closeHandle(SKFSessionKeyInfo sessionKeyInfo) {
        JNIECCExportSessionKey jnieccExportSessionKey = (JNIECCExportSessionKey) sessionKeyInfo;
        long hKey = jnieccExportSessionKey.gethSessionKey();
        Object[] args = new Object[]{hKey};
        Class<?>[] params = new Class[]{long.class};

        return JNISKFHandler.invokeMethod(ukey, "SKF_CloseHandle", args, params);
    }

    /**
     * Connects the device, then opens the application, and stops at the first failure by returning
     * that step's result. Only the application named JITAPPLICATION_SM2 goes on to a container:
     * getInitName matches the enumerated names against inputContainerName, or takes the first name
     * when that is null, and the chosen container is opened.
     */
    @Override
    public BaseResult openDefault(String inputDeviceName, String inputAppName, String inputContainerName) {
        //1 连接设备
        BaseResult connectResult = connectDev(inputDeviceName);
        if (!connectResult.getResult()) {
            return connectResult;
        }
        //2  打开应用
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) {
            return openAppResult;
        }
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }
        String containerName;
        // A failed enumeration or an unmatched name ends the call with an error here, while the
        // device and application stay open.
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(), SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }
        containerName = initName.getData();
        //3  打开容器
        return openContainer(containerName);
    }

    /**
     * Keeps the device connection and swaps only the application. The open container and
     * application are closed first, each only if its handle is nonzero, and their results are
     * ignored. The secure state is cleared while the application handle is still valid, so it must
     * run before closeApplication. The new application then follows openDefault's container rule,
     * always taking the first container.
     */
    @Override
    public BaseResult changeApp(String inputAppName) {
        //1  关闭容器
        if (this.p_hcont != 0L) {
            closeContainer();
        }
        //2 关闭应用
        if (this.p_happ != 0L) {
            jniClearSecureState(this.ukey, this.p_happ);
            closeApplication();
        }
        //3  打开应用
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
        //4  打开容器
        return openContainer(containerName);
    }

    /**
     * Tears the chain down in reverse of openDefault: the container, then the application after
     * clearing its secure state, then the device. Each step runs only for a nonzero handle and its
     * result is ignored, so ok is returned even when a close fails and leaves its handle set.
     */
    @Override
    public BaseResult closeDefault() {
        //1  关闭容器
        if (this.p_hcont != 0L) {
            closeContainer();
        }
        //2 清除安全状态 关闭应用
        if (this.p_happ != 0L) {
            jniClearSecureState(this.ukey, this.p_happ);
            closeApplication();
        }
        //3  关闭设备
        if (this.p_hdev != 0L) {
            disConnectDev();
        }
        return BaseResult.ok();
    }

    /**
     * Hashes indata with SM3, USER_ID and the given public key, then signs the digest through the
     * open container. The public key only feeds the hash, and a null key sends a null blob to the
     * digest step.
     */
    @Override
    public BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey pubkey) {
        long alg_hash = AlgorithmID.SGD_SM3;
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pubkey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        log.debug("pbr_pbHashData: " + HexStringUtils.toHexString(digestData));
        // 数据签名
        return eCCSignData(alg_hash, digestData);
    }

    /**
     * Unlike sm2Sign, the hash algorithm comes from the caller, and the same value goes to both
     * digest and eCCVerify. A passed check yields TRUE; otherwise eCCVerify's failing result is
     * returned instead of FALSE.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] sign, ECPublicKey pubkey, long alg_hash) {
        //1 数据运算 digest
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pubkey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        log.debug("pbr_pbHashData: " + HexStringUtils.toHexString(digestData));

        //2 验签名
        BaseResult baseResult = eCCVerify(pubkey, alg_hash, digestData, sign);
        if (baseResult.getResult()) {
            return BaseResult.okData(Boolean.TRUE);
        }
        return baseResult;
    }


    /**
     * Picks one name from an enumeration. An error passes its status on, an empty list yields
     * errStatus, a null inputName takes the first entry, and otherwise only an exact match is
     * accepted. For example, with containers [c1, c2], input c2 gives c2, null gives c1, and c3
     * gives errStatus.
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

    /**
     * Builds a blob with a fixed bit length of 256 from the affine point, fitting each coordinate
     * into exactly 32 bytes with copyCoordinate.
     */
    public static ECCPublicKey getPublicBlob(ECPublicKey ecPublicKey) {
        int bitLen = 256;
        byte[] xCoordinate = new byte[32];
        byte[] yCoordinate = new byte[32];
        byte[] x = ecPublicKey.getW().getAffineX().toByteArray();
        byte[] y = ecPublicKey.getW().getAffineY().toByteArray();
        copyCoordinate(x, xCoordinate);
        copyCoordinate(y, yCoordinate);
        return new ECCPublicKey(bitLen, xCoordinate, yCoordinate);
    }

    /**
     * Right-aligns a big-endian value into dest. BigInteger.toByteArray adds a leading 0x00 when
     * the top bit is set, so a 33-byte x is copied from index 1 and the sign byte is dropped. A
     * 31-byte x lands at offsets 1 to 31 behind one zero byte. Anything longer than dest keeps
     * only its low-order bytes.
     */
    private static void copyCoordinate(byte[] src, byte[] dest) {
        if (src.length >= dest.length) {
            System.arraycopy(src, src.length - dest.length, dest, 0, dest.length);
        } else {
            System.arraycopy(src, 0, dest, dest.length - src.length, src.length);
        }
    }

    /**
     * Always passes exactly 16 IV bytes: a 32-byte IV keeps bytes 0 to 15, and an IV shorter than
     * 16 bytes makes arraycopy throw.
     */
    private BlockCipherParam getJNIBlockCipherParam(int PaddingType, byte[] IV) {
        byte[] ivJni = new byte[16];
        System.arraycopy(IV, 0, ivJni, 0, ivJni.length);
        return new BlockCipherParam(PaddingType, ivJni);
    }

    /**
     * The native result is discarded. changeApp and closeDefault call this just before
     * closeApplication, while the application handle is still open.
     */
    private void jniClearSecureState(NativeAPI ukey, long pHapp) {
        Object[] args = new Object[]{pHapp};
        Class<?>[] params = new Class[]{long.class};
        JNISKFHandler.invokeMethod(ukey, "SKF_ClearSecureState", args, params);
    }

    /**
     * Reads a DER SEQUENCE of two INTEGERs laid out as 30 len 02 lenR r 02 lenS s, and returns r
     * and s as 32 bytes each. For a 71-byte signature with a 33-byte r and a 32-byte s, lenR is
     * sign[3]=33, lenS is sign[38]=32, r comes from sign[5..36] and s from sign[39..70].
     */
    public static SKFEccSignatureBlob parseSignData(byte[] sign) {

        SKFEccSignatureBlob eccSignatureBlob = new SKFEccSignatureBlob();
        byte[] r = new byte[32];
        byte[] s = new byte[32];

        // Null or empty input returns null instead of a blob.
        if (null == sign || sign.length == 0) return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] r_temp = new byte[32];

        int leng_r = sign[3];                        // length of r in the DER sequence
        int leng_s = sign[3 + leng_r + 2];        // length of s in the DER sequence

        // r is right-aligned in 32 bytes: a 33-byte r drops the leading 0x00 that keeps the
        // INTEGER positive, a shorter r gets leading zeros.
        for (int i = 0; i < 32; i++) {
            // r
            int at = 4 + leng_r - 32 + i;
            baos.write(at < 4 ? 0 : sign[at]);
        }

        r = baos.toByteArray();
        baos.reset();

        // 签名值 s：取最后 32 字节
        int index_s = sign.length - 32;
        for (int i = 0; i < 32; i++) {
            // a shorter s gets leading zeros
            baos.write(index_s + i < sign.length - leng_s ? 0 : sign[index_s + i]);
        }
        s = baos.toByteArray();
        baos.reset();

        eccSignatureBlob.r = r;
        eccSignatureBlob.s = s;
        return eccSignatureBlob;

    }

    /**
     * Splits a concatenated cipher encoding at offsets fixed by the blob's field sizes: with the
     * 64, 64 and 32 byte sizes named below, X starts at 0, Y at 64, HASH at 128, the length field
     * at 160 and the cipher at 164. The constructor receives encode.length - 164, for example 16
     * for a 180-byte encoding.
     */
    public static SKFEccCipherBlob getEccCipherBlob(byte[] encode) {
        // 164 = X(64) + Y(64) + HASH(32) + cipher length(4)
        SKFEccCipherBlob skfEccCipherBlob = new SKFEccCipherBlob(encode.length - 164);

        int src = 0;
        System.arraycopy(encode, src, skfEccCipherBlob.XCoordinate, 0, skfEccCipherBlob.XCoordinate.length);
        src += skfEccCipherBlob.XCoordinate.length;
        System.arraycopy(encode, src, skfEccCipherBlob.YCoordinate, 0, skfEccCipherBlob.YCoordinate.length);
        src += skfEccCipherBlob.YCoordinate.length;
        System.arraycopy(encode, src, skfEccCipherBlob.HASH, 0, skfEccCipherBlob.HASH.length);
        src += skfEccCipherBlob.HASH.length;

        byte[] cipherLen = new byte[4];
        System.arraycopy(encode, src, cipherLen, 0, cipherLen.length);
        // The byte order of this field is decided by BitOperator.fourBytesToInteger. The cipher
        // copy below uses the Cipher array's size, not this value.
        skfEccCipherBlob.ChiperLen = BitOperator.fourBytesToInteger(cipherLen);
        src += 4;

        System.arraycopy(encode, src, skfEccCipherBlob.Cipher, 0, skfEccCipherBlob.Cipher.length);

        return skfEccCipherBlob;
    }

}
