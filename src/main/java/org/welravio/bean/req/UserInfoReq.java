/*
 * Carries four owner strings into key initialization; only userName is required by annotation, and
 * the other three may stay null. Fields are set through the four-argument constructor or the
 * setters, and the no-argument constructor leaves all four null.
 */
package org.welravio.bean.req;

import org.welravio.common.validate.annotation.ParamNotNull;

/**
 * Owner data for key initialization; only String fields, as CustomBeanPattern casts each field to String.
 */
public class UserInfoReq {
    /**
     * Becomes the key's SKF label.
     */
    @ParamNotNull(message = "用户名不能为空")
    private String userName;
    /**
     * Optional and unannotated, so a null value passes validation.
     */
    private String userDepartment;
    private String userIdentityNumber;
    private String extendInfo;

    public UserInfoReq() {
    }

    /**
     * Stores each argument as given; a null userName is caught only later, when validation checks
     * the ParamNotNull field.
     */
    public UserInfoReq(String userName, String userDepartment, String userIdentityNumber, String extendInfo) {
        this.userName = userName;
        this.userDepartment = userDepartment;
        this.userIdentityNumber = userIdentityNumber;
        this.extendInfo = extendInfo;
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

    public String getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(String extendInfo) {
        this.extendInfo = extendInfo;
    }
}
