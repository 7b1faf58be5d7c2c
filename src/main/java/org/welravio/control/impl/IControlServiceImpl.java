/*
 * Tracks the USB keys reachable through SKF drivers in one shared UKeyWrap, which holds a device
 * map keyed by serial number, a show map for listings and the serial of the single active
 * (logged-in) device. initKeyMap enumerates every manufacturer's driver. It reuses wraps that
 * keepLogin can restore and builds new ones through updateSKFInfo and checkRole, which read a tag
 * file and an owner file to settle a role. checkDeviceExist prunes absent keys and reopens stale
 * handles before falling back to a full enumeration. login verifies the PIN and, for roles above
 * 1, logs into the HA file system and prepares keys and cryptors. Recovery, owner-write and clear
 * paths work in APP3 and go back to APP2 when done.
 */
package org.welravio.control.impl;

import com.dranorix.skf.constant.DevState;
import com.dranorix.skf.constant.PINType;
import com.dranorix.skf.constant.PermissionType;
import com.sun.jna.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welravio.base.UKeyManuEnum;
import org.welravio.base.UKeyUtils;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyInfoWrap;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.SKFKeyInfo;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.config.SDKConfig;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKEYRole;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyFileEnum;
import org.welravio.constant.UKeyStatEnum;
import org.welravio.constant.UKyeTypeEnum;
import org.welravio.control.IControlService;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.event.CusEventListener;
import org.welravio.event.EventType;
import org.welravio.event.UKeyEventHandler;
import org.welravio.hafs.HAFSInterface;
import org.welravio.hafs.HAFSSizeInfo;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSStatus;
import org.welravio.hafs.ydx.subprocess.CusJsonUtil;
import org.welravio.init.bean.DeviceInfo;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.SKFStatus;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.PinInfo;
import org.welravio.skf.bean.SKFDeviceInfo;
import org.welravio.skf.bean.SKFFileAttributeInfo;
import org.welravio.skf.handle.BaseSKFHandler;
import org.welravio.storage.AccessControl;
import org.welravio.storage.IStorageService;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.welravio.storage.queue.PersistentTaskHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制层接口实现
 */
public class IControlServiceImpl implements IControlService {

    private final Logger log= LoggerFactory.getLogger(IControlServiceImpl.class);

    /**
     * Storage singleton used for HA file reads, cached SKF file reads and HA login with the fixed
     * HAFS PIN.
     */
    private final IStorageService storageService= IStorageServiceImpl.getInstance();

    /**
     * Crypto singleton that builds encryption keys and cryptors at login and decrypts the
     * constants holding admin and manage PINs.
     */
    private final ICryptoService cryptoService=ICryptoServiceImpl.getInstance();

    /**
     * The wrap object never changes, but initKeyMap and checkDeviceExist replace its device map
     * with a new one, so a map reference fetched earlier may no longer be the live map.
     */
    private final UKeyWrap uKeyWrap;

    private volatile Boolean needInitFlag=true;

    /**
     * Private so that the only instance is the one created by InnerInstance. Removal events are
     * only subscribed off Android; on Android, absent keys are handled by the map rebuilds
     * instead.
     */
    private IControlServiceImpl(){
        uKeyWrap=new UKeyWrap();
        if(!Platform.isAndroid()){
            UKeyEventHandler uKeyEventHandler=UKeyEventHandler.getInstance();
            uKeyEventHandler.subscribe(EventType.UKEY_STATE, new CusEventListener() {
                @Override
                public void doEvent(byte[] result) {

                    // The event payload is JSON bytes, parsed into KeyEventInfo before the type is
                    // inspected.
                    KeyEventInfo eventInfo = CusJsonUtil.parseObjectFromByte(result, KeyEventInfo.class);

                    int eventType=eventInfo.getEventType();
                    if(1==eventType){
                        // 插入事件不处理
                    }else if(2==eventType){

                        // The event carries the driver's device name, not the serial number that
                        // keys the map, so the map is scanned for the wrap whose default name
                        // matches to find which serial to remove.
                        String deviceName = eventInfo.getDeviceName();
                        //清理缓存
                        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
                        String removeSerialNumber=null;
                        Collection<DeviceWrap> values = deviceMap.values();
                        for(DeviceWrap deviceWrap:values){
                            if (deviceName.equals(deviceWrap.getDefaultName())) {
                                removeSerialNumber = deviceWrap.getSerialNumber();
                                break;
                            }
                        }

                        if (removeSerialNumber != null) {

                            // Removing the wrap also closes its HA file system and, when it was
                            // the active device, clears the active marker, so later calls report
                            // the key as not logged in.
                            DeviceWrap remove = deviceMap.remove(removeSerialNumber);

                            HAFileSystemManage haFileSystemManage = remove.getHaFileSystemManage();
                            if (haFileSystemManage != null) {
                                haFileSystemManage.getHafs().close();
                            }

                            if (removeSerialNumber.equals(uKeyWrap.getActiveDevice())) {
                                uKeyWrap.setActiveDevice(null);
                            }

                            log.info("remove device: " + removeSerialNumber);
                        }

                    }
                }

                @Override
                public String getId() {
                    // The listener id is the simple class name of this service, so it stays the
                    // same for each subscription made by this class.
                    return IControlServiceImpl.this.getClass().getSimpleName();
                }
            });
        }

    }

    @Override
    public UKeyWrap getuKeyWrap() {
        return uKeyWrap;
    }

    /**
     * Rebuilds one cached wrap in place. deviceName is used as the map key, which is the serial
     * number. The role and owner are read again from the key, and both crypted handle beans are
     * reset so loginSKFAndHAFS will prepare keys and cryptor again. The persistent task queue for
     * the device is dropped as well. Synchronized on the instance, the same lock as
     * interalKeeplogin.
     */
    @Override
    public synchronized BaseResult<UKeyWrap, IBaseStatus> flushDevice(String deviceName) {
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap remove = deviceMap.remove(deviceName);
        DeviceWrap updateDevice = updateSKFInfo(remove);
        updateDevice.setCryptedHandleBean(new CryptedHandleBean());
        updateDevice.setReviewcryptedHandleBean(new CryptedHandleBean());
        deviceMap.put(deviceName,updateDevice);
        PersistentTaskHandler.rmQueue(deviceName);
        return BaseResult.okData(uKeyWrap);
    }

    /**
     * 获取设备列表
     * @return
     */
    @Override
    public BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList() {
        // Rescans every driver and lists only the show map, which holds keys found in this
        // enumeration. Android leftovers kept by initKeyMap appear only in the device map, so they
        // are not listed here.
        Map<String, DeviceWrap> showMap = initKeyMap(uKeyWrap);
        List<DeviceInfoRsp> list = warpDeviceList(showMap);
        return BaseResult.okData(list);
    }

    /**
     * 获取带原始信息的设备
     * @return
     */
    @Override
    public BaseResult<List<DeviceInfo>, IBaseStatus> getDeviceListInnerWrap() {
        // Reads the device map rather than the returned show map, so Android leftovers that
        // initKeyMap kept without a live handle are listed too.
        initKeyMap(uKeyWrap);
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        Collection<DeviceWrap> values = deviceMap.values();
        List<DeviceInfo> deviceInfos = new ArrayList<>(values.size());
        values.forEach(deviceWrap -> {
            DeviceInfo deviceInfo=new DeviceInfo();
            deviceInfo.setSerialNumber(deviceWrap.getSerialNumber());
            deviceInfo.setLabel(deviceWrap.getLabel());
            deviceInfo.setDeviceName(deviceWrap.getDefaultName());
            deviceInfo.setKeyType(deviceWrap.getKeyType());
            deviceInfo.setKeyMaker(deviceWrap.getKeyMaker());
            deviceInfos.add(deviceInfo);
        });
        return BaseResult.okData(deviceInfos);
    }


    @Override
    public  BaseResult<PinInfo, IBaseStatus> login(String deviceName, String pin) {
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap deviceWrap = deviceMap.get(deviceName);

        if (deviceWrap == null) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
        }

        // A key whose role equals KEY_BLUE_NOT_INIT cannot log in at all. The check comes before
        // any active-device handling, so another active device stays logged in.
        if (UKeyStatEnum.KEY_BLUE_NOT_INIT.getType()==deviceWrap.getRole()) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_INITIALIZED);
        }

        String activeDevice = uKeyWrap.getActiveDevice();
        // Logging in again to the device that is already active, off Android, takes the
        // synchronized keep-login path. That path reopens APP2 and logs into HA through
        // interalKeepLoginHA instead of storageService.loginHA.
        if ( activeDevice!=null&&activeDevice.equals(deviceName)&&!Platform.isAndroid()) {
            return interalKeeplogin(deviceName,pin);
        }else{
            // Switching devices closes the previously active key's default application and then
            // logs it out. Logout clears its handle beans, its active marker and, for roles above
            // 1, its task queue and HA session.
            if(activeDevice!=null){
                DeviceWrap actived = deviceMap.get(activeDevice);
                if(actived!=null){
                    SKFInterface skf = actived.getSkf();
                    if(skf!=null){
                        skf.closeDefault();
                    }
                    logout(activeDevice);
                }
            }
            SKFInterface skf = deviceWrap.getSkf();
            // The target key's APP2 is opened before the PIN check. If opening fails, its status
            // is returned and no active device is set.
            BaseResult openDefault = skf.openDefault(deviceWrap.getDefaultName(), UKeyAppEnum.APP2_NAME.getValue(), null);
            if(!openDefault.getResult()){
                return BaseResult.error(openDefault.getStatus());
            }
        }

        return loginSKFAndHAFS(deviceName, pin, false);
    }

    /**
     * 准备deviceKey
     * @param deviceWrap
     * @return
     */
    @Override
    public BaseResult<DeviceWrap, IBaseStatus> prepareDeviceKey(DeviceWrap deviceWrap, DeviceWrap prepareKeyWrap) {

        // Both key files are read from the HA root directory of deviceWrap, but the keys are
        // prepared on prepareKeyWrap; loginSKFAndHAFS passes the same wrap for both. A missing
        // file maps to FILE_MK_NO_INIT, and any other read failure passes its own status through.
        BaseResult<byte[], IBaseStatus> mainP7File= storageService.fileExistAndRead(deviceWrap,"", UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE.getFileName());
        if(!mainP7File.getResult() && mainP7File.getStatus()==HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR){
            log.warn("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE.getFileName(),mainP7File.getStatus());
            return BaseResult.error(SDKStatusImp.FILE_MK_NO_INIT);
        }else if(!mainP7File.getResult()){
            log.error("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_ALL_KEY_FILE.getFileName(),mainP7File.getStatus());
            return BaseResult.error(mainP7File.getStatus());
        }
        byte[] mainP7 = mainP7File.getData();

        BaseResult<byte[], IBaseStatus> reviewP7File= storageService.fileExistAndRead(deviceWrap,"", UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName());
        if(!reviewP7File.getResult() && reviewP7File.getStatus()==HAFSStatus.HAFS_FILE_NOT_FOUND_ERROR){
            log.error("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName(),reviewP7File.getStatus());
            return BaseResult.error(SDKStatusImp.FILE_MK_NO_INIT);
        }else if(!reviewP7File.getResult()){
            log.error("{} fund error: status {}",UKeyFileEnum.HAFS_UKEY_MAIN_REVIEW_KEY_FILE.getFileName(),reviewP7File.getStatus());
            return BaseResult.error(reviewP7File.getStatus());
        }
        byte[] reviewP7 = reviewP7File.getData();

        // Runs only once both files were read; the crypto service gets the main file and then the
        // review file, in that order.
        BaseResult<DeviceWrap, IBaseStatus> prepareCryptedResult = cryptoService.prepareEncryptKey(prepareKeyWrap,mainP7,reviewP7);

        if(!prepareCryptedResult.getResult()){
            return BaseResult.error(prepareCryptedResult.getStatus());
        }

        return prepareCryptedResult;
    }


    @Override
    public BaseResult<Boolean, IBaseStatus> logout(String deviceName) {
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();

        DeviceWrap deviceWrap = deviceMap.get(deviceName);
        String activeDevice = uKeyWrap.getActiveDevice();

        if (!deviceName.equals(activeDevice)) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
        }

        SKFInterface skf = deviceWrap.getSkf();
        // Fresh handle beans make the next login prepare keys and cryptor again, because
        // loginSKFAndHAFS checks them for null P7 info and cryptor.
        deviceWrap.setCryptedHandleBean(new CryptedHandleBean());
        deviceWrap.setReviewcryptedHandleBean(new CryptedHandleBean());

        uKeyWrap.setActiveDevice(null);
        if (skf == null) {
            return BaseResult.okData(Boolean.TRUE);
        }else{
            skf.closeDefault();

            // Only roles above 1 get an HA session and a persistent queue at login, so only they
            // have these torn down here.
            if(deviceWrap.getRole()>1){
                PersistentTaskHandler.rmQueue(deviceName);
                HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
                if(haFileSystemManage!=null){
                    haFileSystemManage.logoutHA();
                }
            }

            return BaseResult.okData(Boolean.TRUE);
        }
    }

    /**
     * Succeeds when deviceName exists and some device is active and still in the map; the active
     * device need not be deviceName.
     */
    @Override
    public BaseResult<UKeyWrap, IBaseStatus> checkDeviceAnyoneLogin(String deviceName) {

       BaseResult<DeviceWrap, IBaseStatus> checkDeviceState=checkDeviceExist(deviceName);
        if(!checkDeviceState.getResult()){
            return BaseResult.error(checkDeviceState.getStatus());
        }

        String activeDevice = uKeyWrap.getActiveDevice();
         Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();

        if(activeDevice==null||deviceMap.get(activeDevice)==null){
            return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
        }
        return BaseResult.okData(uKeyWrap);
    }

    @Override
    public BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive(String deviceName) {

        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();

        String activeDevice = uKeyWrap.getActiveDevice();
        if (activeDevice!=null&&activeDevice.equals(deviceName)) {
            return BaseResult.okData(deviceMap.get(deviceName));
        }
        return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
    }

    /**
     * 检测连接状态
     * @param deviceName
     * @return
     */
    @Override
    public BaseResult<DeviceWrap, IBaseStatus> checkDeviceExist(String deviceName) {

        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        Collection<DeviceWrap> devices = deviceMap.values();
        Iterator<DeviceWrap> iterator = devices.iterator();
        Map<String, DeviceWrap> newDeviceMap=new ConcurrentHashMap<>();
        while (iterator.hasNext()){
            DeviceWrap next = iterator.next();
            SKFInterface skf = next.getSkf();
            // Android entries with role above 2 skip the state probe. The one matching deviceName,
            // if its SKF was released by initKeyMap, is loaded again here with its APP2 opened
            // and, where the role needs it, its HA manager.
            if(Platform.isAndroid()&&next.getRole()>2){
                //安卓后门处理
                String serialNumber = next.getSerialNumber();
                if(skf==null&&serialNumber.equals(deviceName)){
                    // The Android manufacturer comes from SDKConfig.ANDROID_UKEY; its enum case
                    // picks the driver name and HA class or library name, as the Android branch of
                    // initKeyMap does.
                    UKeyManuEnum value = UKeyManuEnum.getByName(SDKConfig.getInstance().ANDROID_UKEY);
                    String skfPath=null;
                    String hafsPath=null;
                    switch (value) {
                        case YDX:
                            skfPath="SKFApi";
                            hafsPath="org.welravio.hafs.YdxAndroidHAFSInterfaceImpl";
                            break;
                        case GUOSHI:
                            skfPath="GsSkfApi";
                            hafsPath="GsHAFsApi";
                            break;
                    }
                    SKFInterface skfInterface=UKeyUtils.loadSKF(value,skfPath);
                    next.setSkf(skfInterface);
                    skfInterface.openDefault(next.getDefaultName(), UKeyAppEnum.APP2_NAME.getValue(), null);
                    // Same HA rule as initKeyMap: an HA manager is attached for KEY_BLUE_NOT_INIT
                    // or any role above 1.
                    if(next.getRole()==UKeyStatEnum.KEY_BLUE_NOT_INIT.getType()||next.getRole()>1){
                        next.setHaFileSystemManage(UKeyUtils.loadHaManage(value,hafsPath));
                    }
                }
                //安卓不检测状态，只简单添加
                newDeviceMap.put(next.getSerialNumber(),next);
                continue;
            }
            // An absent device is simply not copied into the new map. Before it is dropped, the
            // active marker is cleared if it pointed at this device, and its HA file system is
            // closed.
            BaseResult<Long, IBaseStatus> devState = skf.getDevState(next.getDefaultName());
            if(devState.getData()==DevState.DEV_ABSENT_STATE){
                //删除
                if(next.getSerialNumber().equals(uKeyWrap.getActiveDevice())){
                    uKeyWrap.setActiveDevice(null);
                }
                HAFileSystemManage haFileSystemManage = next.getHaFileSystemManage();
                if(haFileSystemManage!=null){
                    HAFSInterface hafs = next.getHaFileSystemManage().getHafs();
                    if(hafs!=null){
                        hafs.close();
                    }
                }
            }else{

                String defaultName = next.getDefaultName();
                // If the driver reports that it no longer holds the key, APP2 is reopened before
                // checkCanUsed probes the handle.
                if(!skf.checkUkeyExistCache()){
                    skf.openDefault(defaultName,UKeyAppEnum.APP2_NAME.getValue(),null);
                }
                BaseResult<DeviceWrap, IBaseStatus> checkCanUsedResult=checkCanUsed(next);
                if(!checkCanUsedResult.getResult()){
                  // An unusable key ends the whole scan early. The new map is then never
                  // installed, so the old map stays live, apart from any removal checkCanUsed made
                  // to it.
                  return checkCanUsedResult;
                }
                newDeviceMap.put(next.getSerialNumber(),next);
            }
        }
        uKeyWrap.setDeviceMap(newDeviceMap);

        DeviceWrap deviceWrap = newDeviceMap.get(deviceName);
        if(deviceWrap!=null){
            return BaseResult.okData(deviceWrap);
        }

        // The map is rebuilt from scratch only when deviceName was not among the surviving
        // entries, so a key inserted after the last enumeration can still be found.
        initKeyMap(uKeyWrap);
        Map<String, DeviceWrap> initDeviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap newDevice = initDeviceMap.get(deviceName);
        if(newDevice==null){
            return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
        }else{
            return BaseResult.okData(newDevice);
        }
    }

    /**
     * 判断是否是已知类型KEY
     * @param deviceWrap
     * @return
     */
    private BaseResult< DeviceWrap, IBaseStatus> checkCanUsed(DeviceWrap deviceWrap){
       int role=deviceWrap.getRole();
       if(role!=UKeyStatEnum.KEY_NOT_TAG.getType()&&role!=UKeyStatEnum.UNKNOWN.getType()) {
           SKFInterface skf = deviceWrap.getSkf();
           BaseResult containerTypeResult = skf.getContainerType();
           if(containerTypeResult.getStatus()==SKFStatus.SAR_DEVICE_REMOVED){
               //设备句柄失效，重新打开
               skf.closeDefault();
               // After the stale handle is reopened, the serial number is read again. If a
               // different key now answers to the same default name, the old wrap is removed from
               // the map and the removal status is returned.
               skf.openDefault(deviceWrap.getDefaultName(),UKeyAppEnum.APP2_NAME.getValue(),null);

               BaseResult<SKFDeviceInfo, IBaseStatus> devInfo = skf.getDevInfo();
               SKFDeviceInfo data = devInfo.getData();
               String serialNumber = HexStringUtils.toHexString(data.SerialNumber);
               if(!serialNumber.equals(deviceWrap.getSerialNumber())){
                   uKeyWrap.getDeviceMap().remove(deviceWrap.getSerialNumber());
                   return BaseResult.error(containerTypeResult.getStatus());
               }
               HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
               if (haFileSystemManage != null) {
                 // The HA side is reconnected and verified with the fixed HAFS PIN, so file access
                 // works again after the reopen without a new user login.
                 haFileSystemManage.connectDev(deviceWrap.getDefaultName());
                 haFileSystemManage.verifyPin(UKeyAppEnum.HAFS_PIN.getValue());
               }
               log.warn("device open again:{}",deviceWrap.getSerialNumber());
           }
           return BaseResult.okData(deviceWrap);
       }
       return BaseResult.error(SDKStatusImp.UKEY_TYPE_ERROR);
    }


    /**
     * Only the active device can change its user PIN. A failure returns the driver's status with
     * data set to FALSE rather than null.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> changePin(String deviceName,String oldPin,String newPin) {
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();

        DeviceWrap activeDevice = deviceMap.get(deviceName);
        String active=uKeyWrap.getActiveDevice();
        if (!deviceName.equals(active)) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_LOGGED_IN);
        }

        SKFInterface skf=activeDevice.getSkf();
        BaseResult changePinResult = skf.changePIN(oldPin,newPin,PINType.USER_TYPE);
        if(changePinResult.getResult()){
            return BaseResult.okData(Boolean.TRUE);
        }else{
            BaseResult<Boolean, IBaseStatus> error=BaseResult.error(changePinResult.getStatus());
            error.setData(Boolean.FALSE);
            return error;
        }

    }

    private List<DeviceInfoRsp> warpDeviceList(Map<String, DeviceWrap> deviceMap) {
        Collection<DeviceWrap> values = deviceMap.values();
        List<DeviceInfoRsp> deviceInfoRsps = new ArrayList<>(values.size());

        values.forEach(deviceWrap -> {
            OwnerInfo ownerInfo = deviceWrap.getOwnerInfo();

            if(ownerInfo==null){
                // Without owner info, the identity number and user name fields are left null;
                // role, manufacturer id, serial and label always come from the wrap.
                deviceInfoRsps.add(new DeviceInfoRsp(deviceWrap.getRole(),deviceWrap.getManufacturerId(), deviceWrap.getSerialNumber(),deviceWrap.getLabel(),null,null));
            }else{
                deviceInfoRsps.add(new DeviceInfoRsp(deviceWrap.getRole(), deviceWrap.getManufacturerId(), deviceWrap.getSerialNumber(),deviceWrap.getLabel(),ownerInfo.getUserIdentityNumber(),ownerInfo.getUserName()));
            }
        });

        return deviceInfoRsps;
    }



    /**
     * Rebuilds the device and show maps from a fresh enumeration of every manufacturer in
     * UKeyManuEnum. Live wraps are carried over by serial when keepLogin succeeds. The new maps
     * are installed only at the end, and the show map is returned.
     */
    private Map<String, DeviceWrap> initKeyMap(UKeyWrap uKeyWrap) {

        UKeyManuEnum[] values = UKeyManuEnum.values();

        // This is the live map. Removals below take effect on it right away, until it is replaced
        // at the end of the method.
        Map<String, DeviceWrap> oldDeviceMap = uKeyWrap.getDeviceMap();
        String oldActiveDevice = uKeyWrap.getActiveDevice();

        Map<String, DeviceWrap> deviceMap = new ConcurrentHashMap<>();
        Map<String, DeviceWrap> showMap = new ConcurrentHashMap<>();

        if(Platform.isAndroid()){

        }

        for (UKeyManuEnum value : values) {
            //定制库
            String skfPath=null;
            String hafsPath=null;
            // Picks the driver and HA names per manufacturer and platform. GUOSHI uses the same
            // names everywhere. For YDX, Windows gets bundled DLL resource paths, Android loads
            // the native SKFApi library first and names an HA class, and Linux uses library names.
            // On any other platform both stay null for YDX.
            switch (value) {
                case YDX:
                        if (Platform.isWindows()) {
                            skfPath="/META-INF/ydx/skf/WTSKFInterface.dll";
                            hafsPath="META-INF/ydx/hafs/JNIHAFsApi.dll";
                        }else if(Platform.isAndroid()){
                            System.loadLibrary("SKFApi");
                            skfPath="SKFApi";
                            hafsPath="org.welravio.hafs.YdxAndroidHAFSInterfaceImpl";
                        }else if(Platform.isLinux()){
                            skfPath="SKFInterface";
                            hafsPath="HAFsApi";
                        }
                    break;
                case GUOSHI:
                    skfPath="GsSkfApi";
                    hafsPath="GsHAFsApi";
                    break;
            }



            SKFInterface skf = UKeyUtils.loadSKF(value, skfPath);

            // A manufacturer whose driver cannot be loaded is skipped without affecting the
            // others.
            if (skf == null) {
                continue;
            }

            BaseResult<List<String>, IBaseStatus> enumDevs = skf.enumDev();
            // A failed enumeration or USBKEY_NOT_EXIST skips this manufacturer, so its previously
            // known keys end up among the leftovers.
            if (!enumDevs.getResult()||enumDevs.getStatus()==SKFStatus.USBKEY_NOT_EXIST) {
                continue;
            }

            List<String> devNames = enumDevs.getData();

            for (String name : devNames) {
                DeviceWrap deviceWrap = new DeviceWrap();
                BaseResult connectResult =skf.connectDev(name);
                // A name that fails to connect is skipped. Its old wrap, if any, stays in
                // oldDeviceMap and is then handled as a leftover.
                if(!connectResult.getResult()){
                    continue;
                }
                BaseResult<SKFDeviceInfo, IBaseStatus> devInfo = skf.getDevInfo();
                // Only YDX devices are disconnected right after reading their info; other
                // manufacturers keep the enumeration connection.
                if(value==UKeyManuEnum.YDX){
                    skf.disConnectDev();
                }
                SKFDeviceInfo data = devInfo.getData();

                String manufacturer =HexStringUtils.toHexString(data.Manufacturer);
                // The serial number bytes are hex-encoded and used as the map key and as the
                // active-device value throughout the service.
                String serialNumber=HexStringUtils.toHexString(data.SerialNumber);
                // A device already known by serial number is reused only if keepLogin succeeds. It
                // is removed from the old map either way, so whatever stays in oldDeviceMap
                // afterwards was not seen (or not connected) in this enumeration.
                DeviceWrap existDevice = oldDeviceMap.get(serialNumber);
                if(existDevice!=null&&existDevice.getSkf()!=null){
                    boolean keepLoginResult = keepLogin(existDevice);
                    oldDeviceMap.remove(serialNumber);
                    if(keepLoginResult){
                        deviceMap.put(serialNumber,existDevice);
                        showMap.put(serialNumber,existDevice);
                        continue;
                    }
                }
                // The label bytes are decoded with the platform default charset and trimmed of
                // surrounding whitespace.
                String label=new String(data.Label).trim();
                deviceWrap.setSerialNumber(serialNumber);
                deviceWrap.setManufacturer(manufacturer);
                deviceWrap.setSkf(UKeyUtils.loadSKF(value, skfPath));
                deviceWrap.setManufacturerId(value.getManufacturer());
                deviceWrap.setDefaultName(name);
                deviceWrap.setLabel(label);
                deviceWrap.setKeyMaker(value.getName());
                // Has to run after setSkf and setDefaultName, since checkRole opens the default
                // application through that handle and name before it reads the tag and owner
                // files.
                deviceWrap=updateSKFInfo(deviceWrap);
                // Only keys with role KEY_BLUE_NOT_INIT or any role above 1 get an HA file system
                // manager.
                if(deviceWrap.getRole()==UKeyStatEnum.KEY_BLUE_NOT_INIT.getType()||deviceWrap.getRole()>1){
                    deviceWrap.setHaFileSystemManage(UKeyUtils.loadHaManage(value, hafsPath));
                }
                deviceMap.put(serialNumber,deviceWrap);
                showMap.put(serialNumber,deviceWrap);
            }
        }
        // Leftover entries were not enumerated or not connected. Android keys with role above 2
        // are kept with their SKF and HA handles released, so checkDeviceExist can load them again
        // later. All other leftovers are dropped.
        Collection<DeviceWrap> unKnow = oldDeviceMap.values();
        // Non-Android leftovers and Android leftovers with role 2 or lower are not copied, so they
        // disappear from both maps.
        for(DeviceWrap value:unKnow){
            //因为已知类型的未拔掉skf数据都去除了，所以存在的安卓未知类型直接添加就行，不操作，防止重复connect
            if(Platform.isAndroid()&&value.getRole()>2){
                //安卓释放skf
                SKFInterface skf = value.getSkf();
                if(skf!=null){
                    skf.closeDefault();
                    value.setSkf(null);
                    value.setHaFileSystemManage(null);
                }
                deviceMap.put(value.getSerialNumber(),value);
            }


        }
        // Both maps are replaced together. Android leftovers are in the device map only, never in
        // the show map.
        uKeyWrap.setDeviceMap(deviceMap);
        uKeyWrap.setShowMap(showMap);
        return showMap;

    }


    /**
     * 保持登录
     *
     * @param existDevice
     */
    private boolean keepLogin(DeviceWrap existDevice) {

        // Returns true only when the wrap has a stored login password, its serial is the active
        // device and interalKeeplogin succeeds. In every other case initKeyMap builds a new wrap
        // for the key.
        SKFInterface skf = existDevice.getSkf();
        if (skf == null) {
            return false;
        }

       if(existDevice!=null&&existDevice.getLoginPwd()!=null){
           String loginPwd = existDevice.getLoginPwd();
           String existDeviceName = existDevice.getSerialNumber();
           String activeDevice = uKeyWrap.getActiveDevice();
           if(activeDevice!=null&&activeDevice.equals(existDeviceName)){
               //hafs登陆
               BaseResult<PinInfo, IBaseStatus> login = interalKeeplogin(existDeviceName,loginPwd);
               if(!login.getResult()){
                   log.error("保持登录失败：{}",existDevice.getLabel());
               }
               return login.getResult();
           }else{
               return false;
           }
       }else{
           // Without a stored password, the key's APP2 is reopened on the old handle but false is
           // returned, so the caller still replaces the wrap.
           String defaultName=existDevice.getDefaultName();
           skf.openDefault(defaultName,UKeyAppEnum.APP2_NAME.getValue(),null);
           return false;
       }

    }

    /**
     * 跟新skf， HA盘属性
     * @param deviceWrap
     * @return
     */
    @Override
    public DeviceWrap updateSKFInfo(DeviceWrap deviceWrap){

        // checkRole opens the key's applications and reads its files. The resulting role is bound
        // in AccessControl under the serial before it is stored on the wrap.
        UKeyInfoWrap uKeyInfoWrap = checkRole(deviceWrap);

        UKeyStatEnum role = uKeyInfoWrap.getRole();
        OwnerInfo skfOwnerInfo = uKeyInfoWrap.getSkfOwnerInfo();

        AccessControl.bind(deviceWrap.getSerialNumber(),role);

        deviceWrap.setRole(role.getType());
        // The owner info is always overwritten, so a key whose owner file has gone loses any owner
        // cached from an earlier scan.
        if(skfOwnerInfo!=null){
            deviceWrap.setOwnerInfo(skfOwnerInfo);
        }else{
            deviceWrap.setOwnerInfo(null);
        }

        return deviceWrap;
    }

    /**
     * 获取用户信息
     * @param deviceWrap
     */
    @Override
    public BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(DeviceWrap deviceWrap) {

        SKFInterface skf = deviceWrap.getSkf();
        String deviceName = deviceWrap.getDefaultName();

        // The signing certificate is exported first, then the encryption certificate (true, then
        // false); either failure returns its status with no partial info.
        BaseResult<String, IBaseStatus> signCertResult = skf.exportCertificate(true);
        if(!signCertResult.getResult()){
           return BaseResult.error(signCertResult.getStatus());
        }

        BaseResult<String, IBaseStatus> cryptCertResult = skf.exportCertificate(false);
        if(!cryptCertResult.getResult()){
            return BaseResult.error(cryptCertResult.getStatus());
        }

        UserInfoRsp userInfoRsp=new UserInfoRsp();


        //检测SKF文件是否完整
        boolean fileRight = checkSkfFileNeedRecover(deviceWrap);


        userInfoRsp.setFileRight(fileRight);
        userInfoRsp.setEncryptCert(cryptCertResult.getData());
        userInfoRsp.setSignCert(signCertResult.getData());

        OwnerInfo ownerInfo = deviceWrap.getOwnerInfo();

        // An owner file's role takes precedence over the wrap's role in the response.
        if(ownerInfo!=null){
            userInfoRsp.setOwnerInfo(ownerInfo);
            userInfoRsp.setRole(ownerInfo.getRole());
        }else{
            userInfoRsp.setRole(deviceWrap.getRole());
        }

        return BaseResult.okData(userInfoRsp);
    }

    /**
     * Opens APP3 to read the owner file, then switches to APP2 to read the tag file. The tag's
     * keyType and whether the owner file exists decide the role, and a readable owner file can
     * override it. A missing tag file gives KEY_NOT_TAG, and any other tag read failure gives
     * UNKNOWN; both return with no owner info.
     */
    private UKeyInfoWrap checkRole(DeviceWrap deviceWrap) {
        String deviceName = deviceWrap.getDefaultName();
        SKFInterface skf = deviceWrap.getSkf();

        UKeyStatEnum role=null;
        OwnerInfo skfOwnerInfo=null;
        skf.openDefault(deviceName, UKeyAppEnum.APP3_NAME.getValue(),null);

        BaseResult<byte[], IBaseStatus> ownerFile = UKeyUtils.readFile(skf, UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName());
        // Only SAR_FILE_NOT_EXIST counts as absent. An owner read that fails with any other status
        // is treated as present when the role is chosen.
        boolean notExistResult =ownerFile.getStatus()==SKFStatus.SAR_FILE_NOT_EXIST;


        skf.changeApp(UKeyAppEnum.APP2_NAME.getValue());
        BaseResult<byte[], IBaseStatus> readResult = UKeyUtils.readFile(skf, UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName());
        if(readResult.getStatus()==SKFStatus.SAR_FILE_NOT_EXIST){
            role=UKeyStatEnum.KEY_NOT_TAG;
        }else if(!readResult.getResult()){
            role=UKeyStatEnum.UNKNOWN;
        }

        if(!readResult.getResult()){
            return  new UKeyInfoWrap(skfOwnerInfo,role);
        }
        SKFKeyInfo skfKeyInfo = CusJsonUtil.parseObjectFromByte(readResult.getData(), SKFKeyInfo.class);

        String keyType = skfKeyInfo.getKeyType();

        boolean isRedKey=UKEYRole.RED.name().equals(keyType);
        boolean isBlueKey=UKEYRole.BLUE.name().equals(keyType);

        // If a password was stored by an earlier login, the user PIN is verified again on APP2
        // after the application switch.
        String loginPwd = deviceWrap.getLoginPwd();
        if(loginPwd!=null){
            skf.verifyPIN(loginPwd,PINType.USER_TYPE);
        }

        if(isRedKey){
            deviceWrap.setKeyType(UKyeTypeEnum.RedUKey.getTypeTag());
        }else if(isBlueKey){
            deviceWrap.setKeyType(UKyeTypeEnum.BlueUKey.getTypeTag());
        }
        // Role table: RED with owner present gives KEY_RED_INITED, RED with owner absent gives
        // KEY_RED_NOT_INIT, and BLUE with owner absent gives KEY_BLUE_NOT_INIT. Everything else,
        // including a keyType that is neither RED nor BLUE, falls to KEY_BLUE_INITED. Example:
        // keyType "BLUE" with an owner read failing on another status ends as KEY_BLUE_INITED.
        if(isRedKey&&!notExistResult){
            role=UKeyStatEnum.KEY_RED_INITED;
        }else if(isRedKey&&notExistResult){
            role=UKeyStatEnum.KEY_RED_NOT_INIT;
        }else if(isBlueKey&&notExistResult){
            role=UKeyStatEnum.KEY_BLUE_NOT_INIT;
        }else{
            role=UKeyStatEnum.KEY_BLUE_INITED;
        }

        // The owner file's role number replaces the table role when it matches the type of an enum
        // value. If nothing matches, the table role stays; if the JSON parses to null, the table
        // role is returned with no owner.
        if(ownerFile.getResult()){
            byte[] fileData = ownerFile.getData();
            skfOwnerInfo = CusJsonUtil.parseObjectFromByte(fileData, OwnerInfo.class);
            if(skfOwnerInfo==null){
                return  new UKeyInfoWrap(skfOwnerInfo,role);
            }
            UKeyStatEnum[] values = UKeyStatEnum.values();
            for(int i=0;i<values.length;i++){
                UKeyStatEnum value=values[i];
                if(value.getType()==skfOwnerInfo.getRole()){
                    role=value;
                    break;
                }
            }
        }

        return new UKeyInfoWrap(skfOwnerInfo,role);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> unlockUkey(UKeyWrap uKeyWrap, String deviceName, String newPin) {

        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        String activeDeviceName = uKeyWrap.getActiveDevice();
        DeviceWrap activeDevice = deviceMap.get(activeDeviceName);
        DeviceWrap fileDevice = deviceMap.get(deviceName);

        // The caller's active device must have role 1. Unlike login, this reads from the UKeyWrap
        // passed in, not from the service field.
        if (activeDevice.getRole() != 1) {
            return BaseResult.error(SDKStatusImp.UKEY_UNLOCK_ERROR);
        }

        // The admin PIN is recovered by decrypting the cached APP3 review file of the active
        // device with the UNLOCK constant from SDKConfig. That PIN then unlocks the target key and
        // sets newPin.
        byte[] genReviewResultData = storageService.getSKFDataFromCache(activeDevice, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName() );

        BaseResult<String, IBaseStatus> decryptStr = cryptoService.decrypteConstant(activeDevice,genReviewResultData, SDKConfig.getInstance().UNLOCK);

       if(!decryptStr.getResult()){
           return BaseResult.error(decryptStr.getStatus());
       }
        String adminPin = decryptStr.getData();

        SKFInterface fileDeviceSkf = fileDevice.getSkf();

        BaseResult<PinInfo, IBaseStatus> unlockPINResult = fileDeviceSkf.unlockPIN(adminPin, newPin);

        if(!unlockPINResult.getResult()){
            return BaseResult.error(unlockPINResult.getStatus());
        }


        return BaseResult.okData(Boolean.TRUE);
    }

    @Override
    public BaseResult<Boolean, IBaseStatus> recoverUKey( UKeyWrap uKeyWrap,String deviceName) {
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();

        String activeDeviceName = uKeyWrap.getActiveDevice();
        DeviceWrap activeDevice = deviceMap.get(activeDeviceName);

        DeviceWrap fileDevice = deviceMap.get(deviceName);

        // Recovery needs the active device to have role 1 and is refused with
        // UKEY_NOT_NEED_RECOVER when the target's files are already complete.
        if (activeDevice.getRole() != 1) {
            return BaseResult.error(SDKStatusImp.UKEY_UNLOCK_ERROR);
        }

        SKFInterface skf=fileDevice.getSkf();

        int role=fileDevice.getRole();
        boolean fileRight=checkSkfFileNeedRecover(fileDevice);

        if(fileRight){
            return BaseResult.error(SDKStatusImp.UKEY_NOT_NEED_RECOVER);
        }

        // Only blue roles have anything written: the manage PIN taken from the active device opens
        // APP3 on the target, and two bundled certificates are rewritten. For other roles nothing
        // is written and the call still reports TRUE.
        if(UKeyStatEnum.isBlueKey(role)){

            BaseResult<String, IBaseStatus> managePinResult = getManagePinFromRed(activeDevice);
            if(!managePinResult.getResult()){
                return BaseResult.error(managePinResult.getStatus());
            }
            String managePin = managePinResult.getData();

            skf.changeApp(UKeyAppEnum.APP3_NAME.getValue());
            skf.verifyPIN(managePin,PINType.USER_TYPE);


            String adminCerFileName=UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName();
            byte[] adminBytes=null;

            String reviewFileName=UKeyFileEnum.SKF_UKEY_REVIEW_CERT_FILE.getFileName();
            byte[] reviewBytes=null;

            try{
                // A missing certificate resource throws a RuntimeException here, and the finally
                // block still switches the key back to APP2.
                adminBytes = readResourceFile("/cert/admin.cer");
                reviewBytes = readResourceFile("/cert/review.cer");

                BaseResult writeAdmin = writeSkfFile(skf, adminCerFileName, adminBytes);
                if(!writeAdmin.getResult()){
                    return BaseResult.error(writeAdmin.getStatus());
                }

                BaseResult writeReview = writeSkfFile(skf, reviewFileName, reviewBytes);
                if(!writeReview.getResult()){
                    return BaseResult.error(writeReview.getStatus());
                }

            }finally {
                skf.changeApp(UKeyAppEnum.APP2_NAME.getValue());
            }

        }

        return BaseResult.okData(Boolean.TRUE);
    }

    /**
     * Reads a classpath resource fully into memory, taking at most 4096 bytes per read; a
     * 5000-byte file arrives as 4096 bytes and then 904. A missing resource throws a
     * RuntimeException naming the path, and I/O errors are rethrown wrapped in a RuntimeException.
     */
    private byte[] readResourceFile(String resourcePath) {
        try (InputStream is = getClass().getResourceAsStream(resourcePath);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()){
            if(is==null){
                throw new RuntimeException("cert not found "+resourcePath);
            }
            byte[] data = new byte[4096];
            int nRead;
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toByteArray();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
    }


    /**
     * Returns true when all required files are readable, so despite the name true means no
     * recovery is needed. Blue roles need the APP2 tag file plus both APP3 certificate files. Red
     * roles need the tag file plus the APP3 admin review file. Any other role returns false.
     */
    private boolean checkSkfFileNeedRecover(DeviceWrap fileDevice) {

        int role=fileDevice.getRole();
        SKFInterface skf=fileDevice.getSkf();
        boolean fileRight=false;
        if(UKeyStatEnum.isBlueKey(role)){
            BaseResult<byte[], IBaseStatus> tagFileResult = storageService.getSKFData(fileDevice, UKeyAppEnum.APP2_NAME.getValue(),UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName());
            BaseResult<byte[], IBaseStatus> adminCertResult = storageService.getSKFData(fileDevice, UKeyAppEnum.APP3_NAME.getValue(),UKeyFileEnum.SKF_UKEY_CERT_FILE.getFileName());
            BaseResult<byte[], IBaseStatus> reviewCertResult = storageService.getSKFData(fileDevice, UKeyAppEnum.APP3_NAME.getValue(),UKeyFileEnum.SKF_UKEY_REVIEW_CERT_FILE.getFileName());
            fileRight=tagFileResult.getResult()&&adminCertResult.getResult()&&reviewCertResult.getResult();
        }else if(UKeyStatEnum.isRedKey(role)){

            BaseResult<byte[], IBaseStatus> tagFileResult = storageService.getSKFData(fileDevice, UKeyAppEnum.APP2_NAME.getValue(),UKeyFileEnum.SKF_UKEY_TAG_FILE.getFileName());
            BaseResult<byte[], IBaseStatus> adminFileResult = storageService.getSKFData(fileDevice, UKeyAppEnum.APP3_NAME.getValue(),UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName());
            fileRight=adminFileResult.getResult()&&tagFileResult.getResult();

        }
        return fileRight;
    }

    private BaseResult writeSkfFile(SKFInterface skf, String fileName,
                                    byte[] data) {
        // A lookup failure other than SAR_FILE_NOT_EXIST aborts. An existing file is deleted first
        // so the write can create it again with the two permission types below; a missing file is
        // just created.
        BaseResult<SKFFileAttributeInfo, IBaseStatus> fileInfo = skf.getFileInfo(fileName);
        if(!fileInfo.getResult()&&fileInfo.getStatus()!=SKFStatus.SAR_FILE_NOT_EXIST){
            return BaseResult.error(fileInfo.getStatus());
        }else if(fileInfo.getResult()){
            skf.deleteFile(fileName);
        }

        return  UKeyUtils.writeFile(skf,fileName,data,PermissionType.SECURE_ANYONE_ACCOUNT,PermissionType.SECURE_USER_ACCOUNT);
    }

    @Override
    public  BaseResult<Boolean, IBaseStatus> changeApp(String deviceName,String appName){

        // Switches the key's active application. Only when switching to APP2 with a stored login
        // password is the user PIN verified again. TRUE is returned whatever the switch or verify
        // calls report.
        DeviceWrap deviceWrap = uKeyWrap.getDeviceMap().get(deviceName);
        SKFInterface skf = deviceWrap.getSkf();
        skf.changeApp(appName);

        String loginPwd = deviceWrap.getLoginPwd();
        if(loginPwd!=null){
            if(UKeyAppEnum.APP2_NAME.getValue().equals(appName)){
                skf.verifyPIN(loginPwd,PINType.USER_TYPE);
            }
        }
        return  BaseResult.okData(Boolean.TRUE);
    }

    /**
     * 拿到管理pin
     * @param activeDevice
     * @return
     */
    @Override
    public BaseResult<String, IBaseStatus> getManagePinFromRed(DeviceWrap activeDevice) {
        // Reads the same cached APP3 file as unlockUkey but decrypts it with the MANAGE_PIN
        // constant, producing the PIN that opens APP3 on other keys.
        byte[] genReviewResultData = storageService.getSKFDataFromCache(activeDevice, UKeyAppEnum.APP3_NAME.getValue(), UKeyFileEnum.SKF_ADMIN_REVIEW_FILE.getFileName());

        BaseResult<String, IBaseStatus> decrypt = cryptoService.decrypteConstant(activeDevice,genReviewResultData, SDKConfig.getInstance().MANAGE_PIN);

        if(!decrypt.getResult()){
            return BaseResult.error(decrypt.getStatus());
        }

        String managePin = decrypt.getData();
        return BaseResult.okData(managePin);
    }

    @Override
    public   BaseResult writeSkfInfo( DeviceWrap needInitDevice, String managePin, OwnerInfo ownerInfo) {
        SKFInterface skf = needInitDevice.getSkf();

        // The owner file lives in APP3 and is opened with the manage PIN.
        skf.changeApp(UKeyAppEnum.APP3_NAME.getValue());
        skf.verifyPIN(managePin,PINType.USER_TYPE);

        String ownerFileName=UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName();

        // The owner info is serialized as JSON by CusJsonUtil.toJSONStringBySortFile and encoded
        // with BaseSKFHandler.CHART_SET; checkRole later parses these bytes back into OwnerInfo.
        String jsonStr = CusJsonUtil.toJSONStringBySortFile(ownerInfo);
        byte[] dataBytes = jsonStr.getBytes(BaseSKFHandler.CHART_SET);

        BaseResult<SKFFileAttributeInfo, IBaseStatus> fileInfo = skf.getFileInfo(ownerFileName);

        // An existing owner file is deleted and written again. Any lookup status other than
        // SAR_FILE_NOT_EXIST is returned as is, before anything is written.
        if(!fileInfo.getResult()&&fileInfo.getStatus()!=SKFStatus.SAR_FILE_NOT_EXIST){
            return fileInfo;
        }else if(fileInfo.getResult()){
            skf.deleteFile(ownerFileName);
        }

        BaseResult<Boolean, IBaseStatus> writeResult = UKeyUtils.writeFile(skf,ownerFileName,dataBytes,PermissionType.SECURE_ANYONE_ACCOUNT,PermissionType.SECURE_USER_ACCOUNT);

        // The label is set after switching back to APP2, both on the cached wrap and on the key,
        // and only once the owner file is written.
        skf.changeApp(UKeyAppEnum.APP2_NAME.getValue());
        if(!writeResult.getResult()){
            return writeResult;
        }
        needInitDevice.setLabel(ownerInfo.getUserName());
        // The result of writing the label on the key is what the caller sees; the wrap's label was
        // already updated just before.
        return skf.setLable(ownerInfo.getUserName());
    }

    @Override
    public BaseResult clearSkfInfo(DeviceWrap needCleanDevice,String managePin){
        SKFInterface skf = needCleanDevice.getSkf();
        // The default handle is closed and reopened directly on APP3 before the manage PIN is
        // verified. The finally block reopens APP2 on every path, including early returns.
        skf.closeDefault();
        skf.openDefault(needCleanDevice.getDefaultName(),UKeyAppEnum.APP3_NAME.getValue(),null);
        skf.verifyPIN(managePin,PINType.USER_TYPE);

        String ownerFileName=UKeyFileEnum.SKF_UKEY_OWN_FILE.getFileName();
        try {

            BaseResult<SKFFileAttributeInfo, IBaseStatus> fileInfo = skf.getFileInfo(ownerFileName);
            if(fileInfo.getResult()){
                BaseResult deleteFile = skf.deleteFile(ownerFileName);
                if(!deleteFile.getResult()){
                    return BaseResult.error(deleteFile.getStatus());
                }else{
                    // The label is reset to an enum name: "KEY_RED_NOT_INIT" for a KEY_RED_INITED
                    // key, "KEY_BLUE_NOT_INIT" for any other role. The wrap's role field is not
                    // changed here.
                    int role = needCleanDevice.getRole();
                    if(role==UKeyStatEnum.KEY_RED_INITED.getType()){
                        String name=UKeyStatEnum.KEY_RED_NOT_INIT.name();
                        skf.setLable(name);
                        needCleanDevice.setLabel(name);
                    }else{
                        String blueNotInit = UKeyStatEnum.KEY_BLUE_NOT_INIT.name();
                        skf.setLable(blueNotInit);
                        needCleanDevice.setLabel(blueNotInit);
                    }
                }
                return deleteFile;
            }else{
                // No owner file means the key is already cleared, reported as UKEY_HAD_CLEAN.
                return BaseResult.error(SDKStatusImp.UKEY_HAD_CLEAN);
            }
        }finally {
            skf.openDefault(needCleanDevice.getDefaultName(),UKeyAppEnum.APP2_NAME.getValue(),null);
        }
    }

    @Override
    public BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(DeviceWrap deviceWrap) {

        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        if(haFileSystemManage==null){
            return BaseResult.error(BaseStatusImp.PARAM_ERROR);
        }
        // The active device already logged into HA during login. Any other key gets an HA login
        // with the fixed HAFS PIN before its sizes are read.
        if(!deviceWrap.getSerialNumber().equals(uKeyWrap.getActiveDevice())){
            storageService.loginHA(deviceWrap, UKeyAppEnum.HAFS_PIN.getValue());
        }
        BaseResult<HAFSSizeInfo, IBaseStatus> storageInfo = haFileSystemManage.getDeviceStorageInfo();
        if(!storageInfo.getResult()){
            return BaseResult.error(storageInfo.getStatus());
        }
        HAFSSizeInfo data = storageInfo.getData();
        DeviceStorageInfoRsp deviceStorageInfoRsp=new DeviceStorageInfoRsp();
        deviceStorageInfoRsp.setFreeSize(data.getFreeSize());
        deviceStorageInfoRsp.setTotalSize(data.getTotalSize());
        return BaseResult.okData(deviceStorageInfoRsp);
    }

    /**
     * Synchronized on the service instance, like flushDevice. Used by login when re-logging in to
     * the active device and by keepLogin during initKeyMap. It repeats the not-found and
     * not-initialized checks, reopens APP2 and passes keepLogin=true so HA uses
     * interalKeepLoginHA.
     */
    private synchronized BaseResult<PinInfo, IBaseStatus> interalKeeplogin(String deviceName, String pin) {
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap deviceWrap = deviceMap.get(deviceName);
        if (deviceWrap == null) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_FOUND);
        }
        if (UKeyStatEnum.KEY_BLUE_NOT_INIT.getType()==deviceWrap.getRole()) {
            return BaseResult.error(SDKStatusImp.UKEY_NOT_INITIALIZED);
        }
        SKFInterface skf = deviceWrap.getSkf();
        BaseResult openDefault = skf.openDefault(deviceWrap.getDefaultName(), UKeyAppEnum.APP2_NAME.getValue(), null);
        if(!openDefault.getResult()){
            return BaseResult.error(openDefault.getStatus());
        }
        return loginSKFAndHAFS(deviceName, pin, true);
    }

    /**
     * Verifies the user PIN, records the session, then brings up HA and crypto state. keepLogin
     * only chooses between interalKeepLoginHA on the HA manager and storageService.loginHA. On
     * success, the original verifyPIN result is returned.
     */
    private BaseResult< PinInfo, IBaseStatus>  loginSKFAndHAFS(String deviceName, String pin,boolean keepLogin) {
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        DeviceWrap deviceWrap = deviceMap.get(deviceName);
        SKFInterface skf = deviceWrap.getSkf();
        HAFileSystemManage haFileSystemManage = deviceWrap.getHaFileSystemManage();
        BaseResult<PinInfo, IBaseStatus> verifyPIN = skf.verifyPIN(pin,PINType.USER_TYPE);

        // Both an error from the driver and a completed check with isVerify false log out HA and
        // clear the active marker. The caller then receives the raw verify result, so a wrong PIN
        // comes back as data with verify false, not as an error status.
        if (!verifyPIN.getResult()) {
            if(haFileSystemManage!=null){
                haFileSystemManage.logoutHA();
            }
            uKeyWrap.setActiveDevice(null);
            return verifyPIN;
        }

        PinInfo data = verifyPIN.getData();

        if(!data.isVerify()){
            if(haFileSystemManage!=null){
                haFileSystemManage.logoutHA();
            }
            uKeyWrap.setActiveDevice(null);
            return verifyPIN;
        }
        // The stored password is what keepLogin, checkRole and changeApp later use to verify the
        // PIN again without the user.
        deviceWrap.setLoginPwd(pin);

        uKeyWrap.setActiveDevice(deviceWrap.getSerialNumber());

        if(keepLogin){
            if (deviceWrap.getRole() > 1 && haFileSystemManage!=null) {
                BaseResult loadResult = haFileSystemManage.interalKeepLoginHA(deviceWrap.getDefaultName(), UKeyAppEnum.HAFS_PIN.getValue());
                if (!loadResult.getResult()) {
                    return BaseResult.error(loadResult.getStatus());
                }
            }
        }else{
            if (deviceWrap.getRole() > 1 && haFileSystemManage!=null) {
                BaseResult loadResult = storageService.loginHA(deviceWrap, UKeyAppEnum.HAFS_PIN.getValue());
                if (!loadResult.getResult()) {
                    return BaseResult.error(loadResult.getStatus());
                }
            }
        }

        int role = deviceWrap.getRole();
        CryptedHandleBean cryptedHandleBean = deviceWrap.getCryptedHandleBean();
        CryptedHandleBean reviewcryptedHandleBean = deviceWrap.getReviewcryptedHandleBean();
        // Key material is prepared for roles above 1 when either bean lacks P7 info; this reads
        // the key files from the device's own HA storage.
        boolean needInitKey = cryptedHandleBean.getuKeyP7Info()==null||reviewcryptedHandleBean.getuKeyP7Info()==null;
        if (role > 1 && needInitKey) {
            //初始化加密密钥对
            BaseResult<DeviceWrap, IBaseStatus> prepareResult = prepareDeviceKey(deviceWrap,deviceWrap);
            if(!prepareResult.getResult()){
                return BaseResult.error(prepareResult.getStatus());
            }
        }

        // The cryptor check applies to every role, not only those above 1, and runs when either
        // bean has no cryptor.
        boolean needInitCryptor = cryptedHandleBean.getCryptor()==null||reviewcryptedHandleBean.getCryptor()==null;

        if(needInitCryptor){

            BaseResult<CryptedHandleBean, IBaseStatus> prepareCryptorResult = cryptoService.prepareCryptor(deviceWrap);

            if (!prepareCryptorResult.getResult()) {
                return BaseResult.error(prepareCryptorResult.getStatus());
            }

        }
        return verifyPIN;
    }


    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class,
     * and class initialization guarantees it is created once.
     */
    private static class InnerInstance {
        private static final IControlServiceImpl instance = new IControlServiceImpl();

    }

    public static IControlService getInstance() {
        return IControlServiceImpl.InnerInstance.instance;
    }
}
