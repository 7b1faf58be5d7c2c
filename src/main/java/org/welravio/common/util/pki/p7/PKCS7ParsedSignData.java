/*
 * Holds the parts taken from a P7 signed-data structure: certificates, signature value and custom
 * data; the byte fields stay null until set.
 */
package org.welravio.common.util.pki.p7;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * P7 签名数据解析结果：证书列表（签名者证书在第0位）、签名值和自定义数据
 */
public class PKCS7ParsedSignData {
    /**
     * Filled through the returned list, since there is no setter; reading index 0 of an empty list
     * throws.
     */
    private List<X509Certificate> certs = new ArrayList<>();
    private byte[] sign;
    private byte[] customData;

    public List<X509Certificate> getCerts() {
        return certs;
    }

    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }

    public byte[] getCustomData() {
        return customData;
    }

    public void setCustomData(byte[] customData) {
        this.customData = customData;
    }
}
