/*
 * Mutable bean for the key owner's identity, the key serial number, a numeric role and free
 * extension text. Because it is the on-key JSON format, renaming a field or an accessor changes
 * the stored format, and owner files already written would no longer fill that property.
 */
package org.welravio.init.bean;

/**
 * Owner file stored on the key as JSON; the field names are the on-key format.
 */
public class OwnerInfo {
    private String userName;
    private String userDepartment;
    private String userIdentityNumber;
    // 设备序列号
    private String keySerialNumber;
    // UKeyStatEnum 的 type
    private int role;
    /**
     * Free text carried through unchanged; nothing here interprets or checks it.
     */
    private String extendInfo;

    /**
     * Public no-argument constructor, so JSON parsing can create the object and then fill it
     * through the setters.
     */
    public OwnerInfo() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDepartment() {
        return userDepartment;
    }

    public void setUserDepartment(String userDepartment) {
        this.userDepartment = userDepartment;
    }

    public String getUserIdentityNumber() {
        return userIdentityNumber;
    }

    public void setUserIdentityNumber(String userIdentityNumber) {
        this.userIdentityNumber = userIdentityNumber;
    }

    public String getKeySerialNumber() {
        return keySerialNumber;
    }

    public void setKeySerialNumber(String keySerialNumber) {
        this.keySerialNumber = keySerialNumber;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(String extendInfo) {
        this.extendInfo = extendInfo;
    }
}
