/*
 * Extends the device connection with a handle to one application on it: the constructor connects
 * to the device, picks the application name and opens it, and the PIN and file methods pass m_hApp
 * to the shared NativeAPI. Container factories return new DeviceCon objects that reopen the
 * device, application and container by name instead of sharing these handles. release() closes the
 * application before the inherited release disconnects the device.
 */
package com.dranorix.skf.helper;

import com.dranorix.skf.SKFException;
import com.dranorix.skf.compositedata.FileAttribute;
import com.dranorix.skf.compositedata.PINInfo;

public class DeviceApp extends Device{
    /**
     * Application handle, 0 when not open or released.
     */
    protected long m_hApp = 0;
    /**
     * Kept so DeviceCon objects created here can reopen the same application by name.
     */
    protected String m_AppName = null;

    private native long getAppHandle(long hDev, String appName) throws SKFException;

    public DeviceApp() throws SKFException {
        this(null, null);
    }

    public DeviceApp(String deviceName) throws SKFException {
        this(deviceName, null);
    }

    /**
     * super(deviceName) must run first because SKF_EnumApplication needs the device handle; for
     * example DeviceApp() resolves to the first device and then the first application on it, and a
     * null list leaves the name null for getAppHandle.
     */
    public DeviceApp(String deviceName, String appName) throws SKFException {
        super(deviceName);
        m_AppName = appName;
        if( m_AppName == null ) {
            String[] nameList = SKF_EnumApplication();
            if( nameList != null ) {
                m_AppName = nameList[0];
            }
        }
        m_hApp = getAppHandle(m_hDev, m_AppName);
    }

    /**
     * The application is closed before super.release() disconnects the device it belongs to;
     * m_hApp is zeroed even when no close was tried.
     */
    @Override
    public void release() {
        if( 0 != m_hApp ) {
            try {
                m_nativeAPI.SKF_CloseApplication(m_hApp);
            } catch (SKFException e) {
            }
        }
        m_hApp = 0;
        super.release();
    }

    /**
     * super.finalize() calls release() again through dispatch, but every handle is 0 by then, so
     * the second pass closes nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public void SKF_ClearSecureState() throws SKFException {
        m_nativeAPI.SKF_ClearSecureState(m_hApp);
    }

    public void SKF_ChangePIN(int ulPINType, String szOldPin, String szNewPin) throws SKFException {
        m_nativeAPI.SKF_ChangePIN(m_hApp, ulPINType, szOldPin, szNewPin);
    }

    /**
     * ulPINType takes a PINType code: ADMIN_TYPE 0 or USER_TYPE 1.
     */
    public PINInfo SKF_GetPINInfo(int ulPINType) throws SKFException {
        return m_nativeAPI.SKF_GetPINInfo(m_hApp, ulPINType);
    }

    public void SKF_VerifyPIN(int ulPINType, String szPIN) throws SKFException {
        m_nativeAPI.SKF_VerifyPIN(m_hApp, ulPINType, szPIN);
    }

    public void SKF_UnblockPIN(String szAdminPIN, String szNewUserPIN) throws SKFException {
        m_nativeAPI.SKF_UnblockPIN(m_hApp, szAdminPIN, szNewUserPIN);
    }

    /**
     * Read and write rights take PermissionType codes, for example SECURE_USER_ACCOUNT 0x10.
     */
    public void SKF_CreateFile(String szFileName, int ulFileSize, int ulReadRights, int ulWriteRights) throws SKFException {
        m_nativeAPI.SKF_CreateFile(m_hApp, szFileName, ulFileSize, ulReadRights, ulWriteRights);
    }

    public void SKF_DeleteFile(String szFileName) throws SKFException {
        m_nativeAPI.SKF_DeleteFile(m_hApp, szFileName);
    }

    public String[] SKF_EnumFiles() throws SKFException {
        return m_nativeAPI.SKF_EnumFiles(m_hApp);
    }

    public FileAttribute SKF_GetFileInfo(String szFileName) throws SKFException {
        return m_nativeAPI.SKF_GetFileInfo(m_hApp, szFileName);
    }

    /**
     * Reads ulSize bytes from ulOffset in the named file.
     */
    public byte[] SKF_ReadFile(String szFileName, int ulOffset, int ulSize) throws SKFException {
        return m_nativeAPI.SKF_ReadFile(m_hApp, szFileName, ulOffset, ulSize);
    }

    public void SKF_WriteFile(String szFileName, int ulOffset, byte[] bInData) throws SKFException {
        m_nativeAPI.SKF_WriteFile(m_hApp, szFileName, ulOffset, bInData);
    }

    /**
     * As with applications, the native container handle is closed at once and the returned
     * DeviceCon opens its own device, application and container handles by name.
     */
    public DeviceCon SKF_CreateContainer(String szContainerName) throws SKFException {
        long hCon = m_nativeAPI.SKF_CreateContainer(m_hApp, szContainerName);
        m_nativeAPI.SKF_CloseContainer(hCon);
        return new DeviceCon(m_DevName, m_AppName, szContainerName);
    }

    /**
     * Opens three new handles rather than reusing this object's; a null name selects the first
     * container listed.
     */
    public DeviceCon SKF_OpenContainer(String szContainerName) throws SKFException {
        return new DeviceCon(m_DevName, m_AppName, szContainerName);
    }

    public void SKF_DeleteContainer(String szContainerName) throws SKFException {
        m_nativeAPI.SKF_DeleteContainer(m_hApp, szContainerName);
    }

    public String[] SKF_EnumContainer() throws SKFException {
        return m_nativeAPI.SKF_EnumContainer(m_hApp);
    }
}
