package org.welravio.storage;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.skf.bean.PinInfo;

/**
 * Storage on a key: SKF application files, the hidden file area (HAFS) and the key files (P7) kept
 * at its root. The deviceName parameters are serial numbers, the keys of UKeyWrap.deviceMap.
 */
public interface IStorageService {

    /**
     * Reads an SKF file of the given application, then leaves APP2 selected with the stored login
     * PIN verified again.
     */
    BaseResult<byte[], IBaseStatus> getSKFData(DeviceWrap device, String appName, String fileName);

    /**
     * Same read as getSKFData, cached per serial number, application and file. Null on failure.
     */
    byte[] getSKFDataFromCache(DeviceWrap device, String appName, String fileName);

    /**
     * Reads a HAFS file; "" or null dirPath is the root. A file missing from the loaded tree fails
     * with HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR.
     */
    BaseResult<byte[], IBaseStatus> fileExistAndRead(DeviceWrap device, String dirPath, String fileName);

    /**
     * Logs in to the device's HAFS and loads its tree; ok at once when already logged in.
     */
    BaseResult loginHA(DeviceWrap device, String pin);

    /**
     * Verifies the user PIN, formats the HAFS and writes a new main key file, keeping the review
     * key file. Returns the PIN verification result.
     */
    BaseResult<PinInfo, IBaseStatus> initMK(DeviceWrap fileDevice, String pin);

    /**
     * Writes both key files of the device named, from the active red key's review key.
     */
    BaseResult<Boolean, IBaseStatus> genkey(UKeyWrap wrap, String deviceName);

    /**
     * Formats the HAFS of the device named and drops its queue, keys and cached SKF data.
     */
    BaseResult<Boolean, IBaseStatus> clearStorage(UKeyWrap wrap, String deviceName);
}
