/*
 * Groups int constants by the HAFsApi call that takes them, and holds the directory bit that
 * HAFS_FIND_DATA.isDirectory masks.
 */
package com.BelteRio;

/**
 * Flag values for the HAFsApi calls, the counterpart of HAFsErr. HAFsApi implements both
 * interfaces, so no name here may repeat one of HAFsErr's.
 */
public interface HAFsDef {
	// HAFS_OpenFile flags.
	public static final int HAFS_FILE_CREATE_NEW   = 0x00800000;
	/**
	 * READ_WRITE is zero, so it adds no bit to a flag value.
	 */
	public static final int HAFS_FILE_READ_WRITE   = 0;
	/**
	 * READ_ONLY uses bit 0, far below the bit of CREATE_NEW, so the two never overlap.
	 */
	public static final int HAFS_FILE_READ_ONLY    = 1;

	// HAFS_SetFilePos origins; they start at 1, not at 0.
	public static final int HAFS_FILE_BEGIN        = 1;
	public static final int HAFS_FILE_END          = 3;

	// HAFS_Format flag.
	public static final int HAFS_FORMAT_FAST       = 1;

	// HAFS_DeleteDir flags.
	public static final int HAFS_DELETE_DIR_ONLY   = 1;
	public static final int HAFS_DELETE_ALL_FILES  = 2;

	// Attribute bit of a directory in a find result.
	public static final int HAFS_FILE_TYPE_DIR     = 0x40000;

}
