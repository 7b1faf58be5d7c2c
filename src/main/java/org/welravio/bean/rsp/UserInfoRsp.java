/*
 * Response holder for a user's encrypt and sign certificate strings, role, file-right flag and
 * owner details; setOwnerInfo converts an init-side OwnerInfo into a separate OwnerInfoRsp, so
 * getOwnerInfo returns a different type than the setter takes.
 */
package org.welravio.bean.rsp;

import org.welravio.init.bean.OwnerInfo;

public class UserInfoRsp {
    private String encryptCert;
    private String signCert;

    private OwnerInfoRsp ownerInfo;

    private int role;
    // 文件权限有效
    private boolean fileRight;

    public String getEncryptCert() {
        return encryptCert;
    }

    public void setEncryptCert(String encryptCert) {
        this.encryptCert = encryptCert;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public OwnerInfoRsp getOwnerInfo() {
        return ownerInfo;
    }

    public boolean isFileRight() {
        return fileRight;
    }

    public void setFileRight(boolean fileRight) {
        this.fileRight = fileRight;
    }

    /**
     * Six fields are copied one by one into a new OwnerInfoRsp, replacing any earlier one; a null
     * argument throws NullPointerException at the first getter call, before the field is touched.
     */
    public void setOwnerInfo(OwnerInfo ownerInfo) {
        OwnerInfoRsp ownerInfoRsp = new OwnerInfoRsp();
        ownerInfoRsp.setUserName(ownerInfo.getUserName());
        ownerInfoRsp.setUserDepartment(ownerInfo.getUserDepartment());
        ownerInfoRsp.setUserIdentityNumber(ownerInfo.getUserIdentityNumber());
        ownerInfoRsp.setKeySerialNumber(ownerInfo.getKeySerialNumber());
        ownerInfoRsp.setRole(ownerInfo.getRole());
        ownerInfoRsp.setExtendInfo(ownerInfo.getExtendInfo());
        this.ownerInfo = ownerInfoRsp;
    }
}
