/*
 * Stand-in replacement for the Woosim printer SDK's WoosimService, written from the app's callers
 * (Payment, Withdrawal, CashReceiptIssue, CashReceiptCancel, UtilReceipt): not the maker's code.
 *
 * Card reader frame (our own; the Woosim device stand-in sends it after MSR_doubleTrackMode):
 *   02 status track1 1C track2 1C track3 03      (STX, status, FS-separated tracks, ETX)
 *   status 0x30 ('0') = read OK, any other byte = read error.
 *   Tracks are ASCII without sentinels and may be empty, e.g. track 2 "9410123412341234=2912101".
 * processRcvData collects bytes across calls; bytes outside STX..ETX are ignored, an STX starts a
 * new frame. Each ETX sends the handler:
 *   what=100 (MESSAGE_MSR), arg1=2 (double track), arg2=1 good read / 0 bad read,
 *   obj=byte[][] {track1, track2, track3} (an empty track is null).
 * A read is bad when the status is not '0', track 2 is empty or the frame has not three tracks.
 */
package com.woosim.printer;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class WoosimService {
	private static final int MESSAGE_MSR = 100;

	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte FS = 0x1C;
	private static final byte STATUS_OK = 0x30;

	private final Handler mHandler;
	private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
	private boolean mInFrame;

	public WoosimService(Handler handler) {
		mHandler = handler;
	}

	public void processRcvData(byte[] data, int length) {
		for (int i = 0; i < length; i++) {
			if (data[i] == STX) {
				mFrame.reset();
				mInFrame = true;
			} else if (mInFrame && data[i] == ETX) {
				mInFrame = false;
				sendFrame(mFrame.toByteArray());
			} else if (mInFrame) {
				mFrame.write(data[i]);
			}
		}
	}

	// frame: status byte, then the tracks separated by FS
	private void sendFrame(byte[] frame) {
		byte[][] tracks = new byte[3][];
		int count = 0;
		int start = 1;
		for (int i = 1; i <= frame.length; i++) {
			if (i == frame.length || frame[i] == FS) {
				if (count < 3 && i > start) tracks[count] = Arrays.copyOfRange(frame, start, i);
				count++;
				start = i + 1;
			}
		}
		boolean good = frame.length > 0 && frame[0] == STATUS_OK && count == 3 && tracks[1] != null;
		mHandler.obtainMessage(MESSAGE_MSR, 2, good ? 1 : 0, tracks).sendToTarget();
	}
}
