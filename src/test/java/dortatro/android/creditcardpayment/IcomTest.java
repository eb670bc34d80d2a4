/*
 * Runs payment, cancellation and receipt printing with the ICOM device kind. In this mode, Sign
 * hands the request to IcPayApp as an intent whose URI query is JSON, and takes the JSON answer
 * back through onNewIntent. setUp starts VanServer, installs IcPayApp with a card track, enables
 * Bluetooth and stores the ICOM kind, the printer address and the merchant data. signAndPay chains
 * Payment or Withdrawal, Sign, IcPayApp and Sign again, and returns the answer's
 * semicolon-separated fields. The tests then check the request, ApprovalResult, the payment_list
 * rows and that VanServer received no request; they also cover a missing app, an unreadable
 * answer, declined cards and choosing ICOM in Settings.
 */
package dortatro.android.creditcardpayment;

import static dortatro.stubs.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.stubs.IcPayApp;
import dortatro.stubs.VanServer;

/**
 * device_kind ICOM: payment, cancel and receipt go through the external app (its stand-in). Sign still requests an
 * approval after the app's answer, with no card data; KSNetMain refuses it, so it never reaches the VAN stand-in,
 * which runs here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IcomTest {
	/**
	 * Used both as the stored printer address and as the paired printer's address, so the request
	 * and the preferences can be compared with it.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	private SharedPreferences mPrefs;
	/**
	 * The controller is kept so that the app's answer reaches the same Sign instance through
	 * newIntent.
	 */
	private ActivityController<Sign> mSign;
	/**
	 * Set by signAndPay to the last request Sign sent, parsed from its URI query.
	 */
	private JSONObject mRequest;
	private VanServer mVan;

	@Before
	public void setUp() throws Exception {
		mVan = VanServer.start();
		// Clearing makes requests() count only this test's traffic; several tests assert that it
		// is zero.
		mVan.clear();
		IcPayApp.install();
		// The track IcPayApp reports as read. The declined-card test replaces the part after '='.
		IcPayApp.card = "9410123412341234=3012";
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the activities built later read these values.
		mPrefs.edit().putString("device_kind", "ICOM").putString("bx_mac_address", MAC).putString("device_id", "DPT0TEST01")
				.putString("licensee_number", "1234567890").putString("licensee_owner", "홍길동").commit();
	}

	/** Payment with ICOM (no card read): 10000 typed, Next; the intent for Sign. */
	private static Intent fromPayment() {
		// With ICOM no card is read on this screen, so a sum alone lets Next start Sign.
		Payment payment = Robolectric.buildActivity(Payment.class).setup().get();
		((EditText) payment.findViewById(R.id.etxt_sum)).setText("10000");
		payment.findViewById(R.id.btn_next).performClick();
		return shadowOf(payment).getNextStartedActivity();
	}

	/** Signs on Sign and approves. */
	private void signAndApprove(Intent toSign) throws Exception {
		mSign = Robolectric.buildActivity(Sign.class, toSign).setup();
		View pad = mSign.get().findViewById(R.id.sign_view);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
		mSign.get().findViewById(R.id.btn_approval).performClick();
		// Confirms the approval dialog that the OK button opens.
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Signs and approves on Sign; the ICOM app gets the request and its answer comes back; the answer's fields. */
	private String[] signAndPay(Intent toSign) throws Exception {
		signAndApprove(toSign);
		Intent request = shadowOf(mSign.get()).getNextStartedActivity();
		// The whole query string is one JSON object whose keys name request sections such as
		// Contents.paymentCredit.
		mRequest = new JSONObject(request.getData().getQuery());
		// Creating IcPayApp with the request makes it start its answer, which is read back as the
		// intent it started.
		Intent answer = shadowOf(Robolectric.buildActivity(IcPayApp.class, request).create().get()).getNextStartedActivity();
		// the answer reaches the running Sign: its scheme filter and a launch mode that keeps one Sign
		ActivityInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(answer, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		assertEquals(Sign.class.getName(), to.name);
		// Resolving the answer proves the manifest routes it to Sign with singleTask, so the
		// system would hand it to the running Sign rather than create a new one.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, to.launchMode);
		// newIntent delivers the answer the way the system would, through Sign's onNewIntent.
		mSign.newIntent(answer);
		// The tests read index 14 as the approval number, 10 as the approval date and 7 as the
		// cancel mark, matched against the screen and the stored rows.
		return new JSONObject(answer.getData().getQuery()).getJSONObject("Contents.resultContents")
				.getString("Attributes.resultOfResponseInPayment").split(";");
	}

	private <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		Intent next = await(() -> shadowOf(from).getNextStartedActivity());
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static AlertDialog answer(int button) {
		// The dialog is returned so a caller can read its message after the click.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** payment_list rows: trade type, approval number, cancel flag, sum, owner, approval date */
	private static List<String> rows() {
		// A separate DBManager on the app's database name and version reads what the screens
		// wrote.
		DBManager db = new DBManager(RuntimeEnvironment.getApplication(), DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
		db.open();
		// Ordering by trade_number puts a payment's row before its cancellation's row.
		Cursor c = db.selectQuery("SELECT trade_type, auth_number, cancel_flag, auth_sum, licensee_owner, auth_date FROM payment_list ORDER BY trade_number");
		List<String> rows = new ArrayList<>();
		while (c.moveToNext())
			rows.add(c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3) + "," + c.getString(4) + "," + c.getString(5));
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void paymentGoesThroughTheIcomAppToApprovalResult() throws Exception {
		String[] f = signAndPay(fromPayment());
		JSONObject pay = mRequest.getJSONObject("Contents.paymentCredit");
		// Sum 10000 goes out with VAT 909 (10000/11 = 909.09, truncated) and installment plan
		// "00", along with the terminal and business numbers from the preferences.
		assertEquals("DPT0TEST01|1234567890|10000|909|00", pay.getString("Attributes.terminalID") + "|" + pay.getString("Attributes.businessNumber")
				+ "|" + pay.getString("Attributes.amount") + "|" + pay.getString("Attributes.VAT") + "|" + pay.getString("Attributes.instrummentPlan"));
		assertEquals(MAC, mRequest.getJSONObject("Contents.config").getString("Attributes.printerMacAddress"));

		ApprovalResult result = next(mSign.get(), ApprovalResult.class);
		assertEquals(f[14], ((TextView) result.findViewById(R.id.txt_auth_number)).getText().toString());
		assertEquals(List.of("카드 결제," + f[14] + ",,10000,홍길동," + f[10]), rows());
		// The ICOM path reaches no VAN request at all.
		assertEquals(0, mVan.requests().size());
	}

	@Test
	public void cancelFromWithdrawalMarksTheOriginalCancelled() throws Exception {
		// an approval the history does not hold opens the screen blank, to be typed
		Withdrawal typed = Robolectric.buildActivity(Withdrawal.class, new Intent().putExtra("trade_number", "1").putExtra("auth_number", "1")).setup().get();
		assertEquals("데이터베이스에 오류가 있습니다...", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) typed.findViewById(R.id.etxt_auth_number)).getText().toString());
		String[] payment = signAndPay(fromPayment());
		String original = payment[14];
		ApprovalResult paid = next(mSign.get(), ApprovalResult.class);
		// Cancel on the result screen asks for confirmation, then opens Withdrawal filled from the
		// stored trade, so Next needs no typing.
		paid.findViewById(R.id.btn_cancel).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		Withdrawal withdrawal = next(paid, Withdrawal.class);
		withdrawal.findViewById(R.id.btn_next).performClick();

		String[] f = signAndPay(shadowOf(withdrawal).getNextStartedActivity());
		// The cancel request carries the original payment's approval number.
		assertEquals(original, mRequest.getJSONObject("Contents.paymentCreditCancel").getString("Attributes.approvalNo"));
		assertEquals("O", f[7]);
		ApprovalResult cancelled = next(mSign.get(), ApprovalResult.class);
		assertEquals(f[10], ((TextView) cancelled.findViewById(R.id.txt_auth_date)).getText().toString());
		// Afterwards both rows hold the original approval number as their cancel flag; the cancel
		// row gets the date from the cancel answer.
		assertEquals(List.of("카드 결제," + original + "," + original + ",10000,홍길동," + payment[10],
				"카드 취소," + original + "," + original + ",10000,홍길동," + f[10]), rows());
		assertEquals(0, mVan.requests().size());
	}

	@Test
	public void cancelDeclinedByTheIcomAppIsNotRecorded() throws Exception {
		// process_state 1 makes Sign send a cancel with empty card data. IcPayApp declines this
		// approval number, and the decline message becomes the toast.
		signAndPay(new Intent(RuntimeEnvironment.getApplication(), Sign.class).putExtra("process_state", 1).putExtra("card_number", "")
				.putExtra("card_data", "").putExtra("payment_sum", "10,000").putExtra("installment_month", "00")
				.putExtra("auth_date", "2024-05-02").putExtra("auth_number", "39999999"));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("[원거래없음승인번호/일자 확인요망]"));
		assertTrue(mSign.get().isFinishing());
		assertEquals(List.of(), rows());
	}

	@Test
	public void missingIcomAppAndAnUnreadableAnswerAreReported() throws Exception {
		Intent toSign = fromPayment();
		// With IcPayApp's activity removed, the request resolves to nothing and Sign reports the
		// missing app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName(IcPayApp.PACKAGE, IcPayApp.class.getName()));
		signAndApprove(toSign);
		assertEquals("결제 앱이 설치되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());

		// A query that is not JSON gives the general error toast.
		mSign.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("payment_result_creditcardpayment://?garbled")));
		assertEquals("오류가 발생하여 처리가 되지 않았습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void declinedCardShowsTheFailureDialogAndLeavesNoRow() throws Exception {
		// A different track after '=' makes IcPayApp decline the payment.
		IcPayApp.card = "9410123412341234=1201";
		signAndPay(fromPayment());
		AlertDialog dialog = answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("결제 요청이 실패 하였습니다.\n다시 결제하시기 바랍니다.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("[유효기간경과카드사 문의요망]"));
		assertTrue(mSign.get().isFinishing());
		assertEquals(List.of(), rows());
	}

	@Test
	public void receiptPrintHandsTheReceiptToTheIcomApp() throws Exception {
		String approval = signAndPay(fromPayment())[14];
		ApprovalResult result = next(mSign.get(), ApprovalResult.class);
		result.findViewById(R.id.btn_print).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent print = await(() -> shadowOf(result).getNextStartedActivity());
		Robolectric.buildActivity(IcPayApp.class, print).create();
		JSONObject info = IcPayApp.printed.getJSONObject("Contents.Info");
		assertEquals("DPT0TEST01", info.getString("Attributes.terminalID"));
		assertEquals("1234567890", info.getString("Attributes.businessNumber"));
		assertTrue(IcPayApp.receipt, IcPayApp.receipt.contains("승인번호: " + approval));
		// indexOf equals lastIndexOf, so the merchant-number label appears at most once in the
		// receipt.
		assertEquals(IcPayApp.receipt, IcPayApp.receipt.indexOf("사업자NO: "), IcPayApp.receipt.lastIndexOf("사업자NO: "));
	}

	@Test
	public void choosingIcomTakesThePairedSppR215AndStoresItsAddress() throws Exception {
		// Preferences are cleared so the choice starts from no stored kind or address.
		mPrefs.edit().clear().commit();
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
		shadowOf(printer).setName("SPP-R215");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView list = settings.getListView();
		ListPreference kind = (ListPreference) settings.findPreference("device_kind");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == kind) list.performItemClick(null, i, i);
		idle();
		int icom = kind.findIndexOfValue("ICOM");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, icom, icom);
		idle();
		// Choosing ICOM stores the kind and takes the address of the bonded device named SPP-R215.
		assertEquals("ICOM", mPrefs.getString("device_kind", ""));
		assertEquals(MAC, mPrefs.getString("bx_mac_address", ""));
	}
}
