/*
 * Stand-in for the audio-jack swipe dongle (the card reader of device kind SWIPE): not the maker's device or signal.
 * Plugged in, it is the microphone that AudioRecord hears (Robolectric's ShadowAudioRecord source), the wired headset
 * is on and the ACTION_HEADSET_PLUG broadcast goes out. A swiped card's track is played into the recording in a
 * plain encoding of this project's own, which SwipeNatives (the native decoder's stand-in) reads back:
 *   each character of the track as 8 bits, most significant first, each bit BIT samples of +AMP (1) or -AMP (0),
 *   after silence (0) and followed by silence; a whole swipe comes within one read. It takes no commands.
 */
package dortatro.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

public class SwipeDongle implements ShadowAudioRecord.AudioRecordSource {
	static final int RATE = 44100, BIT = 8, AMP = 12000;
	private static final SwipeDongle DONGLE = new SwipeDongle();
	private short[] signal;
	private int phase; // 0 nothing to play, 1 a swipe waits for the recorder, 2 played, waiting for the recorder's next read

	public static void plugIn(Context context) {
		ShadowAudioRecord.setSource(DONGLE);
		plug(context, 1);
	}

	public static void unplug(Context context) {
		plug(context, 0);
		ShadowAudioRecord.clearSource();
	}

	private static void plug(Context context, int state) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(state == 1);
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1)
				.putExtra("name", "swipe dongle"));
	}

	/** Swipes a card: returns once the recorder has taken the track in and read on past it (what it heard is handled). */
	public static void swipe(String track) throws InterruptedException {
		byte[] chars = track.getBytes(StandardCharsets.US_ASCII);
		short[] signal = new short[chars.length * 8 * BIT];
		for (int i = 0; i < chars.length * 8; i++)
			Arrays.fill(signal, i * BIT, (i + 1) * BIT, (short) ((chars[i / 8] >> (7 - i % 8) & 1) == 1 ? AMP : -AMP));
		synchronized (DONGLE) {
			DONGLE.signal = signal;
			DONGLE.phase = 1;
			long end = System.currentTimeMillis() + 5000;
			while (DONGLE.phase != 0 && System.currentTimeMillis() < end) DONGLE.wait(50);
			boolean heard = DONGLE.phase == 0;
			DONGLE.phase = 0;
			if (!heard) throw new AssertionError("no recorder took the swipe");
		}
	}

	@Override
	public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
		try {
			if (phase == 0) wait(20); // the time a read of the microphone takes, shortened
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Arrays.fill(data, offset, offset + size, (short) 0);
		if (phase == 2) {
			phase = 0;
			notifyAll();
		} else if (phase == 1 && signal.length <= size) {
			System.arraycopy(signal, 0, data, offset, signal.length);
			phase = 2;
		}
		return size;
	}
}
