/*
 * Mutable request state handed to every handler of a pipeline, which share nothing else. Earlier
 * steps fill fields that later ones read: the prepare step supplies the devices and keys, the path
 * steps fill the node's derived names, and the action steps use the file device's file map and
 * caches.
 */
package org.welravio.pipe;

import org.welravio.bean.DeviceWrap;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.constant.UKeyPermission;

/**
 * One request through a pipeline: the device holding the files (fileDevice), the logged-in one
 * (activeDevice), the keys of fileDevice's store (activeCryptedBean), and the node worked on.
 */
public class PipeData {
    /**
     * The single node being worked on; handlers write derived paths, names and data back into it.
     */
    private FileNodeV2 node;
    private String deviceName;
    private String fileType;
    private UKeyPermission permission;
    /**
     * Its HaFileSystemManage gives the file map, the per-root caches and the MacCache that the
     * handlers look up and change.
     */
    private DeviceWrap fileDevice;
    /**
     * Kept apart from fileDevice, so the two may be different keys.
     */
    private DeviceWrap activeDevice;
    /**
     * Passed to every crypto call made by the handlers here: decrypting name segments, building
     * signature paths and deleting plain copies.
     */
    private CryptedHandleBean activeCryptedBean;

    public FileNodeV2 getNode() {
        return node;
    }

    public void setNode(FileNodeV2 node) {
        this.node = node;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public UKeyPermission getPermission() {
        return permission;
    }

    public void setPermission(UKeyPermission permission) {
        this.permission = permission;
    }

    public DeviceWrap getFileDevice() {
        return fileDevice;
    }

    public void setFileDevice(DeviceWrap fileDevice) {
        this.fileDevice = fileDevice;
    }

    public DeviceWrap getActiveDevice() {
        return activeDevice;
    }

    public void setActiveDevice(DeviceWrap activeDevice) {
        this.activeDevice = activeDevice;
    }

    public CryptedHandleBean getActiveCryptedBean() {
        return activeCryptedBean;
    }

    public void setActiveCryptedBean(CryptedHandleBean activeCryptedBean) {
        this.activeCryptedBean = activeCryptedBean;
    }
}
