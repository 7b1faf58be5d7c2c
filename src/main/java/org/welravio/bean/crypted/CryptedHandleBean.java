/*
 * A mutable holder that groups one key's crypto state so it can be passed around as a single
 * object; every setter accepts null and stores references uncopied, so the getters return the very
 * same objects and arrays.
 */
package org.welravio.bean.crypted;

import org.welravio.bean.UKeyP7Info;

/**
 * Cryptor, P7 key info and derived encrypt key of one key; all three are null in a fresh bean.
 */
public class CryptedHandleBean {
    private ICustomCryptor cryptor;
    private UKeyP7Info uKeyP7Info;
    private byte[] encryptKey;

    public ICustomCryptor getCryptor() {
        return cryptor;
    }

    public void setCryptor(ICustomCryptor cryptor) {
        this.cryptor = cryptor;
    }

    public UKeyP7Info getuKeyP7Info() {
        return uKeyP7Info;
    }

    public void setuKeyP7Info(UKeyP7Info uKeyP7Info) {
        this.uKeyP7Info = uKeyP7Info;
    }

    public byte[] getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(byte[] encryptKey) {
        this.encryptKey = encryptKey;
    }
}
