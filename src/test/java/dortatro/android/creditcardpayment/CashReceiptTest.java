/*
 * Tests cash receipt issue and cancel with the user number typed, since device_kind is NONE,
 * against a local VAN server started before each test. Helpers type the fields, press 승인, confirm
 * and return the next screen's intent. The checks read the last request the server received and
 * the payment_list rows through SignTest's helpers. Preferences seed the trade number counter, so
 * each approval's row number follows from the order of calls. The last test replaces the server
 * with a socket that declines every request with a numbered message.
 */
package dortatro.android.creditcardpayment;

import static dortatro.android.creditcardpayment.SignTest.awaitNext;
import static dortatro.android.creditcardpayment.SignTest.col;
import static dortatro.android.creditcardpayment.SignTest.dialogSaying;
import static dortatro.android.creditcardpayment.SignTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dortatro.stubs.VanServer;

/** Cash receipt issue (JG) and cancel (JI), the user number typed (device kind NONE), through the VAN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CashReceiptTest {
	private VanServer mVan;

	@Before
	public void setUp() throws Exception {
		// trade_number 3 seeds the counter. Every stored issue or cancel takes the next number, so
		// the first issue is row 3, then 4, and so on.
		mVan = VanServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("device_kind", "NONE").putString("device_id", "DPT0TEST01")
				.putString("licensee_number", "1234567890").putInt("trade_number", 3).commit();
	}

	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private String lastKind() {
		// Field 1 of the latest request is its kind: "JG" for an issue, "JI" for a cancel.
		return mVan.requests().get(mVan.requests().size() - 1)[1];
	}

	/** Types the user number and sum, picks 지출증빙 for a business, presses 승인 and answers 예: the next screen's intent. */
	private static Intent issue(String number, String sum, boolean business) throws Exception {
		Activity screen = Robolectric.buildActivity(CashReceiptIssue.class).setup().get();
		type(screen, R.id.etxt_user_number, number);
		type(screen, R.id.etxt_sum, sum);
		// A business receipt is chosen with rbtn_licensee before approving.
		if (business) screen.findViewById(R.id.rbtn_licensee).performClick();
		screen.findViewById(R.id.btn_approval).performClick();
		dialogSaying("발행 하시겠습니까?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return awaitNext(screen);
	}

	/** Presses 승인 on a filled-in CashReceiptCancel and answers 예: the next screen's intent. */
	private static Intent cancel(Activity screen) throws Exception {
		screen.findViewById(R.id.btn_approval).performClick();
		dialogSaying("취소 하시겠습니까?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return awaitNext(screen);
	}

	@Test
	public void individualAndBusinessReceiptsAreIssuedAndBadInputRefused() throws Exception {
		Activity screen = Robolectric.buildActivity(CashReceiptIssue.class).setup().get();
		type(screen, R.id.etxt_sum, "5000");
		// An empty user number and then a zero sum are refused by toast. No confirmation dialog is
		// ever created.
		screen.findViewById(R.id.btn_approval).performClick();
		assertEquals("사용자 번호가 없습니다.\n카드를 읽거나 입력해주세요.", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.etxt_user_number, "01012345678");
		type(screen, R.id.etxt_sum, "0");
		screen.findViewById(R.id.btn_approval).performClick();
		assertEquals("금액 입력이 잘못되었습니다.\n다시 입력해주십시오.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		Intent next = issue("01012345678", "5000", false);
		// An issue sends process_state 2. Field 7 is "00" for an individual, and field 8 carries
		// the sum "5000" without the comma the row stores as "5,000".
		assertEquals(2, next.getIntExtra("process_state", 0));
		String[] request = mVan.requests().get(mVan.requests().size() - 1);
		assertEquals("JG", request[1]);
		assertEquals("00", request[7]);
		assertEquals("5000", request[8]);
		Cursor row = rows("trade_number = '3'");
		assertEquals("현금영수증 발행", col(row, "trade_type"));
		assertEquals("소득공제", col(row, "installment"));
		assertEquals("5,000", col(row, "auth_sum"));
		assertEquals(next.getStringExtra("auth_number"), col(row, "auth_number"));

		issue("1234567890", "12000", true);
		// A business issue sends "01" and is stored as trade 4. Two issues leave the counter at 5.
		assertEquals("01", mVan.requests().get(mVan.requests().size() - 1)[7]);
		assertEquals("지출증빙", col(rows("trade_number = '4'"), "installment"));
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("trade_number", 0));
	}

	@Test
	public void receiptIsCancelledFromItsResultScreenAndByHand() throws Exception {
		// from ApprovalResult's cancel button: the approval comes filled in, the user number is read or typed
		Intent next = issue("01012345678", "5000", false);
		Activity result = Robolectric.buildActivity(ApprovalResult.class, next).setup().get();
		result.findViewById(R.id.btn_cancel).performClick();
		dialogSaying("승인을 취소 하시겠습니까?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent toCancel = awaitNext(result);
		// Built from the cancel intent, the screen comes with the auth number filled in, while the
		// user number still has to be typed.
		Activity screen = Robolectric.buildActivity(CashReceiptCancel.class, toCancel).setup().get();
		assertEquals(next.getStringExtra("auth_number"), ((TextView) screen.findViewById(R.id.etxt_auth_num)).getText().toString());
		type(screen, R.id.etxt_user_number, "01012345678");
		Intent cancelled = cancel(screen);
		// A cancel sends process_state 3 and is stored as trade 4. Its auth number goes into the
		// original row's cancel_flag.
		assertEquals(3, cancelled.getIntExtra("process_state", 0));
		assertEquals("JI", lastKind());
		assertEquals(cancelled.getStringExtra("auth_number"), col(rows("trade_number = '3'"), "cancel_flag"));
		assertEquals("현금영수증 취소", col(rows("trade_number = '4'"), "trade_type"));

		// typed by hand, the date from the picker
		String authNumber = issue("1234567890", "7000", true).getStringExtra("auth_number");
		screen = Robolectric.buildActivity(CashReceiptCancel.class).setup().get();
		type(screen, R.id.etxt_user_number, "1234567890");
		screen.findViewById(R.id.rbtn_licensee).performClick();
		type(screen, R.id.etxt_auth_num, authNumber);
		type(screen, R.id.etxt_sum, "7000");
		screen.findViewById(R.id.txt_auth_date).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picker is confirmed unchanged, and the main looper is idled before reading, so the
		// field shows today.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) screen.findViewById(R.id.txt_auth_date)).getText().toString());
		cancelled = cancel(screen);
		assertEquals("JI", lastKind());
		assertEquals(cancelled.getStringExtra("auth_number"), col(rows("trade_number = '5'"), "cancel_flag"));
	}

	@Test
	public void eachRejectionOfAnIssueShowsItsOwnDetails() throws Exception {
		// The server is stopped to free its port for the socket below.
		mVan.stop();
		// in the stand-in's place, a VAN that declines each request with a message of its own
		try (ServerSocket van = new ServerSocket(VanServer.APPROVAL_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread thread = new Thread(() -> {
				for (int i = 1; ; i++)
					try (Socket socket = van.accept()) {
						new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
						socket.getOutputStream().write(("Status=X\nMessage1=거절 " + i + "\n").getBytes("EUC-KR"));
					} catch (IOException e) {
						return;
					}
			});
			thread.setDaemon(true);
			thread.start();
			Activity screen = Robolectric.buildActivity(CashReceiptIssue.class).setup().get();
			type(screen, R.id.etxt_user_number, "01012345678");
			type(screen, R.id.etxt_sum, "5000");
			// Both attempts run on one screen, so the second dialog must show "거절 2" from its own
			// reply, not the first message again.
			for (String message : new String[] { "내역 : 거절 1,", "내역 : 거절 2," }) {
				screen.findViewById(R.id.btn_approval).performClick();
				dialogSaying("발행 하시겠습니까?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				dialogSaying(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
	}
}
