/*
 * Holds the state kept for one connected USB key: its SKF binding, file-system manager, identity
 * and login details, owner info, and two crypto handle holders. It is a plain mutable bean filled
 * in through setters. UKeyWrap.addDevice stores these objects keyed by serial number, so
 * serialNumber must be set before an instance is added there.
 */
package org.welravio.bean;

import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.hafs.HAFileSystemManage;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.skf.SKFInterface;

/**
 * <p>
 *     usb key装饰类
 * </p>
 **/
public class DeviceWrap {

    /**
     * Device binding used for cryptographic calls; it stays null until setSkf is called.
     */
    private SKFInterface skf;
    // 文件系统交互
    private HAFileSystemManage haFileSystemManage;
    private int manufacturerId;  // 厂商ID
    private String manufacturer; // 设备厂商
    /**
     * UKeyWrap.addDevice files the device under this value, so two wraps with the same serial
     * number replace each other in its map.
     */
    private String serialNumber; //设备唯一标识
    private String label;
    private String defaultName;  // 默认使用用户名
    private int role; // 角色
    private String loginPwd; // 登陆密码
    private OwnerInfo ownerInfo;

    private String keyType; // 密钥类型
    private String keyMaker; // 证书提供商

    /**
     * This holder and the preview-decryption holder below are both created eagerly, so their
     * getters return a usable object before any setter runs. Because the fields are volatile, a
     * holder swapped in by one thread is visible to other threads.
     */
    private volatile CryptedHandleBean cryptedHandleBean = new CryptedHandleBean();

    // 解密预览
    private volatile CryptedHandleBean reviewcryptedHandleBean = new CryptedHandleBean();

    public SKFInterface getSkf() {
        return skf;
    }

    public void setSkf(SKFInterface skf) {
        this.skf = skf;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(int manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public HAFileSystemManage getHaFileSystemManage() {
        return haFileSystemManage;
    }

    public void setHaFileSystemManage(HAFileSystemManage haFileSystemManage) {
        this.haFileSystemManage = haFileSystemManage;
    }

    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    public void setOwnerInfo(OwnerInfo ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public CryptedHandleBean getCryptedHandleBean() {
        return cryptedHandleBean;
    }

    /**
     * Replaces the holder outright; passing null makes later getCryptedHandleBean calls return
     * null.
     */
    public void setCryptedHandleBean(CryptedHandleBean cryptedHandleBean) {
        this.cryptedHandleBean = cryptedHandleBean;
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

    public CryptedHandleBean getReviewcryptedHandleBean() {
        return reviewcryptedHandleBean;
    }

    /**
     * Replaces the preview-decryption holder; null behaves the same way as in
     * setCryptedHandleBean.
     */
    public void setReviewcryptedHandleBean(CryptedHandleBean reviewcryptedHandleBean) {
        this.reviewcryptedHandleBean = reviewcryptedHandleBean;
    }
}
