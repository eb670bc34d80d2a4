/*
 * Drives the Sign screen end to end for card payments and cancels. Each test starts a VanServer
 * and a WebServer, seeds the preferences, then signs and approves. The helpers let each test wait
 * on what arrives asynchronously: a dialog, the next started activity, a web post. Results are
 * checked in four places: the VanServer's recorded requests, the payment_list table read straight
 * from the app database, the trade_number preference, and the next screen's extras.
 */
package dortatro.android.creditcardpayment;

import static dortatro.stubs.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dortatro.cardpayment.db.DBInfo;
import dortatro.stubs.VanServer;
import dortatro.stubs.WebServer;

/** Card payment (JA) and card cancel (JC) from the Sign screen, through the VAN stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignTest {
	static final String CARD = "9410123412341234";
	private VanServer mVan;
	private WebServer mWeb;
	private SharedPreferences mPrefs;

	/**
	 * Runs before each test, so every test begins at trade number 7. The tests expect it to become
	 * 8 after an approval and to stay 7 after a decline or failure.
	 */
	@Before
	public void setUp() throws Exception {
		mVan = VanServer.start();
		mWeb = WebServer.start();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		mPrefs.edit().putString("device_id", "DPT0TEST01").putString("licensee_number", "1234567890")
				.putString("licensee_name", "테스트상점").putInt("trade_number", 7).commit();
	}

	/** The extras Payment passes (the sum as typed, with its comma). */
	static Intent payment(String cardData) {
		// The card data is CARD, "=", then the given suffix. A payment built from "9912101" is
		// approved, and one built from "2001101" is declined. The sum "10,000" keeps its comma,
		// and the VanServer request later shows it as "10000".
		return new Intent(RuntimeEnvironment.getApplication(), Sign.class).putExtra("process_state", 0)
				.putExtra("card_number", CARD).putExtra("card_data", CARD + "=" + cardData)
				.putExtra("installment_month", "00").putExtra("payment_sum", "10,000").putExtra("duty_free", false);
	}

	/** Waits for the latest dialog, once it is an AlertDialog showing a message with the given text. */
	static AlertDialog dialogSaying(String text) throws Exception {
		// AppStart's await is handed a supplier that gives null until the latest dialog is a
		// showing AlertDialog whose message contains the text.
		return (AlertDialog) await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(text)
				? ShadowDialog.getLatestDialog() : null);
	}

	/** Opens Sign, draws a stroke on the pad as a finger does, presses 승인 and answers 예. */
	static Sign signAndApprove(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible. NATIVE graphics
		// mode lets the views get a real size, and the next check needs that size so the touches
		// land on the pad.
		Sign sign = Robolectric.buildActivity(Sign.class, intent).setup().get();
		View pad = sign.findViewById(R.id.sign_view);
		assertTrue(pad.getWidth() > 0 && pad.getHeight() > 0);
		// Traced: down at (10,10), then moves at times 10 to 50 ending at (110,40) for i = 5, then
		// up at that same point at time 60.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 5; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 10 + i * 20, 10 + i * 6, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 110, 40, 0));
		sign.findViewById(R.id.btn_approval).performClick();
		// The confirmation dialog, whose message contains "하시겠습니까?", is answered with its positive
		// button.
		dialogSaying("하시겠습니까?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return sign;
	}

	static Intent awaitNext(Activity activity) throws Exception {
		// getNextStartedActivity gives null until the activity starts another one, so this waits
		// for the next screen.
		return await(() -> shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Opens the app's database file by its path. The cursor is moved to its first row, so col
	 * reads that row. A where of "1" matches every row.
	 */
	static Cursor rows(String where) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(DBInfo.DB_NAME).getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT * FROM payment_list WHERE " + where, null);
		c.moveToFirst();
		return c;
	}

	static String col(Cursor c, String name) {
		return c.getString(c.getColumnIndexOrThrow(name));
	}

	private Intent approvePayment() throws Exception {
		return awaitNext(signAndApprove(payment("9912101")));
	}

	@Test
	public void paymentIsApprovedStoredAndShownThenASimilarOneIsQuestioned() throws Exception {
		Intent next = approvePayment();
		String authNumber = next.getStringExtra("auth_number");

		// Each request is kept as an array of fields. Field 1 holds the request kind and field 8
		// the sum without its comma.
		String[] request = mVan.requests().get(mVan.requests().size() - 1);
		assertEquals("JA", request[1]);
		assertEquals("10000", request[8]);
		assertEquals(8, mPrefs.getInt("trade_number", 0));
		// The approval is stored under trade number 7, the number before the increment to 8.
		Cursor row = rows("trade_number = '7'");
		assertEquals(1, row.getCount());
		assertEquals("카드 결제", col(row, "trade_type"));
		assertEquals(authNumber, col(row, "auth_number"));
		assertEquals("테스트카드", col(row, "card_name"));
		// Waited for, because the post to vanLogProcess.php may not have arrived yet.
		assertEquals(authNumber, await(() -> mWeb.lastPost("vanLogProcess.php")).get("appv_no"));

		assertEquals(ApprovalResult.class.getName(), next.getComponent().getClassName());
		Activity result = Robolectric.buildActivity(ApprovalResult.class, next).setup().get();
		assertEquals(authNumber, ((TextView) result.findViewById(R.id.txt_auth_number)).getText().toString());
		// CARD is shown in groups of four, with the third group masked.
		assertEquals("9410-1234-****-1234", ((TextView) result.findViewById(R.id.txt_card_number)).getText().toString());

		// the same card and sum again within the hour
		signAndApprove(payment("9912101"));
		// Only the warning dialog is awaited; it appears instead of the approval confirmation.
		dialogSaying("최근에 해당 카드와 금액으로 결제된 유사한 거래내역이 있습니다.");
	}

	@Test
	public void expiredCardIsDeclinedAndLeavesNoRow() throws Exception {
		Sign sign = signAndApprove(payment("2001101"));
		AlertDialog declined = dialogSaying("유효기간경과");
		// A where of "1" counts every row, so nothing at all was stored.
		assertEquals(0, rows("1").getCount());
		assertEquals(7, mPrefs.getInt("trade_number", 0));
		declined.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Answering the decline dialog finishes the screen.
		await(() -> sign.isFinishing() ? true : null);
	}

	@Test
	public void cancelOfAnApprovalIsApprovedAndMarksTheOriginal() throws Exception {
		String authNumber = approvePayment().getStringExtra("auth_number");
		// The first ten characters of the stored auth date are what the cancel intent carries.
		String authDate = col(rows("trade_number = '7'"), "auth_date");

		// the extras Withdrawal passes
		Intent cancel = new Intent(RuntimeEnvironment.getApplication(), Sign.class).putExtra("process_state", 1)
				.putExtra("card_number", CARD).putExtra("card_data", CARD + "=9912101").putExtra("payment_sum", "10,000")
				.putExtra("auth_date", authDate.substring(0, 10)).putExtra("auth_number", authNumber)
				.putExtra("installment_month", "00");
		Intent next = awaitNext(signAndApprove(cancel));
		String cancelNumber = next.getStringExtra("auth_number");
		// The cancel's next screen keeps process_state 1.
		assertEquals(1, next.getIntExtra("process_state", 0));
		assertEquals("JC", mVan.requests().get(mVan.requests().size() - 1)[1]);
		// The original row's cancel_flag holds the cancel's approval number, and the cancel itself
		// is stored as trade number 8.
		assertEquals(cancelNumber, col(rows("trade_number = '7'"), "cancel_flag"));
		Cursor row = rows("trade_number = '8'");
		assertEquals("카드 취소", col(row, "trade_type"));
		assertEquals(cancelNumber, col(row, "auth_number"));

		// an approval the VAN never issued
		signAndApprove(cancel.putExtra("auth_number", "99999999").putExtra("payment_sum", "20,000"));
		dialogSaying("원거래없음");
		assertEquals(0, rows("trade_number = '9'").getCount());
	}

	@Test
	public void vanDownShowsTheLibraryErrorInsteadOfCrashing() throws Exception {
		// Stopped before signing, so the approval request finds no VanServer.
		mVan.stop();
		Sign sign = signAndApprove(payment("9912101"));
		await(() -> sign.isFinishing() ? true : null);
		assertEquals("VAN 서버에 연결할 수 없습니다.\n네트워크 상태를 확인해주십시오.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows("1").getCount());
	}
}
