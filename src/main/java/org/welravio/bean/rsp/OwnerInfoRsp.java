/*
 * Carries a key's owner data back to SDK callers as a plain bean: who holds the key (name,
 * department, identity number), which key it is (serial number), an integer role and free-form
 * extra text. All fields start null, and role starts at 0. The setters store values as given, with
 * no checks.
 */
package org.welravio.bean.rsp;

/**
 * Owner info of a key as returned to SDK callers; a copy of OwnerInfo.
 */
public class OwnerInfoRsp {
    private String userName;
    private String userDepartment;
    private String userIdentityNumber;
    private String keySerialNumber;
    /**
     * Stored as a plain int with no range enforced here, so an unset role reads 0.
     */
    private int role;
    private String extendInfo;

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
