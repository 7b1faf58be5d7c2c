/*
 * Wraps one connection to an SKF cryptographic device: native code turns a device name into a
 * handle, and each public method passes that handle with its arguments to a static NativeAPI
 * shared by every instance. SKF_CreateApplication and SKF_OpenApplication do not reuse this
 * handle; they build new DeviceApp objects from the stored device name, and those open their own
 * connection, while SKF_SetSymmKey hands DeviceSymAlg only the name. Hashing runs either one-shot
 * through SKF_Digest, or as SKF_DigestInit, then any number of SKF_DigestUpdate calls, then
 * SKF_DigestFinal on the held m_hHash. release() closes the hash and device handles and zeroes
 * them, and finalize() calls it.
 */
package com.dranorix.skf.helper;

import com.dranorix.skf.NativeAPI;
import com.dranorix.skf.SKFException;
import com.dranorix.skf.compositedata.DevInfo;
import com.dranorix.skf.compositedata.ECCCipher;
import com.dranorix.skf.compositedata.ECCPrivateKey;
import com.dranorix.skf.compositedata.ECCPublicKey;
import com.dranorix.skf.compositedata.ECCSignature;
import com.dranorix.skf.compositedata.RSAPrivateKey;
import com.dranorix.skf.compositedata.RSAPublicKey;

public class Device {
    /**
     * Device connection handle; 0 means not connected or already released, and release() uses that
     * to skip the disconnect.
     */
    protected long m_hDev = 0;
    /**
     * Handle of the streaming digest started by SKF_DigestInit; 0 when none is in progress, and
     * SKF_Digest never touches it.
     */
    protected long m_hHash = 0;
    /**
     * Name used to open the device, kept so that application and key objects made from this one
     * can open the same device by name.
     */
    protected String m_DevName = null;

    /**
     * 原始API调用接口。
     */
    protected static NativeAPI m_nativeAPI = new NativeAPI();

    /**
     * Wraps an existing handle without a name lookup, so m_DevName stays null; objects later built
     * from that null name fall back to the first listed device.
     */
    protected Device(long hDev) {
        m_hDev = hDev;
    }

    protected long getHandle() {
        return m_hDev;
    }

    /**
     * Called only by the public constructor to turn the chosen name into a connection handle.
     */
    private native long getDeviceHandle(String deviceName) throws SKFException;
    private static native String[] getDeviceList() throws SKFException;

    /**
     * 获取设备列表。
     * @return 以字符串数组方式返回设备列表。
     */
    public static String[] getDeviceNameList() {
        // Any listing failure becomes a null return instead of an exception, so callers must
        // null-check the result.
        try {
            return getDeviceList();
        } catch (SKFException e) {
            return null;
        }
    }

    /**
     * Devices类的构造函数。
     * @param deviceName 设备名称，为null时使用设备列表中的第一个设备。
     * @throws SKFException 设备操作失败时抛出。
     */
    public Device(String deviceName) throws SKFException {
        m_hHash = m_hDev = 0;
        m_DevName = deviceName;
        // The list is fetched even when a name is given, so a failure to list devices aborts
        // construction either way.
        String[] nameList = Device.getDeviceList();

        // Without a name the first listed device is used; if the list itself is null, the name
        // stays null and goes to getDeviceHandle as is.
        if( m_DevName == null && nameList != null ){
            m_DevName = nameList[0];
        }
        m_hDev = getDeviceHandle( m_DevName );
    }

    /**
     * Same as passing null: connects to the first device in the list.
     */
    public Device() throws SKFException {
        this(null);
    }

    /**
     * m_nativeAPI is static, so the chosen provider applies at once to every Device, DeviceApp and
     * DeviceCon.
     */
    public static void SKF_SetProvider(String dllname) {
        m_nativeAPI.SKF_SetProvider(dllname);
    }

    public static void SKF_SetProvider() {
        m_nativeAPI.SKF_SetProvider();
    }

    /**
     * The hash handle is closed before the device is disconnected, since it was created from the
     * device handle; close errors are ignored and each field is zeroed, so a second call closes
     * nothing.
     */
    public void release() {
        if( 0 != m_hHash ) {
            try {
                m_nativeAPI.SKF_CloseHandle(m_hHash);
            } catch (SKFException e) {
            }
            m_hHash = 0;
        }

        if( 0 != m_hDev ) {
            try {
                m_nativeAPI.SKF_DisConnectDev(m_hDev);
            } catch (SKFException e) {
            }
            m_hDev = 0;
        }
    }

    /**
     * Fallback for objects that were never released; release() dispatches to the subclass
     * override, so their extra handles close first.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }


    public void SKF_SetLabel(String szLabel) throws SKFException {
        m_nativeAPI.SKF_SetLabel(m_hDev, szLabel);
    }

    public DevInfo SKF_GetDevInfo() throws SKFException {
        return m_nativeAPI.SKF_GetDevInfo(m_hDev);
    }

    public void SKF_LockDev(int ulTimeOut) throws SKFException {
        m_nativeAPI.SKF_LockDev(m_hDev, ulTimeOut);
    }

    public void SKF_UnlockDev() throws SKFException {
        m_nativeAPI.SKF_UnlockDev(m_hDev);
    }

    /**
     * Sends raw command bytes over the device handle and returns the response bytes.
     */
    public byte[] SKF_Transmit(byte[] bCommand) throws SKFException {
        return m_nativeAPI.SKF_Transmit(m_hDev, bCommand);
    }


    public void SKF_ChangeDevAuthKey(byte[] bKeyValue) throws SKFException {
        m_nativeAPI.SKF_ChangeDevAuthKey(m_hDev, bKeyValue);
    }

    public void SKF_DevAuth(byte[] bAuthData) throws SKFException {
        m_nativeAPI.SKF_DevAuth(m_hDev, bAuthData);
    }

    /**
     * The native create returns an open application handle that is closed at once; the returned
     * DeviceApp then reconnects to the device by name and opens the application again, so it owns
     * its own handles and releasing either object does not close the other's.
     */
    public DeviceApp SKF_CreateApplication(String szAppName, String szAdminPin,
            int dwAdminPinRetryCount, String szUserPin,
            int dwUserPinRetryCount, int dwCreateFileRights) throws SKFException {

        long hAPP = m_nativeAPI.SKF_CreateApplication(m_hDev, szAppName, szAdminPin, dwAdminPinRetryCount,
                szUserPin, dwUserPinRetryCount, dwCreateFileRights);
        m_nativeAPI.SKF_CloseApplication(hAPP);
        return new DeviceApp(m_DevName, szAppName);
    }

    public String[] SKF_EnumApplication() throws SKFException {
        return m_nativeAPI.SKF_EnumApplication(m_hDev);
    }

    public void SKF_DeleteApplication(String szAppName) throws SKFException {
        m_nativeAPI.SKF_DeleteApplication(m_hDev, szAppName);
    }

    /**
     * Does not use this object's handle: the new DeviceApp opens a second connection to the device
     * and the named application, and a null name selects the first application listed.
     */
    public DeviceApp SKF_OpenApplication(String szAppName) throws SKFException {
        return new DeviceApp(m_DevName, szAppName);
    }

    public byte[] SKF_GenRandom(int ulRandomLen) throws SKFException {
        return m_nativeAPI.SKF_GenRandom(m_hDev, ulRandomLen);
    }

    public RSAPrivateKey SKF_GenExtRSAKey(int ulBitsLen) throws SKFException {
        return m_nativeAPI.SKF_GenExtRSAKey(m_hDev, ulBitsLen);
    }

    public void SKF_RSAVerify(RSAPublicKey RSAPubKeyBlob, byte[] bData, byte[] bSignature) throws SKFException {
        m_nativeAPI.SKF_RSAVerify(m_hDev, RSAPubKeyBlob, bData, bSignature);
    }

    public byte[] SKF_ExtRSAPubKeyOperation(RSAPublicKey RSAPubKeyBlob, byte[] bInput) throws SKFException {
        return m_nativeAPI.SKF_ExtRSAPubKeyOperation(m_hDev, RSAPubKeyBlob, bInput);
    }

    public byte[] SKF_ExtRSAPriKeyOperation(RSAPrivateKey RSAPriKeyBlob, byte[] bInput) throws SKFException {
        return m_nativeAPI.SKF_ExtRSAPriKeyOperation(m_hDev, RSAPriKeyBlob, bInput);
    }

    public void SKF_ECCVerify(ECCPublicKey ECCPubKeyBlob, byte[] bData, ECCSignature Signature) throws SKFException {
        m_nativeAPI.SKF_ECCVerify(m_hDev, ECCPubKeyBlob, bData, Signature);
    }

    public ECCCipher SKF_ExtECCEncrypt(ECCPublicKey ECCPubKeyBlob, byte[] bPlainText) throws SKFException {
        return m_nativeAPI.SKF_ExtECCEncrypt(m_hDev, ECCPubKeyBlob, bPlainText);
    }

    public byte[] SKF_ExtECCDecrypt(ECCPrivateKey ECCPriKeyBlob, ECCCipher CipherText) throws SKFException {
        return m_nativeAPI.SKF_ExtECCDecrypt(m_hDev, ECCPriKeyBlob, CipherText);
    }

    public ECCSignature SKF_ExtECCSign(ECCPrivateKey ECCPriKeyBlob, byte[] bData) throws SKFException {
        return m_nativeAPI.SKF_ExtECCSign(m_hDev, ECCPriKeyBlob, bData);
    }

    public void SKF_ExtECCVerify(ECCPublicKey ECCPubKeyBlob, byte[] bData, ECCSignature Signature) throws SKFException {
        m_nativeAPI.SKF_ExtECCVerify(m_hDev, ECCPubKeyBlob, bData, Signature);
    }

    /**
     * The new key object receives the device name, not this object's handle, together with the key
     * bytes and an algorithm ID such as SGD_SMS4_ECB.
     */
    public DeviceSymAlg SKF_SetSymmKey(byte[] bKey, int ulAlgID) throws SKFException {
        return new DeviceSymAlg(m_DevName, bKey, ulAlgID);
    }

    /**
     * PubKey and ucID go only to the init call. The temporary hash handle is closed in finally, so
     * it is freed after success and failure alike, and close errors are swallowed so they never
     * replace the digest result or the original exception; m_hHash is left untouched, so this can
     * run in the middle of a streaming digest.
     */
    public byte[] SKF_Digest(int ulAlgID, ECCPublicKey PubKey, byte[] ucID, byte[] bData) throws SKFException {
        long hHash = m_nativeAPI.SKF_DigestInit(m_hDev, ulAlgID, PubKey, ucID);
        try{
            return m_nativeAPI.SKF_Digest(hHash, bData);
        } catch (SKFException e) {
            throw e;
        } finally {
            try {
                m_nativeAPI.SKF_CloseHandle(hHash);
            } catch (SKFException e) {
            }
        }
    }

    /**
     * Only one streaming digest exists per object: calling init again discards any unfinished
     * digest by closing its handle before the new one is made.
     */
    public void SKF_DigestInit(int ulAlgID, ECCPublicKey PubKey, byte[] ucID) throws SKFException {
        if( 0 != m_hHash ) {
            try {
                m_nativeAPI.SKF_CloseHandle(m_hHash);
            } catch (SKFException e) {
            }
            m_hHash = 0;
        }

        m_hHash = m_nativeAPI.SKF_DigestInit(m_hDev, ulAlgID, PubKey, ucID);
    }

    /**
     * Uses whatever m_hHash holds; before SKF_DigestInit, or after SKF_DigestFinal, that is 0 and
     * 0 is passed to the native call.
     */
    public void SKF_DigestUpdate(byte[] bData) throws SKFException {
        m_nativeAPI.SKF_DigestUpdate(m_hHash, bData);
    }

    /**
     * The hash handle is closed whether or not the final step succeeds, so each digest needs a
     * fresh SKF_DigestInit and a second final call passes 0.
     */
    public byte[] SKF_DigestFinal() throws SKFException {
        try{
            return m_nativeAPI.SKF_DigestFinal(m_hHash);
        } catch (SKFException e) {
            throw e;
        } finally {
            try {
                m_nativeAPI.SKF_CloseHandle(m_hHash);
            } catch (SKFException e) {
            } finally {
                // Inner finally so m_hHash is zeroed even if closing it throws.
                m_hHash = 0;
            }
        }
    }
}
