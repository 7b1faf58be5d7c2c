/*
 * Adapts a JNA ECC cipher-blob structure and a by-reference session-key pointer to the
 * SKFSessionKeyInfo view. The pointer holder is returned as-is, so callers can pass the native
 * handle on to later library calls.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.ptr.PointerByReference;

import org.welravio.skf.bean.SKFEccCipherBlob;
import org.welravio.skf.bean.SKFSessionKeyInfo;

public class Struct_SessionKey implements SKFSessionKeyInfo {
    final Struct_ECCCIPHERBLOB ecccipherblob;
    final PointerByReference phSessionKey;

    public Struct_SessionKey(Struct_ECCCIPHERBLOB ecccipherblob, PointerByReference phSessionKey) {
        this.ecccipherblob = ecccipherblob;
        this.phSessionKey = phSessionKey;
    }

    public PointerByReference getPointerByReference() {
        return phSessionKey;
    }

    @Override
    public SKFEccCipherBlob getEcccipherblob() {
        // Builds a new bean on each call, but it assigns the array fields instead of copying them.
        // The bean and the structure therefore share the same byte arrays, and a write through
        // either one is visible in both.
        SKFEccCipherBlob skfEccCipherBlob = new SKFEccCipherBlob();
        skfEccCipherBlob.XCoordinate = ecccipherblob.XCoordinate;
        skfEccCipherBlob.YCoordinate = ecccipherblob.YCoordinate;
        skfEccCipherBlob.HASH = ecccipherblob.HASH;
        skfEccCipherBlob.ChiperLen = ecccipherblob.ChiperLen;
        skfEccCipherBlob.Cipher = ecccipherblob.Cipher;
        return skfEccCipherBlob;
    }

    public Struct_ECCCIPHERBLOB getStruct_ECCCIPHERBLOB() {
        return ecccipherblob;
    }
}
