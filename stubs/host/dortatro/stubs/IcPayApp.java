/*
 * Stand-in for the external payment app com.bixolon.icpayksn (ICOM: pays and prints through an SPP-R215 card
 * reader/printer and its own VAN line): not the maker's code and not a rebuild. Written from its callers in this app
 * (Sign, UtilReceipt.printBixolon). install() registers it with Robolectric's package manager under that package, so
 * getLaunchIntentForPackage finds it; a test hands it the intent the app started. It reads the paymentApp://?{json}
 * request:
 *   Contents.paymentCredit / Contents.paymentCreditCancel (terminal id, business number, amount, VAT, installment
 *       plan; approval number and date YYMMDD for a cancel): it starts resultForUTI?{json} for resultForPakageName,
 *       whose Contents.resultContents holds resultOfPayment (Finish, or PaymentError when declined) and
 *       resultOfResponseInPayment, ';'-separated fields: 7 status O/X, 10 date yyyy-MM-dd HH:mm:ss, 12/13 messages,
 *       14 approval number (new for a payment, the original one for a cancel), 16 franchise number, 17/18 card
 *       names, 20 purchaser, 22 amount, 23 installment plan, 24 card number (masked). It declines an amount that is
 *       not a whole number above 0, a presented card whose expiry has passed, and a cancel of an approval it never
 *       issued on that date.
 *   anything else is a print request: it keeps the request (printed) and the receipt text (receipt).
 */
package dortatro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class IcPayApp extends Activity {
	public static final String PACKAGE = "com.bixolon.icpayksn";
	/** The card presented at the reader: card number=YYMM. */
	public static String card = "9410123412341234=3012";
	/** The last print request and its receipt text (printText(1..n) joined by line breaks). */
	public static JSONObject printed;
	public static String receipt;

	private static final AtomicInteger sAuthNum = new AtomicInteger(30000000);
	/** issued approval number -> date YYMMDD */
	private static final Map<String, String> sIssued = new HashMap<>();

	/** Makes the app "installed": a launcher activity of PACKAGE. */
	public static void install() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		pm.installPackage(info);
		ComponentName component = new ComponentName(PACKAGE, IcPayApp.class.getName());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(component, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			JSONObject request = new JSONObject(getIntent().getData().getQuery());
			boolean cancel = request.has("Contents.paymentCreditCancel");
			if (cancel || request.has("Contents.paymentCredit")) {
				JSONObject to = request.getJSONObject("Contents.resultContents");
				String answer = pay(request.getJSONObject(cancel ? "Contents.paymentCreditCancel" : "Contents.paymentCredit"), cancel);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(to.getString("Attributes.resultForUTI") + "?" + answer))
						.setPackage(to.getString("Attributes.resultForPakageName")));
			} else {
				StringBuilder text = new StringBuilder();
				for (int i = 1; request.has("Contents.printText(" + i + ")"); i++)
					text.append(request.getJSONObject("Contents.printText(" + i + ")").getString("Attributes.contents")).append('\n');
				printed = request;
				receipt = text.toString();
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		finish();
	}

	private static String pay(JSONObject p, boolean cancel) throws JSONException {
		Date now = new Date();
		String[] f = new String[26];
		Arrays.fill(f, "");
		String amount = p.getString("Attributes.amount");
		String number = card.substring(0, card.indexOf('='));
		String expiry = card.substring(card.indexOf('=') + 1);
		String approval = cancel ? p.getString("Attributes.approvalNo") : String.valueOf(sAuthNum.incrementAndGet());
		String[] decline = null;	// Message1, Message2 of a decline
		if (!amount.matches("0*[1-9][0-9]*"))
			decline = new String[] { "금액 오류", amount };
		else if (Integer.parseInt(expiry) < Integer.parseInt(new SimpleDateFormat("yyMM").format(now)))
			decline = new String[] { "유효기간경과", "카드사 문의요망" };
		else if (cancel && !p.getString("Attributes.dateOfPayment").equals(sIssued.get(approval)))
			decline = new String[] { "원거래없음", "승인번호/일자 확인요망" };
		else if (!cancel)
			sIssued.put(approval, new SimpleDateFormat("yyMMdd").format(now));

		f[7] = decline == null ? "O" : "X";
		f[10] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
		f[12] = decline == null ? (cancel ? "정상취소" : "정상승인") : decline[0];
		f[13] = decline == null ? "OK: " + approval : decline[1];
		f[14] = decline == null ? approval : "";
		f[16] = p.getString("Attributes.terminalID");
		f[17] = "테스트카드사";
		f[18] = "테스트카드";
		f[20] = "테스트매입사";
		f[22] = amount;
		f[23] = p.getString("Attributes.instrummentPlan");
		f[24] = number.substring(0, 6) + "******" + number.substring(number.length() - 4);

		JSONObject result = new JSONObject();
		result.put("Attributes.resultOfPayment", decline == null ? "Finish" : "PaymentError");
		result.put("Attributes.resultOfResponseInPayment", String.join(";", f));
		return new JSONObject().put("Contents.resultContents", result).toString();
	}
}
