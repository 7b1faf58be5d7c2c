/*
 * JNA mapping of a native device-information record, filled in by SKF_GetDevInfo through the
 * library interface. The field list returned by getFieldOrder fixes the native order of the
 * fields.
 */
package org.welravio.skf.cli.struct;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class Struct_DEVINFO extends Structure {
    public Struct_DEVINFO() {
        // ALIGN_NONE packs fields back to back, so each offset follows directly from the declared
        // sizes with no padding inserted.
        super(ALIGN_NONE);
    }

    public Struct_Version Version;
    public byte[] Manufacturer = new byte[64];
    public byte[] Issuer = new byte[64];
    public byte[] Label = new byte[32];
    public byte[] SerialNumber = new byte[32];
    public Struct_Version HWVersion;
    public Struct_Version FirmwareVersion;
    public int AlgSymCap;
    public int AlgAsymCap;
    public int AlgHashCap;
    public int DevAuthAlgId;
    public int TotalSpace;
    public int FreeSpace;
    public int MaxEccBufferSize;
    public int MaxBufferSize;
    public byte[] Reserved = new byte[64];


    @Override
    protected List<String> getFieldOrder() {
        // Names must match the public fields exactly and in native order; JNA rejects the
        // structure if a name is missing or misspelled.
        return Arrays.asList("Version",
                "Manufacturer", "Issuer", "Label",
                "SerialNumber", "HWVersion", "FirmwareVersion",
                "AlgSymCap", "AlgAsymCap", "AlgHashCap",
                "DevAuthAlgId", "TotalSpace", "FreeSpace",
                "MaxEccBufferSize", "MaxBufferSize", "Reserved");
    }
}
