/*
 * Holds one integer event code, starting at SEVENT_UNKNOWN (0), beside named codes for plug,
 * unplug, stripe, barcode and EMV events; setEvent stores any int unchecked.
 */
package com.seldelia.handler;

public class SEvent {
	
	public static final int SEVENT_UNKNOWN = 0;	
	public static final int SEVENT_UNPLUG = 1;	
	public static final int SEVENT_PLUG = 2;	
	public static final int SEVENT_MSR = 3;
	public static final int SEVENT_BARCODE = 5;
	/**
	 * 0xa0 is 160, far above the other codes, which run from 0 to 26 with gaps.
	 */
	public static final int SEVENT_FAIL = 0xa0;
	public static final int SEVENT_EMV_CONTROL = 16;
	public static final int SEVENT_EMV_DATA = 17;
	public static final int SEVENT_EMV_MSR = 18;
	public static final int SEVENT_SWIPE_INFO = 19;
	public static final int SEVENT_SECURED_MSR = 20;
	public static final int SEVENT_RSA_MSR = 23;
	public static final int SEVENT_EMV_MSG = 24;//0x18
	public static final int SEVENT_ICCARD_BYPASS = 25;
	public static final int SEVENT_AES_MSR = 26;
	
	private int sEvent;
	
	SEvent()
	{
		this.sEvent = SEVENT_UNKNOWN;
	}
	
	public int getEvent() {
		return sEvent;
	}

	public void setEvent(int _event) {
		this.sEvent = _event;
	}
	
}
