/*
 * Drives the payment, withdrawal, cash receipt and receipt-print screens against paired Bluetooth
 * devices from the test stubs, with device_kind chosen the way Settings stores it. Each test pairs
 * a device, writes preferences, builds a screen with Robolectric and feeds swipes or prints. Reads
 * arrive off the main thread, so checks poll through await until a view or toast changes. Some
 * tests put a nameless paired device first to make lookup by name skip it. Others check that
 * reader threads throw nothing once a screen pauses, that a wrong kind leaves screens usable, and
 * that the Bluetooth library reads cards after failed prints.
 */
package dortatro.android.creditcardpayment;

import static dortatro.stubs.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.android.bluetoothlib.BlueToothLib;

import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.cardpayment.kiscom.Kis2000Manager;
import dortatro.stubs.Kis2000Device;
import dortatro.stubs.PhoneClock;
import dortatro.stubs.WoosimDevice;

/** The KIS2000 and Woosim Bluetooth readers/printers (stand-ins in stubs/), with device_kind as Settings stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneClock.class)
public class BluetoothDevicesTest {
	/**
	 * The card number is the digits before '='. Sign must get "1234567812341234" as card_number
	 * and the whole string as card_data.
	 */
	private static final String CARD = "1234567812341234=2912101";

	private static void settings(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// A Boolean goes to putBoolean, and any other value is cast to String. commit() is
		// synchronous, so a screen built right after sees the setting.
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value).commit();
		else editor.putString(key, (String) value).commit();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void awaitText(Activity activity, int id, String text) throws Exception {
		// The supplier returns null until the view shows the text and true afterwards, so await
		// keeps polling until it matches.
		await(() -> text.equals(text(activity, id)) ? true : null);
	}

	private static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
	}

	/** A paired device whose name is not known yet, listed before the device of the test. */
	private static void unnamedDeviceFirst() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// LinkedHashSet keeps insertion order, so the new device with no name is listed ahead of
		// the already-paired ones.
		Set<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
		bonded.addAll(adapter.getBondedDevices());
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/** An approval as Sign saves it; the screens get it by trade and auth number. */
	private static Intent approval(Class<? extends Activity> screen) {
		String[] row = { "trade_number", "7", "licensee_name", "도르타로상회", "licensee_number", "1234567890", "licensee_owner", "",
				"licensee_address", "", "licensee_phone", "", "trade_type", "카드 결제", "card_name", "테스트카드",
				"card_number", "1234-5678-1234-1234", "installment", "일시불", "auth_number", "30001234",
				"auth_date", "2024-05-02 13:45:00", "card_comp", "", "franchise_number", "", "cancel_flag", "", "auth_sum", "10,000" };
		ContentValues values = new ContentValues();
		// The row is read as flattened name/value pairs, two at a time. The returned intent's
		// trade 7 and auth 30001234 match this row, so the screen finds it.
		for (int i = 0; i < row.length; i += 2) values.put(row[i], row[i + 1]);
		DBManager db = new DBManager(RuntimeEnvironment.getApplication(), DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
		db.open();
		db.insertQuery(DBInfo.APPROVAL_LIST_TABLE, values);
		db.close();
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("trade_number", "7").putExtra("auth_number", "30001234");
	}

	/** Payment: a bad swipe is refused, a good one shows masked and goes to Sign with Next. */
	private static void pay(Consumer<String> swipe, boolean noCardFirst) throws Exception {
		Activity payment = Robolectric.buildActivity(Payment.class).setup().get();
		((TextView) payment.findViewById(R.id.etxt_sum)).setText("10000");
		// Pressing Next before any swipe must give the card error toast and start nothing.
		if (noCardFirst) {
			payment.findViewById(R.id.btn_next).performClick();
			assertEquals("카드 정보 오류!\n카드를 다시 읽어주십시오.", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(payment).getNextStartedActivity());
		}
		// "12345678=2912" is refused with a re-read toast before the good swipe is sent.
		swipe.accept("12345678=2912");
		awaitToast("카드를 다시 읽어주십시오.");
		swipe.accept(CARD);
		// The read lands on another thread, so the test waits for the masked third group before
		// comparing all four groups.
		awaitText(payment, R.id.txt_card_number3, "****");
		assertEquals("1234 5678 **** 1234", text(payment, R.id.txt_card_number1) + " " + text(payment, R.id.txt_card_number2)
				+ " " + text(payment, R.id.txt_card_number3) + " " + text(payment, R.id.txt_card_number4));
		payment.findViewById(R.id.btn_next).performClick();
		Intent sign = shadowOf(payment).getNextStartedActivity();
		assertEquals(Sign.class.getName(), sign.getComponent().getClassName());
		// Payment sends process_state 0, the withdrawal path sends 1, and the typed 10000 arrives
		// formatted as "10,000".
		assertEquals(0, sign.getIntExtra("process_state", -1));
		assertEquals("1234567812341234", sign.getStringExtra("card_number"));
		assertEquals(CARD, sign.getStringExtra("card_data"));
		assertEquals("10,000", sign.getStringExtra("payment_sum"));
	}

	@Test
	public void paymentReadsTheCardWithKis2000() throws Exception {
		Kis2000Device kis = Kis2000Device.pair();
		settings("device_kind", "KIS2000");
		pay(kis::swipe, true);
	}

	@Test
	public void paymentReadsTheCardWithWoosim() throws Exception {
		WoosimDevice woosim = WoosimDevice.pair();
		settings("device_kind", "WOOSIM");
		unnamedDeviceFirst();
		pay(woosim::swipe, false);
	}

	@Test
	public void paymentEndsWhenNoPairedDeviceHasTheChosenName() {
		// Only the other device kind is paired, so no paired device has the chosen name. Opening
		// Payment gives the connection-failed toast and finishes the screen.
		Kis2000Device.pair();
		settings("device_kind", "WOOSIM");
		Activity payment = Robolectric.buildActivity(Payment.class).setup().get();
		assertEquals("연결에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(payment.isFinishing());
	}

	@Test
	public void withdrawalSendsTheReadCardToSignAsACancel() throws Exception {
		WoosimDevice woosim = WoosimDevice.pair();
		settings("device_kind", "WOOSIM");
		unnamedDeviceFirst();
		Activity withdrawal = Robolectric.buildActivity(Withdrawal.class, approval(Withdrawal.class)).setup().get();
		woosim.swipe(CARD);
		// The test waits for the fourth group before pressing Next. Sign gets the approval's auth
		// number and the date part of "2024-05-02 13:45:00".
		awaitText(withdrawal, R.id.txt_card_number4, "1234");
		withdrawal.findViewById(R.id.btn_next).performClick();
		Intent sign = shadowOf(withdrawal).getNextStartedActivity();
		assertEquals(Sign.class.getName(), sign.getComponent().getClassName());
		assertEquals(1, sign.getIntExtra("process_state", -1));
		assertEquals("1234567812341234", sign.getStringExtra("card_number"));
		assertEquals(CARD, sign.getStringExtra("card_data"));
		assertEquals("30001234", sign.getStringExtra("auth_number"));
		assertEquals("2024-05-02", sign.getStringExtra("auth_date"));
	}

	/** Cash receipt issue, then cancel: the read card number fills the user number. */
	private static void cashReceipts(Consumer<String> swipe) throws Exception {
		ActivityController<CashReceiptIssue> issue = Robolectric.buildActivity(CashReceiptIssue.class).setup();
		swipe.accept(CARD);
		awaitText(issue.get(), R.id.etxt_user_number, "1234567812341234");
		// The issue screen is taken through pause, stop and destroy before the cancel screen is
		// built, so one screen is live at the second swipe.
		issue.pause().stop().destroy();
		Activity cancel = Robolectric.buildActivity(CashReceiptCancel.class).setup().get();
		// A different card number shows the cancel screen filled from its own read.
		swipe.accept("9410123412341234=2912101");
		awaitText(cancel, R.id.etxt_user_number, "9410123412341234");
	}

	@Test
	public void cashReceiptsTakeTheUserNumberFromKis2000() throws Exception {
		Kis2000Device kis = Kis2000Device.pair();
		settings("device_kind", "KIS2000");
		unnamedDeviceFirst();
		cashReceipts(kis::swipe);
	}

	@Test
	public void cashReceiptsTakeTheUserNumberFromWoosim() throws Exception {
		WoosimDevice woosim = WoosimDevice.pair();
		settings("device_kind", "WOOSIM");
		unnamedDeviceFirst();
		cashReceipts(woosim::swipe);
	}

	/** Bluetooth off on opening: the user turns it on (onActivityResult), then onResume starts the reader again. */
	@Test
	public void kis2000PollingStopsWithTheScreenAfterBluetoothIsTurnedOn() throws Exception {
		Kis2000Device.pair();
		settings("device_kind", "KIS2000");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// on a phone an exception on any thread ends the app
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// For each screen, Bluetooth is off at setup, so the screen asks to turn it on with
		// startActivityForResult. The test pauses, turns Bluetooth on, delivers RESULT_OK and
		// resumes, then pauses again.
		for (Class<? extends Activity> screen : List.of(Payment.class, CashReceiptIssue.class, CashReceiptCancel.class, Withdrawal.class)) {
			shadowOf(adapter).setEnabled(false);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup().pause();
			shadowOf(adapter).setEnabled(true);
			shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			controller.resume().pause();
			// The 1.5 s wait lets any reader thread left running after the pause act and report an
			// exception into the list.
			Thread.sleep(1500);
		}
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(List.of(), crashes);
	}

	@Test
	public void woosimKindWithoutAPairedWoosimLeavesTheScreensUsable() throws Exception {
		Kis2000Device.pair();
		settings("device_kind", "WOOSIM");
		for (Class<? extends Activity> screen : List.of(CashReceiptIssue.class, CashReceiptCancel.class, Withdrawal.class)) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			// With the wrong kind, no dialog may be left showing. For the two cash screens, one
			// back press must give the press-again toast. Withdrawal skips the back check.
			assertFalse(screen.getName(), ShadowDialog.getLatestDialog().isShowing());
			if (screen == Withdrawal.class) continue;
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.", ShadowToast.getTextOfLatestToast());
		}
	}

	private static void print(Activity result) {
		// Taps print and confirms the dialog that follows.
		result.findViewById(R.id.btn_print).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void woosimPrintsThreeCopiesOfTheReceipt() throws Exception {
		WoosimDevice woosim = WoosimDevice.pair();
		settings("device_kind", "WOOSIM");
		unnamedDeviceFirst();
		// With these two settings, the printed text is expected to hold three receipts.
		settings("receiptset_print_type", true);
		settings("receiptset_print_delay", "1");
		print(Robolectric.buildActivity(ApprovalResult.class, approval(ApprovalResult.class)).setup().get());
		// The test polls until the card-company copy appears, then takes the whole printed text.
		String printed = await(() -> woosim.printed().contains("(카드사)") ? woosim.printed() : null);
		// split gives one more piece than matches while text follows the last heading, so three
		// headings give 4 pieces and 3.
		assertEquals(3, printed.split("영 수 증").length - 1);
		assertTrue(printed, printed.contains("거래번호: 7\n공 급 자: 도르타로상회\n"));
		assertTrue(printed, printed.contains("카드번호: 1234-5678-****-1234\n"));
		// One copy shows the masked number and the other two the full number. The customer copy
		// must come before the merchant copy.
		assertEquals(2, printed.split("카드번호: 1234-5678-1234-1234\n").length - 1);
		assertTrue(printed, printed.contains("합계:     10,000\n"));
		assertTrue(printed, printed.indexOf("(고객용)") < printed.indexOf("(가맹점용)"));
	}

	@Test
	public void kis2000IsNotOpenOnceClosed() {
		Kis2000Device.pair();
		Kis2000Manager kis = new Kis2000Manager();
		// openDevice succeeds on the paired device, and closeDevice must leave isOpen false.
		assertTrue(kis.openDevice(RuntimeEnvironment.getApplication()));
		kis.closeDevice();
		assertFalse(kis.isOpen());
	}

	@Test
	public void kis2000PrintEndsInThePrinterErrorMessage() throws Exception {
		Kis2000Device.pair();
		settings("device_kind", "KIS2000");
		print(Robolectric.buildActivity(ApprovalResult.class, approval(ApprovalResult.class)).setup().get());
		// the stand-in does not answer the genuine-printer challenge
		awaitToast("블루투스 장치의 프린터 전원이 꺼져있거나 PDA와 너무 멀리 떨어져 있어서 블루투스 통신을 할 수 없습니다.");
	}

	/** BlueToothLib itself: failed prints of a text with a backslash and of a narrow bitmap, then a two-track card. */
	@Test
	public void kis2000ReadsCardsAfterFailedPrints() throws Exception {
		Kis2000Device kis = Kis2000Device.pair();
		BlueToothLib lib = new BlueToothLib();
		// The library is used directly. InitPort returns 0, and both the backslash text and a 10x2
		// PNG written to the cache directory print with 111.
		assertEquals(0, lib.InitPort());
		assertEquals(111, lib.DoPrinting("C:\\receipt\n"));
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
		ImageIO.write(new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		assertEquals(111, lib.PrintBitMap(png.getPath(), -1));
		// An empty GetCRData maps to null, so await keeps polling until a read arrives.
		Supplier<String> read = () -> { String data = lib.GetCRData(); return data.isEmpty() ? null : data; };
		kis.swipe(CARD);
		// A plain swipe comes back framed as ";" + CARD + "?".
		assertEquals(";" + CARD + "?", await(read));
		// The device's send method is reached by reflection to push raw bytes: a '%' track
		// followed by the ';' track. The read must still return only the ';' track.
		Method send = Class.forName("dortatro.stubs.BluetoothSerialDevice").getDeclaredMethod("send", byte[].class);
		send.setAccessible(true);
		send.invoke(kis, ("%B1234567812341234^HONG/GILDONG^2912101?;" + CARD + "?").getBytes());
		assertEquals(";" + CARD + "?", await(read));
		lib.ClosePort();
	}

	@Test
	public void printButtonShowsOnlyWithAPrinter() {
		Intent intent = approval(ApprovalResult.class);
		// The same intent and row are reused for each kind. Only KIS2000 shows print, and the kind
		// is the assertion message.
		for (String kind : new String[] { "NONE", "SWIPE", "KIS2000" }) {
			settings("device_kind", kind);
			Activity result = Robolectric.buildActivity(ApprovalResult.class, intent).setup().get();
			assertEquals(kind, kind.equals("KIS2000") ? View.VISIBLE : View.INVISIBLE, result.findViewById(R.id.btn_print).getVisibility());
		}
	}
}
