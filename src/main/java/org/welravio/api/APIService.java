/*
 * Declares the whole SDK surface as methods returning BaseResult, whose first type argument is the
 * payload and whose second is IBaseStatus; most payloads are Boolean, while reads return byte[],
 * PinInfo, VerifyInfoRsp or FileNodeRsp lists. getDeviceList supplies the serial numbers that
 * every other method takes as deviceName, and login with the key's PIN comes before the calls that
 * work on a logged-in key, such as changeKeyPin and decryptReviewData. Parameters marked
 * ParamNotNull are rejected when null; the unmarked ones, fileName in checkEncryptedExist and
 * exportFile and the four PINs of changeKeyPin, may be null.
 */
package org.welravio.api;

import java.util.List;

import org.welravio.bean.req.IFilesInputReq;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.bean.rsp.VerifyInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.validate.annotation.CustomBeanPattern;
import org.welravio.common.validate.annotation.ParamNotNull;
import org.welravio.skf.bean.PinInfo;

/**
 * The SDK's public API, obtained from APIServiceImpl.getInstance(). deviceName is a key's serial
 * number as getDeviceList reports it; dirPath is a plain path ("\" or "/" for the root) under the
 * storage root of fileType. The parameter annotations are checked before each call.
 */
public interface APIService {

    // Key monitor.
    BaseResult<Boolean, IBaseStatus> getUKeyMonitorEnabled();

    /**
     * Takes a primitive boolean, so there is no null to validate; the Boolean payload is separate
     * from the IBaseStatus status.
     */
    BaseResult<Boolean, IBaseStatus> setUKeyMonitorEnabled(boolean enable);

    // Keys, login and PINs.
    BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList();

    /**
     * Needs only deviceName, the serial number from getDeviceList, and answers with a Boolean
     * payload.
     */
    BaseResult<Boolean, IBaseStatus> checkDeviceState(@ParamNotNull(message = "设备名称不能为空") String deviceName);

    /**
     * Both the serial number and the PIN are required; the payload is PinInfo, the same type
     * formatKey returns, so callers can treat both PIN-checked calls alike.
     */
    BaseResult<PinInfo, IBaseStatus> login(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                           @ParamNotNull(message = "密码不能为空") String pin);

    /**
     * Takes no PIN, unlike login, so the key's serial number alone identifies what it acts on.
     */
    BaseResult<Boolean, IBaseStatus> logout(@ParamNotNull(message = "设备名称不能为空") String deviceName);

    /**
     * Needs the PIN just as login does, and answers with the same PinInfo payload.
     */
    BaseResult<PinInfo, IBaseStatus> formatKey(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                               @ParamNotNull(message = "密码不能为空") String pin);

    /**
     * The argument order is deviceName, old PIN, new PIN; all three are String, so swapping the
     * two PINs still compiles.
     */
    BaseResult<Boolean, IBaseStatus> changePin(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                               @ParamNotNull(message = "原密码不能为空") String oldPin,
                                               @ParamNotNull(message = "新密码不能为空") String newPin);

    /**
     * Takes only the new PIN and no old one, which is what sets it apart from changePin.
     */
    BaseResult<Boolean, IBaseStatus> unlock(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                            @ParamNotNull(message = "新密码不能为空") String newPin);

    /**
     * Like logout, only deviceName is validated.
     */
    BaseResult<Boolean, IBaseStatus> recoverUKey(@ParamNotNull(message = "设备名称不能为空") String deviceName);

    // Encrypted folders and files; a null or empty fileName in checkEncryptedExist means a folder.
    BaseResult<Boolean, IBaseStatus> checkEncryptedExist(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                         @ParamNotNull(message = "路径不能为空") String dirPath,
                                                         String fileName,
                                                         @ParamNotNull(message = "文件类型不能为空") String fileType,
                                                         @ParamNotNull(message = "needGen不能为空") Boolean needGen);

    /**
     * Folder calls take no file name, only the device, the folder's dirPath and the fileType that
     * picks its storage root.
     */
    BaseResult<Boolean, IBaseStatus> createEncryptedDir(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                        @ParamNotNull(message = "路径不能为空") String dirPath,
                                                        @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * Takes the same three required arguments as createEncryptedDir, so only the method name
     * separates creation from deletion.
     */
    BaseResult<Boolean, IBaseStatus> deleteEncryptedDir(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                        @ParamNotNull(message = "路径不能为空") String dirPath,
                                                        @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * Has exactly the same signature as writePlainFile, so the method name alone decides whether
     * data is stored encrypted; mixing the two up still compiles.
     */
    BaseResult<Boolean, IBaseStatus> writeEncryptedFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                        @ParamNotNull(message = "路径不能为空") String dirPath,
                                                        @ParamNotNull(message = "文件名不能为空") String fileName,
                                                        @ParamNotNull(message = "文件类型不能为空") String fileType,
                                                        @ParamNotNull(message = "文件内容不能为空") byte[] data);

    /**
     * Unlike writeEncryptedFile it takes no data array, so the file starts without content from
     * the caller.
     */
    BaseResult<Boolean, IBaseStatus> createEncryptedFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                         @ParamNotNull(message = "路径不能为空") String dirPath,
                                                         @ParamNotNull(message = "文件名不能为空") String fileName,
                                                         @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * Takes the same five required arguments as writeEncryptedFile; in both, data is the caller's
     * raw content.
     */
    BaseResult<Boolean, IBaseStatus> writePlainFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                    @ParamNotNull(message = "路径不能为空") String dirPath,
                                                    @ParamNotNull(message = "文件名不能为空") String fileName,
                                                    @ParamNotNull(message = "文件类型不能为空") String fileType,
                                                    @ParamNotNull(message = "文件内容不能为空") byte[] data);

    /**
     * Looks a file up by the same four required strings as deleteEncryptedFile, and returns its
     * content as a byte[] payload.
     */
    BaseResult<byte[], IBaseStatus> readEncryptedFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                      @ParamNotNull(message = "路径不能为空") String dirPath,
                                                      @ParamNotNull(message = "文件名不能为空") String fileName,
                                                      @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * Addresses one file by device, folder, name and storage type; none of the four may be null.
     */
    BaseResult<Boolean, IBaseStatus> deleteEncryptedFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                         @ParamNotNull(message = "路径不能为空") String dirPath,
                                                         @ParamNotNull(message = "文件名不能为空") String fileName,
                                                         @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * Takes no file name and returns a FileNodeRsp list, in which directory entries can hold their
     * own children lists.
     */
    BaseResult<List<FileNodeRsp>, IBaseStatus> readEncryptedFileList(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                                     @ParamNotNull(message = "路径不能为空") String dirPath,
                                                                     @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * fileName carries no annotation and needSignFlag is a primitive boolean, so neither is
     * null-checked; each returned FileNodeRsp has a dataSign field for P7 signature data.
     */
    BaseResult<List<FileNodeRsp>, IBaseStatus> exportFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                          @ParamNotNull(message = "路径不能为空") String dirPath,
                                                          String fileName,
                                                          @ParamNotNull(message = "文件类型不能为空") String fileType,
                                                          boolean needSignFlag);

    // Imports.
    BaseResult<Boolean, IBaseStatus> inputPathFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                   @ParamNotNull(message = "目标路径不能为空") String targetPath,
                                                   @ParamNotNull(message = "文件类型不能为空") String type,
                                                   @ParamNotNull(message = "导入文件不能为空") IFilesInputReq pcFileInputReq);

    /**
     * Takes a sourcePath string where inputPathFile takes a targetPath plus an IFilesInputReq; the
     * type argument is named fileType here but type there.
     */
    BaseResult<Boolean, IBaseStatus> inputPathFileAsync(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                        @ParamNotNull(message = "源路径不能为空") String sourcePath,
                                                        @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * Takes the same three required arguments as inputPathFileAsync; the method name is the only
     * thing that tells the two apart.
     */
    BaseResult<Boolean, IBaseStatus> inputPathFileFormLocal(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                            @ParamNotNull(message = "源路径不能为空") String sourcePath,
                                                            @ParamNotNull(message = "文件类型不能为空") String fileType);

    /**
     * The content and its P7 signature come as two separate required arrays, and the answer is a
     * VerifyInfoRsp payload rather than a Boolean.
     */
    BaseResult<VerifyInfoRsp, IBaseStatus> verifyFile(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                      @ParamNotNull(message = "文件内容不能为空") byte[] data,
                                                      @ParamNotNull(message = "签名不能为空") byte[] p7Sign);

    // Audit data: reported into the audit root under the review key, exported as stored, and
    // decrypted with the review key of the logged-in key.
    BaseResult<Boolean, IBaseStatus> reportReviewData(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                      @ParamNotNull(message = "路径不能为空") String dirPath,
                                                      @ParamNotNull(message = "文件名不能为空") String fileName,
                                                      @ParamNotNull(message = "文件类型不能为空") String fileType,
                                                      @ParamNotNull(message = "文件内容不能为空") byte[] data);

    /**
     * Needs only deviceName, since unlike reportReviewData no folder, name or type is given, and
     * it returns a FileNodeRsp list.
     */
    BaseResult<List<FileNodeRsp>, IBaseStatus> exportReviewData(@ParamNotNull(message = "设备名称不能为空") String deviceName);

    /**
     * name and data are what one FileNodeRsp entry from exportReviewData holds; the result is a
     * single FileNodeRsp rather than a list.
     */
    BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                           @ParamNotNull(message = "文件名不能为空") String name,
                                                           @ParamNotNull(message = "文件内容不能为空") byte[] data);

    // Owner and storage information.
    BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(@ParamNotNull(message = "设备名称不能为空") String deviceName);

    /**
     * The payload is DeviceStorageInfoRsp, whose free and total sizes are longs.
     */
    BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(@ParamNotNull(message = "设备名称不能为空") String deviceName);

    // Key initialisation, with an active red key.
    BaseResult<Boolean, IBaseStatus> adminKeyInitialize(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                        @ParamNotNull(message = "用户信息不能为空") @CustomBeanPattern UserInfoReq userInfoReq);

    /**
     * The four initialize calls share one signature; UserInfoReq is null-checked and also
     * field-checked through CustomBeanPattern, so its userName must be set.
     */
    BaseResult<Boolean, IBaseStatus> recordKeyInitialize(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                         @ParamNotNull(message = "用户信息不能为空") @CustomBeanPattern UserInfoReq userInfoReq);

    /**
     * Takes the same arguments as recordKeyInitialize; the method chosen decides which
     * initialization runs.
     */
    BaseResult<Boolean, IBaseStatus> reviewKeyInitialize(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                         @ParamNotNull(message = "用户信息不能为空") @CustomBeanPattern UserInfoReq userInfoReq);

    /**
     * Takes the same arguments again, in a single call whose name combines the record and review
     * cases.
     */
    BaseResult<Boolean, IBaseStatus> recordAndReviewKeyInitialize(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                                  @ParamNotNull(message = "用户信息不能为空") @CustomBeanPattern UserInfoReq userInfoReq);

    /**
     * Needs only deviceName, unlike the initialize calls, which also take a UserInfoReq.
     */
    BaseResult<Boolean, IBaseStatus> cleanseInitializeFile(@ParamNotNull(message = "设备名称不能为空") String deviceName);

    /**
     * Changes the login PIN and the manage PIN of the logged-in key; a PIN whose new value is null
     * stays as it is.
     */
    BaseResult<Boolean, IBaseStatus> changeKeyPin(@ParamNotNull(message = "设备名称不能为空") String deviceName,
                                                  String oldLoginPin, String newLoginPin,
                                                  String oldManagePin, String newManagePin);
}
