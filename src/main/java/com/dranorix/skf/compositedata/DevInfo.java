/*
 * Immutable snapshot of device information: text fields, three two-part versions, and integer
 * capability, space and buffer-size values, all set once in the constructor and only read
 * afterwards. The constructor takes each version as a separate major and minor byte and wraps each
 * pair in a Version, so callers read versions as objects and format them through
 * Version.getVersion. No value is checked or interpreted here; strings may be null and the
 * integers are stored as given, including negatives.
 */
package com.dranorix.skf.compositedata;

public class DevInfo {
    private final Version Version;
    private final String Manufacturer;
    private final String Issuer;
    private final String Label;
    private final String SerialNumber;
    private final Version HWVersion;
    private final Version FirmwareVersion;
    /**
     * The three capability values and DevAuthAlgId are plain ints; this class gives their bits no
     * meaning.
     */
    private final int AlgSymCap;
    private final int AlgAsymCap;
    private final int AlgHashCap;
    private final int DevAuthAlgId;
    /**
     * TotalSpace and FreeSpace are stored independently; nothing here keeps FreeSpace at or below
     * TotalSpace.
     */
    private final int TotalSpace;
    private final int FreeSpace;
    private final int MaxECCBufferSize;
    private final int MaxBufferSize;

    public DevInfo(byte VersionMajor, byte VersionMinor, String Manufacturer, String Issuer, String Label,
            String SerialNumber, byte HWVersionMajor, byte HWVersionMinor, byte FirmwareVersionMajor,
            byte FirmwareVersionMinor, int AlgSymCap, int AlgAsymCap, int AlgHashCap, int DevAuthAlgId, int TotalSpace,
            int FreeSpace, int MaxECCBufferSize, int MaxBufferSize) {
        // Each byte pair becomes its own Version object, so getVersion, getHWVersion and
        // getFirmwareVersion never return null.
        this.Version = new Version(VersionMajor, VersionMinor);
        this.Manufacturer = Manufacturer;
        this.Issuer = Issuer;
        this.Label = Label;
        this.SerialNumber = SerialNumber;
        this.HWVersion = new Version(HWVersionMajor, HWVersionMinor);
        this.FirmwareVersion = new Version(FirmwareVersionMajor, FirmwareVersionMinor);
        this.AlgSymCap = AlgSymCap;
        this.AlgAsymCap = AlgAsymCap;
        this.AlgHashCap = AlgHashCap;
        this.DevAuthAlgId = DevAuthAlgId;
        this.TotalSpace = TotalSpace;
        this.FreeSpace = FreeSpace;
        this.MaxECCBufferSize = MaxECCBufferSize;
        this.MaxBufferSize = MaxBufferSize;
    }

    public Version getVersion() {
        return this.Version;
    }

    public String getManufacturer() {
        return this.Manufacturer;
    }

    public String getIssuer() {
        return this.Issuer;
    }

    public String getLabel() {
        return this.Label;
    }

    public String getSerialNumber() {
        return this.SerialNumber;
    }

    public Version getHWVersion() {
        return this.HWVersion;
    }

    public Version getFirmwareVersion() {
        return this.FirmwareVersion;
    }

    public int getAlgSymCap() {
        return this.AlgSymCap;
    }

    public int getAlgAsymCap() {
        return this.AlgAsymCap;
    }

    public int getAlgHashCap() {
        return this.AlgHashCap;
    }

    public int getDevAuthAlgId() {
        return this.DevAuthAlgId;
    }

    public int getTotalSpace() {
        return this.TotalSpace;
    }

    public int getFreeSpace() {
        return this.FreeSpace;
    }

    public int getMaxECCBufferSize() {
        return this.MaxECCBufferSize;
    }

    public int getMaxBufferSize() {
        return this.MaxBufferSize;
    }
}
