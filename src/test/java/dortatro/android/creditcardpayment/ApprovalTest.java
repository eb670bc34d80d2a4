/*
 * Tests the approval history list and the receipt screen against rows written straight into
 * payment_list through the app's DBManager. trade() seeds a row, the list or receipt activity is
 * built over it with Robolectric, and the checks read the views, toasts, dialogs and the next
 * started intent. The list test filters by date range and trade type, opens a reissue and deletes
 * a row. The receipt tests cover number masking per trade type, cancel routing, rebuilding a stale
 * database, and SMS and email sending. The UI helpers (click, answer, text, message, background)
 * come from DemoModeTest.
 */
package dortatro.android.creditcardpayment;

import static dortatro.android.creditcardpayment.DemoModeTest.*;
import static dortatro.android.creditcardpayment.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.cardpayment.listview.ApprovalListItem;

/** The approval history (ApprovalList) and the receipt (ApprovalResult) over rows of payment_list. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

	/** Stores a finished trade (approval number A + trade number) as the approval screens do, through the app's DBManager. */
	static void trade(String number, String type, String card, String date, String cancelFlag) {
		// The key string is split on spaces into 16 column names, which the loop pairs by index
		// with the 16 values. Both arrays must keep the same length and order, or a column gets
		// the wrong value or the loop runs past values. The auth number is "A" plus the trade
		// number, so trade "7" is stored with "A7", the pair the tests later pass to the receipt.
		String[] keys = ("trade_number trade_type card_number installment auth_number auth_date cancel_flag licensee_name "
				+ "licensee_number licensee_owner licensee_address licensee_phone card_name card_comp franchise_number auth_sum").split(" ");
		String[] values = { number, type, card, "3개월", "A" + number, date, cancelFlag, "상점", "1234567890", "홍길동",
				"서울시 중구", "", "BC카드", "BC", "00123", "10,000" };
		ContentValues row = new ContentValues();
		for (int i = 0; i < keys.length; i++) row.put(keys[i], values[i]);
		// A fresh DBManager at DBInfo.DB_VERSION is opened and closed for each row, so every
		// insert is complete before a screen reads the table.
		DBManager db = new DBManager(RuntimeEnvironment.getApplication(), DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
		db.open();
		db.insertQuery("payment_list", row);
		db.close();
	}

	/**
	 * Builds a fully set-up ApprovalResult for one trade and auth number pair. The reissue extra
	 * chooses whether the reissue subtitle is shown.
	 */
	static ApprovalResult receipt(String trade, String auth, boolean reissue) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApprovalResult.class)
				.putExtra("trade_number", trade).putExtra("auth_number", auth).putExtra("reissue", reissue);
		return Robolectric.buildActivity(ApprovalResult.class, intent).setup().get();
	}

	/** Answers the cancel question and returns where the receipt sends the cancel. */
	static Intent cancel(ApprovalResult result) {
		// The positive answer confirms the cancel question. The receipt is then expected to
		// finish, and the intent it started tells which cancel screen it chose.
		click(result, btn_cancel);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(result.isFinishing());
		return shadowOf(result).getNextStartedActivity();
	}

	/**
	 * Joins the two number extras with a slash, so trade 3 with auth A3 reads "3/A3".
	 */
	static String numbers(Intent intent) {
		return intent.getStringExtra("trade_number") + "/" + intent.getStringExtra("auth_number");
	}

	/** The approval numbers the list shows, top to bottom. */
	static List<String> shown(ApprovalList list) {
		ListView view = list.findViewById(lv_approval_list);
		List<String> shown = new ArrayList<>();
		// The adapter is checked on every pass, so a list that has no adapter gives an empty
		// result instead of throwing.
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++)
			shown.add(((ApprovalListItem) view.getAdapter().getItem(i)).getAuthNumber());
		return shown;
	}

	static void pickDate(ApprovalList list, int id, Calendar day) {
		// Taps the date field to open its picker, sets it to the given day and confirms.
		// Calendar.MONTH is zero-based, as DatePickerDialog.updateDate expects.
		click(list, id);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void listShowsThisMonthByTypeNarrowsByDateOpensReissueAndDeletes() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
		Calendar lastMonth = Calendar.getInstance();
		// Setting day 1 and then subtracting a day gives the last day of the previous month. For
		// example, 2024-05-15 becomes 2024-05-01 and then 2024-04-30. Trade 3 therefore lies
		// outside the default range on any day.
		lastMonth.set(Calendar.DAY_OF_MONTH, 1);
		lastMonth.add(Calendar.DAY_OF_MONTH, -1);
		String today = day.format(Calendar.getInstance().getTime());
		trade("1", "카드 결제", "9410-1234-5678-1234", today + " 09:00:00", "");
		trade("2", "현금영수증 발행", "01012345678", today + " 10:00:00", "");
		trade("3", "카드 결제", "9410-1234-5678-1234", day.format(lastMonth.getTime()) + " 11:00:00", "");

		ApprovalList list = Robolectric.buildActivity(ApprovalList.class).setup().get();
		// The default range runs from the first of this month to today. "2024-05-15".substring(0,
		// 8) is "2024-05-", so the expected start is "2024-05-01".
		assertEquals(today.substring(0, 8) + "01", text(list, txt_from));
		assertEquals(today, text(list, txt_to));
		assertEquals(Arrays.asList("A1", "A2"), shown(list));
		Spinner type = list.findViewById(spin_type);
		// Position 3 leaves only the cash receipt issue row. Idling the main looper lets the
		// selection listener run before the list is read. Resetting to position 0 shows every type
		// again before the date range is narrowed.
		type.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("A2"), shown(list));
		type.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();

		// Both ends of the range are set to the same last-month day, so after refresh only A3
		// remains.
		pickDate(list, txt_from, lastMonth);
		pickDate(list, txt_to, lastMonth);
		click(list, btn_refresh);
		assertEquals("새로고침", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("A3"), shown(list));

		ListView rows = list.findViewById(lv_approval_list);
		// performItemClick needs a row view, so one is built from the adapter for position 0.
		View row = rows.getAdapter().getView(0, null, rows);
		rows.performItemClick(row, 0, 0);
		Intent reissue = shadowOf(list).getNextStartedActivity();
		assertEquals(ApprovalResult.class.getName(), reissue.getComponent().getClassName());
		assertEquals("3/A3", numbers(reissue));
		assertTrue(reissue.getBooleanExtra("reissue", false));

		// The long-click listener is called directly. The delete question must appear, and
		// answering yes empties the list.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
		assertTrue(message().startsWith("선택된 거래 정보를 삭제하시겠습니까?"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(), shown(list));
	}

	@Test
	public void anOlderDatabaseIsRebuiltOnUpgrade() {
		// Creates the database file under the app's own name at version 2, with a payment_list
		// table that has only trade_number. trade() then opens it at DBInfo.DB_VERSION and writes
		// all 16 columns. The insert and the masked receipt succeed only if opening rebuilt the
		// table.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(DBInfo.DB_NAME, 0, null);
		old.execSQL("CREATE TABLE payment_list (code INTEGER PRIMARY KEY AUTOINCREMENT, trade_number TEXT NOT NULL)");
		old.setVersion(2);
		old.close();
		trade("7", "카드 결제", "9410-1234-5678-1234", "2024-05-06 12:34:56", "");
		assertEquals("9410-1234-****-1234", text(receipt("7", "A7", false), txt_card_number));
	}

	@Test
	public void receiptShowsEachTradeTypeMasksTheNumberAndRoutesTheCancel() {
		trade("7", "카드 결제", "9410-1234-5678-1234", "2024-05-06 12:34:56", "");
		// Each cancel row keeps the auth number of the trade it cancels in cancel_flag: A7 for
		// trade 8 and A9 for trade 10.
		trade("8", "카드 취소", "3777-123456-901", "2024-05-06 12:34:56", "A7");
		trade("9", "현금영수증 발행", "01012345678", "2024-05-06 12:34:56", "");
		trade("10", "현금영수증 취소", "8001011234567", "2024-05-06 12:34:56", "A9");
		ApprovalResult payment = receipt("7", "A7", false);
		// In a 4-4-4-4 card number only the third group is starred.
		assertEquals("9410-1234-****-1234", text(payment, txt_card_number));
		assertEquals("3개월", text(payment, txt_installment));
		assertEquals("10,000 원", text(payment, txt_sum));
		// No device_kind or other_send preference is set here. The print button is therefore
		// INVISIBLE, which keeps its layout space, and the send row is GONE.
		assertEquals(View.INVISIBLE, payment.findViewById(btn_print).getVisibility());
		assertEquals(View.GONE, payment.findViewById(other_send).getVisibility());
		// With reissue false the subtitle has no background at all.
		assertEquals(null, payment.findViewById(imgv_subtitle).getBackground());
		Intent cancel = cancel(payment);
		assertEquals(Withdrawal.class.getName(), cancel.getComponent().getClassName());
		assertEquals("7/A7", numbers(cancel));

		ApprovalResult withdrawal = receipt("8", "A8", true);
		assertEquals(R.drawable.title_background_card_withdrawal, background(withdrawal, txt_title));
		assertEquals(R.drawable.subtitle_reissue, background(withdrawal, imgv_subtitle));
		// In a 4-6-3 number the middle group is starred: "3777-123456-901" shows as
		// "3777-******-901".
		assertEquals("3777-******-901", text(withdrawal, txt_card_number));
		// a cancelled or cancelling trade offers no cancel
		assertEquals(View.INVISIBLE, withdrawal.findViewById(btn_cancel).getVisibility());

		ApprovalResult cashCancel = receipt("10", "A10", false);
		assertEquals(R.drawable.title_background_cash_receipt_cancel, background(cashCancel, txt_title));
		// The 13-digit number "8001011234567" keeps its first eight digits and its last digit and
		// stars the four between them.
		assertEquals("80010112****7", text(cashCancel, txt_card_number));

		ApprovalResult issue = receipt("9", "A9", false);
		assertEquals(R.drawable.title_background_cash_receipt_issue, background(issue, txt_title));
		assertEquals("사용자 번호", text(issue, txt_card_number_title));
		assertEquals("사용자 유형", text(issue, txt_installment_title));
		// The 11-digit phone number "01012345678" keeps its first seven digits and stars the last
		// four. The two titles are relabelled for a cash receipt.
		assertEquals("0101234****", text(issue, txt_card_number));
		cancel = cancel(issue);
		assertEquals(CashReceiptCancel.class.getName(), cancel.getComponent().getClassName());
		assertEquals("9/A9", numbers(cancel));

		// Trade 7 exists only with auth A7, so pairing it with A8 matches no row. create() alone
		// already leaves the activity finishing, with the database error toast.
		Intent unknown = new Intent(issue, ApprovalResult.class).putExtra("trade_number", "7").putExtra("auth_number", "A8");
		assertTrue(Robolectric.buildActivity(ApprovalResult.class, unknown).create().get().isFinishing());
		assertEquals("데이터베이스에 오류가 있습니다...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsAndEmailSendTheReceiptWhenOtherSendIsOn() {
		// Turns on other sending and sets a configured address. commit() writes synchronously, so
		// the receipt built next sees both.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("other_send_activation", true).putString("email_to_address1", "shop@example.com").commit();
		trade("7", "카드 결제", "9410-1234-5678-1234", "2024-05-06 12:34:56", "");
		ApprovalResult result = receipt("7", "A7", false);

		click(result, btn_send_message);
		Intent sms = shadowOf(result).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body is the licensee name, the trade type, the date cut to a two-digit year and
		// minutes, the first card group only, and the sum. For example, "2024-05-06 12:34:56"
		// becomes "24-05-06 12:34".
		assertEquals("상점\n카드 결제\n일시:24-05-06 12:34\n번호:9410\n금액:10,000", sms.getStringExtra("sms_body"));

		Intent mail = email(result);
		// The recipients are the configured address first, then the one typed into the dialog.
		assertArrayEquals(new String[] { "shop@example.com", "buyer@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("카드 결제", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String plain = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// licensee_phone is stored empty by trade(), and the plain text is expected to carry no
		// contact line.
		assertTrue(plain, plain.contains("카드번호: 9410-1234-****-1234\n") && plain.contains("합계: 10,000 원\n") && !plain.contains("연락처"));

		// With the HTML form on, the text arrives as a Spanned whose markup is already rendered,
		// so no raw div tag remains.
		PreferenceManager.getDefaultSharedPreferences(result).edit().putBoolean("use_email_form_html", true).commit();
		CharSequence html = email(result).getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(html instanceof Spanned);
		assertTrue(html.toString(), html.toString().contains("카드번호: 9410-1234-****-1234") && !html.toString().contains("<div"));

		click(result, btn_send_email);
		// Declining the address dialog gives a "no address entered" toast and starts nothing.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("받으실 이메일 주소가 입력되지 않았습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(result).getNextStartedActivity());
	}

	/**
	 * Taps send, types the buyer address into the dialog's EditText and confirms. It then consumes
	 * and returns the ACTION_SEND intent, so each call checks a fresh send.
	 */
	private static Intent email(Activity result) {
		click(result, btn_send_email);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("buyer@example.com");
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}
}
