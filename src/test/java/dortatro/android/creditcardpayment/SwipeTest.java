package dortatro.android.creditcardpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import com.seldelia.handler.SwipeHandler;
import com.seldelia.utils.Utils;

import dortatro.stubs.SwipeDongle;
import dortatro.stubs.SwipeNatives;

/** The audio-jack swipe reader (device kind SWIPE) on the cash receipt screens, through the dongle stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SwipeNatives.Handler.class, SwipeNatives.Manager.class })
public class SwipeTest {
	private static final String CARD = ";9410123412341234=29121010000?";
	private ActivityController<? extends Activity> mScreen;

	/** Leaving the screen stops its recording, as on a phone. */
	@After
	public void leave() {
		if (mScreen != null) mScreen.pause();
	}

	/** Opens the screen with the SWIPE reader and plugs the dongle in: the screen starts watching. */
	private <T extends Activity> ActivityController<T> open(Class<T> screen) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("device_kind", "SWIPE").commit();
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		mScreen = controller;
		SwipeDongle.plugIn(controller.get());
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String swipe(Activity screen, String track) throws Exception {
		SwipeDongle.swipe(track);
		shadowOf(Looper.getMainLooper()).idle();
		return ((EditText) screen.findViewById(R.id.etxt_user_number)).getText().toString();
	}

	@Test
	public void swipeFillsTheUserNumberOnIssue() throws Exception {
		ActivityController<CashReceiptIssue> issue = open(CashReceiptIssue.class);
		assertEquals("9410123412341234", swipe(issue.get(), CARD));
	}

	@Test
	public void swipeFillsTheUserNumberOnCancel() throws Exception {
		ActivityController<CashReceiptCancel> cancel = open(CashReceiptCancel.class);
		assertEquals("9410123412341234", swipe(cancel.get(), CARD));
	}

	@Test
	public void shortOrUnsplitSwipeLeavesTheFieldEmptyAndUnpluggingEndsTheScreen() throws Exception {
		ActivityController<CashReceiptIssue> issue = open(CashReceiptIssue.class);
		assertEquals("", swipe(issue.get(), ";1234=5678?"));
		assertEquals("", swipe(issue.get(), ";941012341234123429121010000?"));
		SwipeDongle.unplug(issue.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(issue.get().isFinishing());
		assertEquals("연결에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
	}

	/** The natives' stand-in plus the scan packet of the barcode, chip and paybar types (the dongle takes no commands). */
	@Implements(SwipeHandler.class)
	public static class ScanNatives extends SwipeNatives.Handler {
		@Implementation protected byte[] MakeScanPacket() { return new byte[0]; }
	}

	/** A barcode-type reader gives back the user's volume and sound effects, also after the plug broadcast. */
	@Test
	@Config(shadows = { ScanNatives.class, SwipeNatives.Manager.class })
	public void destroyGivesBackTheUsersVolumeAndSoundEffects() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Settings.System.putInt(screen.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
		SwipeHandler handler = new SwipeHandler(screen);
		handler.SetDecodeType(SwipeHandler.DECODE_BARCODE);
		handler.HookAction(screen);
		SwipeDongle.plugIn(screen);
		shadowOf(Looper.getMainLooper()).idle();
		handler.Destroy();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, Settings.System.getInt(screen.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED));
	}

	/** The reader's BCD amounts: a second byte of 80 to 99 takes no padding zero. */
	@Test
	public void bcdAmountKeepsItsDigits() {
		assertTrue(Utils.formatBCDAmount(new byte[] { 0x01, (byte) 0x85, 0x50 }).startsWith("185,50"));
	}
}
