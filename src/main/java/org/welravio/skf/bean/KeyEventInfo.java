/*
 * Mutable holder for one device event, filled through setters. Nothing is validated: eventType may
 * hold any int and defaults to 0, which is neither the plug nor the unplug value. The strings stay
 * null until set.
 */
package org.welravio.skf.bean;

/**
 * A key plugged (eventType 1) or unplugged (2), as waitForDevEvent reports it.
 */
public class KeyEventInfo {
    private String deviceName;
    private int eventType;
    private String serialNumber;
    private String deviceLabel;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public void setDeviceLabel(String deviceLabel) {
        this.deviceLabel = deviceLabel;
    }
}
