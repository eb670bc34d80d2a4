/*
 * Starts the app at AppRegisterUser and checks the first dialog it shows under different network
 * and licence server conditions. A WebServer is started only where the licence server should
 * answer, and the other tests rely on its absence. ConnectivityManager's shadow sets which
 * networks look connected before the start.
 */
package dortatro.android.creditcardpayment;

import static dortatro.stubs.AppStart.await;
import static dortatro.stubs.AppStart.awaitAnswerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import dortatro.cardpayment.test.TestMain;
import dortatro.stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private WebServer mWeb;

	@After
	public void stopWeb() {
		if (mWeb != null) mWeb.stop();
	}

	/**
	 * The activity is returned through the one-element array, because the method's own result is
	 * the dialog.
	 */
	private static AlertDialog startAndAwaitDialog(Activity[] started) throws Exception {
		started[0] = Robolectric.buildActivity(AppRegisterUser.class).setup().get();
		return awaitAnswerDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void licenceRefusedOffersTestModeWhichOpensTestMain() throws Exception {
		mWeb = WebServer.start();
		Activity[] start = new Activity[1];
		AlertDialog dialog = startAndAwaitDialog(start);

		assertTrue(message(dialog), message(dialog).startsWith("정품 사용자가 아닙니다."));
		// Both the install and login posts must carry the same device address.
		assertEquals("087", mWeb.lastPost("install.php").get("parm_app_code"));
		assertEquals(mWeb.lastPost("install.php").get("parm_user_mac"), mWeb.lastPost("loginProcess.php").get("parm_user_mac"));

		// The negative button takes the test mode path: TestMain is started and the start screen
		// finishes.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = await(() -> shadowOf(start[0]).getNextStartedActivity());
		assertEquals(TestMain.class.getName(), next.getComponent().getClassName());
		assertTrue(start[0].isFinishing());
	}

	/**
	 * With no WebServer started, certification fails with this message.
	 */
	@Test
	public void licenceServerUnreachableShowsCertificationError() throws Exception {
		AlertDialog dialog = startAndAwaitDialog(new Activity[1]);
		assertEquals("정품인증 확인중 오류가 발생하였습니다.", message(dialog));
	}

	/**
	 * Wifi connected and no mobile network: the start goes on and reaches the certification error,
	 * since no WebServer runs.
	 */
	@Test
	public void deviceWithoutAMobileRadioStartsOnWifi() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		AlertDialog dialog = startAndAwaitDialog(new Activity[1]);
		assertEquals("정품인증 확인중 오류가 발생하였습니다.", message(dialog));
	}

	/**
	 * With both wifi and mobile disconnected, the start stops at the network message before
	 * certification.
	 */
	@Test
	public void noConnectedNetworkStopsTheStart() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		AlertDialog dialog = startAndAwaitDialog(new Activity[1]);
		assertTrue(message(dialog).startsWith("네트워크가 연결되지 않았습니다."));
	}
}
