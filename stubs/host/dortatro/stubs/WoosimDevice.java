/*
 * Stand-in for the Woosim Bluetooth receipt printer with card reader: not the maker's device. A paired device named
 * WOOSIM (see BluetoothSerialDevice). Once the app has sent MSR_doubleTrackMode (1B 7E 4D 32), a swiped card is sent
 * in the frame the WoosimService replacement reads (02 '0' track1 1C track2 1C track3 03), one card per mode
 * command (MSR_exit, 1B 7E 4D 30, leaves the mode). Print data is the ESC/POS subset of the WoosimCmd replacement:
 * the commands are dropped and the text (EUC-KR) is kept, so a test can read the receipts it printed.
 */
package dortatro.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class WoosimDevice extends BluetoothSerialDevice {
	private final ByteArrayOutputStream mPrinted = new ByteArrayOutputStream();
	private final byte[] mCommand = new byte[4];
	private int mCommandLength;
	private boolean mReading;
	private String mCard;

	private WoosimDevice() {
		super("WOOSIM", "00:11:22:33:44:02");
	}

	/** Pairs the printer with the phone; it serves the app until the test ends. */
	public static WoosimDevice pair() {
		return new WoosimDevice();
	}

	/** A card swiped through the reader (track 2, e.g. "9410123412341234=2912101"); sent once reader mode is on. */
	public synchronized void swipe(String track2) {
		mCard = track2;
		readCard();
	}

	/** The text printed so far. */
	public synchronized String printed() {
		return new String(mPrinted.toByteArray(), Charset.forName("EUC-KR"));
	}

	@Override
	synchronized void received(int b) {
		if (mCommandLength == 0 && b != 0x1B && b != 0x1D) {
			mPrinted.write(b);
			return;
		}
		mCommand[mCommandLength++] = (byte) b;
		// ESC @ is 2 bytes, ESC ~ M n (reader) 4, ESC ! n, ESC a n, GS ! n 3
		int length = mCommandLength < 2 ? 0 : mCommand[1] == 0x40 ? 2 : mCommand[1] == 0x7E ? 4 : 3;
		if (mCommandLength != length) return;
		mCommandLength = 0;
		if (length == 4) {
			mReading = mCommand[3] == '2';
			readCard();
		}
	}

	private void readCard() {
		if (!mReading || mCard == null) return;
		send(("\u0002" + "0" + "\u001C" + mCard + "\u001C" + "\u0003").getBytes());
		mCard = null;
		mReading = false;
	}
}
