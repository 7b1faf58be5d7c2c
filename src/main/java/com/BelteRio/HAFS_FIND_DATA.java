/*
 * A plain record with public fields; isDirectory is its only logic, and it reads ulFileAttributes.
 */
package com.BelteRio;

/**
 * One entry of a HAFS search; the native library creates and fills it (mirrors the C record).
 */
public class HAFS_FIND_DATA {
	public int ulFileAttributes;
	public String szFileName;
	public long ulFileSize;

	public HAFS_FIND_DATA() {
	}

	/**
	 * Only the 0x40000 bit counts here; any other attribute bits are ignored.
	 */
	public boolean isDirectory() {
		return (ulFileAttributes & HAFsDef.HAFS_FILE_TYPE_DIR) != 0;
	}
}
