/*
 * Forms a tree of nodes, but the class never checks which fields suit the directory flag, so any
 * node may hold data, children or both. name, directory and data come from the constructor;
 * everything else starts null or 0 and is filled through setters. The writer fields match those of
 * UKeyFileWriterInfoV3 except its sign, with role kept as an int there too.
 */
package org.welravio.bean.rsp;

import java.util.List;

/**
 * A decrypted file or directory returned to SDK callers; directories carry children, files carry data and writer info.
 */
public class FileNodeRsp {
    private String name;
    private boolean directory;
    private byte[] data;
    // P7 签名文件数据
    private byte[] dataSign;
    /**
     * Stays null until setChildren is called, so a directory whose children were never set reads
     * as null rather than an empty list.
     */
    private List<FileNodeRsp> children;

    // 写入者信息
    private int role;
    private String createTime;
    private String updateTime;
    private String userName;
    private String userDepartment;

    /**
     * The constructor stores data without copying or checking it, so null is accepted.
     */
    public FileNodeRsp(String name, boolean directory, byte[] data) {
        this.name = name;
        this.directory = directory;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getDataSign() {
        return dataSign;
    }

    public void setDataSign(byte[] dataSign) {
        this.dataSign = dataSign;
    }

    public List<FileNodeRsp> getChildren() {
        return children;
    }

    public void setChildren(List<FileNodeRsp> children) {
        this.children = children;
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
