/*
 * Defines integer error codes, each a fixed offset from one base, for comparing with the errno
 * value that HAFsException.getReason returns. HAFsApi implements this interface, so it can use the
 * names unqualified. The codes form a low group, a separate communication base, and a contiguous
 * group starting at +0x100.
 */
package com.BelteRio;

public interface HAFsErr {
	/**
	 * Every code below is added to this base. For example, HAFS_PARAM_ERROR is 0x0f000000 + 0x01 =
	 * 0x0f000001, which HAFsException prints as 0xf000001.
	 */
	public static final int HAFS_ERROR_BASE                  	     = 0x0f000000;
	public static final int HAFS_PARAM_ERROR		                 = HAFS_ERROR_BASE + 0x01;
	public static final int HAFS_UNKNOWN_ERROR		                 = HAFS_ERROR_BASE + 0x02;
	public static final int HAFS_NO_MEMORY_ERROR	                 = HAFS_ERROR_BASE + 0x03;
	public static final int HAFS_BUFFER_SMALL_ERROR                  = HAFS_ERROR_BASE + 0x04;
	public static final int HAFS_DEV_OP_ERROR		                 = HAFS_ERROR_BASE + 0x05;
	public static final int HAFS_DEV_NOT_READY_ERROR	             = HAFS_ERROR_BASE + 0x06;
	public static final int HAFS_DEV_HEADER_ERROR	                 = HAFS_ERROR_BASE + 0x07;
	public static final int HAFS_DEV_RUN_TIME_ERROR	                 = HAFS_ERROR_BASE + 0x08;
	public static final int HAFS_DATA_ERROR			                 = HAFS_ERROR_BASE + 0x09;
	public static final int HAFS_DATA_LEN_ERROR		                 = HAFS_ERROR_BASE + 0x0a;
	public static final int HAFS_NOT_SUPPORT_FUN_ERROR	             = HAFS_ERROR_BASE + 0x0b;
	public static final int HAFS_DEV_STATE_ERROR	                 = HAFS_ERROR_BASE + 0x0c;
	public static final int HAFS_DEV_WRITE_PROTECT_ERROR	         = HAFS_ERROR_BASE + 0x0d;
	
	/**
	 * 0x0f000000 + 0xf00000 gives 0x0ff00000, far above every other offset in this interface.
	 */
	public static final int HAFS_DEV_COMMUNICATION_BASE_ERROR        = HAFS_ERROR_BASE + 0xf00000;
	
	/**
	 * A second group starts at +0x100 and runs without gaps to +0x114.
	 */
	public static final int HAFS_ADDRR_NOT_ENOUGH_ERROR		         = HAFS_ERROR_BASE + 0x100;
	public static final int HAFS_NOT_VERIFY_PIN_ERROR		         = HAFS_ERROR_BASE + 0x101;
	public static final int HAFS_INCORRECT_PIN_ERROR		         = HAFS_ERROR_BASE + 0x102;
	public static final int HAFS_FILE_NOT_FOUND_ERROR		         = HAFS_ERROR_BASE + 0x103;
	public static final int HAFS_FILE_EXISTED_ERROR		             = HAFS_ERROR_BASE + 0x104;
	public static final int HAFS_FILE_READ_ONLY_ERROR		         = HAFS_ERROR_BASE + 0x105;
	public static final int HAFS_READ_FILE_ERROR			         = HAFS_ERROR_BASE + 0x106;
	public static final int HAFS_WRITE_FILE_ERROR					 = HAFS_ERROR_BASE + 0x107;
	public static final int HAFS_NO_FREE_SPACE_ERROR		         = HAFS_ERROR_BASE + 0x108;
	public static final int HAFS_CANT_DELETE_ROOT_ERROR		         = HAFS_ERROR_BASE + 0x109;
	public static final int HAFS_DIR_NOT_EMPTY_ERROR				 = HAFS_ERROR_BASE + 0x10a;
	public static final int HAFS_NO_MORE_ITEM						 = HAFS_ERROR_BASE + 0x10b;
	public static final int HAFS_FIND_HOST_FILE_ERROR		         = HAFS_ERROR_BASE + 0x10c;
	public static final int HAFS_HOST_FILE_TOO_LONG_ERROR			 = HAFS_ERROR_BASE + 0x10d;
	public static final int HAFS_CREATE_HOST_FILE_ERROR 		     = HAFS_ERROR_BASE + 0x10e;
	public static final int HAFS_CREATE_HOST_DIR_ERROR  		     = HAFS_ERROR_BASE + 0x10f;
	public static final int HAFS_READ_HOST_FILE_ERROR  				 = HAFS_ERROR_BASE + 0x110;
	public static final int HAFS_WRITE_HOST_FILE_ERROR 			     = HAFS_ERROR_BASE + 0x111;
	public static final int HAFS_FILE_NAME_TOO_LONG_ERROR 			 = HAFS_ERROR_BASE + 0x112;
	public static final int HAFS_FILE_END_ERROR						 = HAFS_ERROR_BASE + 0x113;
	public static final int HAFS_HOST_FILE_EXISTED_ERROR 		     = HAFS_ERROR_BASE + 0x114;
	
	/**
	 * Continues the +0x100 sequence from +0x115. The highest offset in use is 0x119, giving
	 * 0x0f000119.
	 */
	public static final int HAFS_PIN_LEN_ERROR  					 = HAFS_ERROR_BASE + 0x115;
	public static final int HAFS_PIN_UNLOCKED_ERROR					 = HAFS_ERROR_BASE + 0x116;
	public static final int HAFS_ZMP_NOT_EXIST_ERROR 			     = HAFS_ERROR_BASE + 0x117;
	public static final int HAFS_INVALID_NAME_ERROR					 = HAFS_ERROR_BASE + 0x118;
	public static final int HAFS_NOT_INIT_ERROR						 = HAFS_ERROR_BASE + 0x119;
}
