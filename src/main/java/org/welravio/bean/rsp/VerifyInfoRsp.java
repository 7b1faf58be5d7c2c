/*
 * Reports one signature check. verify says whether it passed; the other fields give the writer's
 * role, the creation and update times as strings, and the writer's name and department. Nothing
 * here enforces the rule that writer fields stay empty on failure; it holds only if the producer
 * leaves them unset.
 */
package org.welravio.bean.rsp;

/**
 * Result of verifying a file's P7 signature; writer info is filled only when verify is true.
 */
public class VerifyInfoRsp {
    /**
     * A primitive, so an unset result reads false, the failing case.
     */
    private boolean verify;
    private int role;
    private String createTime;
    private String updateTime;
    private String userName;
    private String userDepartment;

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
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
}
