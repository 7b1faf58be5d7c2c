/*
 * Static wrappers over the SKF crypto functions. Each builds parallel argument and class arrays
 * for invokeSKF and, on failure, rebuilds the typed error from the status and message. JNA writes
 * Structure arguments to native memory before a call and reads them back after it, which is how
 * the returned public keys, signatures and cipher blobs get their contents. Cipher, digest and MAC
 * calls pair an init step with one single-call step through oneShot, and the hash and MAC handles
 * opened there are closed in finally. Key agreement takes three calls: sponsor data, then
 * responder data and key, then the sponsor's key.
 */
package org.welravio.skf.handle;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.skf.SGDTag;
import org.welravio.skf.SKFConversionUtils;
import org.welravio.skf.cli.WindowSKFApi;
import org.welravio.skf.cli.struct.Struct_AgreementData;
import org.welravio.skf.cli.struct.Struct_BLOCKCIPHERPARAM;
import org.welravio.skf.cli.struct.Struct_DATABLOB;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_ENVELOPEDKEYBLOB;
import org.welravio.skf.cli.struct.Struct_HashBLOB;
import org.welravio.skf.cli.struct.Struct_SessionKey;

/**
 * Crypto SKF calls of the JNA binding: random, ECC key pairs, signing and verifying, session keys,
 * key agreement, block ciphers, digest and MAC. Device-level calls take the device handle,
 * key-bound ones the container handle, cipher and MAC calls a key handle. A failure carries the SKF
 * status and the decimal code in msg, as invokeSKF gives it.
 */
public class SKFCryptHandler extends BaseSKFHandler {

    /**
     * Shape shared by SKF_Encrypt, SKF_Decrypt, SKF_Digest and SKF_Mac.
     */
    private static final Class<?>[] ONE_SHOT_CLASSES =
            {Pointer.class, Pointer.class, int.class, Pointer.class, IntByReference.class};

    public static BaseResult<byte[], IBaseStatus> genRandom(WindowSKFApi ukey, PointerByReference hDev, int len) {
        // len 0 still allocates one byte, since JNA rejects a zero-size Memory, and then returns
        // an empty array.
        Memory buf = new Memory(Math.max(len, 1));
        Object[] args = {getPointer(hDev), buf, len};
        Class<?>[] argsClasses = {Pointer.class, Pointer.class, int.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_GenRandom", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Reads exactly len bytes. The device returns no length, so all of them are taken as
        // filled.
        return BaseResult.okData(buf.getByteArray(0, len));
    }

    /**
     * Generates the container's signing key pair and returns its public key.
     */
    public static BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> genECCKeyPair(
            WindowSKFApi ukey, PointerByReference hCont, int algId) {
        // Empty blob that JNA passes by pointer. Its fields are read back after the call, giving
        // the new public key.
        Struct_ECCPUBLICKEYBLOB pubKey = new Struct_ECCPUBLICKEYBLOB();
        Object[] args = {getPointer(hCont), algId, pubKey};
        Class<?>[] argsClasses = {Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_GenECCKeyPair", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        return BaseResult.okData(pubKey);
    }

    /**
     * Imports the enveloped encryption key pair into the container.
     */
    public static BaseResult importECCKeyPair(
            WindowSKFApi ukey, PointerByReference hCont, Struct_ENVELOPEDKEYBLOB envelopedKeyBlob) {
        Object[] args = {getPointer(hCont), envelopedKeyBlob};
        // Before the call, JNA writes the blob's Java fields, nested structures included, to
        // native memory, so they must be filled in first.
        Class<?>[] argsClasses = {Pointer.class, Struct_ENVELOPEDKEYBLOB.class};
        return invokeSKF(ukey, "SKF_ImportECCKeyPair", args, argsClasses);
    }

    /**
     * Signs hashBlob.hash as given with the container's signing key; the algorithm id is not sent.
     */
    public static BaseResult<Struct_ECCSIGNATUREBLOB_V2, IBaseStatus> eCCSignDataV2(
            WindowSKFApi ukey, PointerByReference hCont, Struct_HashBLOB hashBlob) {
        // A hashBlob whose hash was never set fails here with NullPointerException.
        byte[] hash = hashBlob.hash;
        Memory buf = toMemory(hash);
        Struct_ECCSIGNATUREBLOB_V2 signature = new Struct_ECCSIGNATUREBLOB_V2();
        // Only the bytes and their length are sent, for example 32 for an SM3 digest.
        Object[] args = {getPointer(hCont), buf, hash.length, signature};
        Class<?>[] argsClasses = {Pointer.class, Pointer.class, int.class, Struct_ECCSIGNATUREBLOB_V2.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ECCSignData", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // r and s were read back into signature after the call.
        return BaseResult.okData(signature);
    }

    /**
     * Verifies with an external public key under the device handle, so no container is needed.
     * A valid signature gives TRUE; a mismatch is an error, never FALSE.
     */
    public static BaseResult<Boolean, IBaseStatus> eccVerifyV2(
            WindowSKFApi ukey, PointerByReference hDev, Struct_ECCPUBLICKEYBLOB pubKey, byte[] data,
            Struct_ECCSIGNATUREBLOB_V2 signature) {
        Memory buf = toMemory(data);
        // data is passed as given; this method hashes nothing itself.
        Object[] args = {getPointer(hDev), pubKey, buf, data.length, signature};
        Class<?>[] argsClasses = {Pointer.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class,
                Struct_ECCSIGNATUREBLOB_V2.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ECCVerify", args, argsClasses);
        // Any nonzero code, a mismatch included, lands here with that code's status.
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        return BaseResult.okData(Boolean.TRUE);
    }

    /**
     * Makes a new session key, wrapped for pubKey in a 16-byte-cipher blob. Both the blob and the
     * key handle are returned; the handle must be closed by the caller.
     */
    public static BaseResult<Struct_SessionKey, IBaseStatus> eCCExportSessionKey(
            WindowSKFApi ukey, PointerByReference hCont, long algId, Struct_ECCPUBLICKEYBLOB pubKey) {
        Struct_ECCCIPHERBLOB cipherBlob = new Struct_ECCCIPHERBLOB();
        // The reference receives the new session key handle.
        PointerByReference phKey = new PointerByReference();
        // (int) keeps only the low 32 bits of algId.
        Object[] args = {getPointer(hCont), (int) algId, pubKey, cipherBlob, phKey};
        Class<?>[] argsClasses = {Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class, Struct_ECCCIPHERBLOB.class,
                PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ECCExportSessionKey", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Struct_SessionKey pairs the filled blob with the handle reference.
        return BaseResult.okData(new Struct_SessionKey(cipherBlob, phKey));
    }

    /**
     * SM2-encrypts data for an external public key; the cipher part of the blob is sized to the
     * input.
     */
    public static BaseResult<Struct_ECCCIPHERBLOB, IBaseStatus> extECCEncrypt(
            WindowSKFApi ukey, PointerByReference hDev, Struct_ECCPUBLICKEYBLOB pubKey, byte[] data) {
        Memory buf = toMemory(data);
        // SM2 ciphertext C2 is as long as the plaintext, so a 20-byte input gives a 20-byte Cipher
        // and a 184-byte blob.
        Struct_ECCCIPHERBLOB cipherBlob = new Struct_ECCCIPHERBLOB(data.length);
        Object[] args = {getPointer(hDev), pubKey, buf, data.length, cipherBlob};
        Class<?>[] argsClasses = {Pointer.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class,
                Struct_ECCCIPHERBLOB.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ExtECCEncrypt", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        return BaseResult.okData(cipherBlob);
    }

    /**
     * Sponsor step of key agreement. The data keeps the agreement handle for generateKeyWithECC,
     * the temporary public key and the id sent.
     */
    public static BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataWithECC(
            WindowSKFApi ukey, PointerByReference hCont, long algId, Struct_DATABLOB id) {
        Struct_ECCPUBLICKEYBLOB tempPubKey = new Struct_ECCPUBLICKEYBLOB();
        // Receives the agreement handle that generateKeyWithECC later takes as hAgreement.
        PointerByReference phAgreement = new PointerByReference();
        // The id travels as a buffer and its length; a null id array goes as null with length 0.
        Object[] args = {getPointer(hCont), (int) algId, tempPubKey, toMemory(id.getData()), id.getLength(),
                phAgreement};
        Class<?>[] argsClasses = {Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class,
                PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result =
                invokeSKF(ukey, "SKF_GenerateAgreementDataWithECC", args, argsClasses);
        // On failure no data object is built, and the handle reference is dropped unused.
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        Struct_AgreementData data = new Struct_AgreementData();
        data.setPhAgreementHandle(phAgreement);
        data.setTempECCPubKeyBlob(tempPubKey);
        // The same DATABLOB object is stored, not a copy.
        data.setPbID(id);
        return BaseResult.okData(data);
    }

    /**
     * Responder step of key agreement, with the sponsor's public and temporary keys. rspId is this
     * side's id, clientId the sponsor's. The responder gets no agreement handle: that slot of the
     * data carries the new session key handle instead, next to this side's temporary public key.
     */
    public static BaseResult<Struct_AgreementData, IBaseStatus> generateAgreementDataAndKeyWithECC(
            WindowSKFApi ukey, PointerByReference hCont, long algId, Struct_ECCPUBLICKEYBLOB sponsorPubKey,
            Struct_ECCPUBLICKEYBLOB sponsorTempPubKey, Struct_DATABLOB rspId, Struct_DATABLOB clientId) {
        Struct_ECCPUBLICKEYBLOB tempPubKey = new Struct_ECCPUBLICKEYBLOB();
        PointerByReference phKey = new PointerByReference();
        // Argument order: the sponsor's public key, the sponsor's temporary key, the empty blob
        // for this side's temporary key, then this side's id before the sponsor's.
        Object[] args = {getPointer(hCont), (int) algId, sponsorPubKey, sponsorTempPubKey, tempPubKey,
                toMemory(rspId.getData()), rspId.getLength(), toMemory(clientId.getData()), clientId.getLength(),
                phKey};
        Class<?>[] argsClasses = {Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class,
                Struct_ECCPUBLICKEYBLOB.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class,
                Pointer.class, int.class, PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result =
                invokeSKF(ukey, "SKF_GenerateAgreementDataAndKeyWithECC", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        Struct_AgreementData data = new Struct_AgreementData();
        data.setPhAgreementHandle(phKey);
        data.setTempECCPubKeyBlob(tempPubKey);
        // rspId, this side's id, is what the sponsor passes to generateKeyWithECC.
        data.setPbID(rspId);
        return BaseResult.okData(data);
    }

    /**
     * Sponsor's last step: consumes the agreement handle and returns the session key handle.
     */
    public static BaseResult<PointerByReference, IBaseStatus> generateKeyWithECC(
            WindowSKFApi ukey, PointerByReference hAgreement, Struct_ECCPUBLICKEYBLOB rspPubKey,
            Struct_ECCPUBLICKEYBLOB rspTempPubKey, Struct_DATABLOB rspId) {
        PointerByReference phKey = new PointerByReference();
        // hAgreement comes from the sponsor step's data. rspId and the responder's two public keys
        // come from the other side.
        Object[] args = {getPointer(hAgreement), rspPubKey, rspTempPubKey, toMemory(rspId.getData()), rspId.getLength(),
                phKey};
        Class<?>[] argsClasses = {Pointer.class, Struct_ECCPUBLICKEYBLOB.class, Struct_ECCPUBLICKEYBLOB.class,
                Pointer.class, int.class, PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_GenerateKeyWithECC", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // phKey holds the session key handle, which cipher calls take as hKey.
        return BaseResult.okData(phKey);
    }

    /**
     * Size query, then fill; the bytes are copied into the blob (at most its 132 bytes). A zero
     * size from the device gives PARAM_ERROR.
     */
    public static BaseResult<Struct_ECCPUBLICKEYBLOB, IBaseStatus> exportPublicKey(
            WindowSKFApi ukey, PointerByReference hCont, boolean signFlag) {
        Class<?>[] argsClasses = {Pointer.class, boolean.class, Pointer.class, IntByReference.class};
        IntByReference size = new IntByReference(0);
        // First call with a null buffer, so the device only reports the needed size in size.
        Object[] args = {getPointer(hCont), signFlag, null, size};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ExportPublicKey", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Checked before allocating, since Memory needs a positive size.
        if (size.getValue() <= 0) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        Memory buf = new Memory(size.getValue());
        // The second call reuses size, now as the capacity, and the device sets it to the bytes
        // written.
        args = new Object[]{getPointer(hCont), signFlag, buf, size};
        result = invokeSKF(ukey, "SKF_ExportPublicKey", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        Struct_ECCPUBLICKEYBLOB pubKey = new Struct_ECCPUBLICKEYBLOB();
        // Copies at most pubKey.size(), 132 bytes. A report of 132 copies everything; a report of
        // 200 copies only the first 132.
        int len = Math.min(size.getValue(), pubKey.size());
        pubKey.getPointer().write(0, buf.getByteArray(0, len), 0, len);
        // read() loads the raw bytes into BitLen and the coordinate arrays; without it the Java
        // fields stay zero.
        pubKey.read();
        return BaseResult.okData(pubKey);
    }

    /**
     * For ECC, the wrapped bytes (X 64, Y 64, HASH 32, length 4, cipher) are parsed and written back
     * as the native blob, with the length in native byte order. Otherwise they are sent as given.
     */
    public static BaseResult<PointerByReference, IBaseStatus> importSessionKey(
            WindowSKFApi ukey, PointerByReference hCont, boolean isECC, long algId, byte[] wrappedData) {
        // Each of the two branches fills blob and blobLen, and they are sent together.
        Memory blob;
        int blobLen;
        if (isECC) {
            Struct_ECCCIPHERBLOB cipherBlob;
            try {
                cipherBlob = SKFConversionUtils.getEccCipherBlob(wrappedData);
            } catch (IllegalArgumentException e) {
                // A parse failure becomes PARAM_ERROR carrying the parser's message instead of an
                // exception.
                return BaseResult.error(BaseStatusImp.PARAM_ERROR, e.getMessage());
            }
            // 164 bytes of fixed fields, then the cipher: a 16-byte wrapped key makes 180.
            blobLen = 164 + cipherBlob.Cipher.length;
            blob = new Memory(blobLen);
            // Offsets follow the native layout: X at 0, Y at 64, HASH at 128, the length at 160
            // and the cipher from 164.
            blob.write(0, cipherBlob.XCoordinate, 0, 64);
            blob.write(64, cipherBlob.YCoordinate, 0, 64);
            blob.write(128, cipherBlob.HASH, 0, 32);
            blob.setInt(160, cipherBlob.ChiperLen);
            blob.write(164, cipherBlob.Cipher, 0, cipherBlob.Cipher.length);
        } else {
            blobLen = wrappedData.length;
            blob = toMemory(wrappedData);
        }
        PointerByReference phKey = new PointerByReference();
        Object[] args = {getPointer(hCont), (int) algId, blob, blobLen, phKey};
        Class<?>[] argsClasses = {Pointer.class, int.class, Pointer.class, int.class, PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_ImportSessionKey", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // phKey holds the imported session key handle for encrypt, decrypt or MAC.
        return BaseResult.okData(phKey);
    }

    /**
     * Sets a plain symmetric key under the device handle and returns its key handle.
     */
    public static BaseResult<PointerByReference, IBaseStatus> setSymmKey(
            WindowSKFApi ukey, PointerByReference hDev, byte[] key, int algId) {
        // No key length is passed; the call gets only the buffer and algId.
        Memory buf = toMemory(key);
        PointerByReference phKey = new PointerByReference();
        Object[] args = {getPointer(hDev), buf, algId, phKey};
        Class<?>[] argsClasses = {Pointer.class, Pointer.class, int.class, PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_SetSymmKey", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // A null key gives a null buffer from toMemory.
        return BaseResult.okData(phKey);
    }

    /**
     * EncryptInit with the parameters, then one SKF_Encrypt over all of data. The output buffer is
     * the input length plus one block.
     */
    public static BaseResult<byte[], IBaseStatus> encrypt(
            WindowSKFApi ukey, PointerByReference hKey, byte[] data, Struct_BLOCKCIPHERPARAM.ByValue param) {
        // Passed by value, so JNA copies the 44 bytes into the call.
        Object[] args = {getPointer(hKey), param};
        Class<?>[] argsClasses = {Pointer.class, Struct_BLOCKCIPHERPARAM.ByValue.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_EncryptInit", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // The capacity is data.length + 16, one extra block for padding. With PKCS#5, 32 input
        // bytes give 48 output bytes, which exactly fills it.
        return oneShot(ukey, "SKF_Encrypt", getPointer(hKey), data, data.length + 16);
    }

    /**
     * DecryptInit, then one SKF_Decrypt; sized as encrypt.
     */
    public static BaseResult<byte[], IBaseStatus> decrypt(
            WindowSKFApi ukey, PointerByReference hKey, byte[] data, Struct_BLOCKCIPHERPARAM.ByValue param) {
        Object[] args = {getPointer(hKey), param};
        Class<?>[] argsClasses = {Pointer.class, Struct_BLOCKCIPHERPARAM.ByValue.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_DecryptInit", args, argsClasses);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Plain output is never longer than the input, so data.length + 16 always leaves room; the
        // reported length trims off the unused bytes.
        return oneShot(ukey, "SKF_Decrypt", getPointer(hKey), data, data.length + 16);
    }

    /**
     * DefaultSKF passes an empty blob (BitLen 0) when there is no key. Then neither key nor id is
     * sent and the hash is plain; with a key, userId (UTF-8) goes along for the SM2 Z value. The
     * hash handle is closed afterwards.
     */
    public static BaseResult<byte[], IBaseStatus> digest(
            WindowSKFApi ukey, PointerByReference hDev, String userId, long algId, byte[] data,
            Struct_ECCPUBLICKEYBLOB pubKey) {
        // An empty blob (BitLen 0) counts like null: no key and no id.
        boolean withKey = pubKey != null && pubKey.BitLen != 0;
        // Example: userId "1234567812345678" with a key gives a 16-byte id. Without a key the id
        // is null with length 0.
        Struct_DATABLOB id = new Struct_DATABLOB(withKey && userId != null ? userId.getBytes(CHART_SET) : null);
        PointerByReference phHash = new PointerByReference();
        // With no key the pubKey slot is null, so JNA sends a null pointer.
        Object[] args = {getPointer(hDev), (int) algId, withKey ? pubKey : null, toMemory(id.getData()), id.getLength(),
                phHash};
        // The blob class is still given for that slot, even when its value is null.
        Class<?>[] argsClasses = {Pointer.class, int.class, Struct_ECCPUBLICKEYBLOB.class, Pointer.class, int.class,
                PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_DigestInit", args, argsClasses);
        // If DigestInit fails, no hash handle was made, so nothing is closed.
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // The hash handle that the init stored; only this handle is closed afterwards.
        Pointer hHash = phHash.getValue();
        try {
            // A hash length of 0 or less from SGDTag falls back to a 32-byte buffer, the size of
            // an SM3 or SHA-256 digest.
            int hashLen = SGDTag.getHashLen(algId);
            return oneShot(ukey, "SKF_Digest", hHash, data, hashLen > 0 ? hashLen : 32);
        } finally {
            // The null check avoids closing a handle that the init never set.
            if (hHash != null) {
                closeHandle(ukey, hHash);
            }
        }
    }

    /**
     * MacInit (parameters by pointer), then one SKF_Mac into a 32-byte buffer. The MAC handle is
     * closed in finally, whatever the result.
     */
    public static BaseResult<byte[], IBaseStatus> macByKeyV3(
            WindowSKFApi ukey, PointerByReference hKey, byte[] data, Struct_BLOCKCIPHERPARAM param) {
        // Receives the MAC handle that SKF_MacInit creates.
        PointerByReference phMac = new PointerByReference();
        // A plain Struct_BLOCKCIPHERPARAM, not ByValue, so JNA passes a pointer to it.
        Object[] args = {getPointer(hKey), param, phMac};
        Class<?>[] argsClasses = {Pointer.class, Struct_BLOCKCIPHERPARAM.class, PointerByReference.class};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, "SKF_MacInit", args, argsClasses);
        // If MacInit fails, no MAC handle exists, so the method returns before the try.
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        Pointer hMac = phMac.getValue();
        try {
            // 32 bytes of room. A block-cipher MAC, for example 16 bytes for SM4, is trimmed to
            // the length the device reports.
            return oneShot(ukey, "SKF_Mac", hMac, data, 32);
        } finally {
            if (hMac != null) {
                closeHandle(ukey, hMac);
            }
        }
    }

    /**
     * One call of the given one-shot function on handle: data in, up to outLen bytes out, trimmed
     * to the length the device reports.
     */
    private static BaseResult<byte[], IBaseStatus> oneShot(
            WindowSKFApi ukey, String method, Pointer handle, byte[] data, int outLen) {
        // toMemory gives at least one byte, so an empty input still has a buffer while data.length
        // sends 0.
        Memory in = toMemory(data);
        Memory out = new Memory(outLen);
        // Starts as the capacity; the device overwrites it with the output length.
        IntByReference len = new IntByReference(outLen);
        Object[] args = {handle, in, data.length, out, len};
        BaseResult<Integer, IBaseStatus> result = invokeSKF(ukey, method, args, ONE_SHOT_CLASSES);
        if (!result.getResult()) {
            return BaseResult.error(result.getStatus(), result.getMsg());
        }
        // Clamped to outLen so a larger report cannot read past out: a report of 40 on a 32-byte
        // buffer reads 32.
        return BaseResult.okData(out.getByteArray(0, Math.min(len.getValue(), outLen)));
    }

    /**
     * The bytes in native memory, or null for null. An empty array still gets one byte, since JNA
     * rejects a zero-size Memory; its length argument stays 0.
     */
    private static Memory toMemory(byte[] data) {
        // Null in gives null out, so optional buffers such as an absent id reach the device as
        // null pointers.
        if (data == null) {
            return null;
        }
        Memory buf = new Memory(Math.max(data.length, 1));
        // The array is copied into native memory, so later changes to data do not reach the call.
        buf.write(0, data, 0, data.length);
        return buf;
    }
}
