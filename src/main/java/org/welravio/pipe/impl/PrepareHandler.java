/*
 * Fills the shared context that later handlers read from PipeData: the two DeviceWrap objects, the
 * node's root, the active keys, and the root's HAFSCache in the file device's cacheMap. The checks
 * run in a fixed order. The first one that fails returns its status and undoes nothing, so fields
 * set before it stay set. Both devices are looked up by name in the device map of the control
 * service's UKeyWrap: the file device by the requested name, the active device by the name
 * recorded as logged in.
 */
package org.welravio.pipe.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.validate.PathValidator;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.hafs.HAFSCache;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.welravio.storage.AccessControl;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First step of every top-level pipeline: resolves the file device and the logged-in device,
 * checks the logged-in key's permission, maps the file type to its root, normalises the plain
 * path, logs in to the file device's HAFS when needed, takes that device's keys (its review keys
 * for the audit root), and builds the name cache of the root. Fields already filled (a PipeData
 * run twice, or preset by a caller) are kept.
 */
public class PrepareHandler implements NodeHandler {
    private static final Logger log = LoggerFactory.getLogger(PrepareHandler.class);
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("PrepareHandler handle start");
        UKeyWrap wrap = IControlServiceImpl.getInstance().getuKeyWrap();
        if (pipeData.getFileDevice() == null) {
            String deviceName = pipeData.getDeviceName();
            // A missing device name and an unknown one both give UKEY_NOT_FOUND.
            DeviceWrap fileDevice = deviceName == null ? null : wrap.getDeviceMap().get(deviceName);
            if (fileDevice == null) {
                return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
            }
            pipeData.setFileDevice(fileDevice);
        }
        if (pipeData.getActiveDevice() == null) {
            String active = wrap.getActiveDevice();
            DeviceWrap activeDevice = active == null ? null : wrap.getDeviceMap().get(active);
            if (activeDevice == null) {
                return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
            }
            pipeData.setActiveDevice(activeDevice);
        }
        // Permission is checked for the logged-in key's serial number, which may belong to a
        // different device from the one whose files are used.
        if (!AccessControl.permit(pipeData.getActiveDevice().getSerialNumber(), pipeData.getPermission())) {
            return BaseResult.error(SDKStatusImp.FILE_NO_PERMISSION);
        }

        FileNodeV2 node = pipeData.getNode();
        if (node.getFileDirPath() == null) {
            try {
                // An unknown or null file type ends in PARAM_ERROR through the exceptions caught
                // below.
                node.setFileDirPath(UKeyFileDirPath.valueOf(pipeData.getFileType()));
            } catch (IllegalArgumentException | NullPointerException e) {
                return BaseResult.error(BaseStatusImp.PARAM_ERROR);
            }
        }
        // The path is normalised on every run, so later handlers can split it without handling '/'
        // or doubled separators; normalising a path twice gives the same result.
        node.setPlainPath(normalise(node.getPlainPath()));

        DeviceWrap fileDevice = pipeData.getFileDevice();
        HAFileSystemManage hm = fileDevice.getHaFileSystemManage();
        // A device without an HAFS manager is refused with FILE_NO_PERMISSION.
        if (hm == null) {
            return BaseResult.error(SDKStatusImp.FILE_NO_PERMISSION);
        }
        // loginHA answers at once when the HAFS is logged in already
        BaseResult login = IStorageServiceImpl.getInstance().loginHA(fileDevice, UKeyAppEnum.HAFS_PIN.getValue());
        // A login that reports success but leaves no file listing is also a failure, because later
        // steps read fileNodeMap without checking it for null.
        if (!login.getResult() || hm.getFileNodeMap() == null) {
            IBaseStatus status = login.getStatus();
            return BaseResult.error(status != null ? status : BaseStatusImp.SERVER_ERROR, login.getMsg());
        }

        if (pipeData.getActiveCryptedBean() == null) {
            // The REVIEW root uses the file device's review keys; every other root uses its normal
            // keys.
            pipeData.setActiveCryptedBean(node.getFileDirPath() == UKeyFileDirPath.REVIEW
                    ? fileDevice.getReviewcryptedHandleBean() : fileDevice.getCryptedHandleBean());
        }
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        // The cryptor, encrypt key and P7 info must all be present; if any is missing, the result
        // is FILE_MK_NO_INIT.
        if (bean == null || bean.getCryptor() == null || bean.getEncryptKey() == null || bean.getuKeyP7Info() == null) {
            return BaseResult.error(SDKStatusImp.FILE_MK_NO_INIT);
        }

        String rootPath = node.getFileDirPath().getFilePath();
        // The cache is built once per root and then reused; the other handlers keep it current as
        // names are added or removed.
        if (hm.getCacheMap().get(rootPath) == null) {
            Set<String> paths = new HashSet<>();
            for (String key : hm.getFileNodeMap().keySet()) {
                // Only entries strictly below the root are taken: with root R, both R\a and R\a\b
                // qualify, while R itself and R2\a do not.
                if (key.startsWith(rootPath + "\\")) {
                    paths.add(key);
                }
            }
            BaseResult<HAFSCache, IBaseStatus> cache;
            try {
                cache = cryptoService.decryptedMap(paths, bean, hm.getMacCache());
            } catch (RuntimeException e) {
                // A name that does not decrypt under these keys.
                log.error("PrepareHandler: names under {} do not decrypt", rootPath, e);
                return BaseResult.error(SDKStatusImp.DECRYPTION_FAILED);
            }
            if (!cache.getResult() || cache.getData() == null) {
                return BaseResult.error(cache.getStatus() != null ? cache.getStatus() : SDKStatusImp.DECRYPTION_FAILED);
            }
            // The cache is stored only after a full success, so a failed build is tried again on
            // the next request.
            hm.getCacheMap().put(rootPath, cache.getData());
        }
        return BaseResult.okData(pipeData);
    }

    /**
     * "\" for null or "", '/' read as '\', repeated separators collapsed, one leading '\' and no
     * trailing one: "a//b\\" gives "\a\b".
     */
    static String normalise(String plainPath) {
        // Example: "/a//b/" becomes "\a\\b\", which splits into a and b and is rebuilt as "\a\b".
        List<String> segments = PathValidator.splitPath(plainPath == null ? "" : plainPath.replace('/', '\\'));
        if (segments.isEmpty()) {
            return "\\";
        }
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            path.append('\\').append(segment);
        }
        return path.toString();
    }

    private PrepareHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new PrepareHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
