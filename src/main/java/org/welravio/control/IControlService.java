package org.welravio.control;

import java.util.List;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.bean.PinInfo;

/**
 * Operations on UKey devices. Most calls report success and failure through a BaseResult that
 * pairs the data with an IBaseStatus. updateSKFInfo returns its DeviceWrap directly, and
 * writeSkfInfo and clearSkfInfo return an untyped BaseResult.
 */
public interface IControlService {
    /**
     * Returns the current UKeyWrap directly, with no status. flushDevice is the call that hands
     * one back inside a BaseResult.
     */
    UKeyWrap getuKeyWrap();

    /**
     * 刷新ukey
     *
     * @param deviceName
     * @return uKeyWrap
     */
    BaseResult<UKeyWrap, IBaseStatus> flushDevice(String deviceName);

    /**
     * 获取设备列表
     *
     * @return 设备列表
     */
    BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList();

    /**
     * 获取内部封装设备
     *
     * @return
     */
    BaseResult<List<DeviceInfo>, IBaseStatus> getDeviceListInnerWrap();

    /**
     * 设备登录
     *
     * @param deviceName
     * @param pin
     * @return
     */
    BaseResult<PinInfo, IBaseStatus> login(String deviceName, String pin);

    /**
     * 登出ukey
     *
     * @param deviceName
     * @return
     */
    BaseResult<Boolean, IBaseStatus> logout(String deviceName);


    /**
     * 检查设备是否登录
     *
     * @param deviceName
     * @return UKeyWrap
     */
    BaseResult<UKeyWrap, IBaseStatus> checkDeviceAnyoneLogin(String deviceName);

    /**
     * 检查设备是否存在
     *
     * @param deviceName
     * @return
     */
    BaseResult<DeviceWrap, IBaseStatus> checkDeviceExist(String deviceName);

    /**
     * 检查设备是否活动状态
     *
     * @param deviceName
     * @return
     */
    BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive(String deviceName);

    /**
     * 修改密码
     *
     * @param deviceName
     * @param oldPin
     * @param newPin
     * @return
     */
    BaseResult<Boolean, IBaseStatus> changePin(String deviceName, String oldPin, String newPin);

    /**
     * 更新设备SKF信息
     *
     * @param decvice
     * @return
     */
    DeviceWrap updateSKFInfo(DeviceWrap decvice);

    /**
     * 读取设备用户信息
     *
     * @param device
     * @return
     */
    BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(DeviceWrap device);

    /**
     * 解除pin锁定
     *
     * @param uKeyWrap     设备对象
     * @param deviceName   deviceName
     * @param newPin       newPin
     * @return BaseResult
     */
    BaseResult<Boolean, IBaseStatus> unlockUkey(UKeyWrap uKeyWrap, String deviceName, String newPin);

    /**
     * 修改现有app密码
     *
     * @param deviceName
     * @param appName
     * @return
     */
    BaseResult<Boolean, IBaseStatus> changeApp(String deviceName, String appName);

    /**
     * 读取设备管理员pin,从红云
     *
     * @param device
     * @return
     */
    BaseResult<String, IBaseStatus> getManagePinFromRed(DeviceWrap device);

    /**
     * 写KEK
     */
    BaseResult writeSkfInfo(DeviceWrap device, String managePin, OwnerInfo ownerInfo);

    /**
     * 清除kek
     */
    BaseResult clearSkfInfo(DeviceWrap device, String managePin);

    /**
     * 获取uKey相关存储信息
     *
     * @param device
     * @return
     */
    BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(DeviceWrap device);

    /**
     * 准备将源ukey上的KEK导出到新ukey上
     *
     * @param sourceDevice
     * @param targetDevice
     * @return
     */
    BaseResult<DeviceWrap, IBaseStatus> prepareDeviceKey(DeviceWrap sourceDevice, DeviceWrap targetDevice);

    /**
     * 保底机制获取到旧的密钥，写到新的ukey中
     *
     * @param uKeyWrap
     * @return
     */
    BaseResult<Boolean, IBaseStatus> recoverUKey(UKeyWrap uKeyWrap, String deviceName);
}
