/*
 * A public long holder that stays zero until the native side writes it.
 */
package com.BelteRio;

/**
 * An open HAFS search; the native library creates and fills it (HAFS_FindFirstFile).
 */
public class HAFS_FIND_HANDLE {
	/** Native search handle. */
	public long handle;

	public HAFS_FIND_HANDLE() {
	}
}
