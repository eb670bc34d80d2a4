/*
 * Stand-in for the KIS2000 Bluetooth card reader/printer: not the maker's device. A paired device named KIS2000
 * (see BluetoothSerialDevice). A swipe sends the track text as BlueToothLib reads it (";" track 2 "?"); the printer
 * status request (10 04 04) is answered with 0x12 (ready). The genuine-printer challenge (10 04 n) is not
 * answered, so the app's genuine-printer check stays in force and KIS2000 printing ends in its printer error.
 */
package dortatro.stubs;

public class Kis2000Device extends BluetoothSerialDevice {
	private int mLast1 = -1, mLast2 = -1;

	private Kis2000Device() {
		super("KIS2000", "00:11:22:33:44:01");
	}

	/** Pairs the reader with the phone; it serves the app until the test ends. */
	public static Kis2000Device pair() {
		return new Kis2000Device();
	}

	/** A card swiped through the reader, e.g. "9410123412341234=2912101". */
	public void swipe(String track2) {
		send((";" + track2 + "?").getBytes());
	}

	@Override
	void received(int b) {
		if (mLast2 == 0x10 && mLast1 == 0x04 && b == 0x04) send(new byte[] { 0x12 });
		mLast2 = mLast1;
		mLast1 = b;
	}
}
