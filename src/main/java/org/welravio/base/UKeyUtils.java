/*
 * Static helpers over the UKey native layer. They load an SKF or HAFS library for a maker using
 * the configured JNA flag, write or read a whole file on the key through an SKFInterface, and
 * guess the maker from a device name. The file helpers stop at the first failing SKF call and pass
 * its status back in a BaseResult.
 */
package org.welravio.base;

import org.welravio.base.config.UKeyConfig;
import org.welravio.base.loader.UKeyLibLoader;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.bean.SKFFileAttributeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UKeyUtils {

    /**
     * 国产板将工程打包放到该文件夹下
     */
    public static final String JNI_LINUX_PATH = "/opt/share/personalmatters/project/personalMatters-api/WEB-INF/lib/";
    private static final Logger log = LoggerFactory.getLogger(UKeyUtils.class);

    private UKeyUtils() {
    }

    public static SKFInterface loadSKF(UKeyManuEnum manuEnum, String skfPath) {
        boolean loadJNA = UKeyConfig.getInstance().LOAD_LIB_JNA;
        // The loader gets the configured LOAD_LIB_JNA flag; the first call here also builds the
        // UKeyConfig singleton.
        return UKeyLibLoader.loadSKF(skfPath, loadJNA,manuEnum);
    }

    public static HAFileSystemManage loadHaManage(UKeyManuEnum manuEnum, String hafsPath) {
        boolean loadJNA = UKeyConfig.getInstance().LOAD_LIB_JNA;
        HAFSInterface hafsInterface = UKeyLibLoader.loadHAFS(hafsPath, loadJNA, manuEnum);
        return new HAFileSystemManage(hafsInterface);
    }

    public static BaseResult<Boolean, IBaseStatus> writeFile(SKFInterface skf, String fileName, byte[] data, long ulReadRights, long ulWriteRights) {
        log.debug("SKF: 写入文件文件 fileName：{}", fileName);
        log.debug("SKF: 写入文件文件 data：{}", HexStringUtils.toHexString(data));
        log.debug("SKF: 写入文件文件 len：{}", data.length);
        // data must not be null; its length both sizes the new file and bounds the write, so the
        // file is created exactly as large as the data.
        int len = data.length;
        BaseResult createFileResult = skf.createFile(fileName, len, ulReadRights, ulWriteRights);
        // If creating the file fails, nothing is written and the create status is returned.
        if (!createFileResult.getResult()) {
            return BaseResult.error(createFileResult.getStatus());
        }
        BaseResult writeFileResult = skf.writeFile(fileName, data, len);
        if (!writeFileResult.getResult()) {
            return BaseResult.error(writeFileResult.getStatus());
        }
        log.debug("SKF: 写入文件文件 success");
        return BaseResult.okData(Boolean.TRUE);
    }

    public static BaseResult<byte[], IBaseStatus> readFile(SKFInterface skf, String fileName) {
        BaseResult<SKFFileAttributeInfo, IBaseStatus> fileInfo = skf.getFileInfo(fileName);
        if (!fileInfo.getResult()) {
            return BaseResult.error(fileInfo.getStatus());
        }
        SKFFileAttributeInfo data = fileInfo.getData();
        // The size reported by getFileInfo is used as the read length, so the whole file is read
        // in one call.
        int fileSize = data.FileSize;
        log.debug("SKF: getFileInfo fileName：{}, len:{}", fileName, data.FileSize);
        BaseResult<byte[], IBaseStatus> readFileResult = skf.readFile(fileName, fileSize);
        if (!readFileResult.getResult()) {
            return BaseResult.error(readFileResult.getStatus());
        }
        log.debug("SKF: 读出文件 fileName：{}", fileName);
        log.debug("SKF: 读出文件 data：{}", HexStringUtils.toHexString(readFileResult.getData()));
        log.debug("SKF: 读出文件 end");
        return readFileResult;
    }

    public static UKeyManuEnum checkDeviceTypeFromDevName(String devName) {
        if (devName == null || devName.isEmpty()) {
            return null;
        }
        // A name starting with "UKEY", such as "UKEY01", maps to GUOSHI. Any other name that
        // parses as a long, such as "12345" or "-7", maps to YDX. A name like "ABC" gives null.
        if (devName.startsWith("UKEY")) {
            return UKeyManuEnum.GUOSHI;
        } else if (isNumber(devName)) {
            return UKeyManuEnum.YDX;
        } else {
            return null;
        }
    }

    public static boolean isNumber(String str) {
        if (str == null) {
            return false;
        }
        try {
            // Long.parseLong accepts one leading sign and rejects spaces and values past the long
            // range, so a 20-digit string returns false.
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
