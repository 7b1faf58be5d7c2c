/*
 * Static wrappers that pack arguments and their JNA classes into parallel arrays for invokeSKF.
 * Create and open hand back a container handle, which the type and certificate calls and the
 * crypto calls then take, and closeContainer releases it. When a call returns a typed value, a
 * failure is rebuilt with BaseResult.error from the status and message, because invokeSKF's
 * Integer-typed result cannot be returned under another type.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

import org.welravio.base.CryptUtilManagement;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.cli.WindowSKFApi;

/**
 * Container SKF calls of the JNA binding: create, delete, enumerate, open and close under an
 * application handle, and type and certificate calls on an open container handle.
 */
public class SKFContainerHandler extends BaseSKFHandler {

    /**
     * Capacity of the certificate export buffer.
     */
    private static final int CERT_BUF_SIZE = 4096;

    /**
     * Note the argument order: the name comes before the application handle. The new container
     * handle is the data.
     */
    public static BaseResult<PointerByReference, IBaseStatus> createPContainer(WindowSKFApi ukey, String containerName,
                                                                              PointerByReference hApp) {
        PointerByReference phCont = new PointerByReference();
        // The native order puts the application handle first, unlike the Java parameters.
        Object[] args = {getPointer(hApp), containerName, phCont};
        Class<?>[] argsClasses = {Pointer.class, String.class, PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_CreateContainer", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // closeContainer takes this same reference when the caller is done with the container.
        return BaseResult.okData(phCont);
    }

    public static BaseResult delContainer(WindowSKFApi ukey, String containerName, PointerByReference hApp) {
        // The container is named, so no open container handle is needed.
        Object[] args = {getPointer(hApp), containerName};
        Class<?>[] argsClasses = {Pointer.class, String.class};
        return invokeSKF(ukey, "SKF_DeleteContainer", args, argsClasses);
    }

    public static BaseResult<List<String>, IBaseStatus> enumContainer(WindowSKFApi ukey, PointerByReference hApp) {
        return enumNames(ukey, "SKF_EnumContainer", getPointer(hApp), Pointer.class);
    }

    /**
     * phCont receives the container handle.
     */
    public static BaseResult openPContainer(WindowSKFApi ukey, PointerByReference hApp, String containerName,
                                            PointerByReference phCont) {
        Object[] args = {getPointer(hApp), containerName, phCont};
        // phCont is supplied by the caller, so an existing reference can be refilled. The result
        // holds only the status.
        Class<?>[] argsClasses = {Pointer.class, String.class, PointerByReference.class};
        return invokeSKF(ukey, "SKF_OpenContainer", args, argsClasses);
    }

    public static BaseResult closeContainer(WindowSKFApi ukey, PointerByReference hCont) {
        Object[] args = {getPointer(hCont)};
        Class<?>[] argsClasses = {Pointer.class};
        return invokeSKF(ukey, "SKF_CloseContainer", args, argsClasses);
    }

    /**
     * The container type as reported by the device (0 empty, 1 RSA, 2 ECC).
     */
    public static BaseResult<Long, IBaseStatus> getPContainerType(WindowSKFApi ukey, PointerByReference hCont) {
        IntByReference type = new IntByReference(0);
        Object[] args = {getPointer(hCont), type};
        Class<?>[] argsClasses = {Pointer.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_GetContainerType", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // The native int widens to long, so 2 becomes 2L; a negative value keeps its sign.
        return BaseResult.okData((long) type.getValue());
    }

    /**
     * isSignCert selects the signing (true) or the encryption certificate slot.
     */
    public static BaseResult importCertificate(WindowSKFApi ukey, PointerByReference hCont, boolean isSignCert,
                                               byte[] cert) {
        // A zero-length certificate still gets one byte, because JNA rejects a zero-size Memory,
        // and the length argument stays 0. A null cert throws NullPointerException here.
        Memory buf = new Memory(Math.max(cert.length, 1));
        buf.write(0, cert, 0, cert.length);
        // Here the flag goes as a JNA boolean, while exportCertificate sends it as an int 1 or 0.
        Object[] args = {getPointer(hCont), isSignCert, buf, cert.length};
        Class<?>[] argsClasses = {Pointer.class, boolean.class, Pointer.class, int.class};
        return invokeSKF(ukey, "SKF_ImportCertificate", args, argsClasses);
    }

    /**
     * The DER certificate, which must fit in CERT_BUF_SIZE bytes, is returned as Base64 text.
     */
    public static BaseResult<String, IBaseStatus> exportCertificate(WindowSKFApi ukey, PointerByReference hCont,
                                                                   boolean isSignCert) {
        Memory buf = new Memory(CERT_BUF_SIZE);
        // Starts at the buffer capacity so the device knows how much room there is; the call
        // replaces it with the certificate's length.
        IntByReference certLen = new IntByReference(CERT_BUF_SIZE);
        Object[] args = {getPointer(hCont), isSignCert ? 1 : 0, buf, certLen};
        Class<?>[] argsClasses = {Pointer.class, int.class, Pointer.class, IntByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ExportCertificate", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Clamped to 4096 so a larger reported length cannot read past the buffer. Example: 1200
        // reported bytes become a 1600-character Base64 string.
        byte[] der = buf.getByteArray(0, Math.min(certLen.getValue(), CERT_BUF_SIZE));
        return BaseResult.okData(CryptUtilManagement.getInstance().toBase64String(der));
    }
}
