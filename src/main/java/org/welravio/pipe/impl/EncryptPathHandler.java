/*
 * Turns a node's plain location into the encrypted location HAFS uses, building the encrypted path
 * one segment at a time. It reads and fills the root's HAFSCache in the device's cacheMap, so
 * PrepareHandler must have created that cache first. Because a segment always maps to the same
 * encrypted text, later handlers can find existing files and folders from the plain names alone.
 * The node is updated only at the end, after every segment and the name have been encrypted.
 */
package org.welravio.pipe.impl;

import java.nio.charset.StandardCharsets;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.validate.PathValidator;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the node's plain path and name, segment by segment: encryptedPath "" for the root,
 * else "\E1\E2"; encryptedName null for a folder request. A segment is taken from the root's
 * cryptedCache, else encrypted (deterministically) and recorded in cryptedCache,
 * revertCryptedCache and the MacCache; every full path is recorded in cryptedMatchMap. No device
 * call; a node whose encryptedPath is already set is left as it is.
 */
public class EncryptPathHandler implements NodeHandler {
    private static final Logger log = LoggerFactory.getLogger(EncryptPathHandler.class);
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("EncryptPathHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        // This early return also leaves encryptedName as it was, so a caller that presets
        // encryptedPath must set encryptedName as well.
        if (node.getEncryptedPath() != null) {
            return BaseResult.okData(pipeData);
        }
        HAFileSystemManage hm = pipeData.getFileDevice().getHaFileSystemManage();
        String rootPath = node.getFileDirPath().getFilePath();
        HAFSCache cache = hm.getCacheMap().get(rootPath);
        // plainFull and encryptedPath grow in step: after segments a and b, plainFull is
        // rootPath\a\b and encryptedPath is \E(a)\E(b).
        StringBuilder plainFull = new StringBuilder(rootPath);
        StringBuilder encryptedPath = new StringBuilder();
        // A null plainPath is treated as empty; with no segments the loop is skipped and
        // encryptedPath stays empty, meaning the root itself.
        for (String segment : PathValidator.splitPath(node.getPlainPath() == null ? "" : node.getPlainPath())) {
            BaseResult<String, IBaseStatus> encrypted = encryptSegment(segment, pipeData.getActiveCryptedBean(), hm, cache);
            if (!encrypted.getResult()) {
                return BaseResult.error(encrypted.getStatus(), encrypted.getMsg());
            }
            plainFull.append('\\').append(segment);
            encryptedPath.append('\\').append(encrypted.getData());
            // Every prefix is recorded, so each ancestor folder of the node gets its own entry
            // mapping its plain full path to its encrypted full path.
            cache.getCryptedMatchMap().put(plainFull.toString(), rootPath + encryptedPath);
        }
        String encryptedName = null;
        String plainName = node.getPlainName();
        // A null or empty name means a folder request, so encryptedName stays null and no file
        // entry is recorded.
        if (plainName != null && !plainName.isEmpty()) {
            BaseResult<String, IBaseStatus> encrypted = encryptSegment(plainName, pipeData.getActiveCryptedBean(), hm, cache);
            if (!encrypted.getResult()) {
                return BaseResult.error(encrypted.getStatus(), encrypted.getMsg());
            }
            encryptedName = encrypted.getData();
            // The file's own entry: the plain full path plus name maps to rootPath, the encrypted
            // path and the encrypted name.
            cache.getCryptedMatchMap().put(plainFull + "\\" + plainName, rootPath + encryptedPath + "\\" + encryptedName);
        }
        // If a segment fails, the node is left untouched, but cache entries already added for
        // earlier segments stay.
        node.setEncryptedPath(encryptedPath.toString());
        node.setEncryptedName(encryptedName);
        return BaseResult.okData(pipeData);
    }

    /**
     * The encrypted form of one plain segment. The MacCache cannot be asked plain to encrypted
     * (it only answers encrypted to plain), so a segment missing from cryptedCache is encrypted.
     */
    private BaseResult<String, IBaseStatus> encryptSegment(String plain, CryptedHandleBean bean,
                                                           HAFileSystemManage hm, HAFSCache cache) {
        // cryptedCache maps a plain segment to its Base64 encrypted form, and revertCryptedCache
        // holds the reverse mapping.
        String encrypted = cache.getCryptedCache().get(plain);
        if (encrypted == null) {
            BaseResult<byte[], IBaseStatus> result = cryptoService.encrypt(plain.getBytes(StandardCharsets.UTF_8), bean);
            // A success that carries null data is also treated as a failure; when no status is
            // given, SERVER_ERROR is used.
            if (!result.getResult() || result.getData() == null) {
                log.error("EncryptPathHandler: a name segment does not encrypt, status {}", result.getStatus());
                return BaseResult.error(result.getStatus() != null ? result.getStatus() : BaseStatusImp.SERVER_ERROR,
                        result.getMsg());
            }
            // The Base64 text of the ciphertext becomes the segment's name on the device.
            encrypted = Base64Utils.toBase64String(result.getData());
            cache.getCryptedCache().put(plain, encrypted);
            cache.getRevertCryptedCache().put(encrypted, plain);
            // The device-wide MacCache is filled too; PrepareHandler passes it to decryptedMap
            // when it builds a root's cache.
            hm.getMacCache().put(plain, encrypted);
        }
        return BaseResult.okData(encrypted);
    }

    private EncryptPathHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new EncryptPathHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
