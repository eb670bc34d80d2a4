/*
 * Stand-in for the swipe reader's native libraries (libSwipeNative, libSwipeHandler, libSwipeManager), which the
 * project does not have: not the maker's code and not a rebuild of its decoder. Robolectric shadows of only the
 * native methods the swipe path calls (register with @Config(shadows = {SwipeNatives.Handler.class,
 * SwipeNatives.Manager.class})). jniScanData decodes the plain encoding of SwipeDongle from the recorded samples;
 * a track read is reported as event 0x03, result 2 (SResult.SRESULT_OK) with a new swipe count, and GetPlainTrack2
 * gives track 2 without its sentinels. Like the native library, the read is shared by every instance.
 */
package dortatro.stubs;

import static dortatro.stubs.SwipeDongle.AMP;
import static dortatro.stubs.SwipeDongle.BIT;

import com.seldelia.handler.SEvent;
import com.seldelia.handler.SResult;
import com.seldelia.handler.SwipeHandler;
import com.seldelia.manager.SwipeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class SwipeNatives {
	private static volatile int event, result, swipeCount;
	private static volatile String track2 = "";

	@Implements(SwipeHandler.class)
	public static class Handler {
		@Implementation protected String GetVersion() { return "swipe stand-in"; }
		@Implementation protected void jniSetModel(String model) {}
		@Implementation protected int GetMicRate() { return SwipeDongle.RATE; }
		@Implementation protected int GetConfCount() { return 3; }
		@Implementation protected void jniSetDecodeType(byte type) {} // only the magnetic stripe (DECODE_MSR) is read
		@Implementation protected void setValidCheck(boolean on) {}
		@Implementation protected byte GetSwipeCount() { return (byte) swipeCount; }
		@Implementation protected byte GetRetryCount() { return 0; }
		@Implementation protected int GetEvent() { return event; }
		@Implementation protected int GetResult() { return result; }
		@Implementation protected int GetIcError() { return 0; }
		@Implementation protected int ClearEvent() { return event = 0; }
		@Implementation protected byte[] jniGetSendData(byte cmd, byte[] data, int length) { return new byte[0]; } // the dongle takes no commands

		/** Returns the number of characters read, 0 when the samples hold no swipe. */
		@Implementation
		protected int jniScanData(short[] data, int length) {
			int at = 0;
			while (at < length && Math.abs(data[at]) < AMP / 2) at++;
			StringBuilder track = new StringBuilder();
			for (; at + 8 * BIT <= length && Math.abs(data[at + BIT / 2]) >= AMP / 2; at += 8 * BIT) {
				int c = 0;
				for (int bit = 0; bit < 8; bit++) c = c << 1 | (data[at + bit * BIT + BIT / 2] > 0 ? 1 : 0);
				track.append((char) c);
			}
			if (track.length() == 0) return 0;
			track2 = track.toString().replaceAll("^;|\\?$", "");
			result = SResult.SRESULT_OK;
			swipeCount++;
			event = SEvent.SEVENT_MSR;
			return track.length();
		}
	}

	@Implements(SwipeManager.class)
	public static class Manager {
		@Implementation protected String GetPlainTrack2() { return track2; }
	}
}
