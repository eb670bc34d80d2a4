/*
 * Defines EMV message type codes only, numbered 1 to 16 with no gaps or duplicates, and holds no
 * state.
 */
package com.seldelia.handler;

public class SMsgEvent {
	public static final int EMV_MSG_AID = 1;
	public static final int EMV_MSG_RESULT = 2;
	public static final int EMV_MSG_DISP = 3;
	public static final int EMV_MSG_AMOUNT = 4;
	public static final int EMV_MSG_POINT = 5;
	/**
	 * The two result codes take 6 and 7 in the same sequence, so every value here stays distinct
	 * from the message codes.
	 */
	public static final int EMV_RESULT_CHIP = 6;
	public static final int EMV_RESULT_8583 = 7;
	public static final int EMV_MSG_REVERSAL = 8;
	public static final int EMV_RESP_CONF = 9;
	public static final int EMV_MSR_ERROR = 10;
	public static final int EMV_USE_ICCARD = 11;
	public static final int EMV_USE_POSSETNRY = 12;
	public static final int EMV_MSG_ISO8583 = 13;
	public static final int EMV_MSG_ICCDATA = 14;
	public static final int EMV_RESP_FKEY = 15;
	public static final int EMV_MSG_REFERRAL = 16;
}
