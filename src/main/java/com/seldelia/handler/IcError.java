/*
 * Holds one integer result code for an IC card operation next to the named codes it can take; a
 * new holder starts at SWIFM_CMD_SUCCESS (0), and setIcError overwrites it with any int, unchecked
 * against the listed values.
 */
package com.seldelia.handler;

public class IcError {
	
	public static final int SWIFM_CMD_SUCCESS = 0;
	public static final int SWIFM_CMD_FAILED = 1;
	public static final int SWIFM_NO_ICC_PRESENT = 2;
	public static final int SWIFM_NO_AID = 4;
	public static final int SWIFM_APPL_NOT_SUPPORT = 5;
	public static final int SWIFM_APPL_NOT_ACCEPTED = 6;
	public static final int SWIFM_NOT_SUPPORTED = 246;  
	public static final int SWIFM_BAD_ATR_TCK = 247;   
	public static final int SWIFM_BAD_ATR_TS = 248;    
	public static final int SWIFM_HW_ERROR = 251;       
	public static final int SWIFM_XFR_PARITY_ERROR = 253; 
	public static final int SWIFM_ICC_MUTE = 254;       
	public static final int SWIFM_CMD_ABORTED = 255;
	public static final int SWIFM_BYTE_CONFLICT = 244;
	
	private int errorCode;
	
	/**
	 * Package-private, so only classes in this package can create one.
	 */
	IcError()
	{
		this.errorCode = SWIFM_CMD_SUCCESS;
	}
	
	public int getIcError()
	{
		return this.errorCode;
	}
	
	public void setIcError(int error)
	{
		this.errorCode = error;
	}
}
