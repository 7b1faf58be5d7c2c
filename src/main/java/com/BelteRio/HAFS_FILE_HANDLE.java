/*
 * Carries the native handle of one open HAFS file as a public long.
 */
package com.BelteRio;

/**
 * An open HAFS file; the native library creates and fills it (HAFS_OpenFile).
 */
public class HAFS_FILE_HANDLE {
	/** Native file handle. */
	public long handle;

	public HAFS_FILE_HANDLE() {
	}
}
