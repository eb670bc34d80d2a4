/*
 * Exposes a native device library to Java and derives display values from its raw readings. The
 * static initializer loads two native libraries, which must succeed before any native method below
 * can be called. GetSerialString combines the native serial number with a prefix chosen from the
 * native device and decode types. GetMcpSerialString pads the same number to a fixed width. The
 * battery methods scale the native battery level, then map it to a percentage. Every other public
 * method is native or forwards to one, and no state is kept on the Java side.
 */
package com.seldelia.manager;

public class SwipeManager {

	private static final int EMVINFO_HOLDERNAME = 0;
	private static final int EMVINFO_APPLNAME = 1;
	private static final int EMVINFO_AUTHCODE = 2;
	private static final int EMVINFO_CVMRESULT = 3;
	private static final int EMVINFO_AID = 4;
	private static final int EMVINFO_TSI = 5;
	private static final int EMVINFO_TVR = 6;
	private static final int EMVINFO_APPCRYPT = 7;

	private static final int APPROVE_MID = 0;
	private static final int APPROVE_TID = 1;
	private static final int APPROVE_TRANSSEQCNT = 2;
	private static final int APPROVE_PAYMETHOD = 3;
	private static final int APPROVE_CRYPINFODATA = 4;
	private static final int APPROVE_AUTHRESCODE = 5;
	private static final int APPROVE_HOLDERNAME = 6;
	private static final int APPROVE_APPLNAME = 7;
	private static final int APPROVE_APPLPAN = 8;
	private static final int APPROVE_APPLEXPDATA = 9;
	private static final int APPROVE_TRANSDATE = 10;
	private static final int APPROVE_TRANSTIME = 11;
	private static final int APPROVE_AUTHCODE = 12;
	private static final int APPROVE_TRANSAMOUNT = 13;
	private static final int APPROVE_OTHERMOUNT = 14;
	private static final int APPROVE_CVMRESULT = 15;
	private static final int APPROVE_RANDOMTRANS = 16;
	private static final int APPROVE_AID = 17;
	private static final int APPROVE_TSI = 18;
	private static final int APPROVE_TVR = 19;
	private static final int APPROVE_APPCRYPT = 20;

	/**
	 * Device-type codes compared against GetDeviceType() in GetSerialString to choose the serial
	 * prefix.
	 */
	private static final byte SINGLE_FLAG = 0x5A;
	private static final byte KIS_FLAG = 0x5B;
	private static final byte SECURE_MSR_FLAG = (byte) 0xA6;
	private static final byte SWIPE_INFO_FLAG = (byte) 0xA7;
	private static final byte SWIPE_RSA_FLAG = (byte) 0xA8;
	private static final byte EMV_CONTROL_FLAG = (byte) 0xB0;
	private static final byte EMV_MSR_FLAG = (byte) 0xB2;
	private static final byte EMV_APPROVE_FLAG = (byte) 0xB3;
	private static final byte CBC_BLOCK_FLAG = (byte) 0xA5;
	private static final byte BLOCK_FLAG = (byte) 0x5D;
	private static final byte EMV_DATA_FLAG = (byte) 0xB1;

	private static final byte QRCODE_FLAG = (byte) 0x5E;
	private static final byte BARCODE_FLAG = (byte) 0x5c;

	/**
	 * Decode-type codes; only DECODE_CHIP and DECODE_MCP are consulted, inside GetSerialString.
	 */
	private static final byte DECODE_MSR = 0x00;
	private static final byte DECODE_BARCODE = 0x01;
	private static final byte DECODE_PAYBAR = 0x02;
	private static final byte DECODE_CHIP = 0x03;
	private static final byte DECODE_MCP = 0x04;
	private static final byte DECODE_LINKPROC = 0x05;
	private static final byte DECODE_KT = 0x08;

	/**
	 * Scale factor: a raw battery level is multiplied by it and divided by 1,000,000 to give the
	 * value that GetBatteryLife compares against its thresholds.
	 */
	private static final int BATT_ADC = 539028;

	public SwipeManager() {

	}

	static {
		// Both libraries load when the class is first initialized; if either cannot be found,
		// loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("SwipeNative");
		System.loadLibrary("SwipeManager");
	}

	public String GetSerialString() {
		String strSerialNo;
		// Default prefix, kept for SINGLE_FLAG and for any device type not listed in the switch.
		String strHeader = "K";

		strSerialNo = Integer.toString(GetSerialNo());
		byte deviceType = GetDeviceType();
		byte decodeType = GetDecodeType();

		switch (deviceType) {
		case SECURE_MSR_FLAG:
		case SWIPE_INFO_FLAG:
		case SWIPE_RSA_FLAG:
		case CBC_BLOCK_FLAG:
		case BARCODE_FLAG:
		case QRCODE_FLAG:
			strHeader = "M0";
			break;

		case EMV_CONTROL_FLAG:
		case EMV_DATA_FLAG:
		case EMV_MSR_FLAG:
		case EMV_APPROVE_FLAG:
			// EMV device types change the prefix only for MCP or chip decode; any other decode
			// type leaves "K".
			switch (decodeType) {
			case DECODE_MCP:
				strHeader = "E00";
				break;
			case DECODE_CHIP:
				strHeader = "E0";
				break;
			}
			break;
		case SINGLE_FLAG:
			break;
		}

		// Zero-pads the decimal serial to seven digits after the prefix, e.g. 1234 with
		// SECURE_MSR_FLAG gives "M00001234"; a string longer than seven characters falls to the
		// all-zero default.
		switch (strSerialNo.length()) {
		case 1:
			strSerialNo = strHeader + "000000" + strSerialNo;
			break;
		case 2:
			strSerialNo = strHeader + "00000" + strSerialNo;
			break;
		case 3:
			strSerialNo = strHeader + "0000" + strSerialNo;
			break;
		case 4:
			strSerialNo = strHeader + "000" + strSerialNo;
			break;
		case 5:
			strSerialNo = strHeader + "00" + strSerialNo;
			break;
		case 6:
			strSerialNo = strHeader + "0" + strSerialNo;
			break;
		case 7:
			strSerialNo = strHeader + strSerialNo;
			break;
		default:
			strSerialNo = strHeader + "0000000";
			break;
		}
		return strSerialNo;
	}

	public String GetMcpSerialString() {
		String strSerialNo;

		// Always prefixed with "E" and padded to ten digits, e.g. 12345678 becomes "E0012345678";
		// any length outside 1 to 8 gives "E0000000000".
		strSerialNo = Integer.toString(GetSerialNo());

		switch (strSerialNo.length()) {
		case 1:
			strSerialNo = "E000000000" + strSerialNo;
			break;
		case 2:
			strSerialNo = "E00000000" + strSerialNo;
			break;
		case 3:
			strSerialNo = "E0000000" + strSerialNo;
			break;
		case 4:
			strSerialNo = "E000000" + strSerialNo;
			break;
		case 5:
			strSerialNo = "E00000" + strSerialNo;
			break;
		case 6:
			strSerialNo = "E0000" + strSerialNo;
			break;
		case 7:
			strSerialNo = "E000" + strSerialNo;
			break;
		case 8:
			strSerialNo = "E00" + strSerialNo;
			break;
		default:
			strSerialNo = "E0000000000";
			break;
		}
		return strSerialNo;
	}

	public int GetBatteryLife() {
		int life = 0;
		int mv = 0;

		// Int arithmetic: the product fits only while the level is at most 3983. A level of 700
		// gives 377,319,600 / 1,000,000 = 377.
		mv = (sniGetBatteryLevel() * BATT_ADC) / 1000000;

		// Piecewise linear mapping whose segments meet at 410→100, 360→20, 350→5 and 330→1;
		// tracing 377 gives 20 + (17*8)/5 = 20 + 27 = 47.
		if (mv > 410) {
			life = 100;
		} else if (mv > 360) {
			life = 20 + (((mv - 360) * 8) / 5);
		} else if (mv > 350) {
			life = 5 + (((mv - 350) * 3) / 2);
		} else if (mv > 330) {
			life = 1 + ((mv - 330) / 5);
		} else {
			life = 1;
		}

		return life;
	}

	/**
	 * Same scaling as GetBatteryLife, returned without the percentage mapping.
	 */
	public int GetBatteryVolt() {
		return (sniGetBatteryLevel() * BATT_ADC) / 1000000;
	}

	public String GetBarCodeData() {
		// Barcode data is read through the same native accessor as the plain track 2.
		return GetPlainTrack2();
	}

	/**
	 * Native methods, implemented in the libraries loaded by the static initializer.
	 */
	public native int GetSerialNo();

	public native String GetFwVer();

	public native String GetSwVer();

	public native String GetJniVersion();

	public native int GetSwipeMode();

	public native byte GetDeviceType();

	public native byte GetDecodeType();

	public native int GetCardType();

	public native String GetDisplayCardNo();

	public native String GetTrack1();

	public native int GetCardLength();

	public native String GetPlainTrack2();

	public native byte[] GetSecuredTrackII();

	public native byte[] GetRsaEncryptTrack2();

	public native String RsaDecryptTrack2(byte[] encryptData);

	public native String GetEmvInfoData();

	public native String GetEmvTrack2();

	public native String GetEmvApproveData();

	public native String GetTrack3();

	public native int GetCount();

	public native byte[] GetMcpData();

	public native int sniGetBatteryLevel();
}
