/*
 * A read-only result built entirely by its six-argument constructor, with getters and no setters;
 * role and manufacturerId are raw ints, and label is held separately from userName.
 */
package org.welravio.bean.rsp;

/**
 * One connected key as listed to SDK callers; the owner fields are null when the key has no owner info.
 */
public class DeviceInfoRsp {
    private int role;
    private int manufacturerId;
    /**
     * This is the value that APIService methods take as deviceName.
     */
    private String serialNumber;
    private String label;
    private String userIdentityNumber;
    private String userName;

    /**
     * Argument order matters: serialNumber, label, userIdentityNumber and userName are all
     * Strings, so a swapped pair compiles and quietly fills the wrong fields.
     */
    public DeviceInfoRsp(int role, int manufacturerId, String serialNumber, String label,
                         String userIdentityNumber, String userName) {
        this.role = role;
        this.manufacturerId = manufacturerId;
        this.serialNumber = serialNumber;
        this.label = label;
        this.userIdentityNumber = userIdentityNumber;
        this.userName = userName;
    }

    public int getRole() {
        return role;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLabel() {
        return label;
    }

    public String getUserIdentityNumber() {
        return userIdentityNumber;
    }

    public String getUserName() {
        return userName;
    }
}
