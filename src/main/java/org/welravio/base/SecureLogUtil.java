/*
 * Encrypts a log string under a key made for each call. A digest of the configured SDK secret, the
 * current day's midnight in UTC epoch seconds and a fresh random request id supplies both the key
 * and the IV. The data is PKCS5-padded, passed through sm4CBC and hex-encoded, and returned as
 * "rid=<id>,content=<hex>", with the id left in clear.
 */
package org.welravio.base;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.config.SDKConfig;

public class SecureLogUtil {

    private static CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();

    public static final String RID = "rid";
    public static final String CONTENT = "content";

    /**
     * 加密日志
     *
     * @param data 要加密的数据
     * @return 加密后的数据
     */
    public static String encryptLog(String data) {
        // Only the date counts, so every call on one local day gets the same ts; the random id
        // alone makes the keys differ between calls.
        long ts = getTimestamp(LocalDate.now());
        String requestId = UUID.randomUUID().toString().replace("-", "");
        try {
            byte[] dynamicKey = buildKey(ts, requestId);
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            // The digest must be at least 32 bytes long: bytes 0-15 become the key and bytes 16-31
            // the IV.
            System.arraycopy(dynamicKey, 0, key, 0, 16);
            System.arraycopy(dynamicKey, 16, iv, 0, 16);
            String enc = sm4Encrypt(data, key, iv);
            return RID +
                    "=" +
                    requestId +
                    "," +
                    CONTENT +
                    "=" +
                    enc;
        } catch (Exception e) {
            // Any failure here yields this fixed marker instead of an exception or the plain data.
            return "log_encrypt_error";
        }
    }

    private static long getTimestamp(LocalDate now) {
        // Midnight of the given local date is read as UTC, so the second day after the epoch gives
        // 86400 whatever the host time zone is.
        return LocalDateTime.of(now.getYear(), now.getMonth(), now.getDayOfMonth(), 0, 0)
                .toEpochSecond(ZoneOffset.UTC);
    }

    private static byte[] buildKey(long ts, String requestId) {
        String raw = SDKConfig.getInstance().SDK_SECRET + ts + requestId;
        return cryptUtilManagement.digest256(raw.getBytes());
    }

    private static String sm4Encrypt(String data, byte[] key, byte[] iv) {
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] padded = PKCS5PaddingUtils.padPKCS5(dataBytes);
        byte[] crypted = cryptUtilManagement.sm4CBC(key, iv, padded, true);
        return HexStringUtils.toHexString(crypted);
    }

}
