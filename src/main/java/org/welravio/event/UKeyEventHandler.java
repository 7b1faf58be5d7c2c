/*
 * Runs one blocking monitor thread per UKey vendor, each waiting for device insertion and removal
 * events and republishing them to subscribers. startEvent loads each vendor's SKFInterface into
 * skfMap on demand and starts a thread that lists present devices once, then loops on
 * waitForDevEvent. Insertion events are enriched with serial number and label, serialized to JSON
 * and passed through notifyEvent to the EventManager. stopEvent clears the running flag, bumps the
 * epoch and cancels each blocked wait, so a thread holding a stale epoch exits instead of acting
 * alongside a later restart. The single instance comes from getInstance.
 */
package org.welravio.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.welravio.base.UKeyManuEnum;
import org.welravio.base.UKeyUtils;
import org.welravio.base.config.UKeyConfig;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.bytes.HexStringUtils;
import org.welravio.hafs.ydx.subprocess.CusJsonUtil;
import org.welravio.skf.SKFInterface;
import org.welravio.skf.bean.KeyEventInfo;
import org.welravio.skf.bean.SKFDeviceInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UKeyEventHandler {

    Logger log = LoggerFactory.getLogger(UKeyEventHandler.class);

    // 核心并发控制变量
    private final AtomicInteger currentEpoch = new AtomicInteger(0);
    /**
     * volatile so monitor threads see a stop without locking; startEvent and stopEvent change it
     * under the object lock.
     */
    private volatile boolean isRunning = false;

    // 维护所有 SKF 实例，方便精准发送取消指令
    private final Map<UKeyManuEnum, SKFInterface> skfMap = new ConcurrentHashMap<>();
    private EventManager eventManager;

    /**
     * Holder class: the JVM creates the instance on the first getInstance call, once, without
     * explicit locking.
     */
    private  static class Instance{
        private final static UKeyEventHandler instance =  new UKeyEventHandler();

    }

    public static UKeyEventHandler getInstance(){
        return Instance.instance;
    }

    private UKeyEventHandler() {
        this.log.info("UKeyEventHandler init");
        EventType[] values = EventType.values();
        // The manager is created with every EventType value.
        eventManager = new EventManager(values);
    }

    /**
     * 启动监听
     */
    public synchronized void startEvent() {
        // Synchronized with stopEvent, so the flag check, epoch increment and thread creation
        // cannot interleave with a stop.
        if (isRunning) {
            log.info("UKey监听线程已在运行中，无需重复启动。");
            return;
        }

        log.info("开始启动 UKey 底层监听线程...");
        isRunning = true;
        // 生成当前的时代号，防止旧线程异常苏醒干扰新状态
        int myEpoch = currentEpoch.incrementAndGet();

        for (UKeyManuEnum value : UKeyManuEnum.values()) {
            // 获取或按需加载对应的 SKFInterface
            SKFInterface skf = skfMap.computeIfAbsent(value, k -> UKeyUtils.loadSKF(k, "SKFInterface"));
            if (skf == null) {
                log.warn("无法加载 {} 的 SKFInterface 实例，跳过监听。", value);
                continue;
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 确保线程启动时，当前版本未变更
                    if (!isRunning || currentEpoch.get() != myEpoch) {
                        return;
                    }

                    try {
                        // 【1. 开机/启动时执行一次枚举校验】
                        BaseResult<List<String>, IBaseStatus> enumResult = skf.enumDev();
                        if (enumResult != null && enumResult.getData() != null) {
                            List<String> data = enumResult.getData();
                            // 记录已插入的设备
                            for (String devName :  data) {
                                log.info("{} had exit ukey:{}" ,value ,devName);
                            }
                        }

                        log.info("{} waitForDevEvent start (Epoch: {})" ,value, myEpoch);
                        while (isRunning && currentEpoch.get() == myEpoch) {

                            // 【2. 挂载监听】注意：阻塞直到有设备插入、拔出或被主动 Cancel
                            BaseResult<KeyEventInfo, IBaseStatus> eventResult = skf.waitForDevEvent();

                            // 被 cancelWaitForDevEvent 唤醒后，再次检查 Epoch 是否变迁，拦截旧线程的错误执行
                            if (!isRunning || currentEpoch.get() != myEpoch) {
                                log.info("线程 {} 检测到版本变更或已停止，退出循环。", Thread.currentThread().getName());
                                break;
                            }

                            // A failed or empty wait result, or an event without a device name
                            // below, is skipped and the loop waits again.
                            if (eventResult != null && Boolean.TRUE.equals(eventResult.getResult()) && eventResult.getData() != null) {
                                KeyEventInfo keyEventInfo = eventResult.getData();
                                String deviceName = keyEventInfo.getDeviceName();

                                if (deviceName == null || deviceName.isEmpty()) {
                                    continue;
                                }

                                int eventType = keyEventInfo.getEventType();
                                // Types other than 1 and 2 are logged as a cancel but are still
                                // dispatched when a device name is present.
                                String event = eventType == 1 ? "插入" : (eventType == 2 ? "拔出" : "取消");
                                log.info("{}, 检测到设备 -> {}",value, event);

                                if (1 == eventType) {
                                    // The device is opened only long enough to read its info and
                                    // is disconnected before the result is inspected; enrichment
                                    // happens only if getDevInfo returned data.
                                    skf.connectDev(deviceName);
                                    BaseResult<SKFDeviceInfo, IBaseStatus> devInfo = skf.getDevInfo();
                                    skf.disConnectDev();

                                    if (devInfo != null && devInfo.getData() != null) {
                                        SKFDeviceInfo structDevinfo = devInfo.getData();
                                        if (structDevinfo.SerialNumber != null) {
                                            // Serial bytes become a hex string; label bytes are
                                            // decoded with the platform default charset and
                                            // trimmed.
                                            String serialNumber = HexStringUtils.toHexString(structDevinfo.SerialNumber);
                                            keyEventInfo.setSerialNumber(serialNumber);
                                        }
                                        if (structDevinfo.Label != null) {
                                            String label = new String(structDevinfo.Label).trim();
                                            keyEventInfo.setDeviceLabel(label);
                                        }
                                    }
                                }

                                // 控制事件是否向业务层分发
                                if (UKeyConfig.getInstance().UKEY_MONITOR) {
                                    // Sorted JSON bytes are the payload subscribers decode, as the
                                    // toast listener does back into KeyEventInfo.
                                    byte[] jsonByteBySortFile = CusJsonUtil.toJSONByteBySortFile(keyEventInfo);
                                    notifyEvent(EventType.UKEY_STATE, jsonByteBySortFile);
                                } else {
                                    log.info("UKEY_MONITOR 为 false，拦截并跳过发送此事件。");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends this vendor's thread; it only comes back after
                        // stopEvent and then startEvent, since startEvent returns early while the
                        // flag is set.
                        log.error("{} 监听线程出现异常: " , Thread.currentThread().getName(), e);
                    } finally {
                        log.info("{} ukey-monitor thread stop." ,Thread.currentThread().getName());
                    }
                }
            }, "ukey-monitor-" + value);

            thread.start();
        }
    }

    /**
     * 停止监听
     */
    public synchronized void stopEvent() {
        if (!isRunning) {
            log.info("UKey监听线程本就未运行。");
            return;
        }

        log.info("正在停止 UKey 底层监听线程...");
        isRunning = false; // 停用状态位
        // Either change makes a thread returning from its wait break out instead of handling the
        // result.
        currentEpoch.incrementAndGet(); // 版本号+1，废弃所有现存可能重新苏醒回循环的线程

        // 遍历并取消所有正在阻塞的 waitForDevEvent 调用
        for (Map.Entry<UKeyManuEnum, SKFInterface> entry : skfMap.entrySet()) {
            SKFInterface skfInterface = entry.getValue();
            if (skfInterface != null) {
                try {
                    // Wakes a thread blocked in waitForDevEvent; a failure for one vendor is
                    // logged and the other vendors are still cancelled.
                    skfInterface.cancelWaitForDevEvent();
                } catch (Exception e) {
                    log.error("取消 {} waitForDevEvent 失败: ", entry.getKey(), e);
                }
            }
        }
    }

    public boolean isThreadRunning() {
        // Reports the requested state, not whether threads are alive: a thread ended by an
        // exception leaves this true.
        return isRunning;
    }
    public void subscribe(EventType eventType, CusEventListener listener) {
        eventManager.subscribe(eventType, listener);
    }
    public void notifyEvent(Enum<EventType> eventType, byte[] result){
        // 监控开关关闭时不分发事件
        if (!UKeyConfig.getInstance().UKEY_MONITOR) {
            return;
        }
        eventManager.notify(eventType, result);
    }
    public void unsubscribe(EventType eventType, CusEventListener listener) {
        eventManager.unsubscribe(eventType, listener);
    }
}
