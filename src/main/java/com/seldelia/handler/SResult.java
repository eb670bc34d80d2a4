/*
 * Holds one integer result code, starting at SRESULT_UNKNOWN (-1); setResult stores any int
 * unchecked. General codes use 0 to 15, skipping 4 and 5, and stripe read failures use 0xF1 to
 * 0xF5 and 0xFF.
 */
package com.seldelia.handler;

public class SResult {
	/**
	 * Success is 2, not 0: 0 and 1 are frame and parity errors, so a zero result must not be read
	 * as success.
	 */
	public static final int SRESULT_OK = 2;	
	public static final int SRESULT_UNKNOWN = -1;
	public static final int SRESULT_MSR_EMPTY = 3;
	public static final int SRESULT_ERROR_FRAME = 0;
	public static final int SRESULT_ERROR_PARITY = 1;
	public static final int SRESULT_SCAN_FAIL = 6;
	
	public static final int SRESULT_POWER_ON = 7;
	public static final int SRESULT_POWER_OFF = 8;
	
	public static final int SRESULT_ERROR_CARDNO = 9;
	public static final int SRESULT_STATUS = 10;
	public static final int SRESULT_LRC = 11;
	public static final int SRESULT_ICCARD_INSERT = 12;
	public static final int SRESULT_ICCARD_EJECT = 13;
	public static final int SRESULT_ICCARD_ERROR = 14;
	public static final int SRESULT_CMD_ACK = 15;
	
	public static final int MSR_READ_LRCERROR = 0xF1;
	public static final int MSR_READ_PARITYERROR = 0XF2;
	public static final int MSR_READ_NOSTARTCODE = 0XF4;
	public static final int MSR_READ_NOENDCODE = 0XF3;
	public static final int MSR_READ_NODATA = 0XF5;
	public static final int MSR_READ_EMPTY = 0XFF;
	private int sResult;
	
	SResult()
	{
		this.sResult = SRESULT_UNKNOWN;
	}
	
	public int getResult() {
		return sResult;
	}

	public void setResult(int _result) {
		this.sResult = _result;
	}
}
