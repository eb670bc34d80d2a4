/*
 * Gates launch on network access and product certification. onCreate stores the UUID and app
 * version on AppInfo, and after a 2-second delay a network check runs on the UI thread. On a first
 * run, or when the stored uuid differs from the current one, TaskUserDeviceRegister reports
 * install details and saves both values before certification runs. Otherwise
 * TaskGenuineCertification runs at once. Its "ret=" value picks the next step: 0 or 1 offer
 * registration or test mode, 2 opens AppRegisterDevice, and anything else shows an error dialog
 * whose button finishes.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import dortatro.cardpayment.appinfo.AppInfo;
import dortatro.cardpayment.test.TestMain;
import dortatro.cardpayment.util.UtilWeb;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppRegisterUser extends Activity {
	private Handler mHandler;
	private Runnable mRunnable;
	
	/**
	 * The current application object cast to AppInfo; it holds the UUID and version the tasks
	 * read.
	 */
	private AppInfo mAppInfo;
	private SharedPreferences mPreferences;

	private final int DIALOG_NOT_USE = 1;
	private final int DIALOG_NOT_CONNECT = 2;
	private final int DIALOG_CERTIFICATION_ERROR = 3;
	private final int DIALOG_CERTIFICATION_FAILED = 4;
	private final int DIALOG_TEST_MODE = 5;

	/**
	 * Targets for the private startActivity(int) overload.
	 */
	private final int ACT_REG_DIVICE = 1;	// 단말기 등록
	private final int ACT_GENUINE_CERTIFICATION = 2;	// 정품 인증
	private final int ACT_TEST_MAIN = 3;			// 테스트

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_register_user);
		initActivity();
		startNextActivity();
	}

	private void initActivity() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		mAppInfo = (AppInfo) getApplication();
		// Both values must be set before any task or dialog reads them.
		mAppInfo.setUUID(this);
		mAppInfo.setApplicationVersion(this);
	}

	private void startNextActivity() {
		mRunnable = new Runnable() {
			public void run() {

				boolean isNetwork = checkNetworkConnection();		// 네트워크 연결체크
				if (!isNetwork) {
					// The dialog is already shown, and its button finishes the activity.
					return;
				}

				productManagement();	// 다음 프로세스
			}
		};

		mHandler = new Handler();	// 딜레이 타임
		// Runs the check on the UI thread after 2000 ms, so showDialog and execute are called from
		// that thread.
		mHandler.postDelayed(mRunnable, 2000);
	}

	// 네트워크 연결 체크
	private boolean checkNetworkConnection() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// "Not usable" requires mobile to be missing or unavailable and Wi-Fi unavailable; an
		// available but disconnected network falls through to the not-connected dialog.
		if ((mobileNetwork == null || !mobileNetwork.isAvailable()) && !wifiNetwork.isAvailable()) {
			showDialog(DIALOG_NOT_USE);
			return false;
		}

		if (!wifiNetwork.isConnected() && (mobileNetwork == null || !mobileNetwork.isConnected())) {
			showDialog(DIALOG_NOT_CONNECT);
			return false;
		}

		return true;
	}

	/**
	 * Back is ignored, so only a dialog button or the next activity ends this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog shares this non-cancelable builder whose positive button finishes; the
		// test-mode case replaces that button with a registration one and adds a test button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false).setTitle("알림")
				.setPositiveButton("확인", 
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						finish();
					}
				});

		switch (id) {
		case DIALOG_NOT_USE: {
			builder.setMessage("네트워크를 사용할 수 없습니다.\n"
					+ "설정 확인 후 다시 시작해주십시오.");
		}
		break;
		case DIALOG_NOT_CONNECT: {
			builder.setMessage("네트워크가 연결되지 않았습니다.\n"
					+ "연결 후 다시 시작해주십시오.");
		}
		break;
		case DIALOG_CERTIFICATION_ERROR: {
			builder.setMessage("정품인증 확인중 오류가 발생하였습니다.");
		}
		break;
		case DIALOG_CERTIFICATION_FAILED: {
			builder.setMessage("정품인증을 실패하였습니다.");
		}
		break;
		case DIALOG_TEST_MODE: {
			// The UUID is fixed into the text when the dialog is first built and cached.
			builder.setMessage("정품 사용자가 아닙니다.\n\n"
					+ "계속 사용을 원하시면 등록해 주시기 바랍니다.\n"
					+ "장치ID : " + mAppInfo.getUUID() + "\n"
					+ "등록문의 : 1500-0000\n"
					+ "지금 등록을 하시려면 '등록'\n" 
					+ "테스트를 진행하시려면 '테스트'를 누르십시오.")
					
				.setPositiveButton("등록", 
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								startActivity(ACT_GENUINE_CERTIFICATION);
							}
						})
					
					.setNegativeButton("테스트", 
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									startActivity(ACT_TEST_MAIN);
								}
							});
		}
		break;
		default:
			builder = null;
			break;
		}
		return builder.create();
	}

	private void productManagement() {
		// Called before either task makes a request.
		UtilWeb.setUrlRoot();	// 서버세팅

		// The defaults make a missing "is_first_run" count as a first run and a missing "uuid"
		// count as changed.
		if (mPreferences.getBoolean("is_first_run", true) ||
			   !mPreferences.getString("uuid", "").equals(mAppInfo.getUUID())) {
			// 최초 실행 또는 UUID가 변경됨
			new TaskUserDeviceRegister().execute();
		} else {
			new TaskGenuineCertification().execute();
		}
	}

	// 정품 인증 요청 태스크
	private class TaskGenuineCertification extends
	AsyncTask<Void, Void, String> {
		private ProgressDialog mProgressDialog;

		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(
					AppRegisterUser.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setTitle("정품인증");
			mProgressDialog.setMessage("조회중입니다.\n잠시만 기다려 주십시오.");
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>();
			parameter.add(new BasicNameValuePair("parm_user_mac", mAppInfo.getUUID()));
			parameter.add(new BasicNameValuePair("parm_app_code", "087"));

			return UtilWeb.getResposeToString("http://vendor.example/html/ProgramRegist/loginProcess.php", parameter);
		}

		protected void onPostExecute(String result) {
			String data = UtilWeb.parseData(result, "ret=");
			mProgressDialog.dismiss();

			if (data == null) {
				showDialog(DIALOG_CERTIFICATION_ERROR);
			} else {
				// "0" and "1" offer the test-mode choice, "2" goes to device registration, null
				// shows the error dialog, and any other value means failure.
				if (data.equals("0") || data.equals("1")) {
					showDialog(DIALOG_TEST_MODE);
				} else if (data.equals("2")) {
					startActivity(ACT_REG_DIVICE);
				} else {
					showDialog(DIALOG_CERTIFICATION_FAILED);
				}
			}
		}
	}

	// 사용자 디바이스 등록 태스크
	private class TaskUserDeviceRegister extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			ArrayList<NameValuePair> parameter = new ArrayList<NameValuePair>();
			parameter.add(new BasicNameValuePair("parm_user_mac", mAppInfo
					.getUUID()));
			parameter.add(new BasicNameValuePair("parm_app_code",
					"087"));
			parameter.add(new BasicNameValuePair("parm_app_ver", mAppInfo
					.getApplicationVersion()));
			// Sends the three identifiers bracketed in one field, such as "[a][b][c]".
			String uuid = "[" + mAppInfo.getDeviceID() + "]" + "["
					+ mAppInfo.getSimSerial() + "]" + "["
					+ mAppInfo.getAndroidId() + "]";
			parameter.add(new BasicNameValuePair("parm_bigo", uuid));
			// The response is discarded, so onPostExecute always receives null.
			UtilWeb.getResposeToString("http://vendor.example/html/ProgramState/install.php",
					parameter);
			return null;
		}

		protected void onPostExecute(String result) {
			// The server reply is not checked, so the flags are saved and certification starts
			// whatever the install request returned.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("is_first_run", false);
			editor.putString("uuid", mAppInfo.getUUID());
			editor.commit();
			new TaskGenuineCertification().execute();
		}
	}

	/**
	 * An overload taking one of the ACT_ ids; each id maps to one target activity.
	 */
	private void startActivity(int nextActivity) {
		Intent intent = null;
		switch (nextActivity) {
		case ACT_REG_DIVICE:
			intent = new Intent(this, AppRegisterDevice.class);
			break;
		case ACT_GENUINE_CERTIFICATION: {
			intent = new Intent(this, GenuineCertification.class);
		}
		break;
		case ACT_TEST_MAIN:
			intent = new Intent(this, TestMain.class);
			break;
		}

		startActivity(intent);
		// Finishing removes this gate from the back stack.
		AppRegisterUser.this.finish();
	}
}
