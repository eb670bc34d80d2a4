/*
 * Gathers byte command codes, 16-bit debug mask flags, 64-bit log category flags and power mode
 * values, and holds one current command as an int. Mask and log constants are single-bit flags
 * meant to be ORed together, with ALL and CLEAR as the every-bit and no-bit values; a new instance
 * starts at SCMD_NONE.
 */
package com.seldelia.handler;

public class SwipeCmd {
	/**
	 * Codes 0x00 to 0x0C run without gaps here and SCMD_REVERSAL adds 0x0D; other commands sit at
	 * 0x10, 0x11 and 0x20 to 0x30, all below 0x80 except SCMD_ACK.
	 */
	public static final byte SCMD_NONE = (byte) 0x00;
	public static final byte SCMD_READ = (byte) 0x01;
	public static final byte SCMD_AMOUNT = (byte) 0x02;
	public static final byte SCMD_PIN = (byte) 0x03;
	/**
	 * 0xA5 exceeds 127, so the cast makes it the byte -91; widened to int, as through setChipCmd,
	 * it stays -91 unless masked with 0xFF to give 165.
	 */
	public static final byte SCMD_ACK = (byte) 0xA5;
	public static final byte SCMD_CMD = (byte) 0x04;
	public static final byte SCMD_APPROVE = (byte) 0x05;
	public static final byte SCMD_DECLINE = (byte) 0x06;
	public static final byte SCMD_POWEROFF = (byte) 0x07;
	public static final byte SCMD_ADPU = (byte) 0x08;
	public static final byte SCMD_SALE = (byte) 0x09;
	public static final byte SCMD_CANCEL = (byte) 0x0A;
	public static final byte SCMD_AID_SEL = (byte) 0x0B;
	public static final byte SCMD_EXIT = (byte) 0x0C;
	
	
	public static final byte SCMD_POWERMODE = (byte) 0x22;
	public static final byte SCMD_LOGMASK = (byte) 0x21;
	public static final byte SCMD_DETECT = (byte) 0x20;
	
	public static final byte SCMD_ISO8583 = (byte) 0x23;
	public static final byte SCMD_CONFIGURE = (byte) 0x24;
	public static final byte SCMD_CONNECT = (byte) 0x25;
	public static final byte SCMD_REFERRAL = (byte) 0x29;
	public static final byte SCMD_ICCDATA = (byte) 0x26;
	public static final byte SCMD_FALLBACK = (byte) 0x27;
	public static final byte SCMD_FKEY = (byte) 0x28;
	
	public static final byte SCMD_SERIALNO = (byte) 0x30;
	public static final byte SCMD_REVERSAL = (byte) 0x0D;
	public static final byte SCMD_STATUS = (byte) 0x11;	
	
	public static final byte SCMD_BYPASS = (byte) 0x10;
	/**
	 * Casting 0xFFFF to short gives -1, so all 16 bits are set; single-bit masks combine by OR,
	 * e.g. DMASK_READ | DMASK_EVENT is 0x0011.
	 */
	public static final short DMASK_ALL = (short) 0xFFFF;	
	public static final short DMASK_READ = (short) 0x0010;  
	public static final short DMASK_DATA = (short) 0x0020;   
	public static final short DMASK_MSRDATA = (short) 0x0040;   
	public static final short DMASK_CARRIER = (short) 0x0080;  
	public static final short DMASK_RXDUMP = (short) 0x0100; 
	public static final short DMASK_AES = (short) 0x1000; 	
	public static final short DMASK_INFO = (short) 0x0008;   
	public static final short DMASK_DECODE = (short) 0x0004;   
	public static final short DMASK_DURATION = (short) 0x0002;   
	public static final short DMASK_EVENT = (short) 0x0001;   
	public static final short DMASK_CLEAR = (short) 0x0000;  

	/**
	 * -1L has all 64 bits set, so it covers every flag below and any unassigned bit.
	 */
	public static final long LOG_ALL = -1L;  
	public static final long LOG_DUMP_IFM = (long) 0x00000001;  
	public static final long LOG_DUMP_HOST = (long) 0x00000002;  
	public static final long LOG_DUMP_EAR = (long) 0x00000004;  
	public static final long LOG_DUMP_MSR = (long) 0x00000008;  
	public static final long LOG_DUMP_MIC = (long) 0x00000010; 
	public static final long LOG_DUMP_EMV_AUTH = (long) 0x00000020; 
	public static final long LOG_DUMP_EMV_REC = (long) 0x00000040; 
	public static final long LOG_DUMP_EMV_TAG = (long) 0x00000080;  
	public static final long LOG_DUMP_ERROR = (long) 0x00000100;   
	public static final long LOG_IFM_PACKET = (long) 0x00000800;
	public static final long LOG_LCD_MSG = (long) 0x00001000;// LCD MESSAGE
	public static final long LOG_EMV_ERROR = (long) 0x00002000;
	public static final long LOG_EMV_LCD = (long) 0x00004000;
	public static final long LOG_EMV_STAGE = (long) 0x00008000;
	public static final long LOG_EMV_DATA = (long) 0x00010000;
	public static final long LOG_EMV_FUNC = (long) 0x00040000;// Function
	public static final long LOG_EMV_PRINT = (long) 0x00020000;
	public static final long LOG_EMV_HOST = (long) 0x00100000;// EMV HOST 
	public static final long LOG_EMV_AID = (long) 0x00080000;// LOG AID
	public static final long LOG_EMV_AUTH = (long) 0x00200000;// EMV AUTH 
	public static final long LOG_EMV_PROC = (long) 0x00400000;
	public static final long LOG_EMV_TAG = (long) 0x00800000;
	public static final long LOG_TASK = (long) 0x08000000;  
	public static final long LOG_HW_FATAL = (long) 0x10000000;  
	public static final long LOG_HW_NORMAL = (long) 0x20000000;  
	public static final long LOG_HW_MSR = (long) 0x40000000;  
	/**
	 * The L suffix matters: the int literal 0x80000000 is negative and, cast to long, would become
	 * 0xFFFFFFFF80000000, setting the upper 32 bits too.
	 */
	public static final long LOG_HW_EAR = 0x80000000L;  
	/**
	 * Equals LOG_HW_EAR | LOG_TASK | LOG_EMV_DATA: 0x80000000 + 0x08000000 + 0x00010000.
	 */
	public static final long LOG_DEFAULT = 0x88010000L;  
	public static final long LOG_CLEAR = (long) 0x00000000;  

	public static final long POWER_MODE_AUTO = (long) 0x00000000;
	public static final long POWER_MODE_ON = (long) 0x00000001;

	/**
	 * An int although the commands are bytes, so each stored byte constant is sign-extended.
	 */
	private int sCmd;
	
	SwipeCmd()
	{
		this.sCmd = SCMD_NONE;
	}
	
	public int getChipCmd() {
		return sCmd;
	}

	public void setChipCmd(int _cmd) {
		this.sCmd = _cmd;
	}
}
