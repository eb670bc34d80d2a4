/*
 * Tests Main's menu, the start through AppRegisterDevice and AppIntro, LicenseeInfo and Settings,
 * using DemoModeTest's helpers and its own. tap looks up a preference's row in Settings' ListView
 * by identity and clicks it; typeInto and chooseDeviceKind then fill in the dialog that tap
 * opened, and the tests read the results back from the default preferences. Each test seeds those
 * preferences before building its screen.
 */
package dortatro.android.creditcardpayment;

import static dortatro.android.creditcardpayment.DemoModeTest.*;
import static dortatro.android.creditcardpayment.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Main menu, intro, merchant data and settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String nextScreen(Activity from) {
		// Consumes the next started intent and returns its class name.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Taps a row of a list (the settings' list or a dialog's). */
	static void tapRow(ListView list, int row) {
		// A real row view from the adapter is passed to the click; idling afterwards lets any
		// dialog the click opens be shown.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the settings row of the preference with this key. */
	static void tap(Settings settings, String key) {
		// Idling first runs work posted by earlier steps before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				tapRow(list, i);
				return;
			}
		fail(key);
	}

	static CharSequence summary(Settings settings, String key) {
		return settings.findPreference(key).getSummary();
	}

	static void typeInto(Settings settings, String key, String value) {
		tap(settings, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
		// The positive button stores the text and runs the preference's change handling, which
		// updates its summary.
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	static String chooseDeviceKind(Settings settings, int index) {
		tap(settings, "device_kind");
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), index);
		// Returns the stored kind, or null when none was ever stored.
		return prefs().getString("device_kind", null);
	}

	@Test
	public void mainOpensEachScreenAndATerminalResetLeadsToRegistration() {
		prefs().edit().putString("device_id", "DPT0TEST01").commit();
		Main main = open(Main.class);
		int[] buttons = { btn_payment, btn_withdrawal, btn_cash_receipt_issue, btn_cash_receipt_cancel, btn_approval_list };
		Class<?>[] screens = { Payment.class, Withdrawal.class, CashReceiptIssue.class, CashReceiptCancel.class, ApprovalList.class };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(screens[i].getName(), nextScreen(main));
		}
		click(main, btn_exit);
		assertEquals("프로그램을 종료 하시겠습니까?", message());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		click(main, btn_settings);
		// Settings is started for a result. The reset clears device_id and finishes Settings; the
		// returned result makes Main open AppRegisterDevice and finish.
		Intent forSettings = shadowOf(main).getNextStartedActivityForResult().intent;
		Settings settings = Robolectric.buildActivity(Settings.class, forSettings).setup().get();
		tap(settings, "licensee_number_reset");
		assertTrue(message().startsWith("현재의 단말기 정보를 초기화하고"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", prefs().getString("device_id", null));
		assertTrue(settings.isFinishing());
		// Hands Settings' result code back to Main's onActivityResult, as the system would.
		shadowOf(main).receiveResult(forSettings, shadowOf(settings).getResultCode(), null);
		assertEquals(AppRegisterDevice.class.getName(), nextScreen(main));
		assertTrue(main.isFinishing());

		// A new Main is needed because the previous one has finished.
		main = open(Main.class);
		click(main, btn_exit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void introSkipBoxSendsTheNextRegisteredStartStraightToMain() {
		prefs().edit().putString("device_id", "DPT0TEST01").commit();
		// With device_id stored, the start first shows AppIntro. Ticking skip there sends the next
		// start straight to Main.
		Activity register = Robolectric.buildActivity(AppRegisterDevice.class).create().get();
		Intent intro = shadowOf(register).getNextStartedActivity();
		assertEquals(AppIntro.class.getName(), intro.getComponent().getClassName());
		AppIntro appIntro = Robolectric.buildActivity(AppIntro.class, intro).setup().get();
		click(appIntro, chk_skip);
		click(appIntro, btn_close);
		assertEquals(Main.class.getName(), nextScreen(appIntro));
		assertTrue(appIntro.isFinishing());

		register = Robolectric.buildActivity(AppRegisterDevice.class).create().get();
		assertEquals(Main.class.getName(), nextScreen(register));
	}

	@Test
	public void licenseeInfoShowsTheStoredDataAndSavesAChange() {
		prefs().edit().putString("licensee_name", "돌타로 상점").putString("licensee_owner", "홍길동")
				.putString("licensee_address", "서울시 중구").putString("licensee_phone", "").commit();
		LicenseeInfo info = open(LicenseeInfo.class);
		assertEquals("돌타로 상점", text(info, txt_name));
		assertEquals("홍길동", text(info, txt_owner));
		assertEquals("서울시 중구", text(info, txt_address));
		// Modify with nothing changed only shows a toast and keeps the screen open.
		toastOn(info, btn_modify, "변경된 내역이 없습니다.");
		assertFalse(info.isFinishing());

		type(info, txt_owner, "김철수");
		type(info, txt_phone, "02-555-0100");
		click(info, btn_modify);
		// A change is saved to the preferences, after which Main is opened and LicenseeInfo
		// finishes.
		assertEquals("김철수", prefs().getString("licensee_owner", null));
		assertEquals("02-555-0100", prefs().getString("licensee_phone", null));
		assertEquals(Main.class.getName(), nextScreen(info));
		assertTrue(info.isFinishing());
	}

	@Test
	public void licenseeInfoClosedWithoutModifyKeepsTheStoredPhone() {
		prefs().edit().putString("licensee_phone", "02-555-0100").commit();
		LicenseeInfo info = open(LicenseeInfo.class);
		click(info, btn_close);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("02-555-0100", prefs().getString("licensee_phone", null));
	}

	@Test
	public void settingsShowStoredValuesPromptsAndVersionAndToggleTheMailFields() {
		prefs().edit().putString("device_id", "DPT0TEST01").putString("licensee_number", "1234567890")
				.putString("licensee_name", "돌타로 상점").commit();
		// the start (AppRegisterUser) reads the app version when the app opens
		Robolectric.buildActivity(AppRegisterUser.class).create();
		Settings settings = open(Settings.class);
		assertEquals("DPT0TEST01", summary(settings, "disp_card_device_id"));
		assertEquals("1234567890", summary(settings, "disp_office_sn"));
		assertEquals("1.0", summary(settings, "app_version"));
		assertEquals("돌타로 상점", summary(settings, "licensee_name"));
		// Unset values show a prompt as their summary.
		assertEquals("대표자명을 설정해주십시오.", summary(settings, "licensee_owner"));

		typeInto(settings, "licensee_owner", "hong");
		// The summary shows the owner in upper case while the stored value keeps the typed case.
		assertEquals("HONG", summary(settings, "licensee_owner"));
		assertEquals("hong", prefs().getString("licensee_owner", null));
		typeInto(settings, "licensee_name", "");
		assertEquals("상호명을 설정해주십시오.", summary(settings, "licensee_name"));

		// The mail fields are disabled until other_send_activation is ticked, and each tap toggles
		// them.
		assertFalse(settings.findPreference("email_to_address1").isEnabled());
		tap(settings, "other_send_activation");
		assertTrue(settings.findPreference("email_to_address1").isEnabled());
		tap(settings, "other_send_activation");
		assertFalse(settings.findPreference("email_to_address1").isEnabled());
	}

	@Test
	public void deviceKindNeedsBluetoothAndAPairedDeviceOfThatName() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Settings settings = open(Settings.class);
		// Row 3 stores SWIPE without needing Bluetooth.
		assertEquals("SWIPE", chooseDeviceKind(settings, 3));

		shadowOf(adapter).setEnabled(false);
		// With the adapter off, row 1 is not stored and an enable request is started for a result.
		assertEquals("SWIPE", chooseDeviceKind(settings, 1));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(reader).setName("SH2000");
		// a paired device whose name is not known yet comes first
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), reader)));
		// Row 2 has no paired device of its name, so the kind stays SWIPE and a dialog says so.
		// Row 1 matches the paired SH2000 and stores KIS2000, even though an unnamed device comes
		// first.
		assertEquals("SWIPE", chooseDeviceKind(settings, 2));
		assertTrue(message().startsWith("선택하신 기기를 사용할 수 없습니다."));
		assertEquals("KIS2000", chooseDeviceKind(settings, 1));
	}
}
