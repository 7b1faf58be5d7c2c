/*
 * Mutable bean describing one connected key by its serial number, label, device name, key type and
 * maker. It has no constructor logic and no validation: every field is read and written only
 * through its getter and setter.
 */
package org.welravio.init.bean;

/**
 * Internal listing of a connected key; deviceName is the SKF device name, not the serial number.
 */
public class DeviceInfo {
    private String serialNumber;
    private String label;
    /**
     * Independent of serialNumber, and nothing here keeps the two consistent, so a lookup must use
     * whichever one it actually means.
     */
    private String deviceName;
    private String keyType;
    private String keyMaker;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyMaker() {
        return keyMaker;
    }

    public void setKeyMaker(String keyMaker) {
        this.keyMaker = keyMaker;
    }
}
