/*
 * Describes a native HAFS library to JNA: integer constants for flags, modes and sizes, and one
 * Java method per native function, each returning the native status as a NativeLong. The int
 * device handle that HAFS_ConnectDev writes into its IntByReference has the same type as the hDev
 * argument of the device calls, while file and search handles come back as Pointers through
 * PointerByReference and are passed to the file, close and find calls. Output values such as
 * lengths, sizes and counts come back through NativeLongByReference holders. Device-side names are
 * passed as raw Pointers, and the copy functions take host paths as Java Strings.
 */
package org.welravio.hafs.guoshi;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA matches each method here to the native function with the same name, and NativeLong follows
 * the width of the platform's C long.
 */
public interface GuoShiHAFSApiLibrary extends Library {

  // 常量定义
  int HAFS_FORMAT_NORMAL = 0;
  /**
   * Values for the dwFlag argument of HAFS_Format and HAFS_FormatEx.
   */
  int HAFS_FORMAT_FAST = 1;
  /**
   * Values passed in the dwMode argument of HAFS_OpenFile.
   */
  int HAFS_FILE_CREATE_NEW = 0x800000;
  int HAFS_FILE_READ_WRITE = 0;
  int HAFS_FILE_READ_ONLY = 1;
  /**
   * Directory type bit value; kept as given and not decoded here.
   */
  int HAFS_FILE_TYPE_DIR = 0x40000;
  /**
   * Origin values for the dwOrig argument of HAFS_SetFilePos, starting at 1 rather than 0.
   */
  int HAFS_FILE_BEGIN = 1;
  int HAFS_FILE_CURRENT = 2;
  int HAFS_FILE_END = 3;
  /**
   * Values for the dwFlag argument of HAFS_DeleteDir.
   */
  int HAFS_DELETE_DIR_ONLY = 1;
  int HAFS_DELETE_ALL_FILES = 2;

  /**
   * Length limits as declared for names, PINs, serial numbers, firmware versions and flash IDs.
   */
  int HAFS_MAX_FILE_NAME_LEN = 256;
  int HAFS_MAX_PIN_LEN = 32;
  int HAFS_MAX_SN_LEN = 33;
  int HAFS_FIRMWARE_VER_LEN = 8; // 8字节
  int HAFS_FLASH_ID_LEN = 16;
  /**
   * Algorithm identifier passed as dwAlg to HAFS_FormatEx together with the admin key pointer and
   * its length.
   */
  int HAFS_ALG_SM4 = 1; // 国密SM4算法

  /**
   * Takes an untyped native pointer, so the caller supplies whatever memory the library expects.
   */
  NativeLong HAFS_SetEnv(Pointer pEnv);
  // 包名设置
  NativeLong HAFS_SetPackageName(String strPkg);
  // 设备枚举
  NativeLong HAFS_ListDevs(Pointer pDevNames, NativeLongByReference pdwNamesLen, NativeLongByReference dwDevCount);

  // 连接设备
  NativeLong HAFS_ConnectDev(String pDevName, IntByReference phDev);

  // 断开设备
  NativeLong HAFS_DisconnectDev(int hDev);

  // 获取固件版本
  NativeLong HAFS_GetFirmwareVer(int hDev, Pointer pFirmwareVer, NativeLongByReference pdwFirmwareVerLen);

  // 获取Flash ID
  NativeLong HAFS_GetFlashID(int hDev, Pointer pFlashID, NativeLongByReference pdwFlashIDLen);

  // 获取设备序列码
  NativeLong HAFS_GetDevSN(int hDev, Pointer pSN, NativeLong dwSNLen);

  // 获取SDK版本
  NativeLong HAFS_GetVersion(Pointer pVersion, NativeLongByReference pdwVersionLen);

  // 获取存储单元
  NativeLong HAFS_GetBlockSize(int hDev, NativeLongByReference pdwBlockSize);

  // 透传数据接口A
  NativeLong HAFS_Transmit(int hDev, Pointer pInData, NativeLong dwInDataLen, Pointer pOutData, NativeLongByReference pdwOutDataLen, NativeLongByReference pdwSW);

  // 透传数据接口B
  NativeLong HAFS_TransmitEx(int hDev, Pointer pInData, NativeLong dwInDataLen, Pointer pOutData, NativeLongByReference pdwOutDataLen);

  // 校验PIN码
  NativeLong HAFS_VerifyPIN(int hDev, Pointer pszPIN, Pointer pdwRetryTimes);

  // 修改PIN码
  NativeLong HAFS_ChangePIN(int hDev, Pointer pszOldPIN, Pointer pszNewPIN, Pointer pdwRetryTimes);

  // 注销
  NativeLong HAFS_Logout(int hDev);

  // 格式化
  NativeLong HAFS_Format(int hDev, NativeLong dwFlag);

  // 格式化（指定算法与管理密钥）
  NativeLong HAFS_FormatEx(int hDev, NativeLong dwFlag, NativeLong dwAlg, Pointer pAdminKey, NativeLong dwAdminKeyLen);

  // 获取HFS总容量
  NativeLong HAFS_GetTotalSize(int hDev, NativeLongByReference pdwTotalSize);

  // 获取HFS可用容量
  NativeLong HAFS_GetFreeSize(int hDev, NativeLongByReference pdwFreeSize);

  // 打开文件
  NativeLong HAFS_OpenFile(int hDev, Pointer pszFileName, NativeLong dwMode, PointerByReference phFile);

  // 关闭文件
  NativeLong HAFS_CloseFile(Pointer hFile);

  // 设置文件指针
  NativeLong HAFS_SetFilePos(Pointer hFile, NativeLong dwOffset, int dwOrig);

  // 设置文件指针
  NativeLong HAFS_SetFilePosEx(Pointer hFile, int dwPos);

  // 设置文件长度
  NativeLong HAFS_Truncate(Pointer hFile, NativeLong dwFileSize);

  // 写入文件
  NativeLong HAFS_WriteFile(Pointer hFile, Pointer pData, NativeLong dwOutDataLen, NativeLongByReference pdwInDataLen);

  // 读取文件
  NativeLong HAFS_ReadFile(Pointer hFile, Pointer pData, NativeLong dwInDataLen, NativeLongByReference pdwOutDataLen);

  // 读取文件
  NativeLong HAFS_ReadFileEx(Pointer hFile, Pointer pData, NativeLong dwOutDataLen, NativeLongByReference pdwInDataLen);

  // 获取文件长度
  NativeLong HAFS_GetFileLength(Pointer hFile, NativeLongByReference pdwFileLen);

  // 重命名文件
  NativeLong HAFS_RenameFile(int hDev, Pointer pOldFileName, Pointer pNewFileNameName);

  // 文件删除接口
  NativeLong HAFS_DeleteFile(int hDev, Pointer pszFileName);

  // 创建文件夹
  NativeLong HAFS_CreateDir(int hDev, Pointer pszDirName);

  // 创建文件夹
  NativeLong HAFS_CreateDirEx(int hDev, Pointer pszDirPathName);

  // 删除文件夹
  NativeLong HAFS_DeleteDir(int hDev, Pointer pszDirName, NativeLong dwFlag);

  // 搜索文件
  NativeLong HAFS_FindFirstFile(int hDev, Pointer pszFilter, PointerByReference phFindFile, Struct_HAFS_FIND_DATA pFindData);

  // 遍历文件
  NativeLong HAFS_FindNextFile(Pointer hFindFile, Struct_HAFS_FIND_DATA pFindData);

  // 结束搜索
  NativeLong HAFS_FindClose(Pointer hFindFile);

  // 复制宿主文件到云锁
  NativeLong HAFS_CopyHostFileToHA(int hDev, String strSrcFileName, Pointer strDestFileName);
  // 复制云锁文件到宿主
  NativeLong HAFS_CopyHAFileToHost(int hDev, Pointer strSrcFileName, String strDestFileName);
  //复制云锁文件到云锁
  NativeLong HAFS_CopyHAFileToHA(int hDev, Pointer strSrcFileName, Pointer strDestFileName);
  // 复制宿主目录到云锁
  NativeLong HAFS_CopyHostDirToHA(int hDev, String strSrcDirName, Pointer strDestDirName);
  //复制云锁目录到宿主
  NativeLong HAFS_CopyHADirToHost(int hDev, Pointer strSrcDirName, String strDestDirName);
  //复制云锁目录到云锁
  NativeLong HAFS_CopyHADirToHA(int hDev, Pointer strSrcDirName, Pointer strDestDirName);


}
