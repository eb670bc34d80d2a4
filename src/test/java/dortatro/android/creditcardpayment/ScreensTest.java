/*
 * Opens each screen of the app with the same intent extras, under Robolectric, and checks that it
 * put a view into its content frame. The loop builds and drives every activity in turn, so the
 * first screen that fails stops the run.
 */
package dortatro.android.creditcardpayment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dortatro.cardpayment.test.TestApprovalResult;
import dortatro.cardpayment.test.TestCashReceiptCancel;
import dortatro.cardpayment.test.TestCashReceiptIssue;
import dortatro.cardpayment.test.TestMain;
import dortatro.cardpayment.test.TestPayment;
import dortatro.cardpayment.test.TestSign;
import dortatro.cardpayment.test.TestWithdrawal;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyScreenOpensWithItsLayout() {
		Class<?>[] screens = { AppRegisterUser.class, AppRegisterDevice.class, GenuineCertification.class, AppIntro.class,
				LicenseeInfo.class, Main.class, Payment.class, Withdrawal.class, Sign.class, ApprovalResult.class,
				ApprovalList.class, CashReceiptIssue.class, CashReceiptCancel.class, Settings.class, TestMain.class,
				TestPayment.class, TestWithdrawal.class, TestSign.class, TestApprovalResult.class,
				TestCashReceiptIssue.class, TestCashReceiptCancel.class };
		// All 21 screens get one intent, so each must cope with extras meant for other screens.
		for (Class<?> screen : screens) {
			// the extras the screens before them pass
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("process_state", 0)
					.putExtra("card_number", "9410123412341234").putExtra("card_data", "9410123412341234=2912101")
					.putExtra("installment_month", "00").putExtra("payment_sum", "10000")
					.putExtra("installment", "00").putExtra("sum", "10,000");
			// asSubclass fails for any listed class that is not an Activity. create() alone runs
			// onCreate, and the finishing check decides whether the rest of the lifecycle is
			// driven.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).create();
			// an activity that finishes in onCreate goes no further, as on a phone
			if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
			Activity activity = controller.get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			// A screen that finishes in onCreate is still checked here, so it must set its layout
			// before finishing. The simple name is the failure message, so a failure names the
			// screen.
			assertTrue(screen.getSimpleName(), content.getChildCount() > 0);
		}
	}
}
