/*
 * A plain holder with public fields; both stay null until the native side assigns them.
 */
package com.BelteRio;

/**
 * Result of HAFS_FindFirstFile (search handle plus first entry); the native library creates and fills it.
 */
public class HAFS_FIND_CLASS {
	public HAFS_FIND_HANDLE haFindHandle;
	public HAFS_FIND_DATA haFindData;

	public HAFS_FIND_CLASS() {
	}
}
