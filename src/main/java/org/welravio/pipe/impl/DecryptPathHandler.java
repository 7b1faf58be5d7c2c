/*
 * Reverses path encryption for one entry of a listing. It takes the node's encrypted folder path
 * segment by segment, then its encrypted name, and turns each into plain text through a
 * three-level lookup. Every segment it resolves is written into the root's caches in both
 * directions, so later encryption and decryption of the same name skip the crypto call. The node's
 * plain fields are set only after every segment has resolved.
 */
package org.welravio.pipe.impl;

import java.nio.charset.StandardCharsets;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.validate.PathValidator;
import org.welravio.constant.SDKStatusImp;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.MacCache;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First step of the per-file pipelines of a listing: sets the node's plainPath ("\" or
 * "\p1\p2") and plainName (null for a folder) from its encryptedPath and encryptedName. A segment
 * is taken from the root's revertCryptedCache, else from the MacCache, else decrypted; a new pair
 * is recorded in the caches. Failure: DECRYPTION_FAILED.
 */
public class DecryptPathHandler implements NodeHandler {
    private static final Logger log = LoggerFactory.getLogger(DecryptPathHandler.class);
    /**
     * Fetched once by the singleton and shared by every call.
     */
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("DecryptPathHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        HAFileSystemManage hm = pipeData.getFileDevice().getHaFileSystemManage();
        // Caches are kept per type root. A root with no cache entry still decrypts but skips the
        // per-root lookup and recording.
        HAFSCache cache = hm.getCacheMap().get(node.getFileDirPath().getFilePath());
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        StringBuilder plainPath = new StringBuilder();
        String encryptedPath = node.getEncryptedPath();
        // A null encryptedPath is treated as the root, giving plainPath "\".
        for (String segment : PathValidator.splitPath(encryptedPath == null ? "" : encryptedPath)) {
            String plain = decryptSegment(segment, bean, hm, cache);
            // One segment that does not decrypt aborts the node before either plain field is set,
            // so the node keeps whatever plain fields it had.
            if (plain == null) {
                return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
            }
            plainPath.append('\\').append(plain);
        }
        String plainName = null;
        if (node.getEncryptedName() != null) {
            plainName = decryptSegment(node.getEncryptedName(), bean, hm, cache);
            if (plainName == null) {
                return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
            }
        }
        // Example: segments E1 and E2 that decrypt to a and b give "\a\b"; an empty path gives
        // "\".
        node.setPlainPath(plainPath.length() == 0 ? "\\" : plainPath.toString());
        node.setPlainName(plainName);
        return BaseResult.okData(pipeData);
    }

    /**
     * The plain form of one encrypted segment, or null when it does not decrypt.
     */
    private String decryptSegment(String encrypted, CryptedHandleBean bean, HAFileSystemManage hm, HAFSCache cache) {
        String plain = cache == null ? null : cache.getRevertCryptedCache().get(encrypted);
        if (plain != null) {
            return plain;
        }
        MacCache macCache = hm.getMacCache();
        // MacCache is keyed by plain name with the encrypted form as value, hence the reverse
        // lookup by value.
        plain = macCache == null ? null : macCache.getKeyByValue(encrypted);
        if (plain == null) {
            try {
                // Segments are Base64 text of ciphertext. A Base64 or crypto exception is caught
                // below and becomes null, just like a failed result.
                BaseResult<byte[], IBaseStatus> result = cryptoService.decrypt(Base64Utils.decode(encrypted), bean);
                if (!result.getResult() || result.getData() == null) {
                    log.error("DecryptPathHandler: a name segment does not decrypt, status {}", result.getStatus());
                    return null;
                }
                plain = new String(result.getData(), StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                log.error("DecryptPathHandler: a name segment does not decrypt", e);
                return null;
            }
            if (macCache != null) {
                // Recorded only after a real decryption; a MacCache hit is not written back.
                macCache.put(plain, encrypted);
            }
        }
        // Written on every resolution, so a MacCache or decryption result lands in both
        // directions: cryptedCache serves later encryption and the revert map serves later
        // decryption.
        if (cache != null) {
            cache.getRevertCryptedCache().put(encrypted, plain);
            cache.getCryptedCache().put(plain, encrypted);
        }
        return plain;
    }

    private DecryptPathHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new DecryptPathHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
