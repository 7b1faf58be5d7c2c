/*
 * Implements SKFInterface on top of the native SKF functions in NativeSkf, calling each one by
 * name through GuoShiProxyHandler and turning its status into a BaseResult; most methods log
 * exceptions and report them as SERVER_ERROR. The instance holds three native handles, p_hdev,
 * p_happ and p_hcont, and the calls depend on them in order: connectDev sets the device handle,
 * openApplication or createApplication sets the application handle, and openContainer or
 * createContainer sets the container handle. openDefault, changeApp and closeDefault walk that
 * chain forward or back. Native results arrive as little-endian byte layouts, which the methods
 * and the helpers at the end unpack into beans or build from Java keys and DER signatures.
 * Variable-length name lists are fetched with a size query followed by a fill call and then split
 * on zero bytes, and exported certificates are cached per container as Base64 text.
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
import org.welravio.base.loader.GuoShiProxyHandler;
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

/**
 * Each instance carries its own device, application and container handles, so calls on one
 * instance act on whatever it last connected or opened.
 */
public class GuoShiJNISKFImpProxy implements SKFInterface {

    private static final Logger log = LoggerFactory.getLogger(GuoShiJNISKFImpProxy.class);

    /**
     * Shared singleton, used here only to turn exported certificate bytes into Base64 text.
     */
    static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    /**
     * 132 bytes is a 4-byte bit length, a 64-byte X and a 64-byte Y, the layout that
     * ecPublicKeyToFullBlob writes; genECCKeyPair and exportPublicKey reject native results
     * shorter than this.
     */
    private static final int ECCPUBKEY_SIZE = 132;
    /**
     * 128 bytes is a 64-byte r followed by a 64-byte s; eCCSignData splits the native signature at
     * 64, and parseSignInJni builds this layout from a DER signature.
     */
    private static final int ECCSIG_SIZE = 128;

    /**
     * sm2Sign and sm2Verify pass this as the user id to digest, so whenever a public key is also
     * given the hash is started through skfDigestInitWithZA.
     */
    public static final String USER_ID = "1234567812345678";

    /**
     * Set from skfConnectDev. Zero means no device is held, which checkUkeyExistCache,
     * disConnectDev and closeDefault rely on. Device-level calls such as getRandom, eCCVerify,
     * extECCEncrypt, digest and setSymmKey pass this value.
     */
    public volatile long p_hdev = 0;
    /**
     * Set from skfOpenApplication or skfCreateApplication and reset to zero by closeApplication;
     * PIN, file and container calls pass it.
     */
    public volatile long p_happ = 0;
    /**
     * Set from skfOpenContainer or skfCreateContainer and reset to zero by closeContainer; key,
     * certificate and signing calls pass it.
     */
    public volatile long p_hcont = 0;

    /**
     * Each name is recorded when its matching handle is set successfully, and set to null when
     * that handle is closed.
     */
    private String deviceName;
    private String appName;
    private String containerName;

    /**
     * Base64 text of the signing and encryption certificates, filled lazily by exportCertificate
     * and cleared whenever a container is opened or created.
     */
    private String signCertCache;
    private String cryptedCertCache;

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
     * Loads nothing, so loadSKF can bring in the native library afterwards.
     */
    public GuoShiJNISKFImpProxy() {
    }

    /**
     * A null path skips loading. Any exception from the loader propagates out of the constructor,
     * unlike loadSKF, which turns it into a result.
     */
    public GuoShiJNISKFImpProxy(String path) {
        if (path != null) {
            GuoShiJniLoadUtil.loadNativeSkf(path);
        }
    }

    /**
     * Reads only the cached handle and makes no native call, so it stays true until disConnectDev
     * or closeDefault resets p_hdev, whether or not the device is still present.
     */
    @Override
    public boolean checkUkeyExistCache() {
        return p_hdev != 0;
    }

    @Override
    public void setUkey() {
    }

    /**
     * A failure to load is logged and returned as SERVER_ERROR instead of being thrown.
     */
    @Override
    public BaseResult loadSKF(String path) {
        try {
            GuoShiJniLoadUtil.loadNativeSkf(path);
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("loadSKF failed", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ========== Initialize ==========

    @Override
    public BaseResult<List<String>, IBaseStatus> enumDev() {
        // Uses the two-call pattern: the first call passes a null buffer so the native side
        // reports the needed size in size[0], and the second call fills a buffer of that size.
        try {
            // One-element arrays act as out-parameters, so the native side can write the length
            // back into size[0].
            int[] size = {0};
            Object[] args = {true, null, size};
            Class<?>[] classes = {boolean.class, byte[].class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfEnumDev", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // A reported size of 0 or 1 can hold at most a terminator, so it is returned as an
            // empty list without making the fill call.
            if (size[0] <= 1) {
                return BaseResult.okData(Collections.emptyList());
            }
            // The buffer is sized from the first call, and size is passed again so the fill call
            // can update it with the length actually written.
            byte[] nameList = new byte[size[0]];
            Object[] fillArgs = {true, nameList, size};
            skfResult = GuoShiProxyHandler.invokeJNISKF(NativeSkf.class, "skfEnumDev", fillArgs, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // Only the first size[0] bytes are scanned, which covers the case where the fill call
            // reports fewer bytes than it was given.
            List<String> names = parseNullTerminatedList(nameList, size[0]);
            return BaseResult.okData(names);
        } catch (Exception e) {
            log.error("enumDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult connectDev(String deviceName) {
        // On success the new handle replaces p_hdev without disconnecting any earlier one. On
        // failure both the handle and deviceName stay as they were.
        try {
            Object[] args = {deviceName};
            Class<?>[] classes = {String.class};
            BaseResult<Long, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfConnectDev", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            this.p_hdev = skfResult.getData();
            this.deviceName = deviceName;
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("connectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult disConnectDev() {
        // With no device held this returns success without a native call, which lets closeDefault
        // and repeated calls run harmlessly.
        try {
            if (p_hdev == 0) {
                return BaseResult.ok();
            }
            Object[] args = {p_hdev};
            Class<?>[] classes = {long.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfDisConnectDev", args, classes);
            // The handle and name are cleared before the result is checked, so even a failed
            // disconnect leaves the instance reporting no device.
            p_hdev = 0;
            this.deviceName = null;
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("disConnectDev exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Long, IBaseStatus> getDevState(String deviceName) {
        // Queries by device name rather than by p_hdev, so no prior connectDev is needed; the int
        // state is widened to long for the result.
        try {
            int[] state = {0};
            Object[] args = {deviceName, state};
            Class<?>[] classes = {String.class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfGetDevState", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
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
            // Labels the connected device through p_hdev; with p_hdev at zero the native side
            // decides the outcome.
            Object[] args = {p_hdev, labelName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfSetLabel", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("setLable exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFDeviceInfo, IBaseStatus> getDevInfo() {
        // Decodes the native device-info bytes field by field, in the order below.
        try {
            Object[] args = {p_hdev};
            Class<?>[] classes = {long.class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfGetDevInfo", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            byte[] raw = skfResult.getData();
            // An empty result is reported as SAR_FAIL. A non-empty result that is too short makes
            // a ByteBuffer read throw BufferUnderflowException, which is reported as SERVER_ERROR.
            if (raw.length == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            // All multi-byte fields in the native layout are little-endian.
            ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            SKFDeviceInfo info = new SKFDeviceInfo();
            // The first two bytes are skipped and not stored.
            buf.get();
            buf.get();
            // Each array is filled to its own length as declared in SKFDeviceInfo, so those
            // lengths fix the offsets of every field that follows.
            buf.get(info.Manufacturer);
            buf.get(info.Issuer);
            buf.get(info.Label);
            buf.get(info.SerialNumber);
            // Four more bytes are skipped before the capability integers.
            buf.get();
            buf.get();
            buf.get();
            buf.get();
            // Six consecutive 4-byte integers are read in this order: symmetric, asymmetric and
            // hash capabilities, then the authentication algorithm id, total space and free space.
            info.AlgSymCap = buf.getInt();
            info.AlgAsymCap = buf.getInt();
            info.AlgHashCap = buf.getInt();
            info.DevAuthAlgId = buf.getInt();
            info.TotalSpace = buf.getInt();
            info.FreeSpace = buf.getInt();
            return BaseResult.okData(info);
        } catch (Exception e) {
            log.error("getDevInfo exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult lockDev(Integer timeOut) {
        try {
            // A null timeout is passed as -1; any other value is passed through unchanged.
            Object[] args = {p_hdev, timeOut == null ? -1 : timeOut};
            Class<?>[] classes = {long.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfLockDev", args, classes);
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
            Object[] args = {p_hdev};
            Class<?>[] classes = {long.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfUnlockDev", args, classes);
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
            // The 256-byte buffer is the most the native side may write; devNameLenInOut goes in
            // holding that capacity and comes back holding the length written.
            byte[] devNameBuffer = new byte[256];
            int[] devNameLenInOut = {devNameBuffer.length};
            int[] eventOut = {0};
            Object[] args = {devNameBuffer, devNameLenInOut, eventOut};
            Class<?>[] classes = {byte[].class, int[].class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfWaitForDevEvent", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            KeyEventInfo info = new KeyEventInfo();
            // The name is decoded over the returned length, and trim also strips NUL bytes, since
            // String.trim removes every character up to and including the space.
            info.setDeviceName(new String(devNameBuffer, 0, devNameLenInOut[0],
                    StandardCharsets.UTF_8).trim());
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
            // Takes no handle or arguments, so empty argument and type arrays are passed.
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfCancelWaitForDevEvent", new Object[0], new Class[0]);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("cancelWaitForDevEvent exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ========== Management ==========

    @Override
    public BaseResult changeDevAuthKey() {
        return null;
    }

    @Override
    public BaseResult devAuth(byte[] data) {
        try {
            // The authentication data goes to the device unchanged; building it is left to the
            // caller.
            Object[] args = {p_hdev, data};
            Class<?>[] classes = {long.class, byte[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfDevAuth", args, classes);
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
            // The native call writes a retry count here, but this method reports only success or
            // the native status.
            int[] retryCount = {0};
            Object[] args = {p_happ, PinType, oldPin, newPIN, retryCount};
            Class<?>[] classes = {long.class, int.class, String.class, String.class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfChangePIN", args, classes);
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
        try {
            int[] maxRetry = {0};
            int[] remainRetry = {0};
            int[] defaultPin = {0};
            // Passes the constant 1 as the PIN type and copies only the remaining retry count into
            // PinInfo; the maximum retry count and default-PIN flag are read but not returned.
            Object[] args = {p_happ, 1, maxRetry, remainRetry, defaultPin};
            Class<?>[] classes = {long.class, int.class, int[].class, int[].class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfGetPINInfo", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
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
            int[] retryCount = {0};
            // The native status is examined directly instead of being mapped through getResult,
            // because a wrong PIN must be told apart from other failures.
            Object[] args = {p_happ, pinType, pin, retryCount};
            Class<?>[] classes = {long.class, int.class, String.class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfVerifyPIN", args, classes);

            PinInfo pinInfo = new PinInfo();
            // Return value 0 means the PIN was accepted. Here the retry count is set to null,
            // since the native side writes it only for a wrong PIN.
            int rv = GuoShiProxyHandler.rvFromResult(skfResult);
            if (rv == 0) {
                pinInfo.setPulRemainRetryCount(null);
                pinInfo.setVerify(true);
                return BaseResult.okData(pinInfo);
            } else if (rv == NativeSkf.SAR_PIN_INCORRECT) {
                pinInfo.setPulRemainRetryCount((long) retryCount[0]);
                pinInfo.setVerify(false);
                return BaseResult.okData(pinInfo);
            } else {
                return BaseResult.error(skfResult.getStatus());
            }
        } catch (Exception e) {
            log.error("verifyPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<PinInfo, IBaseStatus> unlockPIN(String adminPin, String newUserPIN) {
        try {
            int[] retryCount = {0};
            // Follows the same three-way status handling as verifyPIN, using skfUnblockPIN to
            // reset the user PIN with the admin PIN.
            Object[] args = {p_happ, adminPin, newUserPIN, retryCount};
            Class<?>[] classes = {long.class, String.class, String.class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfUnblockPIN", args, classes);

            PinInfo pinInfo = new PinInfo();
            int rv = GuoShiProxyHandler.rvFromResult(skfResult);
            if (rv == 0) {
                pinInfo.setPulRemainRetryCount(null);
                pinInfo.setVerify(true);
                return BaseResult.okData(pinInfo);
            } else if (rv == NativeSkf.SAR_PIN_INCORRECT) {
                pinInfo.setPulRemainRetryCount((long) retryCount[0]);
                pinInfo.setVerify(false);
                return BaseResult.okData(pinInfo);
            } else {
                return BaseResult.error(skfResult.getStatus());
            }
        } catch (Exception e) {
            log.error("unlockPIN exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult createApplication(String appName, String adminPin, long retryCount,
                                        String userPin, long dwCreateFileRights) {
        try {
            // The same retryCount value is passed for both the admin and the user PIN slots. Each
            // long is narrowed to int, so values outside the int range wrap.
            Object[] args = {p_hdev, appName, adminPin, (int) retryCount,
                    userPin, (int) retryCount, (int) dwCreateFileRights};
            Class<?>[] classes = {long.class, String.class, String.class, int.class,
                    String.class, int.class, int.class};
            BaseResult<Long, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfCreateApplication", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            // On success the new application becomes the current one through p_happ; appName is
            // not updated here.
            this.p_happ = skfResult.getData();
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("createApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<List<String>, IBaseStatus> enumApplication() {
        try {
            int[] listLen = {0};
            Class<?>[] classes = {long.class, byte[].class, int[].class};

            // If the size query fails or reports no bytes, the result is an empty list, not an
            // error. This differs from enumDev, which returns the native error.
            Object[] args = {p_hdev, null, listLen};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfEnumApplication", args, classes);
            if (!skfResult.getResult() || listLen[0] <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }

            byte[] listBuf = new byte[listLen[0]];
            Object[] fillArgs = {p_hdev, listBuf, listLen};
            skfResult = GuoShiProxyHandler.invokeJNISKF(NativeSkf.class, "skfEnumApplication", fillArgs, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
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
            // Deletes by name under p_hdev; p_happ and appName are left as they are even if the
            // deleted application is the open one.
            Object[] args = {p_hdev, appName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfDeleteApplication", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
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
            // On success both appName and p_happ are replaced, without closing any application
            // already open.
            Object[] args = {p_hdev, appName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<Long, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfOpenApplication", args, classes);
            if (!skfResult.getResult()) {
                // Every native failure is reported as SAR_APPLICATION_NOT_EXISTS, whatever the
                // native status was.
                return BaseResult.error(SKFStatus.SAR_APPLICATION_NOT_EXISTS);
            }
            this.appName = appName;
            this.p_happ = skfResult.getData();
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("openApplication exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult closeApplication() {
        try {
            // With no application open this returns success without a native call. As in
            // disConnectDev, the handle and name are cleared before the result is checked.
            if (p_happ == 0) {
                return BaseResult.ok();
            }
            Object[] args = {p_happ};
            Class<?>[] classes = {long.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfCloseApplication", args, classes);
            p_happ = 0;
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
    public BaseResult createFile(String fileName, long contentLen, long ulReadRights,
                                 long ulWriteRights) {
        try {
            // The length and both rights values are narrowed from long to int, so values above
            // Integer.MAX_VALUE wrap.
            Object[] args = {p_happ, fileName, (int) contentLen,
                    (int) ulReadRights, (int) ulWriteRights};
            Class<?>[] classes = {long.class, String.class, int.class, int.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfCreateFile", args, classes);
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
            // Acts on a file inside the current application, identified by p_happ.
            Object[] args = {p_happ, fileName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfDeleteFile", args, classes);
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
            int[] listLen = {0};
            Class<?>[] classes = {long.class, byte[].class, int[].class};

            // Same size-then-fill pattern as enumApplication; a failed or empty size query gives
            // an empty list.
            Object[] args = {p_happ, null, listLen};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfEnumFiles", args, classes);
            if (!skfResult.getResult() || listLen[0] <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }

            byte[] listBuf = new byte[listLen[0]];
            Object[] fillArgs = {p_happ, listBuf, listLen};
            skfResult = GuoShiProxyHandler.invokeJNISKF(NativeSkf.class, "skfEnumFiles", fillArgs, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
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
            // Any native failure and any result shorter than 44 bytes are both reported as
            // SAR_FILE_NOT_EXIST.
            Object[] args = {p_happ, fileName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfGetFileInfo", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FILE_NOT_EXIST);
            }
            byte[] raw = skfResult.getData();
            // The name bytes are read first, to the length of FileName, then three little-endian
            // ints: size, read rights and write rights.
            if (raw.length < 44) {
                return BaseResult.error(SKFStatus.SAR_FILE_NOT_EXIST);
            }
            ByteBuffer fb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            SKFFileAttributeInfo info = new SKFFileAttributeInfo();
            fb.get(info.FileName);
            info.FileSize = fb.getInt();
            info.ReadRights = fb.getInt();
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
            // Always reads from offset 0. readLen is narrowed to int and sets how many bytes are
            // requested.
            Object[] args = {p_happ, fileName, 0, (int) readLen};
            Class<?>[] classes = {long.class, String.class, int.class, int.class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfReadFile", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_READFILEERR);
            }
            return BaseResult.okData(skfResult.getData());
        } catch (Exception e) {
            log.error("readFile exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult writeFile(String fileName, byte[] contentData, long dataLen) {
        // The declared length must match the array exactly, so a mismatch fails before any native
        // call.
        if (contentData.length != dataLen) {
            return BaseResult.error(SKFStatus.SAR_WRITEFILEERR);
        }
        try {
            // Always writes the whole array starting at offset 0.
            Object[] args = {p_happ, fileName, 0, contentData};
            Class<?>[] classes = {long.class, String.class, int.class, byte[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfWriteFile", args, classes);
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
            // On success the new container replaces p_hcont and containerName without closing any
            // container already open.
            Object[] args = {p_happ, containerName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<Long, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfCreateContainer", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            this.p_hcont = skfResult.getData();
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
            // p_hcont and containerName are not touched, even if the deleted container is the open
            // one.
            Object[] args = {p_happ, containerName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfDeleteContainer", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("deleteContainer exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult enumContainer() {
        try {
            int[] listLen = {0};
            Class<?>[] classes = {long.class, byte[].class, int[].class};

            // Same size-then-fill pattern as enumApplication; openDefault and changeApp use this
            // list to choose a container.
            Object[] args = {p_happ, null, listLen};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfEnumContainer", args, classes);
            if (!skfResult.getResult() || listLen[0] <= 0) {
                return BaseResult.okData(new ArrayList<>());
            }

            byte[] listBuf = new byte[listLen[0]];
            Object[] fillArgs = {p_happ, listBuf, listLen};
            skfResult = GuoShiProxyHandler.invokeJNISKF(NativeSkf.class, "skfEnumContainer", fillArgs, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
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
            // The caches are cleared before the call, so even a failed open leaves them empty.
            Object[] args = {p_happ, containerName};
            Class<?>[] classes = {long.class, String.class};
            BaseResult<Long, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfOpenContainer", args, classes);
            if (!skfResult.getResult()) {
                // Every native failure is reported as SAR_CONTAINER_NOT_FOUND.
                return BaseResult.error(SKFStatus.SAR_CONTAINER_NOT_FOUND);
            }
            this.p_hcont = skfResult.getData();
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
            // With no container open this returns success without a native call; the handle and
            // name are cleared before the result is checked.
            if (p_hcont == 0) {
                return BaseResult.ok();
            }
            Object[] args = {p_hcont};
            Class<?>[] classes = {long.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfCloseContainer", args, classes);
            p_hcont = 0;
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
            int[] type = {0};
            // The int type written by the native side is widened to long in the result.
            Object[] args = {p_hcont, type};
            Class<?>[] classes = {long.class, int[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfGetContainerType", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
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
            // isSignCert picks which of the container's two certificate slots receives the encoded
            // certificate. The cache is not updated, so a certificate already cached for that slot
            // is still returned by exportCertificate until a container is opened or created.
            Object[] args = {p_hcont, isSignCert, certificateEncode};
            Class<?>[] classes = {long.class, boolean.class, byte[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfImportCertificate", args, classes);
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
        // Each certificate kind is fetched from the device once and then served from its cache
        // until openContainer or createContainer clears it. Failures are not cached.
        if (isSignCert && signCertCache != null) {
            return BaseResult.okData(signCertCache);
        }
        if (!isSignCert && cryptedCertCache != null) {
            return BaseResult.okData(cryptedCertCache);
        }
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
        // The same result object from exportCertBySkf is returned once its Base64 text has been
        // stored in the cache for that kind.
        return result;
    }

    private BaseResult<String, IBaseStatus> exportCertBySkf(boolean isSignCert) {
        try {
            // Any native failure is reported as SAR_CERTNOTFOUNTERR. On success the certificate
            // bytes are returned as Base64 text.
            Object[] args = {p_hcont, isSignCert};
            Class<?>[] classes = {long.class, boolean.class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfExportCertificate", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_CERTNOTFOUNTERR);
            }
            String certBase64 = cryptUtilManagement.toBase64String(skfResult.getData());
            return BaseResult.okData(certBase64);
        } catch (Exception e) {
            log.error("exportCertBySkf exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> getRandom(int len) {
        try {
            // Asks the device for len random bytes through p_hdev; any failure is reported as
            // SAR_GENRANDERR.
            Object[] args = {p_hdev, len};
            Class<?>[] classes = {long.class, int.class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfGenRandom", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_GENRANDERR);
            }
            return BaseResult.okData(skfResult.getData());
        } catch (Exception e) {
            log.error("getRandom exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(int algId) {
        try {
            // Generates the key pair inside the current container and decodes only the public-key
            // blob that comes back.
            Object[] args = {p_hcont, algId};
            Class<?>[] classes = {long.class, int.class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfGenECCKeyPair", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            byte[] pubBlobBytes = skfResult.getData();
            // Anything shorter than 132 bytes cannot hold the bit length and both 64-byte
            // coordinates, so it is reported as SAR_FAIL.
            if (pubBlobBytes.length < ECCPUBKEY_SIZE) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            ByteBuffer buf = ByteBuffer.wrap(pubBlobBytes).order(ByteOrder.LITTLE_ENDIAN);
            Struct_ECCPUBLICKEYBLOB blob = new Struct_ECCPUBLICKEYBLOB();
            // The bit length is read first, then each coordinate array is filled to its own length
            // from Struct_ECCPUBLICKEYBLOB.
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
            ByteBuffer envBuf;
            // Serialises the enveloped key into one little-endian buffer, taking the cipher blob's
            // size from ECCCipherBlob.size().
            int size = envelopedkeyblob.ECCCipherBlob.size();
            int envelopeSize = 208 + size;
            // The buffer is exactly 208 bytes plus that size. If the writes below exceed it,
            // ByteBuffer throws BufferOverflowException, which is reported as SERVER_ERROR.
            envBuf = ByteBuffer.allocate(envelopeSize).order(ByteOrder.LITTLE_ENDIAN);
            envBuf.putInt(1);
            envBuf.putInt(AlgorithmID.SGD_SMS4_ECB);
            envBuf.putInt(256);
            envBuf.put(envelopedkeyblob.cbEncryptedPriKey);
            envBuf.putInt(256);
            byte[] xPadded = envelopedkeyblob.PubKey.XCoordinate;
            byte[] yPadded = envelopedkeyblob.PubKey.YCoordinate;
            envBuf.put(xPadded);
            envBuf.put(yPadded);
            // The struct's fields are copied into an SKFEccCipherBlob so that SKFConversionUtils
            // can lay them out as bytes, which are appended last.
            Struct_ECCCIPHERBLOB data = envelopedkeyblob.ECCCipherBlob;
            SKFEccCipherBlob skfEccCipherBlob = new SKFEccCipherBlob();
            skfEccCipherBlob.XCoordinate = data.XCoordinate;
            skfEccCipherBlob.YCoordinate = data.YCoordinate;
            skfEccCipherBlob.HASH = data.HASH;
            skfEccCipherBlob.ChiperLen = data.ChiperLen;
            skfEccCipherBlob.Cipher = data.Cipher;
            byte[] warpedKey = SKFConversionUtils.eccCipherBlob2ByteArrays(skfEccCipherBlob);
            envBuf.put(warpedKey);

            // Only the bytes written into the buffer are sent; all parsing of this layout happens
            // on the native side.
            Object[] importArgs = {p_hcont, envBuf.array()};
            Class<?>[] importClasses = {long.class, byte[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfImportECCKeyPair", importArgs, importClasses);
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
        // Signs pbData as given, usually a digest from sm2Sign, with the current container's key.
        // algId is not passed to the native call.
        Object[] args = {p_hcont, pbData};
        Class<?>[] classes = {long.class, byte[].class};
        BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                NativeSkf.class, "skfECCSignData", args, classes);
        if (!skfResult.getResult()) {
            return BaseResult.error(SKFStatus.SAR_FAIL);
        }
        // Has no try block, so a native result shorter than 128 bytes makes arraycopy throw out to
        // the caller instead of returning an error result.
        byte[] sigBlob = skfResult.getData();
        byte[] rAll = new byte[ECCSIG_SIZE / 2];
        byte[] sAll = new byte[ECCSIG_SIZE / 2];
        System.arraycopy(sigBlob, 0, rAll, 0, rAll.length);
        System.arraycopy(sigBlob, ECCSIG_SIZE / 2, sAll, 0, sAll.length);
        // Bytes 0-63 become r and bytes 64-127 become s, and SKFConversionUtils.getSignData
        // combines them into the returned signature.
        byte[] sign = SKFConversionUtils.getSignData(rAll, sAll);
        return BaseResult.okData(sign);
    }

    @Override
    public BaseResult eCCVerify(ECPublicKey publicKey, long algId, byte[] pbData, byte[] sign) {
        try {
            // The key is packed with its field size as the bit length, and the DER signature is
            // converted to the 128-byte r-then-s layout the native call takes.
            byte[] pubBlob = ecPublicKeyToBytes(publicKey);
            byte[] sigBlob = parseSignInJni(sign);
            // Verification uses the device handle, not the container, so it works with any public
            // key; any native mismatch comes back as the native error status.
            Object[] args = {p_hdev, pubBlob, pbData, sigBlob};
            Class<?>[] classes = {long.class, byte[].class, byte[].class, byte[].class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfECCVerify", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }
            return BaseResult.ok();
        } catch (Exception e) {
            log.error("eCCVerify exception", e);
            log.error("eCCVerify pbData: {}", pbData);
            log.error("eCCVerify sign: {}", sign);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> eCCExportSessionKey(ECPublicKey publicKey,
                                                                          long algId) {
        try {
            // The native call returns the wrapped-key bytes as its result and writes the new
            // session key handle into sessionKey[0].
            byte[] pubBlob = ecPublicKeyToBytes(publicKey);
            long[] sessionKey = {0};
            Object[] args = {p_hcont, (int) algId, pubBlob, sessionKey};
            Class<?>[] classes = {long.class, int.class, byte[].class, long[].class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfECCExportSessionKey", args, classes);
            // A zero handle counts as failure even when the call itself reports success, so a
            // JNISessionKey is never built around handle 0.
            if (!skfResult.getResult() || sessionKey[0] == 0) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            byte[] cipherBlob = skfResult.getData();
            // Unpacks the X, Y, HASH, length and cipher fields; a cipher length larger than the
            // bytes present throws, and that is reported as SERVER_ERROR.
            SKFEccCipherBlob eccCipher = parseEccCipherFromWarpedData(cipherBlob);
            // The returned key owns a native handle, which the caller releases through
            // closeHandle.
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
            // Uses the fixed 132-byte blob, which has a bit length of 256 and 32-byte coordinates
            // right-aligned in 64 bytes, not the field-size-based blob from ecPublicKeyToBytes.
            byte[] pubBlob = ecPublicKeyToFullBlob(publicKey);
            Object[] args = {p_hdev, pubBlob, indata};
            Class<?>[] classes = {long.class, byte[].class, byte[].class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfExtECCEncrypt", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(skfResult.getData());
        } catch (Exception e) {
            log.error("extECCEncrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> extECCEncrypt(PublicKey publicKey, byte[] indata) {
        // Only EC public keys are accepted; any other key type is reported as PARAM_ERROR without
        // a native call.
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
    public BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(long ulAlgId,
                                                                                      String pid) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult generateAgreementDataAndKeyWithECC(long ulAlgId,
                                                         Struct_ECCPUBLICKEYBLOB publicBlob,
                                                         Struct_ECCPUBLICKEYBLOB tempECCPubKeyBlob,
                                                         String serverPid, String clientPid) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(
            PointerByReference phAgreementHandle, Struct_ECCPUBLICKEYBLOB responsePublicBlob,
            Struct_ECCPUBLICKEYBLOB rspTempECCPubKeyBlob, String responsePid) {
        throw new RuntimeException("Not Implemented");
    }

    @Override
    public BaseResult<ECPublicKey, IBaseStatus> exportPublicKey(boolean signFlag) {
        try {
            // signFlag chooses the signing or the encryption key pair of the current container.
            Object[] args = {p_hcont, signFlag};
            Class<?>[] classes = {long.class, boolean.class};
            BaseResult<byte[], IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfExportPublicKey", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            byte[] pubBlobBytes = skfResult.getData();
            if (pubBlobBytes.length < ECCPUBKEY_SIZE) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            ByteBuffer buf = ByteBuffer.wrap(pubBlobBytes).order(ByteOrder.LITTLE_ENDIAN);
            // The leading bit length is read and ignored; only the coordinates are used.
            buf.getInt();
            byte[] xFull = new byte[64];
            byte[] yFull = new byte[64];
            buf.get(xFull);
            buf.get(yFull);

            // Bytes 32-63 of each 64-byte coordinate are kept, matching the right-aligned 32-byte
            // layout that ecPublicKeyToFullBlob writes.
            byte[] x = Arrays.copyOfRange(xFull, 32, 64);
            byte[] y = Arrays.copyOfRange(yFull, 32, 64);
            BigInteger xInt = new BigInteger(1, x);
            BigInteger yInt = new BigInteger(1, y);
            // The coordinates are read as unsigned values (signum 1), and SKFConversionUtils
            // builds the Java key from them.
            ECPublicKey ecPubKey = SKFConversionUtils.getPublicKey(xInt, yInt);
            return BaseResult.okData(ecPubKey);
        } catch (Exception e) {
            log.error("exportPublicKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    // ========== Key Mgmt ==========

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> importSessionKey(boolean isECC, long algId,
                                                                       byte[] warpedData) {
        try {
            // The parsed blob is thrown away; the call is there so that malformed wrapped data
            // throws, and is reported as SERVER_ERROR, before it reaches the native import.
            parseEccCipherFromWarpedData(warpedData);
            Object[] args = {p_hcont, (int) algId, warpedData};
            Class<?>[] classes = {long.class, int.class, byte[].class};
            BaseResult<Long, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfImportSessionKey", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            // isECC is not used, and the returned key carries no cipher blob; its handle must
            // later be released through closeHandle.
            JNISessionKey sk = new JNISessionKey(skfResult.getData(), (int) algId, null);
            return BaseResult.okData(sk);
        } catch (Exception e) {
            log.error("importSessionKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<SKFSessionKeyInfo, IBaseStatus> setSymmKey(byte[] key, int algId) {
        try {
            // Imports the raw key bytes under the device handle, and the resulting handle is
            // wrapped together with algId for encrypt, decrypt and cMAC.
            Object[] args = {p_hdev, key, algId};
            Class<?>[] classes = {long.class, byte[].class, int.class};
            BaseResult<Long, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfSetSymmKey", args, classes);
            if (!skfResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            JNISessionKey sk = new JNISessionKey(skfResult.getData(), algId, null);
            return BaseResult.okData(sk);
        } catch (Exception e) {
            log.error("setSymmKey exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> encrypt(SKFSessionKeyInfo sessionKeyInfo,
                                                    byte[] contentBytes,
                                                    SKFBlockCipherParam skfBlockCipherParam) {
        try {
            // The session key must be a JNISessionKey made by this class; any other implementation
            // fails the cast and is reported as SERVER_ERROR.
            JNISessionKey sk = (JNISessionKey) sessionKeyInfo;
            long hKey = sk.getHandle();
            byte[] ivJni = new byte[16];
            // Exactly the first 16 bytes of the IV are used; a shorter IV makes arraycopy throw,
            // which is reported as SERVER_ERROR.
            System.arraycopy(skfBlockCipherParam.IV, 0, ivJni, 0, ivJni.length);

            // Init must come before skfEncrypt on the same key handle; it sets the IV, the
            // algorithm stored with the key and the padding type.
            Object[] initArgs = {hKey, ivJni, sk.getAlgId(), skfBlockCipherParam.PaddingType};
            Class<?>[] initClasses = {long.class, byte[].class, int.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfEncryptInit", initArgs, initClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }

            // The whole input is encrypted in a single call, with no update or final steps.
            Object[] encryptArgs = {hKey, contentBytes};
            Class<?>[] encryptClasses = {long.class, byte[].class};
            BaseResult<byte[], IBaseStatus> encryptResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfEncrypt", encryptArgs, encryptClasses);
            if (!encryptResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(encryptResult.getData());
        } catch (Exception e) {
            log.error("encrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> decrypt(SKFSessionKeyInfo sessionKeyInfo,
                                                    byte[] cipherData,
                                                    SKFBlockCipherParam skfBlockCipherParam) {
        try {
            // Mirrors encrypt with the same cast, IV and init-then-single-call order, using
            // skfDecryptInit and skfDecrypt.
            JNISessionKey sk = (JNISessionKey) sessionKeyInfo;
            long hKey = sk.getHandle();
            byte[] ivJni = new byte[16];
            System.arraycopy(skfBlockCipherParam.IV, 0, ivJni, 0, ivJni.length);

            Object[] initArgs = {hKey, ivJni, sk.getAlgId(), skfBlockCipherParam.PaddingType};
            Class<?>[] initClasses = {long.class, byte[].class, int.class, int.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfDecryptInit", initArgs, initClasses);
            if (!skfResult.getResult()) {
                return BaseResult.error(skfResult.getStatus());
            }

            Object[] decryptArgs = {hKey, cipherData};
            Class<?>[] decryptClasses = {long.class, byte[].class};
            BaseResult<byte[], IBaseStatus> decryptResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfDecrypt", decryptArgs, decryptClasses);
            if (!decryptResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(decryptResult.getData());
        } catch (Exception e) {
            log.error("decrypt exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> digest(String userid, long algId, byte[] indata,
                                                   ECPublicKey pubkey) {
        // The hash handle starts at zero so that the finally block closes it only once init has
        // succeeded.
        long hHash = 0;
        try {
            byte[] pubBlob = null;
            if (pubkey != null) {
                pubBlob = ecPublicKeyToBytes(pubkey);
            }
            byte[] userIdBytes = userid != null ? userid.getBytes(StandardCharsets.UTF_8) : null;

            BaseResult<Long, IBaseStatus> initResult;
            // The ZA variant is chosen only when both the public key and the user id are present;
            // if either is missing, a plain digest is started and the key blob, if built, is not
            // used.
            if (pubBlob != null && userIdBytes != null) {
                Object[] initArgs = {p_hdev, (int) algId, pubBlob, userIdBytes};
                Class<?>[] initClasses = {long.class, int.class, byte[].class, byte[].class};
                initResult = GuoShiProxyHandler.invokeJNISKFLong(
                        NativeSkf.class, "skfDigestInitWithZA", initArgs, initClasses);
            } else {
                Object[] initArgs = {p_hdev, (int) algId};
                Class<?>[] initClasses = {long.class, int.class};
                initResult = GuoShiProxyHandler.invokeJNISKFLong(
                        NativeSkf.class, "skfDigestInit", initArgs, initClasses);
            }
            if (!initResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_HASHOBJERR);
            }
            // From here on the handle is set, so every exit path below, including errors and
            // exceptions, closes it in the finally block.
            hHash = initResult.getData();

            Object[] digestArgs = {hHash, indata};
            Class<?>[] digestClasses = {long.class, byte[].class};
            BaseResult<byte[], IBaseStatus> digestResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfDigest", digestArgs, digestClasses);
            if (!digestResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_HASHERR);
            }
            return BaseResult.okData(digestResult.getData());
        } catch (Exception e) {
            log.error("digest exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // A failed close is only logged; it never replaces the digest result already chosen.
            if (hHash != 0) {
                Object[] closeArgs = {hHash};
                Class<?>[] closeClasses = {long.class};
                BaseResult<Integer, IBaseStatus> closeResult = GuoShiProxyHandler.invokeJNISKF(
                        NativeSkf.class, "skfCloseHandle", closeArgs, closeClasses);
                if (!closeResult.getResult()) {
                    log.error("digest closeHandle failed: {}", closeResult.getStatus());
                }
            }
        }
    }

    @Override
    public BaseResult<byte[], IBaseStatus> cMAC(SKFSessionKeyInfo sessionK, byte[] indata,
                                                 SKFBlockCipherParam skfBlockCipherParam) {
        // As in digest, a zero MAC handle tells the finally block that there is nothing to close.
        long hMac = 0;
        try {
            JNISessionKey sk = (JNISessionKey) sessionK;
            long hKey = sk.getHandle();
            byte[] ivJni = new byte[16];
            System.arraycopy(skfBlockCipherParam.IV, 0, ivJni, 0, ivJni.length);

            // The MAC init takes the key handle, the first 16 IV bytes and the padding type, but
            // no algorithm id.
            Object[] initArgs = {hKey, ivJni, skfBlockCipherParam.PaddingType};
            Class<?>[] initClasses = {long.class, byte[].class, int.class};
            BaseResult<Long, IBaseStatus> initResult = GuoShiProxyHandler.invokeJNISKFLong(
                    NativeSkf.class, "skfMacInit", initArgs, initClasses);
            if (!initResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            hMac = initResult.getData();

            Object[] macArgs = {hMac, indata};
            Class<?>[] macClasses = {long.class, byte[].class};
            BaseResult<byte[], IBaseStatus> macResult = GuoShiProxyHandler.invokeJNISKFBytes(
                    NativeSkf.class, "skfMac", macArgs, macClasses);
            if (!macResult.getResult()) {
                return BaseResult.error(SKFStatus.SAR_FAIL);
            }
            return BaseResult.okData(macResult.getData());
        } catch (Exception e) {
            log.error("cMAC exception", e);
            return BaseResult.error(BaseStatusImp.SERVER_ERROR);
        } finally {
            // Only the MAC handle is closed here; the session key handle stays owned by the
            // caller.
            if (hMac != 0) {
                Object[] closeArgs = {hMac};
                Class<?>[] closeClasses = {long.class};
                BaseResult<Integer, IBaseStatus> closeResult = GuoShiProxyHandler.invokeJNISKF(
                        NativeSkf.class, "skfCloseHandle", closeArgs, closeClasses);
                if (!closeResult.getResult()) {
                    log.error("cMAC closeHandle failed: {}", closeResult.getStatus());
                }
            }
        }
    }

    @Override
    public BaseResult closeHandle(SKFSessionKeyInfo sessionKeyInfo) {
        try {
            // Releases the native handle held by a JNISessionKey; a different session-key type
            // fails the cast and is reported as SERVER_ERROR.
            JNISessionKey sk = (JNISessionKey) sessionKeyInfo;
            Object[] args = {sk.getHandle()};
            Class<?>[] classes = {long.class};
            BaseResult<Integer, IBaseStatus> skfResult = GuoShiProxyHandler.invokeJNISKF(
                    NativeSkf.class, "skfCloseHandle", args, classes);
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
    public BaseResult openDefault(String inputDeviceName, String inputAppName,
                                  String inputContainerName) {
        // Connects and opens the application in order, returning the first failure as it is.
        // Handles already opened stay open if a later step fails.
        BaseResult connectResult = connectDev(inputDeviceName);
        if (!connectResult.getResult()) return connectResult;
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) return openAppResult;

        // Only the application with this exact name goes on to open a container; for any other
        // name the application result is returned with no container opened.
        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }

        // Opens the named container if it is listed, or the first listed one when the name is
        // null; a missing name or an empty list gives SAR_CONTAINER_NOT_FOUND.
        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(),
                SKFStatus.SAR_CONTAINER_NOT_FOUND, inputContainerName);
        if (!initName.getResult()) {
            return initName;
        }
        return openContainer(initName.getData());
    }

    @Override
    public BaseResult changeApp(String inputAppName) {
        // Closes the container, then clears the application's secure state before closing it. The
        // results are ignored, and the device connection is kept.
        if (p_hcont != 0) {
            closeContainer();
        }
        if (p_happ != 0) {
            // The secure state must be cleared while p_happ is still set, because closeApplication
            // resets it to zero.
            clearSecureState();
            closeApplication();
        }
        BaseResult openAppResult = openApplication(inputAppName);
        if (!openAppResult.getResult()) return openAppResult;

        if (!"JITAPPLICATION_SM2".equals(inputAppName)) {
            return openAppResult;
        }

        BaseResult<String, IBaseStatus> initName = getInitName(enumContainer(),
                SKFStatus.SAR_CONTAINER_NOT_FOUND, null);
        if (!initName.getResult()) {
            return initName;
        }
        return openContainer(initName.getData());
    }

    @Override
    public BaseResult closeDefault() {
        // Tears down in reverse order of opening and ignores each step's result, so it always
        // reports success.
        if (p_hcont != 0) {
            closeContainer();
        }
        if (p_happ != 0) {
            clearSecureState();
            closeApplication();
        }
        if (p_hdev != 0) {
            disConnectDev();
        }
        return BaseResult.ok();
    }

    private void clearSecureState() {
        // The native result is discarded, so the callers go on to close the application whatever
        // happens here.
        if (p_happ == 0) return;
        Object[] args = {p_happ};
        Class<?>[] classes = {long.class};
        GuoShiProxyHandler.invokeJNISKF(NativeSkf.class, "skfClearSecureState", args, classes);
    }

    @Override
    public BaseResult<byte[], IBaseStatus> sm2Sign(byte[] indata, ECPublicKey pubkey) {
        // Hashes with SM3 first, taking the ZA path when pubkey is given because USER_ID is always
        // supplied, and then signs the digest with the container key.
        long alg_hash = AlgorithmID.SGD_SM3;
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pubkey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        // A digest failure returns early with its own status, so the signing call only ever sees a
        // successful digest.
        return eCCSignData(alg_hash, digestData);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> sm2Verify(byte[] indata, byte[] sign, ECPublicKey pubkey,
                                                      long alg_hash) {
        // The caller chooses the hash algorithm, and the digest is then checked with eCCVerify on
        // the device.
        BaseResult<byte[], IBaseStatus> digestResult = digest(USER_ID, alg_hash, indata, pubkey);
        if (!digestResult.getResult()) {
            return BaseResult.error(digestResult.getStatus());
        }
        byte[] digestData = digestResult.getData();
        BaseResult baseResult = eCCVerify(pubkey, alg_hash, digestData, sign);
        if (baseResult.getResult()) {
            return BaseResult.okData(Boolean.TRUE);
        }
        // A failed verification returns eCCVerify's error result, not Boolean.FALSE, so TRUE is
        // the only data value this method ever produces.
        return baseResult;
    }

    private BaseResult<String, IBaseStatus> getInitName(BaseResult enumsResult,
                                                        SKFStatus errStatus, String inputName) {
        // The enumeration result is passed in already evaluated, so its error status is forwarded
        // unchanged.
        if (!enumsResult.getResult()) {
            return BaseResult.error(enumsResult.getStatus());
        }
        List<String> data = (List<String>) enumsResult.getData();
        if (data == null || data.isEmpty()) {
            return BaseResult.error(errStatus);
        }
        // With no requested name the first entry is used; for example, a list of ["A","B"] gives
        // "A".
        if (inputName == null) {
            return BaseResult.okData(data.get(0));
        }
        // Only an exact, case-sensitive match counts; a name that is not in the list gives
        // errStatus.
        Optional<String> found = data.stream().filter(inputName::equals).findFirst();
        if (!found.isPresent()) {
            return BaseResult.error(errStatus);
        }
        return BaseResult.okData(found.get());
    }

    // ========== Helpers ==========

    private byte[] ecPublicKeyToFullBlob(ECPublicKey pubKey) {
        // Each coordinate is forced to 32 bytes and placed right-aligned in 64, so the result is
        // always 132 bytes with a bit length of 256, whatever the curve.
        byte[] x = bigIntTo32Bytes(pubKey.getW().getAffineX());
        byte[] y = bigIntTo32Bytes(pubKey.getW().getAffineY());
        byte[] xPadded = new byte[64];
        byte[] yPadded = new byte[64];
        // The 32 bytes land at offsets 32-63, leaving the first 32 bytes zero.
        System.arraycopy(x, 0, xPadded, 32, 32);
        System.arraycopy(y, 0, yPadded, 32, 32);
        ByteBuffer buf = ByteBuffer.allocate(ECCPUBKEY_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The bit length is always written as 256, unlike ecPublicKeyToBytes, which uses the
        // curve's field size.
        buf.putInt(256);
        buf.put(xPadded);
        buf.put(yPadded);
        return buf.array();
    }

    private byte[] bigIntTo32Bytes(BigInteger val) {
        // toByteArray gives a signed big-endian form, so the length varies with the value and its
        // sign bit.
        byte[] raw = val.toByteArray();
        if (raw.length == 32) return raw;
        // For a 33-byte array, such as one that has a leading zero sign byte, the first byte is
        // dropped and the low 32 bytes are kept; longer arrays also keep only their last 32 bytes.
        if (raw.length > 32) {
            byte[] result = new byte[32];
            System.arraycopy(raw, raw.length - 32, result, 0, 32);
            return result;
        }
        // For shorter arrays the bytes are right-aligned with leading zeros; for example, 31 bytes
        // are copied to offsets 1-31.
        byte[] result = new byte[32];
        System.arraycopy(raw, 0, result, 32 - raw.length, raw.length);
        return result;
    }

    private byte[] ecPublicKeyToBytes(ECPublicKey pubKey) {
        // The bit length written into the blob is the field size of the key's curve; for a 256-bit
        // field it is 256.
        int bitLen = pubKey.getParams().getCurve().getField().getFieldSize();
        // Rounds up to whole bytes, so 256 bits gives 32 bytes and 521 bits gives 66 bytes.
        int coordByteLen = (bitLen + 7) / 8;
        int targetLen = 64;
        // 66 is more than 64, so a 521-bit curve is rejected here; the caller's catch reports that
        // as SERVER_ERROR.
        if (coordByteLen > targetLen) {
            throw new IllegalArgumentException(
                    "Curve bit length " + bitLen + " exceeds maximum supported 512");
        }

        byte[] xCoord = new byte[targetLen];
        byte[] yCoord = new byte[targetLen];

        // Each coordinate is right-aligned into 64 bytes, so a 32-byte coordinate fills offsets
        // 32-63.
        byte[] x = pubKey.getW().getAffineX().toByteArray();
        fillCoordinate(x, xCoord, coordByteLen, targetLen);

        byte[] y = pubKey.getW().getAffineY().toByteArray();
        fillCoordinate(y, yCoord, coordByteLen, targetLen);

        // The result is 4 + 64 + 64 = 132 bytes, with the bit length first in little-endian order.
        ByteBuffer buf = ByteBuffer.allocate(4 + targetLen + targetLen)
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(bitLen);
        buf.put(xCoord);
        buf.put(yCoord);
        return buf.array();
    }

    private void fillCoordinate(byte[] src, byte[] dest, int srcLen, int destLen) {
        // Three cases are handled: a leading zero sign byte is dropped, short input is zero-padded
        // on the left, and anything else keeps only its low srcLen bytes. An extra leading byte
        // that is not zero falls into the last case.
        if (src.length == srcLen + 1 && src[0] == 0) {
            // sign byte present, strip it
            System.arraycopy(src, 1, dest, destLen - srcLen, srcLen);
        } else if (src.length <= srcLen) {
            // For example, with srcLen 32, destLen 64 and a 31-byte source, the bytes go to
            // offsets 33-63.
            System.arraycopy(src, 0, dest, destLen - src.length, src.length);
        } else {
            // take the lower srcLen bytes
            System.arraycopy(src, src.length - srcLen, dest, destLen - srcLen, srcLen);
        }
    }

    private SKFEccCipherBlob parseEccCipherFromWarpedData(byte[] encode) {
        // The fixed header is 64 + 64 + 32 + 4 = 164 bytes, so a 165-byte input carries one cipher
        // byte.
        int cipherLen = encode.length - (64 + 64 + 32 + 4);
        SKFEccCipherBlob blob = new SKFEccCipherBlob();
        blob.XCoordinate = new byte[64];
        blob.YCoordinate = new byte[64];
        blob.HASH = new byte[32];

        int src = 0;
        // Fields are copied in order: X, Y, HASH and then the 4-byte cipher length, with the
        // cursor advanced past each one.
        System.arraycopy(encode, src, blob.XCoordinate, 0, 64);
        src += 64;
        System.arraycopy(encode, src, blob.YCoordinate, 0, 64);
        src += 64;
        System.arraycopy(encode, src, blob.HASH, 0, 32);
        src += 32;
        byte[] cipherLenBytes = new byte[4];
        System.arraycopy(encode, src, cipherLenBytes, 0, 4);
        // The length comes from the bytes themselves, not from the input size, and BitOperator
        // decides how those four bytes are read.
        blob.ChiperLen = BitOperator.fourBytesToInteger(cipherLenBytes);
        src += 4;
        // If the stated length is more than the bytes left after the header, arraycopy throws
        // IndexOutOfBoundsException.
        blob.Cipher = new byte[blob.ChiperLen];
        System.arraycopy(encode, src, blob.Cipher, 0, blob.ChiperLen);
        return blob;
    }

    private List<String> parseNullTerminatedList(byte[] data, int totalLen) {
        // Splits the buffer on zero bytes. Empty segments are skipped, and a final segment with no
        // terminating zero is not added.
        List<String> names = new ArrayList<>();
        int start = 0;
        // The scan stops at whichever is shorter, the reported length or the buffer.
        int len = Math.min(totalLen, data.length);
        for (int i = 0; i < len; i++) {
            if (data[i] == 0) {
                // A zero right after another zero, or at the start, marks an empty segment and
                // adds nothing.
                if (i > start) {
                    names.add(new String(data, start, i - start, StandardCharsets.UTF_8));
                }
                start = i + 1;
                // Two zeros in a row end the list; for example, A B 0 C 0 0 gives ["AB","C"] and
                // ignores anything after.
                if (i + 1 < len && data[i + 1] == 0) {
                    break;
                }
            }
        }
        return names;
    }

    private byte[] parseSignInJni(byte[] sign) {
        // rb and sb stay all-zero and later become the upper 32 bytes of the 64-byte r and s
        // fields.
        byte[] rb = new byte[32];
        byte[] r = new byte[32];
        byte[] sb = new byte[32];
        byte[] s = new byte[32];
        // A null or empty signature returns null, and that null is passed on as the signature
        // argument to the native verify.
        if (null == sign || sign.length == 0) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] r_temp = new byte[32];
        // In a DER SEQUENCE of two INTEGERs, byte 3 is the length of r and r starts at byte 4. r
        // is right-aligned in 32 bytes: a 33-byte r drops its leading sign byte, a shorter one gets
        // leading zeros.
        int leng_r = sign[3];
        // The length of s sits two bytes after r ends, past the tag byte of the second INTEGER;
        // with a 32-byte r it is at byte 37.
        int leng_s = sign[3 + leng_r + 2];
        // With leng_r 33, the index runs 5+i, skipping the sign byte at 4; with leng_r 31, i = 0
        // gives index 3, which is below 4 and so written as zero.
        for (int i = 0; i < 32; i++) {
            int at = 4 + leng_r - 32 + i;
            baos.write(at < 4 ? 0 : sign[at]);
        }
        r = baos.toByteArray();
        baos.reset();

        // s is taken as the last 32 bytes of the input, since s is the final field. A leading sign
        // byte in s sits just before this window and is left out; a shorter s gets leading zeros.
        int index_s = sign.length - 32;
        // With leng_s 32 in a 71-byte signature, the window starts at 39 and every byte is copied;
        // with leng_s 31 in 70 bytes, position 38 lies before the s value and is zeroed.
        for (int i = 0; i < 32; i++) {
            baos.write(index_s + i < sign.length - leng_s ? 0 : sign[index_s + i]);
        }
        s = baos.toByteArray();
        baos.reset();

        // Each part becomes 32 zero bytes followed by its 32-byte value, giving 64 bytes.
        byte[] rAll = byteMerger(rb, r);
        byte[] sAll = byteMerger(sb, s);

        // The result is laid out as r in bytes 0-63 and s in bytes 64-127, the same split that
        // eCCSignData reads back.
        byte[] sigBlob = new byte[ECCSIG_SIZE];
        System.arraycopy(rAll, 0, sigBlob, 0, rAll.length);
        System.arraycopy(sAll, 0, sigBlob, rAll.length, sAll.length);
        return sigBlob;
    }

    /**
     * Returns a new array holding first and then second; neither input is changed.
     */
    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
