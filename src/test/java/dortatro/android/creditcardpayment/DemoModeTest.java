/*
 * Drives the demo screens under Robolectric. TestMain opens each demo screen, and the payment,
 * withdrawal and cash-receipt flows are walked from their input checks through TestSign to
 * TestApprovalResult. The static helpers build activities, follow the intent the previous screen
 * started, type into and click views, read toasts and the latest dialog, and draw a stroke on the
 * sign pad; MenuTest imports them too. Order matters throughout: a screen must have started its
 * next activity before follow reads it, and a dialog must be answered before the step it leads to
 * can be checked.
 */
package dortatro.android.creditcardpayment;

import static dortatro.android.creditcardpayment.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dortatro.cardpayment.test.TestApprovalResult;
import dortatro.cardpayment.test.TestCashReceiptCancel;
import dortatro.cardpayment.test.TestCashReceiptIssue;
import dortatro.cardpayment.test.TestMain;
import dortatro.cardpayment.test.TestPayment;
import dortatro.cardpayment.test.TestSign;
import dortatro.cardpayment.test.TestWithdrawal;

/** The demo mode (the start's 테스트 answer): TestMain and the screens behind it. Its helpers serve the other screen tests. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

	/**
	 * Builds the activity with no intent and runs setup (create, start, resume), so its views
	 * exist for findViewById.
	 */
	static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** The screen the activity started last, opened from the intent it was given. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen can be followed once. If nothing was started, the next line throws a
		// NullPointerException rather than failing an assertion.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building with the received intent lets the next screen read the extras the previous one
		// put into it.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * The TextView cast also covers EditText fields. setText runs the field's text watchers, which
	 * is how the sum field's digit grouping shows up in the payment test.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks and checks that the toast shown begins with the given words. */
	static void toastOn(Activity a, int id, String begins) {
		// Reset first so that a click showing no toast yields null instead of an older toast.
		ShadowToast.reset();
		click(a, id);
		String toast = ShadowToast.getTextOfLatestToast();
		// Only the prefix is compared. The toast text is the failure message, so a missing toast
		// reports "null".
		assertTrue(toast, toast != null && toast.startsWith(begins));
	}

	static String message() {
		// Reads the standard android.R.id.message view of the most recently shown dialog; this
		// throws if no dialog has been shown yet.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling the main looper runs what the button's listener posted, such as a dismiss or a
		// startActivity, before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sign(Activity a) {
		View pad = a.findViewById(sign_view);
		// A down at (10,10) and then a move to (40,30) 10 ms later put one stroke on the pad,
		// which is enough for it to count as signed; no ACTION_UP is sent.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
	}

	static int background(Activity a, int id) {
		// getCreatedFromResId gives the drawable resource the background came from, so it can be
		// compared with R.drawable constants.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void testMainOpensEachDemoAndAsksBeforeLeaving() {
		TestMain main = open(TestMain.class);
		int[] buttons = { test_main_button_payment, test_main_button_withdrawal, test_main_button_cash_receipt_issue, test_main_button_cash_receipt_cancel };
		Class<?>[] screens = { TestPayment.class, TestWithdrawal.class, TestCashReceiptIssue.class, TestCashReceiptCancel.class };
		// buttons[i] is paired with screens[i]. Each check consumes its click's intent, so the
		// next iteration sees only its own.
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// Back asks the same exit question as the exit button: the negative answer keeps TestMain,
		// the positive one finishes it.
		main.onBackPressed();
		assertTrue(message().endsWith("프로그램을 종료하시겠습니까?"));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		click(main, test_main_button_exit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void paymentChecksInputThenSignsAndShowsTheResultWithoutPrinting() {
		TestPayment pay = open(TestPayment.class);
		type(pay, payment_edittext_card_number1, "1234");
		type(pay, payment_edittext_card_number2, "5678");
		type(pay, payment_edittext_card_number3, "9012");
		// The checks fire in order. A one-digit fourth card group gives the card toast;
		// installment with no months typed gives the months toast; 1 month is refused with the
		// minimum-of-2 toast; 3 months with no sum gives the sum toast.
		type(pay, payment_edittext_card_number4, "3");
		toastOn(pay, payment_button_next, "카드 정보가");
		type(pay, payment_edittext_card_number4, "3456");
		click(pay, payment_radio_button_installment);
		toastOn(pay, payment_button_next, "할부개월 입력");
		type(pay, payment_edittext_installment_month, "1");
		toastOn(pay, payment_button_next, "할부개월은 2");
		type(pay, payment_edittext_installment_month, "3");
		toastOn(pay, payment_button_next, "금액 입력이");
		type(pay, payment_edittext_sum, "1234567");
		// Typing "1234567" leaves "1,234,567": the sum field groups digits by three as it is set.
		assertEquals("1,234,567", text(pay, payment_edittext_sum));
		click(pay, payment_button_next);
		assertTrue(pay.isFinishing());

		TestSign sign = follow(pay, TestSign.class);
		assertEquals("3개월", text(sign, sign_installment));
		// OK on an empty pad is refused. Clear after a stroke empties the pad again, so OK is
		// refused once more until a new stroke is drawn.
		toastOn(sign, sign_button_ok, "서명란이 비었");
		sign(sign);
		toastOn(sign, sign_button_clear, "정정되었");
		toastOn(sign, sign_button_ok, "서명란이 비었");
		sign(sign);
		click(sign, sign_button_ok);
		assertTrue(message().startsWith("현재 진행중인 작업은 테스트입니다."));
		// the notice stays on screen until it is answered
		assertFalse(sign.isFinishing());
		answer(DialogInterface.BUTTON_POSITIVE);

		TestApprovalResult result = follow(sign, TestApprovalResult.class);
		// The typed fourth group 3456 reaches the result only as ****.
		assertEquals("1234-5678-9012-****", text(result, approval_result_card_number));
		assertEquals("3개월", text(result, approval_result_installment));
		assertEquals("1,234,567 원", text(result, approval_result_sum));
		click(result, approval_result_print);
		assertTrue(message().startsWith("테스트 버전에서는 영수증 출력을 하실수 없습니다."));
		// back: the first press warns, a second one within two seconds leaves
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Only the second back press finishes the result screen.
		result.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(result.isFinishing());
		result.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(result.isFinishing());
	}

	@Test
	public void withdrawalNeedsDateAndApprovalNumberAndShowsTheCancelTitle() {
		TestWithdrawal cancel = open(TestWithdrawal.class);
		type(cancel, withdrawal_edittext_card_number1, "1234");
		type(cancel, withdrawal_edittext_card_number2, "5678");
		type(cancel, withdrawal_edittext_card_number3, "9012");
		// The fourth group has two digits here, yet the first toast is about the approval date.
		type(cancel, withdrawal_edittext_card_number4, "34");
		toastOn(cancel, withdrawal_button_next, "승인 일시가");
		click(cancel, withdrawal_auth_date);
		// Accepting the date dialog with its preset value writes a 10-character date into the
		// field.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(10, text(cancel, withdrawal_auth_date).length());
		toastOn(cancel, withdrawal_button_next, "승인 번호가");
		type(cancel, withdrawal_auth_number, "12345678");
		type(cancel, withdrawal_edittext_sum, "50000");
		click(cancel, withdrawal_button_next);

		TestSign sign = follow(cancel, TestSign.class);
		sign(sign);
		click(sign, sign_button_ok);
		answer(DialogInterface.BUTTON_POSITIVE);
		TestApprovalResult result = follow(sign, TestApprovalResult.class);
		assertEquals("50,000 원", text(result, approval_result_sum));
		// A withdrawal reuses TestApprovalResult but switches the title background to the
		// withdrawal drawable.
		assertEquals(R.drawable.title_background_card_withdrawal, background(result, approval_result_title));
	}

	@Test
	public void cashReceiptIssueAndCancelCheckInputAndShowTheUserNumberMasked() {
		TestCashReceiptIssue issue = open(TestCashReceiptIssue.class);
		// "01012" (5 digits) is refused as a user number; the 11-digit "01012345678" passes on to
		// the sum check.
		type(issue, cash_receipt_issue_user_number, "01012");
		toastOn(issue, cash_receipt_issue_button_ok, "사용자 번호가");
		type(issue, cash_receipt_issue_user_number, "01012345678");
		toastOn(issue, cash_receipt_issue_button_ok, "금액 입력이");
		type(issue, cash_receipt_issue_edittext_sum, "5000");
		click(issue, cash_receipt_issue_radio_button_licensee);
		click(issue, cash_receipt_issue_button_ok);
		TestApprovalResult result = follow(issue, TestApprovalResult.class);
		// The last four of the 11 digits are masked: "01012345678" becomes "0101234****".
		assertEquals("0101234****", text(result, approval_result_card_number));
		// For receipts, the installment row shows the chosen user type and its title reads as the
		// user-type label.
		assertEquals("사업자", text(result, approval_result_installment));
		assertEquals("5,000 원", text(result, approval_result_sum));
		assertEquals("사용자 유형", text(result, approval_result_installment_title));
		assertEquals(R.drawable.title_background_cash_receipt_issue, background(result, approval_result_title));

		TestCashReceiptCancel cancel = open(TestCashReceiptCancel.class);
		// A 13-digit number also loses its last four: "8001011234567" becomes "800101123****".
		type(cancel, cash_receipt_cancel_user_number, "8001011234567");
		toastOn(cancel, cash_receipt_cancel_button_ok, "승인일시를");
		click(cancel, cash_receipt_cancel_auth_date);
		answer(DialogInterface.BUTTON_POSITIVE);
		// "0" is refused as an approval number; eight digits pass.
		type(cancel, cash_receipt_cancel_edittext_auth_num, "0");
		toastOn(cancel, cash_receipt_cancel_button_ok, "승인번호가");
		type(cancel, cash_receipt_cancel_edittext_auth_num, "87654321");
		type(cancel, cash_receipt_cancel_edittext_sum, "5000");
		click(cancel, cash_receipt_cancel_button_ok);
		result = follow(cancel, TestApprovalResult.class);
		assertEquals("800101123****", text(result, approval_result_card_number));
		// With no user type chosen on the cancel screen, the result shows 개인.
		assertEquals("개인", text(result, approval_result_installment));
		assertEquals(R.drawable.title_background_cash_receipt_cancel, background(result, approval_result_title));
	}
}
