/*
 * Plain public-field holder with no logic. Each instance allocates its own fixed-length arrays, so
 * code filling them must copy at most 64, 64, 32 and 32 bytes respectively.
 */
package org.welravio.skf.bean;

/**
 * Backend-neutral device info; the arrays have the sizes of the native DEVINFO fields.
 */
public class SKFDeviceInfo {
    public byte[] Manufacturer = new byte[64];
    public byte[] Issuer = new byte[64];
    public byte[] Label = new byte[32];
    public byte[] SerialNumber = new byte[32];
    public int AlgSymCap;
    public int AlgAsymCap;
    public int AlgHashCap;
    public int DevAuthAlgId;
    public int TotalSpace;
    public int FreeSpace;
    public int MaxEccBufferSize;
    public int MaxBufferSize;
}
