/*
 * Extends the application handle with a handle to one container, through which key pairs are
 * generated, imported and used, certificates are stored and ECC key agreement runs. Each session
 * key comes back as a DeviceSymAlg tied to this container through owned(). Agreement is two-step
 * state: SKF_GenerateAgreementDataWithECC stores m_hArgue and SKF_GenerateKeyWithECC consumes it
 * and resets it to 0. release() closes the container and any pending agreement, then the inherited
 * application and device handles.
 */
package com.dranorix.skf.helper;

import com.dranorix.skf.SKFException;
import com.dranorix.skf.compositedata.ECCCipher;
import com.dranorix.skf.compositedata.ECCPublicKey;
import com.dranorix.skf.compositedata.ECCSignature;
import com.dranorix.skf.compositedata.ECCSponsorOut;
import com.dranorix.skf.compositedata.EnvelopedKey;
import com.dranorix.skf.compositedata.RSAPublicKey;

public class DeviceCon extends DeviceApp{

    /**
     * Container handle, 0 when not open or released.
     */
    protected long m_hCon = 0;
    /**
     * Pending key-agreement handle between the two agreement steps; 0 when none is pending.
     */
    protected long m_hArgue;
    /**
     * Container name this object was opened with, or the one picked when null was given.
     */
    protected String m_ConName = null;
    private native long getConHandle(long hApp, String conName) throws SKFException;

    public DeviceCon() throws SKFException {
        this(null, null, null);
    }

    public DeviceCon(String deviceName) throws SKFException {
        this(deviceName, null, null);
    }

    public DeviceCon(String deviceName, String appName) throws SKFException {
        this(deviceName, appName, null);
    }

    /**
     * The application must be open before SKF_EnumContainer can list its containers; without a
     * name the first container is taken, and a null list leaves the name null for getConHandle.
     */
    public DeviceCon(String deviceName, String appName, String conName) throws SKFException {
        super(deviceName, appName);

        m_ConName = conName;
        if( m_ConName == null ) {
            String[] nameList = SKF_EnumContainer();
            if( nameList != null ) {
                m_ConName = nameList[0];
            }
        }
        m_hCon = getConHandle(m_hApp, m_ConName);
    }

    /**
     * Closes the container, then any pending agreement handle, zeroing both whatever happens,
     * before DeviceApp closes the application and Device the hash and device handles.
     */
    @Override
    public void release() {
        if( 0 != m_hCon ) {
            try {
                m_nativeAPI.SKF_CloseContainer(m_hCon);
            } catch (SKFException e) {
            }
        }
        m_hCon = 0;
        if( 0 != m_hArgue ) {
            try {
                m_nativeAPI.SKF_CloseHandle(m_hArgue);
            } catch (SKFException e) {
            }
        }
        m_hArgue = 0;
        super.release();
    }

    /**
     * The repeated release() call from the superclass finalizers finds every handle already 0.
     */
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * The returned int can be compared with the ContainerType codes.
     */
    public int SKF_GetContainerType() throws SKFException {
        return m_nativeAPI.SKF_GetContainerType(m_hCon);
    }

    /**
     * bSignFlag chooses between the container's signing and encryption certificate slots.
     */
    public void SKF_ImportCertificate(boolean bSignFlag, byte[] bCert) throws SKFException {
        m_nativeAPI.SKF_ImportCertificate(m_hCon, bSignFlag, bCert);
    }

    public byte[] SKF_ExportCertificate(boolean bSignFlag) throws SKFException {
        return m_nativeAPI.SKF_ExportCertificate(m_hCon, bSignFlag);
    }

    /**
     * Only the public half is returned; the private key stays in the container.
     */
    public RSAPublicKey SKF_GenRSAKeyPair(int ulBitsLen) throws SKFException {
        return m_nativeAPI.SKF_GenRSAKeyPair(m_hCon, ulBitsLen);
    }

    public void SKF_ImportRSAKeyPair(int ulSymAlgId, byte[] bWrappedKey, byte[] bEncryptedData) throws SKFException {
        m_nativeAPI.SKF_ImportRSAKeyPair(m_hCon, ulSymAlgId, bWrappedKey, bEncryptedData);
    }

    public byte[] SKF_RSASignData(byte[] bData) throws SKFException {
        return m_nativeAPI.SKF_RSASignData(m_hCon, bData);
    }

    /**
     * The native key handle is wrapped and tied to this container by owned().
     */
    public DeviceSymAlg SKF_RSAExportSessionKey(int ulAlgId, RSAPublicKey PubKey) throws SKFException {
        return owned(new DeviceSymAlg(m_nativeAPI.SKF_RSAExportSessionKey(m_hCon, ulAlgId, PubKey)));
    }

    /**
     * The algorithm ID is a long here, unlike the int IDs of the other methods, and is passed
     * through unchanged.
     */
    public ECCPublicKey SKF_GenECCKeyPair(long ulAlgId) throws SKFException {
        return m_nativeAPI.SKF_GenECCKeyPair(m_hCon, ulAlgId);
    }

    public void SKF_ImportECCKeyPair(EnvelopedKey EnvelopedKeyBlob) throws SKFException {
        m_nativeAPI.SKF_ImportECCKeyPair(m_hCon, EnvelopedKeyBlob);
    }

    public ECCSignature SKF_ECCSignData(byte[] bData) throws SKFException {
        return m_nativeAPI.SKF_ECCSignData(m_hCon, bData);
    }

    public DeviceSymAlg SKF_ECCExportSessionKey(int ulAlgId, ECCPublicKey PubKey) throws SKFException {
        return owned(new DeviceSymAlg(m_nativeAPI.SKF_ECCExportSessionKey(m_hCon, ulAlgId, PubKey)));
    }

    /**
     * Starting a new agreement closes any pending one, so only the latest agreement handle is
     * kept; its handle is read from the result and the full result is returned for sending to the
     * peer.
     */
    public ECCSponsorOut SKF_GenerateAgreementDataWithECC(int ulAlgId, byte[] bID) throws SKFException {
        if( 0 != m_hArgue ) {
            try {
                m_nativeAPI.SKF_CloseHandle(m_hArgue);
            } catch (SKFException e) {
            }
            m_hArgue = 0;
        }

        ECCSponsorOut Out = m_nativeAPI.SKF_GenerateAgreementDataWithECC(m_hCon, ulAlgId, bID);
        m_hArgue = Out.gethAgreementHandle();

        return Out;
    }

    /**
     * Builds the session key in a single native call on the container handle and never touches
     * m_hArgue.
     */
    public DeviceSymAlg SKF_GenerateAgreementDataAndKeyWithECC(int ulAlgId,
            ECCPublicKey SponsorECCPubKeyBlob, ECCPublicKey SponsorTempECCPubKeyBlob, byte[] bID, byte[] bSponsorID) throws SKFException {
        return owned(new DeviceSymAlg(m_nativeAPI.SKF_GenerateAgreementDataAndKeyWithECC(m_hCon, ulAlgId,
                SponsorECCPubKeyBlob, SponsorTempECCPubKeyBlob, bID, bSponsorID)));
    }

    /**
     * Needs a prior SKF_GenerateAgreementDataWithECC, otherwise 0 is passed as the agreement
     * handle. If the native call throws, m_hArgue stays open and release() will close it; after
     * success it is closed and zeroed, so each agreement yields one key.
     */
    public DeviceSymAlg SKF_GenerateKeyWithECC(ECCPublicKey ECCPubKeyBlob, ECCPublicKey TempECCPubKeyBlob, byte[] bID) throws SKFException {
        DeviceSymAlg sessionKey = new DeviceSymAlg(m_nativeAPI.SKF_GenerateKeyWithECC( m_hArgue,
                ECCPubKeyBlob, TempECCPubKeyBlob, bID));
        try {
            m_nativeAPI.SKF_CloseHandle(m_hArgue);
        } catch (SKFException e) {
        }
        m_hArgue = 0;
        return owned(sessionKey);
    }

    /**
     * Declared as Object, so callers must cast to the key class they expect.
     */
    public Object SKF_ExportPublicKey(boolean bSignFlag) throws SKFException {
        return m_nativeAPI.SKF_ExportPublicKey(m_hCon, bSignFlag);
    }

    public DeviceSymAlg SKF_ImportSessionKey(int ulAlgId, Object bWrapedData) throws SKFException {
        return owned(new DeviceSymAlg(m_nativeAPI.SKF_ImportSessionKey(m_hCon, ulAlgId, bWrapedData)));
    }

    /**
     * bSignFlag chooses which of the container's key pairs decrypts.
     */
    public byte[] SKF_ECCDecrypt(boolean bSignFlag, ECCCipher CipherText) throws SKFException {
        return m_nativeAPI.SKF_ECCDecrypt(m_hCon, bSignFlag, CipherText);
    }

    /** A key made in this container keeps it reachable, so its handle stays valid while the key is used. */
    private DeviceSymAlg owned(DeviceSymAlg key) {
        // Sets the field and returns the same object so wrapping fits in one expression; every
        // DeviceSymAlg returned by this class passes through here.
        key.m_owner = this;
        return key;
    }
}
