/*
 * JNA binding to a native SKF library. load returns a proxy whose methods call the exported C
 * functions of the same names. Each declared function returns an int status. Results come back
 * through Pointer buffers, IntByReference lengths, PointerByReference handles and Structure
 * arguments that JNA reads back after the call. Handles chain in order: hDev from SKF_ConnectDev
 * feeds application calls, hApplication feeds file and container calls, and hContainer feeds key
 * calls, each passed as the Pointer taken from the earlier PointerByReference.
 */
package org.welravio.skf.imp.guoshi;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DEVINFO;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPRIVATEKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_FILEATTRIBUTE;
import org.welravio.skf.cli.struct.Struct_RSAPRIVATEKEYBLOB;
import org.welravio.skf.cli.struct.Struct_RSAPUBLICKEYBLOB;

/**
 * 通用 SKF 接口库
 */
public interface GuoShiSKFApiLibrary extends Library {

    /**
     * Status values for the int returns; zero, SAR_OK, is the only success value defined here.
     */
    int SAR_OK = 0x00000000;
    int SAR_FAIL = 0x0A000001;  // 错误
    int SAR_UNKNOWNERR = 0x0A000002; //未知错误
    int SAR_NOTSUPPORTYETERR = 0x0A000003;  // 不支持

    /**
     * Native.loadLibrary treats libPath as a library name or path and binds each method to the
     * symbol of the same name; a library that cannot be loaded raises UnsatisfiedLinkError.
     */
    static GuoShiSKFApiLibrary load(String libPath) {
        return Native.loadLibrary(libPath, GuoShiSKFApiLibrary.class);
    }


    // 设备相关接口
    // 监听事件
    int SKF_WaitForDevEvent(Pointer szDevName, IntByReference pulDevNameLen, IntByReference pulEvent);

    int SKF_CancelWaitForDevEvent();

    /**
     * JNA passes boolean as a 4-byte int (1 or 0). Names are written into the caller's Pointer
     * buffer, and pulSize points to an int that the native side can read and overwrite.
     */
    int SKF_EnumDev(boolean bPresent, Pointer szNameList, IntByReference pulSize);

    ///连接设备
    int SKF_ConnectDev(String szName, PointerByReference phDev);

    /**
     * Pass the Pointer from getValue() on the PointerByReference filled by SKF_ConnectDev, not the
     * reference holder itself.
     */
    int SKF_DisConnectDev(Pointer hDev);

    /**
     * Takes the device name as a Java String, which JNA turns into a NUL-terminated C string,
     * instead of a handle.
     */
    int SKF_GetDevState(String szDevName, IntByReference pulDevState);

    int SKF_SetLabel(Pointer hDev, String szLabel);

    /**
     * Struct_DEVINFO is passed by pointer. JNA writes it to native memory before the call and
     * reads every field back afterwards, so the object holds the device data on return.
     */
    int SKF_GetDevInfo(Pointer hDev, Struct_DEVINFO pDevInfo);

    int SKF_LockDev(Pointer hDev, int ulTimeOut);

    int SKF_UnlockDev(Pointer hDev);

    /**
     * The command buffer and its length go in, a response is written to pbData, and pulDataLen is
     * an int that the native side can update.
     */
    int SKF_Transmit(Pointer hDev, Pointer pbCommand, int ulCommandLen, Pointer pbData, IntByReference pulDataLen);


    // 密钥相关接口
    int SKF_ChangeDevAuthKey(Pointer hDev, Pointer pbKeyValue, int ulKeyLen);

    /**
     * pbAuthData must reach at least ulLen bytes, because JNA does not check a Pointer against any
     * length.
     */
    int SKF_DevAuth(Pointer hDev, Pointer pbAuthData, int ulLen);

    // —— 应用相关接口

    int SKF_ChangePIN(Pointer hApp, int ulPINType, String szOldPin, String szNewPin, IntByReference pulRetryCount);

    /**
     * All three outputs arrive through IntByReference; the default-PIN flag is read as an int, not
     * a boolean.
     */
    int SKF_GetPINInfo(Pointer hApp, int ulPINType, IntByReference pulMaxRetryCount, IntByReference pulRemainRetryCount, IntByReference pbDefaultPin);

    /**
     * JNA converts the PIN String to a C string using its default encoding; pulRetryCount receives
     * an int written by the native side.
     */
    int SKF_VerifyPIN(Pointer hApp, int ulPINType, String szPIN, IntByReference pulRetryCount);

    int SKF_UnblockPIN(Pointer hApp, String szAdminPIN, String szNewUserPIN, IntByReference pulRetryCount);

    int SKF_ClearSecureState(Pointer hApp);


    /**
     * On success the new application's handle is in phApplication; read it with getValue() before
     * passing it to file or container calls.
     */
    int SKF_CreateApplication(
            Pointer hDev, String szAppName, String szAdminPin, int dwAdminPinRetryCount,
            String szUserPin, int dwUserPinRetryCount, int dwCreateFileRights, PointerByReference phApplication);

    /**
     * Same shape as SKF_EnumDev: names go into the caller's buffer, and the size passes through
     * pulSize.
     */
    int SKF_EnumApplication(Pointer hDev, Pointer szAppName, IntByReference pulSize);

    int SKF_DeleteApplication(Pointer hDev, String szAppName);

    int SKF_OpenApplication(Pointer hDev, String szAppName, PointerByReference phApplication);

    int SKF_CloseApplication(Pointer hApplication);

    // 文件
    int SKF_CreateFile(Pointer hApplication, String szFileName, int ulFileSize, int ulReadRights, int ulWriteRights);

    int SKF_DeleteFile(Pointer hApplication, String szFileName);

    int SKF_EnumFiles(Pointer hApplication, Pointer szFileList, IntByReference pulSize);

    /**
     * The attribute structure is filled by JNA's read-back after the call; JNISKFHandler logs
     * failures of this method name only at debug level.
     */
    int SKF_GetFileInfo(Pointer hApplication, String szFileName, Struct_FILEATTRIBUTE pFileInfo);

    /**
     * pbOutData must hold at least ulSize bytes starting from the Pointer, and pulOutLen is an int
     * that the native side can write a length into.
     */
    int SKF_ReadFile(Pointer hApplication, String szFileName, int ulOffset, int ulSize, Pointer pbOutData, IntByReference pulOutLen);

    /**
     * Unlike SKF_ReadFile, the size is passed by value, so no length comes back.
     */
    int SKF_WriteFile(Pointer hApplication, String szFileName, int ulOffset, Pointer pbData, int ulSize);


    // 容器接口
    int SKF_CreateContainer(Pointer hApplication, String szContainerName, PointerByReference phContainer);

    int SKF_DeleteContainer(Pointer hApplication, String szContainerName);

    int SKF_OpenContainer(Pointer hApplication, String szContainerName, PointerByReference phContainer);

    int SKF_CloseContainer(Pointer hContainer);

    int SKF_EnumContainer(Pointer hApplication, Pointer szContainerName, IntByReference pulSize);

    int SKF_GetContainerType(Pointer hContainer, IntByReference pulContainerType);

    /**
     * Both overloads bind to the same native symbol. JNA sends boolean as a 4-byte int, so both
     * flag forms have the same width, and javac picks an overload from the second argument's
     * static type.
     */
    int SKF_ImportCertificate(Pointer hContainer, boolean bSignFlag, Pointer pbCert, int ulCertLen);

    int SKF_ImportCertificate(Pointer hContainer, int keyType, Pointer cert, int length);


    /**
     * The flag here is an int, matching the int overload of SKF_ImportCertificate rather than the
     * boolean one.
     */
    int SKF_ExportCertificate(Pointer hContainer, int bSignFlag, Pointer pbCert, IntByReference pulCertLen);


    // 密码服务
    int SKF_GenRandom(Pointer hDev, Pointer pbRandom, int ulRandomLen);

    /**
     * The private-key structure is filled by read-back after the call. Its 256-byte Modulus limits
     * ulBitsLen to 2048; for example, 2048 / 8 = 256.
     */
    int SKF_GenExtRSAKey(Pointer hDev, int ulBitsLen, Struct_RSAPRIVATEKEYBLOB pBlob);

    /**
     * The public key returns in Struct_RSAPUBLICKEYBLOB through JNA's after-call read.
     */
    int SKF_GenRSAKeyPair(Pointer hContainer, int ulBitsLen, Struct_RSAPUBLICKEYBLOB pBlob);

    /**
     * Two separate buffers each carry their own length, and each Pointer must reach the length
     * stated for it.
     */
    int SKF_ImportRSAKeyPair(Pointer hContainer, int ulSymAlgId,
                             Pointer pbWrappedKey, int ulWrappedKeyLen,
                             Pointer pbEncryptedData, int ulEncryptedDataLen);

    int SKF_RSASignData(Pointer hContainer, Pointer pbData, int ulDataLen,
                        Pointer pbSignature, IntByReference pulSigLen);

    /**
     * Takes a device handle and an explicit public-key structure rather than a container handle.
     */
    int SKF_RSAVerify(Pointer hDev, Struct_RSAPUBLICKEYBLOB pRSAPubKeyBlob,
                      Pointer pbData, int ulDataLen,
                      Pointer pbSignature, int ulSigLen
    );

    /**
     * Two outputs: bytes go into pbData with the length through pulDataLen, and a handle goes into
     * phSessionKey.
     */
    int SKF_RSAExportSessionKey(Pointer hContainer, int ulAlgId, Struct_RSAPUBLICKEYBLOB pRSAPubKeyBlob,
                                Pointer pbData, IntByReference pulDataLen, PointerByReference phSessionKey);

    int SKF_ExtRSAPubKeyOperation(Pointer hDev, Struct_RSAPUBLICKEYBLOB pRSAPubKeyBlob,
                                  Pointer pbInput, int ulInputLen,
                                  Pointer pbOutput, IntByReference pulOutputLen);

    /**
     * A plain Structure parameter is passed by pointer; the ByValue subclass of
     * Struct_RSAPRIVATEKEYBLOB is not used in this signature.
     */
    int SKF_ExtRSAPriKeyOperation(Pointer hDev, Struct_RSAPRIVATEKEYBLOB pRSAPriKeyBlob,
                                  Pointer pbInput, int ulInputLen,
                                  Pointer pbOutput, IntByReference pulOutputLen);

    // ECC
    int SKF_GenECCKeyPair(Pointer hContainer, int ulAlgId, Struct_ECCPUBLICKEYBLOB pBlob);

    int SKF_ImportECCKeyPair(Pointer hContainer, Struct_ENVELOPEDKEYBLOB pEnvelopedKeyBlob);

    /**
     * The signature structure is read back after the call and holds the result.
     */
    int SKF_ECCSignData(Pointer hContainer, Pointer pbData, int ulDataLen,
                        Struct_ECCSIGNATUREBLOB_V2 pSignature);

    int SKF_ECCVerify(Pointer hDev, Struct_ECCPUBLICKEYBLOB pECCPubKeyBlob,
                      Pointer pbData, int ulDataLen, Struct_ECCSIGNATUREBLOB_V2 pSignature
    );

    //国密规范ECC公钥加密，并可以返回生成的密钥的句柄
    int SKF_ECCExportSessionKey(Pointer hContainer, int ulAlgId, Struct_ECCPUBLICKEYBLOB pPubKey,
                                Struct_ECCCIPHERBLOB pData, PointerByReference phSessionKey);

    int SKF_ExtECCEncrypt(Pointer hDev, Struct_ECCPUBLICKEYBLOB pECCPubKeyBlob,
                          Pointer pbPlainText, int ulPlainTextLen, Struct_ECCCIPHERBLOB pCipherText);

    int SKF_ExtECCDecrypt(Pointer hDev, Struct_ECCPRIVATEKEYBLOB pECCPriKeyBlob,
                          Struct_ECCCIPHERBLOB pCipherText, Pointer pbPlainText, IntByReference pulPlainTextLen);

    int SKF_ExtECCSign(Pointer hDev, Struct_ECCPRIVATEKEYBLOB pECCPriKeyBlob,
                       Pointer pbData, int ulDataLen, Struct_ECCSIGNATUREBLOB_V2 pSignature);

    int SKF_ExtECCVerify(Pointer hDev, Struct_ECCPUBLICKEYBLOB pECCPubKeyBlob,
                         Pointer pbData, int ulDataLen, Struct_ECCSIGNATUREBLOB_V2 pSignature
    );


    // 密钥协商方法（ECC）
    int SKF_GenerateAgreementDataWithECC(
            Pointer hContainer, int ulAlgId, Struct_ECCPUBLICKEYBLOB pTempECCPubKeyBlob,
            Pointer pbID, int ulIDLen, PointerByReference phAgreementHandle
    );

    /**
     * Takes three public-key structures and two ID buffers, each with its own length, and returns
     * a key handle through phKeyHandle.
     */
    int SKF_GenerateAgreementDataAndKeyWithECC(Pointer hContainer, int ulAlgId,
                                               Struct_ECCPUBLICKEYBLOB pSponsorECCPubKeyBlob,
                                               Struct_ECCPUBLICKEYBLOB pTempECCPubKeyBlob,
                                               Struct_ECCPUBLICKEYBLOB pEccPubKeyBlob,
                                               Pointer pbID, int ulIDLen, Pointer pbSponsorID, int ulSponsorIDLen,
                                               PointerByReference phKeyHandle);




    /**
     * hAgreementHandle is the Pointer that SKF_GenerateAgreementDataWithECC stores in its
     * phAgreementHandle, so that call must come first.
     */
    int SKF_GenerateKeyWithECC(Pointer hAgreementHandle,
                               Struct_ECCPUBLICKEYBLOB pEccPubKeyBlob,
                               Struct_ECCPUBLICKEYBLOB pTempECCPubKeyBlob,
                               Pointer pbID, int ulIDLen, PointerByReference phKeyHandle
    );

    /**
     * Returns the public key as raw bytes in pbBlob, with pulBlobLen for the length, not as a
     * structure.
     */
    int SKF_ExportPublicKey(Pointer hContainer, boolean bSignFlag, Pointer pbBlob, IntByReference pulBlobLen
    );

    int SKF_ImportSessionKey(Pointer hContainer, int ulAlgId, Pointer pbWrapedData, int ulWrapedLen, PointerByReference phKey
    );

    /**
     * There is no key-length argument, so pbKey must already hold as many bytes as the algorithm
     * in ulAlgId reads.
     */
    int SKF_SetSymmKey(Pointer hDev, Pointer pbKey, int ulAlgId, PointerByReference phKey
    );


    // 分组加解密接口
    int SKF_EncryptInit(Pointer hKey, Struct_BLOCKCIPHERPARAM.ByValue EncryptParam);

    /**
     * SKF_EncryptInit above takes Struct_BLOCKCIPHERPARAM.ByValue, so JNA copies the structure
     * into the call itself; that call sets up hKey before this call or the Update/Final pair.
     */
    int SKF_Encrypt(Pointer hKey, Pointer pbData, int ulDataLen, Pointer pbEncryptedData, IntByReference pulEncryptedLen
    );

    int SKF_EncryptUpdate(Pointer hKey, Pointer pbData, int ulDataLen, Pointer pbEncryptedData, IntByReference pulEncryptedLen
    );

    /**
     * Takes no input data, only an output buffer and its length.
     */
    int SKF_EncryptFinal(Pointer hKey, Pointer pbEncryptedData, IntByReference pulEncryptedDataLen);

    /**
     * Like SKF_EncryptInit, this passes the parameter structure by value, and it must precede
     * SKF_Decrypt or the Update/Final pair on this hKey.
     */
    int SKF_DecryptInit(Pointer hKey, Struct_BLOCKCIPHERPARAM.ByValue DecryptParam);

    int SKF_Decrypt(Pointer hKey, Pointer pbEncryptedData, int ulEncryptedLen, Pointer pbData, IntByReference pulDataLen
    );

    int SKF_DecryptUpdate(Pointer hKey, Pointer pbEncryptedData, int ulEncryptedLen, Pointer pbData, IntByReference pulDataLen
    );

    int SKF_DecryptFinal(Pointer hKey, Pointer pbDecryptedData, IntByReference pulDecryptedDataLen
    );

    /**
     * Returns a hash handle in phHash; the Pointer it holds is the hHash taken by SKF_Digest,
     * SKF_DigestUpdate and SKF_DigestFinal.
     */
    int SKF_DigestInit(Pointer hDev, int ulAlgID, Struct_ECCPUBLICKEYBLOB pPubKey,
                       Pointer pbID, int ulIDLen, PointerByReference phHash);

    int SKF_Digest(Pointer hHash,
                   Pointer pbData, int ulDataLen, /* 输入*/
                   Pointer pbHashData, IntByReference pulHashLen
    ); /*输出 */

    int SKF_DigestUpdate(Pointer hHash, Pointer pbData, int ulDataLen);

    int SKF_DigestFinal(Pointer hHash, Pointer pHashData, IntByReference pulHashLen);

    /**
     * Unlike the encrypt and decrypt init calls, this takes a plain Struct_BLOCKCIPHERPARAM, which
     * JNA passes by pointer.
     */
    int SKF_MacInit(Pointer hKey,
                    Struct_BLOCKCIPHERPARAM pMacParam,
                    PointerByReference phMac);

    int SKF_Mac(Pointer hMac, Pointer pbData, int ulDataLen, Pointer pbMacData, IntByReference pulMacLen
    );

    int SKF_MacUpdate(Pointer hMac, Pointer pbData, int ulDataLen
    );

    int SKF_MacFinal(Pointer hMac, Pointer pbMacData, IntByReference pulMacDataLen
    );

    /**
     * Takes a handle Pointer of no fixed kind, unlike the dedicated close calls for devices,
     * applications and containers.
     */
    int SKF_CloseHandle(Pointer Handle);


}
