/*
 * Common contract for the HAFS libraries of different key makers. Many methods return the raw
 * BaseResult type, so callers must cast getData themselves. In JnaHAFSObj, HAFS_ListDevs, getAPI
 * and loadHAFS work without a device, while the other calls use the handle that connectDev stores.
 */
package org.welravio.hafs;

import java.util.List;
import java.util.Map;

import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.hafs.ydx.LoadNodeRsp;

/**
 * One key maker's HAFS library: the file system on a key's flash. Paths use '\' and the root is
 * "\" ("" means the root too); a native failure comes back as its HAFSStatus, never as an
 * exception.
 */
public interface HAFSInterface {

    // Library and device.
    BaseResult<List<String>, IBaseStatus> HAFS_ListDevs();
    /**
     * Exposes the implementation's native binding object as data, for calls not covered here.
     */
    BaseResult getAPI();
    BaseResult loadHAFS(String path);
    BaseResult connectDev(String devName);
    BaseResult disconnectDev();
    BaseResult<String, IBaseStatus> getDevSN();

    // PIN and format; verifyPin on an unformatted area fails with HAFSStatus.HAFS_NEED_FORMAT.
    BaseResult verifyPin(String pin);
    BaseResult changePIN(String strOldPIN, String strNewPIN);
    BaseResult logout();
    BaseResult formatHA();
    BaseResult<HAFSSizeInfo, IBaseStatus> getHAFSInfo();

    // Files in directory path; readFile of a missing file fails with HAFS_FILE_NOT_FOUND_ERROR.
    BaseResult createFile(String path, String fileName);
    BaseResult<Boolean, IBaseStatus> createAndWriteFile(String path, String fileName, byte[] data, boolean append);
    BaseResult writeFile(String path, String fileName, byte[] data, boolean append);
    BaseResult<byte[], IBaseStatus> readFile(String path, String fileName);
    BaseResult renameFile(String path, String oldName, String newName);
    BaseResult deleteFile(String path, String fileName);

    // Directories and the node tree.
    BaseResult createDir(String path);
    BaseResult deleteDir(String path, boolean deleteAll);
    /**
     * loadNode returns the same entries as a tree, together with a map from each path to its node.
     */
    @Deprecated
    BaseResult<Map<String, String>, IBaseStatus> findFileMap(String filePath, boolean recursion);
    BaseResult<LoadNodeRsp, IBaseStatus> loadNode(String dirPath);
    BaseResult copyHostDirToHA(String strSrcDirName, String strDestDirName);
    BaseResult printNodeInfo();
    /**
     * In JnaHAFSObj this only disconnects the device.
     */
    BaseResult close();
}
