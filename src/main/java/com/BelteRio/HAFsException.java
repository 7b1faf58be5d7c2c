/*
 * Unchecked exception carrying the status code in reason and, for the PIN wrappers, an extra int
 * in iTrials. Both default to 0 when not given.
 */
package com.BelteRio;

public class HAFsException extends RuntimeException{

	private static final long 	serialVersionUID = -8940196742313994740L;
	private int reason;
	private int iTrials;
	
	public HAFsException(){
		super();
	}

	public HAFsException(String msg){
		super(msg);
	}
	
	public HAFsException(String msg, int reason){
		super(msg);
		this.reason = reason;
	}

	public HAFsException(String msg, int reason, int iTrials){
		super(msg);
		this.reason = reason;
		this.iTrials = iTrials;
	}
	   
	public final int getTrials(){
		return iTrials;
	}
	
	public final int getReason(){		
		return this.reason;
	}
	
	@Override
	public final String getMessage() {
		String s = super.getMessage();
		// Appends the code in unpadded hex only when reason is non-zero: "HAFS_OpenFile error"
		// with reason 0x0f000103 becomes "HAFS_OpenFile error: 0xf000103" plus a newline.
		return (this.reason == 0) ? s :  s + ": 0x" + Integer.toHexString(this.reason) + "\n";
		
	}
	
	public final String toString() {
		String s = super.getMessage();
		return (this.reason == 0) ? s :  s + ": 0x" + Integer.toHexString(this.reason) + "\n";
	}
}
