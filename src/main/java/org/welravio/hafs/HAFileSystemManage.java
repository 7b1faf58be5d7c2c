/*
 * Keeps an in-memory tree of HAFSNode entries that mirrors the device file system, and passes each
 * file operation on to the HAFSInterface it was built with. loginHA connects to a device only if
 * the device list contains it, verifies the PIN, formats first when the device asks for it, and
 * then has init load the whole tree from the root path "\\" and set the login flag. The create and
 * delete methods change the path map and the parent's child list as well as calling the device.
 * logoutHA (on success) and formatHA reset the tree to a bare root.
 */
package org.welravio.hafs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HA文件操作类
 *
 */
public class HAFileSystemManage {
    private static final Logger log = LoggerFactory.getLogger(HAFileSystemManage.class);

    /**
     * Every device call goes through this; init returns PARAM_ERROR when it is null.
     */
    private HAFSInterface hafs;
    /**
     * Keys are full backslash paths (root "\\", its children "\\name", deeper "\\a\\b"); each
     * value is also linked as a child of its parent's node.
     */
    private Map<String, HAFSNode> fileNodeMap;
    private HAFSNode rootNode;
    /**
     * In this class the cache map and the MAC cache are only replaced with empty instances
     * (formatHA, clearCache) and handed out through the getters.
     */
    private Map<String, HAFSCache> cacheMap = new HashMap<>();
    private MacCache macCache = new MacCache();

    /**
     * Volatile so that a flag set by init or cleared by logoutHA on one thread is seen by the
     * others; loginHA skips all work while it is true.
     */
    private volatile boolean isLogin;

    public HAFileSystemManage() {
    }

    public HAFileSystemManage(HAFSInterface hafs) {
        this.hafs = hafs;
    }

    public Map<String, HAFSNode> getFileNodeMap() {
        return fileNodeMap;
    }

    public void setFileNodeMap(Map<String, HAFSNode> fileNodeMap) {
        this.fileNodeMap = fileNodeMap;
    }

    public HAFSNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(HAFSNode rootNode) {
        this.rootNode = rootNode;
    }

    public Map<String, HAFSCache> getCacheMap() {
        return cacheMap;
    }

    public void setCacheMap(Map<String, HAFSCache> cacheMap) {
        this.cacheMap = cacheMap;
    }

    public MacCache getMacCache() {
        return macCache;
    }

    public void setMacCache(MacCache macCache) {
        this.macCache = macCache;
    }

    /**
     * On a failed load, the device result is returned unchanged and the old tree and login flag
     * are kept.
     */
    public BaseResult init() {
        if (hafs == null) {
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        BaseResult<LoadNodeRsp, IBaseStatus> baseResult = loadNode("\\");
        if (!baseResult.getResult()) {
            return baseResult;
        }
        LoadNodeRsp initData = baseResult.getData();
        rootNode = initData.getRootNode();
        fileNodeMap = initData.getFileNodeMap();
        isLogin = true;
        return baseResult;
    }

    /**
     * A name missing from the device list gives HAFS_DEV_NOT_READY_ERROR without any connect
     * attempt; a failed list is returned as is.
     */
    public BaseResult connectDev(String devName) {
        BaseResult<List<String>, IBaseStatus> listDevsResult = hafs.HAFS_ListDevs();
        if (!listDevsResult.getResult()) {
            return listDevsResult;
        }
        List<String> data = listDevsResult.getData();
        if (data.contains(devName)) {
            return hafs.connectDev(devName);
        }
        return BaseResult.error(HAFSStatus.HAFS_DEV_NOT_READY_ERROR);
    }

    /**
     * While already logged in, it returns ok at once, without connecting or checking the PIN.
     */
    public BaseResult loginHA(String devName, String pin) {
        if (isLogin) {
            return BaseResult.ok();
        }
        // 连接设备
        BaseResult connectResult = connectDev(devName);
        if (!connectResult.getResult()) {
            return connectResult;
        }
        // 验证PIN码
        BaseResult verifyResult = hafs.verifyPin(pin);
        // A fresh area is formatted first, then the PIN is verified again; the tree is loaded only
        // once the PIN is verified.
        if (verifyResult.getStatus() == HAFSStatus.HAFS_NEED_FORMAT) {
            // The format result is not checked; the second verifyPin alone decides whether login
            // goes on.
            hafs.formatHA();
            verifyResult = hafs.verifyPin(pin);
        }
        if (!verifyResult.getResult()) {
            return verifyResult;
        }
        return init();
    }

    /**
     * Reconnects and re-verifies without touching the login flag or the tree; when a format is
     * needed it returns the format result and does not verify again.
     */
    public BaseResult interalKeepLoginHA(String devName, String pin) {
        // 连接设备
        BaseResult connectResult = connectDev(devName);
        if (!connectResult.getResult()) {
            return connectResult;
        }
        // 验证PIN码
        BaseResult verifyResult = hafs.verifyPin(pin);
        if (verifyResult.getStatus() == HAFSStatus.HAFS_NEED_FORMAT) {
            return hafs.formatHA();
        }
        return verifyResult;
    }

    /**
     * The flag is cleared before the device call, so after a failed logout the flag is false but
     * the tree and caches stay as they were.
     */
    public BaseResult logoutHA() {
        if (isLogin) {
            isLogin = false;
            BaseResult logout = hafs.logout();
            if (logout.getResult()) {
                clearCache();
            }
            return logout;
        }
        return BaseResult.ok();
    }

    /**
     * The local tree is reset to a lone root before the device formats, whatever the device then
     * returns.
     */
    public BaseResult formatHA() {
        fileNodeMap = new HashMap<>();
        cacheMap = new HashMap<>();
        macCache = new MacCache();
        rootNode = new HAFSNode("\\", true);
        fileNodeMap.put("\\", rootNode);
        return hafs.formatHA();
    }

    /**
     * Splits at the last backslash, for example "\\a\\b" gives index 2, parent "\\a", name "b",
     * and "\\a" gives index 0, parent "\\", name "a"; the parent must already be in the map, and
     * the node is added before the device is asked.
     */
    public BaseResult createDir(String path) {
        // 最后一个分隔符的位置
        int lastSlashIndex = path.lastIndexOf("\\");
        // 获取父路径
        String parentPath = lastSlashIndex > 0 ? path.substring(0, lastSlashIndex) : "\\";
        // 获取创建的文件名称
        String name = path.substring(lastSlashIndex + 1);
        HAFSNode parentNode = fileNodeMap.get(parentPath);
        // 创建文件夹
        HAFSNode childNode = new HAFSNode(name, true);
        childNode.setRelativePath(path);
        parentNode.addChild(childNode);
        fileNodeMap.put(path, childNode);
        return hafs.createDir(path);
    }

    public BaseResult deleteDir(String path) {
        HAFSNode deleteDirNode = fileNodeMap.get(path);
        if (null == deleteDirNode) {
            return BaseResult.error(HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR);
        }
        // The path leaves the map before the device call, whatever the device returns.
        fileNodeMap.remove(path);
        BaseResult deleted = hafs.deleteDir(path, true);
        // Once the device has deleted it, the folder also leaves its parent and takes every entry
        // below it out of the map.
        if (deleted.getResult()) {
            int lastSlashIndex = path.lastIndexOf("\\");
            HAFSNode parentNode = fileNodeMap.get(lastSlashIndex > 0 ? path.substring(0, lastSlashIndex) : "\\");
            if (parentNode != null) {
                parentNode.removeChild(deleteDirNode.getName());
            }
            // The trailing separator in the prefix keeps a sibling such as "\\ab" when "\\a" is
            // deleted.
            fileNodeMap.keySet().removeIf(key -> key.startsWith(path + "\\"));
        }
        return deleted;
    }

    /**
     * The root case avoids a doubled separator: ("\\", "f") gives "\\f", while ("\\a", "f") gives
     * "\\a\\f"; the device still gets directory and name separately.
     */
    public BaseResult createFile(String path, String fileName) {
        String allPath;
        HAFSNode parentNode;
        if ("\\".equals(path)) {
            allPath = path + fileName;
            // 根路径
            parentNode = fileNodeMap.get("\\");
        } else {
            allPath = path + "\\" + fileName;
            parentNode = fileNodeMap.get(path);
        }
        // 创建节点
        HAFSNode childNode = new HAFSNode(fileName, false);
        childNode.setRelativePath(allPath);
        parentNode.addChild(childNode);
        fileNodeMap.put(allPath, childNode);
        return hafs.createFile(path, fileName);
    }

    /**
     * The directory must be in the map; the node is removed locally before the device call,
     * whatever its result.
     */
    public BaseResult deleteFile(String dirPath, String fileName) {
        HAFSNode hafsNode = fileNodeMap.get(dirPath);
        // 根路径下不再追加分隔符
        String absolutePath = "\\".equals(dirPath) ? dirPath + fileName : dirPath + "\\" + fileName;
        hafsNode.removeChild(fileName);
        fileNodeMap.remove(absolutePath);
        return hafs.deleteFile(dirPath, fileName);
    }

    /**
     * Builds the node the same way as createFile, and logs the payload as hex at debug level
     * before writing.
     */
    public BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append) {
        String allPath;
        HAFSNode parentNode;
        if ("\\".equals(path)) {
            allPath = path + fileName;
            // 根路径
            parentNode = fileNodeMap.get("\\");
        } else {
            allPath = path + "\\" + fileName;
            parentNode = fileNodeMap.get(path);
        }
        // 创建节点
        HAFSNode childNode = new HAFSNode(fileName, false);
        childNode.setRelativePath(allPath);
        parentNode.addChild(childNode);
        fileNodeMap.put(allPath, childNode);
        log.debug("创建_写入文件 path：{}", path);
        log.debug("创建_写入文件 fileName：{}", fileName);
        log.debug("创建_写入文件 data：{}", HexStringUtils.toHexString(data));
        return hafs.createAndWriteFile(path, fileName, data, append);
    }

    /**
     * Only writes through to the device; the tree is left unchanged.
     */
    public BaseResult writeFile(String path, String fileName, byte[] data, boolean append) {
        log.debug("写入文件 path：{}", path);
        log.debug("写入文件 fileName：{}", fileName);
        log.debug("写入文件 data：{}", HexStringUtils.toHexString(data));

        return hafs.writeFile(path, fileName, data, append);
    }

    public BaseResult verifyPin(String pin) {
        return hafs.verifyPin(pin);
    }

    /**
     * The returned data is logged as hex after the device read.
     */
    public BaseResult<byte[], IBaseStatus> readFile(String filePath, String fileName) {
        BaseResult<byte[], IBaseStatus> readResult = hafs.readFile(filePath, fileName);
        log.debug("读出文件 path：{}", filePath);
        log.debug("读出文件 fileName：{}", fileName);
        log.debug("读出文件 data：{}", HexStringUtils.toHexString(readResult.getData()));
        log.debug("读出文件 end");
        return readResult;
    }

    public BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName) {
        return hafs.copyHostDirToHA(strSrcDirName, strDestDirName);
    }

    /**
     * Goes straight to the device; init calls it with the root path and takes the root node and
     * path map from its result.
     */
    public BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String path) {
        return hafs.loadNode(path);
    }

    public HAFSInterface getHafs() {
        return hafs;
    }

    public BaseResult<HAFSSizeInfo, IBaseStatus> getDeviceStorageInfo() {
        return hafs.getHAFSInfo();
    }


    /**
     * Same reset as formatHA but without a device call; the root stays in the map so later creates
     * under "\\" find their parent.
     */
    private void clearCache() {
        fileNodeMap = new HashMap<>();
        cacheMap = new HashMap<>();
        macCache = new MacCache();
        rootNode = new HAFSNode("\\", true);
        fileNodeMap.put("\\", rootNode);
    }

}
