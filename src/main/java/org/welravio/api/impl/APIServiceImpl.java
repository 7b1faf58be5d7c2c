/*
 * Exposes the SDK's key-device operations behind one singleton: device listing and state, login
 * and PIN handling, encrypted and plain file storage, audit data export and decryption, P7
 * signature verification and key initialization. Almost every public method first asks the control
 * service whether the named device exists, is active or has someone logged in, and returns that
 * check's status as an error when it fails. File operations then build a PipeData holding a
 * FileNodeV2, the device name, the file type and a READ or WRITE permission, run the NodePipeline
 * chosen by a PipeConstant, and read results back from the node in that PipeData. Other operations
 * delegate to the shared control, storage and crypto service singletons, and all answers are
 * wrapped in BaseResult.
 */
package org.welravio.api.impl;

import com.dranorix.skf.constant.PINType;
import com.sun.jna.Platform;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.welravio.api.APIService;
import org.welravio.base.config.UKeyConfig;
import org.welravio.base.loader.UKeyLibLoader;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.bean.UKeyWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.bean.crypted.impl.SoftwareCryptor;
import org.welravio.bean.req.IFilesInputReq;
import org.welravio.bean.req.InputFileReq;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.DeviceStorageInfoRsp;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.bean.rsp.VerifyInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.common.validate.PathValidator;
import org.welravio.common.validate.ValidatorFactory;
import org.welravio.config.GlobalExceptionHandler;
import org.welravio.config.SDKConfig;
import org.welravio.config.SDKValidationHandler;
import org.welravio.constant.SDKConstant;
import org.welravio.constant.SDKStatusImp;
import org.welravio.constant.UKeyAppEnum;
import org.welravio.constant.UKeyPermission;
import org.welravio.constant.UKeyStatEnum;
import org.welravio.control.IControlService;
import org.welravio.control.impl.IControlServiceImpl;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.event.CustomToastNotification;
import org.welravio.event.UKeyEventHandler;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.hafs.ydx.HAFSNode;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.InputDirPipeData;
import org.welravio.pipe.NodePipeline;
import org.welravio.pipe.NodePipelineFactory;
import org.welravio.pipe.PipeConstant;
import org.welravio.pipe.PipeData;
import org.welravio.pipe.impl.ReadSignFileHandler;
import org.welravio.skf.bean.PinInfo;
import org.welravio.storage.IStorageService;
import org.welravio.storage.UKeyFileDirPath;
import org.welravio.storage.impl.IStorageServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance has no per-call state of its own; device, login and storage state are shared
 * through the service singletons below and the static configuration objects.
 */
public class APIServiceImpl implements APIService {

    final Logger log = LoggerFactory.getLogger(APIServiceImpl.class);
    /**
     * Each service is fetched from its own getInstance, and this class has a single instance, so
     * all calls share the same storage, control and crypto objects.
     */
    final IStorageService storageService = IStorageServiceImpl.getInstance();
    final IControlService controlService = IControlServiceImpl.getInstance();
    final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
    
    
    static {
        // Runs once, when the class is first initialized, which happens on the first getInstance
        // call. On Android none of the exception handler registration, library loading, toast
        // subscription or monitor start in this block takes place.
        if (!Platform.isAndroid()) {
            // Registered before the native library is loaded and before any listener is installed.
            GlobalExceptionHandler.register();
            // 初始化 lib
            UKeyLibLoader.initLib(UKeyConfig.getInstance().LOAD_LIB_JNA);
    
            // 安装事件监听
            CustomToastNotification.subscribeUKey();
            // UKeyEvent 设置
            if (UKeyConfig.getInstance().UKEY_MONITOR) {
                // Monitoring starts at load only when the persisted UKEY_MONITOR flag is set;
                // setUKeyMonitorEnabled can change it at run time.
                UKeyEventHandler.getInstance().startEvent();
            }
        }
        
    }

    /**
     * Private, so the only instance is the one InnerInstance creates.
     */
    private APIServiceImpl() {
    }
    
    
    /**
     *  线程安全的 Singleton 用法
     */
    static class InnerInstance {
        /**
         * The holder class is initialized the first time it is touched, and JVM class
         * initialization runs this once without explicit locking. The raw APIServiceImpl is passed
         * to ValidatorFactory.createValidator with an SDKValidationHandler, and only the
         * APIService that call returns is ever handed out.
         */
        public static final APIService instance = ValidatorFactory.createValidator(APIService.class, new APIServiceImpl(), new SDKValidationHandler());
    }

    public static APIService getInstance() {
        // Being a static method of this class, the first call also runs the static block above
        // before the instance is created.
        return InnerInstance.instance;
    }
    
    /**
     * 给开发调试使用
     */
    public static boolean initTestEnv() {
        // Returns false and changes nothing once SDKConfig.ininted is set. The test properties
        // take effect only if this runs before the SDK configuration has been initialized.
        if (SDKConfig.ininted) {
            return false;
        }
        SDKConfig.setConfigPath("/sdk-default-test.properties");
        return true;
    }
    
    
    //===-------------------------------------UKey监听-------------------------------------===//
    @Override
    public BaseResult<Boolean, IBaseStatus> getUKeyMonitorEnabled() {
        // Reads the in-memory flag, which setUKeyMonitorEnabled keeps equal to the value it saves.
        return BaseResult.okData(UKeyConfig.getInstance().UKEY_MONITOR);
    }
    
    /**
     * Synchronized on the singleton, so two concurrent toggles cannot interleave their flag write,
     * save and start or stop calls and leave the listener in the opposite state from the flag.
     */
    @Override
    public synchronized BaseResult<Boolean, IBaseStatus> setUKeyMonitorEnabled(boolean enable) {
        log.info("用户设置 UKey 监听状态为: {}" ,enable);
        // 切换 ukey event 监听状态
        UKeyConfig.getInstance().UKEY_MONITOR = enable;
        // 持久化
        UKeyConfig.getInstance().save();
        // The flag is saved before the listener is started or stopped, so the persisted value
        // already reflects the request when startEvent or stopEvent runs.
        if (enable) {
            UKeyEventHandler.getInstance().startEvent();
        } else {
            UKeyEventHandler.getInstance().stopEvent();
            // Turning monitoring off also empties the UKeyWrap shared through the control service,
            // so later device and login checks start from the cleaned wrap.
            controlService.getuKeyWrap().cleanUKeyWrap();
        }
        return BaseResult.okData(UKeyConfig.getInstance().UKEY_MONITOR);
    }
    
    //===-------------------------------------基本信息-------------------------------------===//
    @Override
    public BaseResult<List<DeviceInfoRsp>, IBaseStatus> getDeviceList() {
        // Delegates entirely to the control service; no existence or login check is needed to list
        // devices.
        return controlService.getDeviceList();
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> checkDeviceState(String deviceName) {
        // 查询设备是否存在
        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        // The existence check becomes a three-way answer: a found device gives ok(true),
        // UKEY_NOT_FOUND gives ok(false) so an absent key is not an error, and any other failing
        // status is passed on as an error.
        if (checkResult.getResult()) {
            return BaseResult.okData(true);
        }
        if (checkResult.getStatus() == SDKStatusImp.UKEY_NOT_FOUND) {
            return BaseResult.okData(false);
        }
        return BaseResult.error(checkResult.getStatus());
    }
    
    @Override
    public BaseResult<PinInfo, IBaseStatus> login(String deviceName, String pin) {
        // 查询设备是否存在
        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        // An unknown device name fails here with the check's status before any PIN is sent to a
        // key.
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 执行登录
        return controlService.login(deviceName, pin);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> logout(String deviceName) {
        // 查询设备是否有 user 登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        // Logout needs a logged-in session; without one the status from checkDeviceAnyoneLogin is
        // returned and the control service is not called.
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 执行登出
        return controlService.logout(deviceName);
    }
    
    @Override
    public BaseResult<PinInfo, IBaseStatus> formatKey(String deviceName, String pin) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 获取文件操作 wrap
        UKeyWrap uKeyWrap = checkResult.getData();
        // 查询文件存储者
        Map<String, DeviceWrap> deviceMap = uKeyWrap.getDeviceMap();
        // The device is looked up by deviceName, not by the wrap's active device, so the key that
        // gets initialized is the one named in the call.
        DeviceWrap fileDevice = deviceMap.get(deviceName);
        // 执行初始化存储
        return storageService.initMK(fileDevice, pin);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> changePin(String deviceName, String oldPin, String newPin) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 执行密码修改
        BaseResult<Boolean, IBaseStatus> changeResult = controlService.changePin(deviceName, oldPin, newPin);
        // On failure the change result is returned as is, keeping its status and message, and the
        // session stays logged in.
        if (!changeResult.getResult()) {
            return changeResult;
        }
        // 退出登录
        controlService.logout(deviceName);
        
        // Reached only after a successful change. The logout before this line ends the session, so
        // later operations need a new login with the new PIN, and the caller receives the change
        // result, not the logout result.
        return changeResult;
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> unlock(String deviceName, String newPin) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 获取 uKeyWrap
        UKeyWrap data = checkResult.getData();
        // 执行解锁
        return controlService.unlockUkey(data, deviceName, newPin);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> recoverUKey(String deviceName) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 获取 uKeyWrap
        UKeyWrap data = checkResult.getData();
        // 执行恢复
        return controlService.recoverUKey(data, deviceName);
    }
    
    //===-------------------------------------统加能力-------------------------------------===//
    @Override
    public BaseResult<Boolean, IBaseStatus> checkEncryptedExist(String deviceName, String dirPath, String fileName, String fileType, Boolean needGen) {
        // The regex drops a run of trailing backslashes unless the run would start at position 0.
        // So "\" stays "\", "\\" becomes "\", and "\a\b\\" becomes "\a\b". Because this runs
        // before the slash conversion, a trailing "/" is not trimmed here.
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        // In the replacement string "\\\\" stands for one literal backslash, so every "/" becomes
        // "\". For example "/docs/" passes the trim unchanged and becomes "\docs\".
        dirPath = dirPath.replaceAll("/", "\\\\");
        
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
    
        // Only the plain path and name go into the node. The active and file devices are left
        // unset, unlike writePlainFile, which sets both from checkDeviceActive.
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
    
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_CHECK_DIR_FILE_EXIST);
        // A failed run is returned as an error. A successful run reports the answer in its status,
        // which is read next.
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        IBaseStatus status = execute.getStatus();
        // needGen is a Boolean and is unboxed here, so a null value throws NullPointerException.
        // When it is false, either existence status gives true, any other successful status gives
        // false, and nothing is created.
        if (!needGen) {
            if (status == SDKStatusImp.FILE_DIR_HAVE_EXIST) {
                return BaseResult.okData(true);
            }
            if (status == SDKStatusImp.FILE_HAVE_EXIST) {
                return BaseResult.okData(true);
            }
            return BaseResult.okData(false);
        }
        if (status == SDKStatusImp.FILE_DIR_HAVE_EXIST) {
            return BaseResult.okData(true);
        } else if (status == SDKStatusImp.FILE_HAVE_EXIST) {
            return BaseResult.okData(true);
        } else {
            // A null or empty fileName means the question was about the directory itself, so the
            // directory is created. Otherwise the file is created with createEncryptedFile's
            // placeholder content.
            boolean checkExistIsDir = fileName == null || fileName.isEmpty();
            if (checkExistIsDir) {
                // The callee normalizes the already-normalized path again and checks login again.
                // The second pass trims a backslash left by a trailing slash, so "/docs/" becomes
                // "\docs\" here and then "\docs" inside.
                return createEncryptedDir(deviceName, dirPath, fileType);
            }
            return createEncryptedFile(deviceName, dirPath, fileName, fileType);
        }
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> createEncryptedDir(String deviceName, String dirPath, String fileType) {
        // Same trim-then-convert normalization as in checkEncryptedExist.
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        
        // No plain name is set, so the node stands for the directory at dirPath itself.
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_CREATE_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (execute.getResult()) {
            return BaseResult.okData(true);
        }
        return BaseResult.error(execute.getStatus());
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> deleteEncryptedDir(String deviceName, String dirPath, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        
        // Directory deletion asks for WRITE permission, like every create, write and delete in
        // this class; only readEncryptedFile, readEncryptedFileList and exportFile ask for READ.
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_DELETE_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (execute.getResult()) {
            return BaseResult.okData(true);
        }
        return BaseResult.error(execute.getStatus());
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> writeEncryptedFile(String deviceName, String dirPath, String fileName, String fileType, byte[] data) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        // The caller's bytes are set as the node's plain data with no placeholder substitution,
        // unlike createEncryptedFile.
        fileNodeV2.setPlainData(data);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE);
        // Success is judged only by the pipeline result; nothing from the returned PipeData is
        // read, and the caller gets ok(true).
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(true);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> createEncryptedFile(String deviceName, String dirPath, String fileName, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        // The placeholder is the one-byte UTF-8 encoding of a space, 0x20.
        fileNodeV2.setPlainData(" ".getBytes(StandardCharsets.UTF_8)); // 创建的时候已空格占位
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_CREATE_FILE);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(true);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> writePlainFile(String deviceName, String dirPath, String fileName, String fileType, byte[] data) {
        // 检查激活设备
        BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive = controlService.checkDeviceActive(deviceName);
        if (!checkDeviceActive.getResult()) {
            return BaseResult.error(checkDeviceActive.getStatus());
        }
        
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        fileNodeV2.setPlainData(data);
        pipeData.setNode(fileNodeV2);
        // Both the active device and the file device are the one returned by checkDeviceActive.
        // This method checks checkDeviceActive instead of checkDeviceAnyoneLogin and passes
        // dirPath without the slash and trailing-backslash normalization the encrypted methods
        // apply.
        pipeData.setActiveDevice(checkDeviceActive.getData());
        pipeData.setFileDevice(checkDeviceActive.getData());
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE_PLAIN);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(true);
    }
    
    @Override
    public BaseResult<byte[], IBaseStatus> readEncryptedFile(String deviceName, String dirPath, String fileName, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.READ);
        
        // 优先尝试读明文
        NodePipeline readPipeLine = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_READ_PLAIN);
        // The plain read runs first. If it fails or returns null data, the same PipeData object is
        // passed to PIPE_READ without being rebuilt.
        BaseResult<PipeData, IBaseStatus> readPlain = readPipeLine.execute(pipeData);
        // 明文读取成功, 返回
        if (readPlain.getResult() && readPlain.getData() != null) {
            // The bytes are taken from the node the pipeline filled in; readPlain's data only
            // signals that the plain read produced something.
            return BaseResult.okData(pipeData.getNode().getPlainData());
        }
        // 创建读 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_READ);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            // The pipeline's message is passed along with its status, which most failure paths in
            // this class do not do.
            return BaseResult.error(execute.getStatus(), execute.getMsg());
        }
        return BaseResult.okData(pipeData.getNode().getPlainData());
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> deleteEncryptedFile(String deviceName, String dirPath, String fileName, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        // The device name is all the pipeline gets about the key; the node carries the plain path
        // and name of the file to remove.
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_DELETE);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(true);
    
    }
    
    @Override
    public BaseResult<List<FileNodeRsp>, IBaseStatus> readEncryptedFileList(String deviceName, String dirPath, String fileType) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.READ);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_READ_FILE_LIST);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        // The listing is read from the node held in pipeData after the run, not from the local
        // fileNodeV2 variable.
        FileNodeV2 node = pipeData.getNode();
        // needSign is fixed to true, so every file entry in the list carries its signature file
        // data. exportFile lets the caller choose.
        List<FileNodeRsp> rsps = wrapRspList(node, true);
        return BaseResult.okData(rsps);
    }
    
    @Override
    public BaseResult<List<FileNodeRsp>, IBaseStatus> exportFile(String deviceName, String dirPath, String fileName, String fileType, boolean needSignFlag) {
        dirPath = dirPath.replaceAll("(?<!^)(\\\\+)$", ""); // 去除尾部"\";
        dirPath = dirPath.replaceAll("/", "\\\\");
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        
        PipeData pipeData = new PipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        fileNodeV2.setPlainPath(dirPath);
        fileNodeV2.setPlainName(fileName);
        pipeData.setNode(fileNodeV2);
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.READ);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_EXPORT_FILE_LIST);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        FileNodeV2 node = pipeData.getNode();
        // needSignFlag decides whether wrapRsp attaches each file's signature file bytes to the
        // entries.
        List<FileNodeRsp> rsps = wrapRspList(node, needSignFlag);
        return BaseResult.okData(rsps);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> inputPathFile(String deviceName, String targetPath, String type, IFilesInputReq pcFileInputReq) {
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // targetPath itself is not normalized. Each file's save path is built and checked in the
        // first loop, before anything is written.
        List<InputFileReq> inputFileReqs = pcFileInputReq.formatFileList();
        // An empty selection is reported as LOCAL_FILE_DIR_NOT_FOUND rather than as success.
        if (inputFileReqs.isEmpty()) {
            // 未选择文件
            return BaseResult.error(SDKStatusImp.LOCAL_FILE_DIR_NOT_FOUND);
        }
        for (InputFileReq inputFileReq : inputFileReqs) {
            // The save path is targetPath followed by the request's relative directory. For
            // example "\" + "\photos/2" gives "\\photos/2", then the leading pair collapses to
            // "\photos/2", then slashes convert to "\photos\2". Because the collapse runs first,
            // "\" + "/x" gives "\\x" after conversion and keeps the double backslash.
            String savePath = targetPath + inputFileReq.getDirPath();
            savePath = savePath.replaceFirst("^\\\\\\\\", "\\\\"); // 去掉开头的 \\;
            savePath = savePath.replaceAll("/", "\\\\");
            // The normalized path is written back into the request, and the write loop and the
            // rollback both use that stored value.
            inputFileReq.setDirPath(savePath);
            // If any one path has PATH_LIMIT or more segments as counted by
            // PathValidator.splitPath, the whole batch is rejected with FILE_PATH_TOO_LONG and
            // nothing is written.
            if (PathValidator.splitPath(savePath).size() >= SDKConstant.PATH_LIMIT) {
                return BaseResult.error(SDKStatusImp.FILE_PATH_TOO_LONG);
            }
        }
        //  依次保存文件
        // 保存成功的文件列表
        List<InputFileReq> hadSave = new ArrayList<>();
        // Files are written one by one through writeEncryptedFile, which checks login again and
        // normalizes each path again.
        for (InputFileReq inputFileReq : inputFileReqs) {
            BaseResult<Boolean, IBaseStatus> writeResult = writeEncryptedFile(deviceName, inputFileReq.getDirPath(), inputFileReq.getFileName(), type, inputFileReq.getData());
            if (writeResult.getResult()) {
                hadSave.add(inputFileReq);
            } else {
                log.error("writeEncryptedFile error: path:{},  file:{}, err:{}", inputFileReq.getDirPath(), inputFileReq.getFileName(), writeResult.getStatus());
                // On the first failed write, every file already saved in this call is removed
                // again through deleteEncryptedFile, in save order, and the failed write's status
                // is returned. Files after the failing one are never attempted. For example, with
                // three files and a failure on the second, the first is deleted and the third is
                // skipped.
                hadSave.forEach((input)-> deleteEncryptedFile(deviceName, input.getDirPath(), input.getFileName(), type));
                return BaseResult.error(writeResult.getStatus());
            }
        }
        return BaseResult.okData(true);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> inputPathFileAsync(String deviceName, String sourcePath, String fileType) {
        // 检查激活设备
        BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive = controlService.checkDeviceActive(deviceName);
        if (!checkDeviceActive.getResult()) {
            return BaseResult.error(checkDeviceActive.getStatus());
        }
    
        // Only sourcePath is supplied. The node starts empty, and the active and file devices are
        // both the device returned by checkDeviceActive.
        InputDirPipeData pipeData = new InputDirPipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        pipeData.setSourcePath(sourcePath);
        pipeData.setNode(fileNodeV2);
        pipeData.setActiveDevice(checkDeviceActive.getData());
        pipeData.setFileDevice(checkDeviceActive.getData());
        pipeData.setDeviceName(deviceName);
    
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE_PLAIN_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(true);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> inputPathFileFormLocal(String deviceName, String sourcePath, String fileType) {
        // 检查激活设备
        BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive = controlService.checkDeviceActive(deviceName);
        if (!checkDeviceActive.getResult()) {
            return BaseResult.error(checkDeviceActive.getStatus());
        }
    
        // Same set-up as inputPathFileAsync; only the pipeline differs, PIPE_WRITE_LOCAL_DIR
        // instead of PIPE_WRITE_PLAIN_DIR.
        InputDirPipeData pipeData = new InputDirPipeData();
        FileNodeV2 fileNodeV2 = new FileNodeV2();
        pipeData.setSourcePath(sourcePath);
        pipeData.setNode(fileNodeV2);
        pipeData.setActiveDevice(checkDeviceActive.getData());
        pipeData.setFileDevice(checkDeviceActive.getData());
        pipeData.setDeviceName(deviceName);
        
        // 设置数据类型
        pipeData.setFileType(fileType);
        // 设置操作权限
        pipeData.setPermission(UKeyPermission.WRITE);
        
        // 创建 pipeLine
        NodePipeline nodePipeline = NodePipelineFactory.createPipeLine(PipeConstant.PIPE_WRITE_LOCAL_DIR);
        BaseResult<PipeData, IBaseStatus> execute = nodePipeline.execute(pipeData);
        if (!execute.getResult()) {
            return BaseResult.error(execute.getStatus());
        }
        return BaseResult.okData(true);
    }
    
    @Override
    public BaseResult<VerifyInfoRsp, IBaseStatus> verifyFile(String deviceName, byte[] data, byte[] p7Sign) {
        // Only device existence is checked here, not login.
        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        DeviceWrap activeDevice = checkResult.getData();
        
        BaseResult<PKCS7ParsedSignData, IBaseStatus> p7ParseDataResult = cryptoService.parseSignedDataP7(p7Sign);
        if (!p7ParseDataResult.getResult()) {
            return BaseResult.error(p7ParseDataResult.getStatus());
        }
        PKCS7ParsedSignData pkcs7ParsedData = p7ParseDataResult.getData();
        List<X509Certificate> certs = pkcs7ParsedData.getCerts();
        // The first certificate in the P7 is taken as the signer's. An empty certificate list
        // makes get(0) throw IndexOutOfBoundsException, and a public key that is not an
        // ECPublicKey fails the cast in the sm2Verify call below.
        X509Certificate certificate = certs.get(0);
        byte[] sign = pkcs7ParsedData.getSign();
        byte[] fileInfoData = pkcs7ParsedData.getCustomData();
        
        // 验证证书链
        BaseResult<Boolean, IBaseStatus> verifyChainResult = cryptoService.checkCertChainValidate(certs);
        // A chain failure returns its status and message before any signature check is made.
        if (!verifyChainResult.getResult()) {
            return BaseResult.error(verifyChainResult.getStatus(), verifyChainResult.getMsg());
        }
        
        // 验证签名
        byte[] verifyData = new byte[fileInfoData.length + data.length];
        // The verified message is the P7 custom data followed by the file bytes. For example, 40
        // bytes of writer info and 100 bytes of file give a 140-byte buffer with the file starting
        // at offset 40.
        System.arraycopy(fileInfoData, 0, verifyData, 0, fileInfoData.length);
        System.arraycopy(data, 0, verifyData, fileInfoData.length, data.length);
        
        CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();
        // The handle bean for this verification carries a new SoftwareCryptor and the
        // certificate's public key.
        cryptedHandleBean.setCryptor(new SoftwareCryptor());
        
        BaseResult<Boolean, IBaseStatus> verifyResult = cryptoService.sm2Verify(cryptedHandleBean, verifyData, sign, (ECPublicKey) certificate.getPublicKey());
        VerifyInfoRsp verifyInfoRsp = new VerifyInfoRsp();
        boolean verifyResultData = true;
        // A failed verification is still a successful call. The response carries verify=false with
        // no writer fields, and the custom data is not deserialized.
        if (!verifyResult.getResult()) {
            verifyResultData = false;
            verifyInfoRsp.setVerify(verifyResultData);
            // 只返回验签结果
            return BaseResult.okData(verifyInfoRsp);
        }
        // 验签成功返回信息
        UKeyFileWriterInfoV3 writerInfo = UKeyFileWriterInfoV3.deserialize(fileInfoData);
        // The writer fields come from the same custom data that was covered by the signature, so
        // they are reported only after that signature has checked out.
        verifyInfoRsp.setVerify(verifyResultData);
        verifyInfoRsp.setRole(writerInfo.getRole());
        verifyInfoRsp.setCreateTime(writerInfo.getCreateTime());
        verifyInfoRsp.setUpdateTime(writerInfo.getUpdateTime());
        verifyInfoRsp.setUserName(writerInfo.getUserName());
        verifyInfoRsp.setUserDepartment(writerInfo.getUserDepartment());
        return BaseResult.okData(verifyInfoRsp);
    }
    
    /**
     * For a directory node the list holds one entry per child, each built by wrapRsp, and the
     * directory itself gets no entry. For a file node the list holds only that file's entry.
     */
    private List<FileNodeRsp> wrapRspList(FileNodeV2 node, boolean needSign) {
        List<FileNodeRsp> fileNodeRsps = new ArrayList<>();
        if (node.isDirectory()) {
            List<FileNodeV2> childNodes = node.getChildNodes();
            childNodes.forEach((pipeNode) -> {
                FileNodeRsp rsp = wrapRsp(pipeNode, needSign);
                fileNodeRsps.add(rsp);
            });
        } else {
            FileNodeRsp rsp = wrapRsp(node, needSign);
            fileNodeRsps.add(rsp);
        }
        return fileNodeRsps;
    }
    
    /**
     * Builds a tree. Directories get their name, the directory flag and recursively built
     * children; files get their plain data and writer details.
     */
    private FileNodeRsp wrapRsp(FileNodeV2 node, boolean needSign) {
        String plainName = node.getPlainName();
        if (node.isDirectory()) {
            FileNodeRsp fileNodeRsp = new FileNodeRsp(plainName, true, null);
            List<FileNodeV2> childNodes = node.getChildNodes();
            List<FileNodeRsp> child = new ArrayList<>();
            childNodes.forEach((pipeNode) -> {
                FileNodeRsp rsp = wrapRsp(pipeNode, needSign);
                child.add(rsp);
            });
            fileNodeRsp.setChildren(child);
            return fileNodeRsp;
        } else {
            FileNodeRsp fileNodeRsp = new FileNodeRsp(plainName, false, null);
            byte[] plainData = node.getPlainData();
            fileNodeRsp.setData(plainData);
            // A file node must carry writer info; if it is null, the getters below throw
            // NullPointerException.
            UKeyFileWriterInfoV3 uKeyFileWriterInfoV3 = node.getuKeyFileWriterInfo();
            fileNodeRsp.setRole(uKeyFileWriterInfoV3.getRole());
            fileNodeRsp.setCreateTime(uKeyFileWriterInfoV3.getCreateTime());
            fileNodeRsp.setUpdateTime(uKeyFileWriterInfoV3.getUpdateTime());
            fileNodeRsp.setUserName(uKeyFileWriterInfoV3.getUserName());
            fileNodeRsp.setUserDepartment(uKeyFileWriterInfoV3.getUserDepartment());
            if (needSign) {
                // 签名数据
                uKeyFileWriterInfoV3.getSign();
                // Only when needSign is set are the node's signature file bytes put into dataSign;
                // otherwise dataSign is not set here.
                byte[] signFileData = node.getSignFileData();
                fileNodeRsp.setDataSign(signFileData);
            }
            return fileNodeRsp;
        }
    }
    
    //===-------------------------------------审计能力-------------------------------------===//
    @Override
    public BaseResult<Boolean, IBaseStatus> reportReviewData(String deviceName, String dirPath, String fileName, String fileType, byte[] data) {
        // 审计数据上报: stored and signed like an encrypted file, under the audit root (whose files use
        // the review key), in a folder named after the file type it concerns.
        return writeEncryptedFile(deviceName, "\\" + fileType + dirPath, fileName, UKeyFileDirPath.REVIEW.name(), data);
    }
    
    /**
     * Reads every audit file straight from the key's HAFS rather than through a pipeline, once
     * reviewStorage has confirmed a login and an HAFS login.
     */
    @Override
    public BaseResult<List<FileNodeRsp>, IBaseStatus> exportReviewData(String deviceName) {
        // 一键导出审计数据: every audit file as stored, its encrypted path under the audit root as
        // the name and its encrypted content as the data.
        BaseResult<HAFileSystemManage, IBaseStatus> storage = reviewStorage(deviceName);
        if (!storage.getResult()) {
            return BaseResult.error(storage.getStatus());
        }
        HAFileSystemManage hm = storage.getData();
        // A path matches only if it is the root followed by a backslash, so the root entry itself
        // and a sibling such as root + "X" are left out.
        String root = UKeyFileDirPath.REVIEW.getFilePath();
        List<FileNodeRsp> items = new ArrayList<>();
        // The TreeMap copy sorts entries by path string, so the export order is stable across
        // calls, and iteration runs over the copy rather than the live map.
        for (Map.Entry<String, HAFSNode> entry : new TreeMap<>(hm.getFileNodeMap()).entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(root + "\\") && !entry.getValue().isDirectory()) {
                // The split is at the last backslash, so "\R\x\f" gives the directory "\R\x" and
                // the name "f".
                int last = path.lastIndexOf('\\');
                BaseResult<byte[], IBaseStatus> content = hm.readFile(path.substring(0, last), path.substring(last + 1));
                if (!content.getResult()) {
                    // A single unreadable file fails the whole export, and the items collected so
                    // far are not returned.
                    return BaseResult.error(content.getStatus());
                }
                // The name is the path with the root prefix removed but its leading backslash
                // kept, so root "\R" and path "\R\x\f" give "\x\f".
                items.add(new FileNodeRsp(path.substring(root.length()), false, content.getData()));
            }
        }
        return BaseResult.okData(items);
    }
    
    @Override
    public BaseResult<FileNodeRsp, IBaseStatus> decryptReviewData(String deviceName, String name, byte[] data) {
        // 审计数据解密和溯源: the logged-in key's review key decrypts the item's name and data; the
        // writer comes from the item's signature file on the key named by deviceName.
        BaseResult<HAFileSystemManage, IBaseStatus> storage = reviewStorage(deviceName);
        // Fails early unless someone is logged in and deviceName has an HAFS that is present and
        // logged in.
        if (!storage.getResult()) {
            return BaseResult.error(storage.getStatus());
        }
        UKeyWrap uKeyWrap = controlService.getuKeyWrap();
        BaseResult<FileNodeRsp, IBaseStatus> decrypted = cryptoService.decryptReviewData(
                uKeyWrap.getDeviceMap().get(uKeyWrap.getActiveDevice()), name, data);
        // A failed decryption is returned unchanged, message included.
        if (!decrypted.getResult()) {
            return decrypted;
        }
        // The signature file is named from the encrypted path alone (SHA-256), so any cryptor finds it.
        CryptedHandleBean hashBean = new CryptedHandleBean();
        hashBean.setCryptor(new SoftwareCryptor());
        // With no backslash, last is -1, so Math.max yields an empty path and substring(0) keeps
        // the whole name. For example "a\b" gives path "a" and name "b", while "ab" gives "" and
        // "ab".
        int last = name.lastIndexOf('\\');
        FileNodeV2 node = new FileNodeV2();
        // The node describes the item only by the REVIEW dir kind and its encrypted path and name,
        // in the same form exportReviewData produced; no plain fields are set.
        node.setFileDirPath(UKeyFileDirPath.REVIEW);
        node.setEncryptedPath(name.substring(0, Math.max(last, 0)));
        node.setEncryptedName(name.substring(last + 1));
        PipeData pipeData = new PipeData();
        pipeData.setNode(node);
        // The file device is the key named by deviceName, taken from the same UKeyWrap.
        // ReadSignFileHandler is called directly rather than through a NodePipeline.
        pipeData.setFileDevice(uKeyWrap.getDeviceMap().get(deviceName));
        pipeData.setActiveCryptedBean(hashBean);
        // On success the writer info is read from the node object passed in, so the handler's
        // result is used only for its status.
        BaseResult<PipeData, IBaseStatus> signFile = ReadSignFileHandler.getInstance().handle(pipeData);
        if (!signFile.getResult()) {
            return BaseResult.error(signFile.getStatus());
        }
        UKeyFileWriterInfoV3 writer = node.getuKeyFileWriterInfo();
        FileNodeRsp item = decrypted.getData();
        item.setRole(writer.getRole());
        item.setCreateTime(writer.getCreateTime());
        item.setUpdateTime(writer.getUpdateTime());
        item.setUserName(writer.getUserName());
        item.setUserDepartment(writer.getUserDepartment());
        return BaseResult.okData(item);
    }
    
    /**
     * The HAFS of a key while some key is logged in; loginHA answers at once when the HAFS is
     * logged in already.
     */
    private BaseResult<HAFileSystemManage, IBaseStatus> reviewStorage(String deviceName) {
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // The HAFS comes from deviceName's own wrap. A key without one is refused with
        // UKEY_RIGHT_ERROR before any HAFS login is tried.
        DeviceWrap deviceWrap = checkResult.getData().getDeviceMap().get(deviceName);
        HAFileSystemManage hm = deviceWrap.getHaFileSystemManage();
        if (hm == null) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // The PIN is a fixed UKeyAppEnum value, so no user PIN is needed for this step. The raw
        // BaseResult is used only for its result and status.
        BaseResult login = storageService.loginHA(deviceWrap, UKeyAppEnum.HAFS_PIN.getValue());
        if (!login.getResult()) {
            return BaseResult.error(login.getStatus());
        }
        return BaseResult.okData(hm);
    }
    
    
    //===-------------------------------------存储和管理能力-------------------------------------===//
    @Override
    public BaseResult<UserInfoRsp, IBaseStatus> getUserInfo(String deviceName) {
        // Only existence is required here; no login is needed to read user info.
        BaseResult<DeviceWrap, IBaseStatus> checkResult = controlService.checkDeviceExist(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        DeviceWrap deviceWrap = checkResult.getData();
        return controlService.getUserInfo(deviceWrap);
    }
    
    @Override
    public BaseResult<DeviceStorageInfoRsp, IBaseStatus> getDeviceStorageInfo(String deviceName) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        UKeyWrap data = checkResult.getData();
        DeviceWrap deviceWrap = data.getDeviceMap().get(deviceName);
        // Allowed when the role equals KEY_BLUE_NOT_INIT or is greater than 1. Any other role of 1
        // or below is refused, so role 1 fails and role 2 passes.
        if (deviceWrap.getRole() != UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() && deviceWrap.getRole() <= 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        return controlService.getDeviceStorageInfo(deviceWrap);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> adminKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 红钥匙签发
        UKeyWrap data = checkResult.getData();
        Map<String, DeviceWrap> deviceMap = data.getDeviceMap();
        DeviceWrap activeDevice = deviceMap.get(data.getActiveDevice());
        // The logged-in active key must be red, either initialized or not. The target deviceName
        // can be another key in the same map.
        boolean isRed = activeDevice.getRole() == UKeyStatEnum.KEY_RED_INITED.getType()
                || activeDevice.getRole() == UKeyStatEnum.KEY_RED_NOT_INIT.getType();
        if (!isRed) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        // 获取红钥匙管理员密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        activeDevice.getDefaultName();

        
        // The role written is KEY_RED_INITED. extendInfo is copied only in this initializer; the
        // blue initializers below leave it out.
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setExtendInfo(userInfoReq.getExtendInfo());
        ownerInfo.setKeySerialNumber(deviceName);
        ownerInfo.setRole(UKeyStatEnum.KEY_RED_INITED.getType());
        // 写入基本信息
        DeviceWrap needInitDevice = deviceMap.get(deviceName); // 需要初始化的 key
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        
        // 退出登录
        logout(deviceName);
        // The logout before this line goes through this class's own method and needs a logged-in
        // session. The flush then runs before the switch to APP2, and the result of that switch is
        // what the caller receives.
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        // 切换到 app2
        return controlService.changeApp(deviceName, UKeyAppEnum.APP2_NAME.getValue());
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> recordKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 蓝钥匙录入
        UKeyWrap data = checkResult.getData();
        // The active key's role must be exactly 1, compared as a raw number, while
        // adminKeyInitialize tests the two red roles by enum.
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice = data.getDeviceMap().get(activeName);
        
        // 判断是否为激活 red 钥匙
        if (activeDevice.getRole() != 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        
        // 获取管理员密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        
        // 写入基本信息
        DeviceWrap needInitDevice = data.getDeviceMap().get(deviceName);
        // Same target rule as getDeviceStorageInfo: KEY_BLUE_NOT_INIT or a role above 1 may be
        // written. The check runs only after the manage PIN has been fetched.
        if (needInitDevice.getRole() != UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() && needInitDevice.getRole() <= 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setKeySerialNumber(deviceName);
        // KEY_BLUE_INITED is the role that distinguishes this initializer from reviewKeyInitialize
        // and recordAndReviewKeyInitialize.
        ownerInfo.setRole(UKeyStatEnum.KEY_BLUE_INITED.getType());
        // 写入基本信息
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
        // 刷新 key
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        // genkey receives the UKeyWrap returned by the flush, not the one from the login check.
        // Unlike adminKeyInitialize, there is no logout or app switch.
        data = flushResult.getData();
        return  storageService.genkey(data, deviceName);
   
    }
    
    /**
     * Follows recordKeyInitialize step for step: the same red-key and target checks, the same info
     * write, flush and key generation.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> reviewKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 蓝钥匙录入
        UKeyWrap data = checkResult.getData();
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice = data.getDeviceMap().get(activeName);

        // 判断是否为激活 red 钥匙
        if (activeDevice.getRole() != 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }

        // 获取管理员密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();

        // 写入基本信息
        DeviceWrap needInitDevice = data.getDeviceMap().get(deviceName);
        needInitDevice.getDefaultName();
        if (needInitDevice.getRole() != UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() && needInitDevice.getRole() <= 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setKeySerialNumber(deviceName);
        // This role, KEY_BLUE_REVIEW_INITED, is the only value that differs from
        // recordKeyInitialize.
        ownerInfo.setRole(UKeyStatEnum.KEY_BLUE_REVIEW_INITED.getType());
        // 写入基本信息
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }

        // 刷新 key
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        data = flushResult.getData();
        return  storageService.genkey(data, deviceName);
    
    }
    
    /**
     * The same sequence again as recordKeyInitialize and reviewKeyInitialize.
     */
    @Override
    public BaseResult<Boolean, IBaseStatus> recordAndReviewKeyInitialize(String deviceName, UserInfoReq userInfoReq) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 蓝钥匙录入
        UKeyWrap data = checkResult.getData();
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice = data.getDeviceMap().get(activeName);
    
        // 判断是否为激活 red 钥匙
        if (activeDevice.getRole() != 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
    
        // 获取管理员密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
    
        // 写入基本信息
        DeviceWrap needInitDevice = data.getDeviceMap().get(deviceName);
        needInitDevice.getDefaultName();
        if (needInitDevice.getRole() != UKeyStatEnum.KEY_BLUE_NOT_INIT.getType() && needInitDevice.getRole() <= 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
        OwnerInfo ownerInfo = new OwnerInfo();
        ownerInfo.setUserName(userInfoReq.getUserName());
        ownerInfo.setUserDepartment(userInfoReq.getUserDepartment());
        ownerInfo.setUserIdentityNumber(userInfoReq.getUserIdentityNumber());
        ownerInfo.setKeySerialNumber(deviceName);
        // This role, KEY_BLUE_RECORD_REVIEW_INITED, is the only value that differs from the two
        // initializers above.
        ownerInfo.setRole(UKeyStatEnum.KEY_BLUE_RECORD_REVIEW_INITED.getType());
        // 写入基本信息
        BaseResult writeResult = controlService.writeSkfInfo(needInitDevice, managePin, ownerInfo);
        if (!writeResult.getResult()) {
            return BaseResult.error(writeResult.getStatus());
        }
    
        // 刷新 key
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        data = flushResult.getData();
        return  storageService.genkey(data, deviceName);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> cleanseInitializeFile(String deviceName) {
        // 检查登录状态
        BaseResult<UKeyWrap, IBaseStatus> checkResult = controlService.checkDeviceAnyoneLogin(deviceName);
        if (!checkResult.getResult()) {
            return BaseResult.error(checkResult.getStatus());
        }
        // 蓝钥匙清理信息
        DeviceWrap needCleanDevice = checkResult.getData().getDeviceMap().get(deviceName);
        UKeyWrap data = checkResult.getData();
        String activeName = data.getActiveDevice();
        DeviceWrap activeDevice =  data.getDeviceMap().get(activeName);
    
        // 判断是否为激活 red 钥匙
        if (activeDevice.getRole() != 1) {
            return BaseResult.error(SDKStatusImp.UKEY_RIGHT_ERROR);
        }
    
        // 获取管理员密码
        BaseResult<String, IBaseStatus> managePinResult = controlService.getManagePinFromRed(activeDevice);
        if (!managePinResult.getResult()) {
            return BaseResult.error(managePinResult.getStatus());
        }
        String managePin = managePinResult.getData();
        
        // The target's info is cleared with the manage PIN read from the active red key.
        BaseResult clearResult = controlService.clearSkfInfo(needCleanDevice, managePin);
        if (!clearResult.getResult()) {
            return BaseResult.error(clearResult.getStatus());
        }
        
        BaseResult<UKeyWrap, IBaseStatus> flushResult = controlService.flushDevice(deviceName);
        if (!flushResult.getResult()) {
            return BaseResult.error(flushResult.getStatus());
        }
        UKeyWrap ukeyWrap = flushResult.getData();
        DeviceWrap flushDevice = ukeyWrap.getDeviceMap().get(deviceName);
        // The role is read from the flushed wrap. If the key still reports a role above 1 after
        // clearing, its storage is cleared as well, using the wrap from before the flush;
        // otherwise the method ends with ok(true).
        if (flushDevice.getRole() > 1) {
            return storageService.clearStorage(data, deviceName);
        }
        return BaseResult.okData(true);
    }
    
    @Override
    public BaseResult<Boolean, IBaseStatus> changeKeyPin(String deviceName, String oldLoginPin, String newLoginPin, String oldManagePin, String newManagePin) {
        // 修改密码: on the logged-in key, the login PIN (APP2) and the manage PIN (APP3), each only
        // when a new one is given; a wrong old PIN stops with its status.
        BaseResult<DeviceWrap, IBaseStatus> checkDeviceActive = controlService.checkDeviceActive(deviceName);
        if (!checkDeviceActive.getResult()) {
            return BaseResult.error(checkDeviceActive.getStatus());
        }
        DeviceWrap deviceWrap = checkDeviceActive.getData();
        // A null new PIN leaves that PIN unchanged. A failed login-PIN change returns its result
        // as is, and the manage PIN is then not attempted.
        if (newLoginPin != null) {
            BaseResult<Boolean, IBaseStatus> changed = controlService.changePin(deviceName, oldLoginPin, newLoginPin);
            if (!changed.getResult()) {
                return changed;
            }
            // The DeviceWrap's login password is updated only after the device has accepted the
            // change.
            deviceWrap.setLoginPwd(newLoginPin);
        }
        if (newManagePin != null) {
            // The switch back to APP2 runs before the result is checked, so the key is left in
            // APP2 whether or not the manage-PIN change succeeded. If the login PIN was changed
            // above and this step fails, the login change stays in place.
            deviceWrap.getSkf().changeApp(UKeyAppEnum.APP3_NAME.getValue());
            BaseResult changed = deviceWrap.getSkf().changePIN(oldManagePin, newManagePin, PINType.USER_TYPE);
            controlService.changeApp(deviceName, UKeyAppEnum.APP2_NAME.getValue());
            if (!changed.getResult()) {
                return BaseResult.error(changed.getStatus());
            }
        }
        return BaseResult.okData(true);
    }
    
}
