/*
 * Holds who wrote an encrypted file and when, and round-trips through serialize and deserialize
 * via SerialUtils. Each field's TVLTag number identifies it in the stream, so renumbering a tag
 * would make data already written map onto other fields.
 */
package org.welravio.bean;

import org.welravio.common.util.serial.SerialUtils;
import org.welravio.common.util.serial.TVLTag;

/**
 * Writer metadata of an encrypted file, stored as SerialUtils TLV; no field is ever null.
 */
public class UKeyFileWriterInfoV3 {
    /*
     * SerialUtils writes only the tag of a null field and so corrupts the stream, and it accepts
     * only int, String and byte[]. Fields therefore start non-null and setters replace null with
     * "" or an empty array. A tag missing from the data leaves the default below.
     */
    @TVLTag(1)
    private int role;
    @TVLTag(2)
    private String userName = "";
    @TVLTag(3)
    private String userDepartment = "";
    @TVLTag(4)
    private String createTime = "";
    @TVLTag(5)
    private String updateTime = "";
    // 对明文数据的SM2签名
    @TVLTag(6)
    private byte[] sign = new byte[0];

    public UKeyFileWriterInfoV3() {
    }

    /**
     * The output is what deserialize reads back; the non-null defaults and setters are what keep
     * every field present in it.
     */
    public byte[] serialize() {
        return SerialUtils.serial(this).getData();
    }

    /**
     * Unknown tags are skipped. A malformed length throws RuntimeException wrapping the cause.
     */
    public static UKeyFileWriterInfoV3 deserialize(byte[] data) {
        // Checked exceptions from SerialUtils are wrapped and RuntimeExceptions pass through, so
        // callers only ever see unchecked exceptions.
        try {
            return SerialUtils.deserialize(data, UKeyFileWriterInfoV3.class);
        } catch (RuntimeException e) {
            // Rethrown untouched, so that a RuntimeException is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        // A null becomes an empty string, so a null passed here never reaches serialize; the other
        // String setters follow the same rule.
        this.userName = userName == null ? "" : userName;
    }

    public String getUserDepartment() {
        return userDepartment;
    }

    public void setUserDepartment(String userDepartment) {
        this.userDepartment = userDepartment == null ? "" : userDepartment;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime == null ? "" : createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime == null ? "" : updateTime;
    }

    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        // A null becomes an empty array; a non-null array is kept by reference, not copied, so
        // later changes by the caller show through getSign.
        this.sign = sign == null ? new byte[0] : sign;
    }
}
