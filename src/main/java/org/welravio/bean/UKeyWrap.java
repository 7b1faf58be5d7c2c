/*
 * Registry of known USB key devices. deviceMap holds each DeviceWrap keyed by serial number,
 * showMap is a second map of the same shape, and activeDevice names the device in use.
 */
package org.welravio.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UKeyWrap {

    // 当前使用设备
    private transient String activeDevice;

    // 以设备序列号为键
    volatile Map<String, DeviceWrap> deviceMap = new ConcurrentHashMap<>();

    // 最外层数据
    volatile Map<String, DeviceWrap> showMap = new ConcurrentHashMap<>();

    public String getActiveDevice() {
        return activeDevice;
    }

    public Map<String, DeviceWrap> getDeviceMap() {
        return deviceMap;
    }

    public void setActiveDevice(String activeDevice) {
        this.activeDevice = activeDevice;
    }

    public void setDeviceMap(Map<String, DeviceWrap> deviceMap) {
        this.deviceMap = deviceMap;
    }


    public void addDevice(DeviceWrap deviceWrap){
        // An entry with the same serial number is replaced. A null serial number makes
        // ConcurrentHashMap throw NullPointerException.
        deviceMap.put(deviceWrap.getSerialNumber(), deviceWrap);
    }

    public Map<String, DeviceWrap> getShowMap() {
        return showMap;
    }

    public void setShowMap(Map<String, DeviceWrap> showMap) {
        this.showMap = showMap;
    }

    public synchronized void cleanUKeyWrap(){
        // The existing maps are cleared in place rather than replaced, so map references obtained
        // earlier through the getters see them empty.
        this.activeDevice = null;
        deviceMap.clear();
        showMap.clear();
    }
}
