package com.dranorix.skf;

/**
 * 设备插拔事件监听接口
 */
public interface DeviceEventListener {

    /**
     * 设备插拔事件处理
     *
     * @param deviceName 设备名
     * @param event      设备事件
     */
    void onDeviceEvent(String deviceName, int event);
}
