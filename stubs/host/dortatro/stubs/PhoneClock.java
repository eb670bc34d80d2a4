/*
 * Stand-in for a phone's SystemClock.sleep: Robolectric's only moves its clock on; this one also lets the real time
 * pass, as a phone does, so the app's polling loops give other threads their time (BlueToothLib waits for its
 * connect thread and for the printer's replies with SystemClock.sleep). Tests that use it: @Config(shadows = PhoneClock.class).
 */
package dortatro.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class PhoneClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		ShadowPausedSystemClock.sleep(millis);
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
