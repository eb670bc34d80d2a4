/*
 * Tests the terminal registration screen under Robolectric. Clicking approval with empty fields or
 * a wrong auth number only shows a toast and opens no dialog. The approval task is run directly by
 * reflection against VanServer: an unknown terminal gets an error toast and stores nothing, while
 * a known one stores its merchant fields in the default shared preferences and opens LicenseeInfo.
 * A screen created again afterwards moves straight to AppIntro.
 */
package dortatro.android.creditcardpayment;

import static dortatro.android.creditcardpayment.SignTest.awaitNext;
import static dortatro.stubs.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dortatro.stubs.VanServer;

/** Terminal registration: the input checks, then the authentication at the VAN stand-in (the auth-number check stays in force). */
@RunWith(RobolectricTestRunner.class)
public class AppRegisterDeviceTest {

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	@Test
	public void emptyFieldsAndAWrongAuthNumberAreRefused() {
		Activity screen = Robolectric.buildActivity(AppRegisterDevice.class).setup().get();
		screen.findViewById(R.id.btn_approval).performClick();
		assertEquals("한가지 이상의 항목이 비어있습니다.\n모두 입력해주십시오.", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.etxt_device_id, "DPT0TEST01");
		type(screen, R.id.etxt_licensee_number, "1234567890");
		// This number does not match the one the screen expects for DPT0TEST01, so the click is
		// refused with a toast and no dialog is shown.
		type(screen, R.id.etxt_device_auth, "000000");
		screen.findViewById(R.id.btn_approval).performClick();
		assertEquals("단말기 번호에 해당하는 인증 번호가 아닙니다.\n다시 입력해주십시오.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Runs the authentication task that the auth-number check guards, for the given terminal. */
	@SuppressWarnings("unchecked")
	private static void authenticate(Activity screen, String terminal, String business) throws Exception {
		for (String[] value : new String[][] { { "mDeviceID", terminal }, { "mLicenseeNum", business } }) {
			// Writes the private fields the click would fill, so the task can run without going
			// through the click's auth-number check.
			Field field = AppRegisterDevice.class.getDeclaredField(value[0]);
			field.setAccessible(true);
			field.set(screen, value[1]);
		}
		// TaskApproval is an inner class whose constructor takes the enclosing activity, hence the
		// AppRegisterDevice parameter.
		Constructor<?> task = Class.forName(AppRegisterDevice.class.getName() + "$TaskApproval").getDeclaredConstructor(AppRegisterDevice.class);
		task.setAccessible(true);
		((AsyncTask<Void, Void, Boolean>) task.newInstance(screen)).execute();
	}

	@Test
	public void unknownTerminalIsRefusedAndARegisteredOneStoredWithItsMerchant() throws Exception {
		VanServer.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Activity screen = Robolectric.buildActivity(AppRegisterDevice.class).setup().get();

		authenticate(screen, "DPT0NONE99", "1234567890");
		// The task finishes asynchronously, so the test waits for its toast before reading it.
		await(() -> ShadowToast.getTextOfLatestToast());
		assertEquals("단말기 또는 사업자 번호가 오류!\n다시 입력해주십시오.", ShadowToast.getTextOfLatestToast());
		// A refused terminal leaves device_id at the default empty string.
		assertEquals("", prefs.getString("device_id", ""));

		authenticate(screen, "DPT0TEST01", "1234567890");
		// A known terminal leads to LicenseeInfo and stores the terminal number and the merchant's
		// name, owner and address.
		assertEquals(LicenseeInfo.class.getName(), awaitNext(screen).getComponent().getClassName());
		assertEquals("DPT0TEST01", prefs.getString("device_id", ""));
		assertEquals("테스트상점", prefs.getString("licensee_name", ""));
		assertEquals("홍길동", prefs.getString("licensee_owner", ""));
		assertEquals("서울특별시 중구 테스트로 1", prefs.getString("licensee_address", ""));
		Activity info = Robolectric.buildActivity(LicenseeInfo.class).setup().get();
		// LicenseeInfo shows the stored merchant name.
		assertEquals("테스트상점", ((TextView) info.findViewById(R.id.txt_name)).getText().toString());

		// a registered terminal goes straight on
		Activity again = Robolectric.buildActivity(AppRegisterDevice.class).create().get();
		// Only create() runs, so the redirect to AppIntro comes from onCreate once device_id is
		// stored.
		assertEquals(AppIntro.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
