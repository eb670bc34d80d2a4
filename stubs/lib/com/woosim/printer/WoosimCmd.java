/*
 * Stand-in replacement for the Woosim printer SDK's WoosimCmd, written from the app's callers
 * (UtilReceipt, Payment, Withdrawal, CashReceiptIssue, CashReceiptCancel): not the maker's code.
 * Only the members the app calls. Printer commands are plain standard ESC/POS:
 *   initPrinter()              1B 40                 ESC @
 *   setTextStyle(b, u, s, w, h) 1B 21 n  1D 21 m      ESC ! n (bit0 small font, bit3 bold, bit7 underline),
 *                                                    GS ! m (width-1 in bits 4-6, height-1 in bits 0-2)
 *   setTextAlign(a)            1B 61 a               ESC a (0 left, 1 centre, 2 right)
 *   printData()                0A                    LF (print the line)
 * Card reader commands (our own, not ESC/POS; the Woosim device stand-in reads them):
 *   MSR_doubleTrackMode()      1B 7E 4D 32           ESC ~ 'M' '2' : wait for a swipe, send tracks 1-3
 *   MSR_exit()                 1B 7E 4D 30           ESC ~ 'M' '0' : leave reader mode
 */
package com.woosim.printer;

public class WoosimCmd {
	public static byte[] initPrinter() {
		return new byte[] { 0x1B, 0x40 };
	}

	public static byte[] setTextStyle(boolean bold, boolean underline, boolean smallFont, int width, int height) {
		int mode = (smallFont ? 0x01 : 0) | (bold ? 0x08 : 0) | (underline ? 0x80 : 0);
		int size = ((width - 1) & 0x07) << 4 | ((height - 1) & 0x07);
		return new byte[] { 0x1B, 0x21, (byte) mode, 0x1D, 0x21, (byte) size };
	}

	public static byte[] setTextAlign(int align) {
		return new byte[] { 0x1B, 0x61, (byte) align };
	}

	public static byte[] printData() {
		return new byte[] { 0x0A };
	}

	public static byte[] MSR_doubleTrackMode() {
		return new byte[] { 0x1B, 0x7E, 0x4D, 0x32 };
	}

	public static byte[] MSR_exit() {
		return new byte[] { 0x1B, 0x7E, 0x4D, 0x30 };
	}
}
