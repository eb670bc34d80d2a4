/*
 * Registers this device with the card network once, then routes to the intro screen or Main on
 * later launches. Registration is skipped when "device_id" is already stored. The user enters a
 * device ID, licensee number and auth number. isValidate copies them into fields and accepts the
 * auth number only if it equals a six-digit code derived from the MD5 of the device ID. After a
 * confirmation dialog, TaskApproval sends the device ID and licensee number through KSNetMain on a
 * background thread. On a success status it saves the returned franchise details to the default
 * preferences and opens LicenseeInfo.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import ksnetlib.android.KSNetMain;

//　단말기 인증 액티비티
public class AppRegisterDevice extends Activity {
	/**
	 * Dialog ids given to showDialog and matched in onCreateDialog.
	 */
	private final int DIALOG_APPROVAL = 1;	// 단말기 등록 확인
	private final int DIALOG_EXIT = 2;		// 종료 확인

	private SharedPreferences mPreference;		// 환경설정
	private EditText mEtxtDeviceID;				// 단말기 번호
	private EditText mEtxtLicenseeNum;			// 사업자 번호
	private EditText mEtxtAuthNum;				// 인증 번호

	// 인증 입력 정보
	private String mDeviceID;
	private String mLicenseeNum;
	private String mAuthNum;

	private Handler mExitHandler;
	private boolean mIsExitFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_register_device);

		mPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty "device_id" means the device is not registered yet; only then are the form
		// views and the back-key handler set up.
		if (mPreference.getString("device_id", "").equals("")) {
			initActivity();
			startExitHandler();
		} else {
			startNextActivity();
		}
	}

	private void initActivity() {
		mEtxtDeviceID = (EditText) findViewById(R.id.etxt_device_id);
		// Typed letters become upper case, which changes the bytes checkMD5 hashes.
		mEtxtDeviceID.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		mEtxtLicenseeNum = (EditText) findViewById(R.id.etxt_licensee_number);
		mEtxtAuthNum = (EditText) findViewById(R.id.etxt_device_auth);
	}

	private void startNextActivity() {
		Intent intent;
		// "intro_skip" is written by the close button of AppIntro.
		boolean isIntroSkip = mPreference.getBoolean("intro_skip", false);
		if (isIntroSkip) {
			intent = new Intent(this, Main.class);
		} else {
			intent = new Intent(this, AppIntro.class);
		}
		startActivity(intent);
		finish();
	}

	public void onImageButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.btn_approval: {
			// isValidate also fills mDeviceID, mLicenseeNum and mAuthNum, which TaskApproval later
			// reads.
			if (isValidate()) {
				showDialog(DIALOG_APPROVAL);
			}
		}
			break;
		case R.id.btn_close:
		case R.id.btn_home: {
			showDialog(DIALOG_EXIT);
		}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity calls this once per id and reuses the built dialog on later showDialog
		// calls.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("알림");
		switch (id) {
		case DIALOG_APPROVAL: {
			builder.setMessage("입력하신 정보로 인증을 하시겠습니까?").setPositiveButton(
					"예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Runs only after the user confirms, so the fields hold values that
							// already passed isValidate.
							new TaskApproval().execute();
						}
					}).setNegativeButton("아니오", null);
		}
			break;
		case DIALOG_EXIT: {
			builder.setMessage("인증 진행중입니다.\n프로그램을 종료하시겠습니까?").setPositiveButton(
					"예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("아니오", null);
		}
			break;
		default: {
			builder = null;
		}
			break;
		}

		return builder.create();
	}

	private class TaskApproval extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mProgressDialog;
		private KSNetMain ksNetMain;

		private String mRepresentative;
		private String mFranchiseAddress;
		private String mFranchiseID;

		// 백그라운드 스레드에서 받은 오류 메시지 (UI 스레드에서 표시)
		private String mErrorMessage;

		@Override
		protected void onPreExecute() {
			ksNetMain = new KSNetMain();
			mProgressDialog = new ProgressDialog(AppRegisterDevice.this);
			// Not cancelable, so the form cannot be used while the request runs.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setTitle("등록중");
			mProgressDialog.setMessage("카드사에 단말기 등록중입니다.\n잠시만 기다려 주십시오.");
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Hashtable<String, String> hash = new Hashtable<String, String>();
			// A null result means the request failed; the reason is then read from the same
			// KSNetMain object.
			hash = ksNetMain.requestAuthentication("210.181.28.137", 9531, mDeviceID, mLicenseeNum);
			boolean result = false;
			if (hash == null) {
				mErrorMessage = ksNetMain.getErrorMessage();
			} else {
				String[] keys = hash.keySet().toArray(new String[0]);
				result = parsingResultString(keys, hash);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			// When hash was null, result stays false, so both the error toast and the retry toast
			// appear.
			if (mErrorMessage != null) {
				Toast.makeText(AppRegisterDevice.this, mErrorMessage, Toast.LENGTH_SHORT).show();
			}
			if (result == false) {
				Toast.makeText(AppRegisterDevice.this, "단말기 또는 사업자 번호가 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			} else {
				// Calls the task's own startNextActivity, which shadows the activity's method of
				// the same name.
				startNextActivity();
			}
		}

		private boolean parsingResultString(String[] keys, Hashtable<String, String> hash) {
			boolean result = false;
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				// Only a trimmed Status of "O" makes the result true, so a reply without Status
				// fails. Unknown keys are ignored. Keys come from the table's own key set, so each
				// get returns a value.
				if (key.equals("Status")) {
					if (hash.get(key).trim().equals("O"))
						result = true;
				} else if (key.equals("Representative")) {
					mRepresentative = hash.get(key).trim();
				} else if (key.equals("FranchiseID")) {
					mFranchiseID = hash.get(key).trim();
				} else if (key.equals("FranchiseAddress")) {
					mFranchiseAddress = hash.get(key).trim();
				}
			}
			return result;
		}

		private void startNextActivity() {
			SharedPreferences.Editor editor = mPreference.edit();
			// licensee_name is filled from FranchiseID, and the phone is stored as an empty
			// string.
			editor.putString("device_id", mDeviceID);
			editor.putString("licensee_number", mLicenseeNum);
			editor.putString("licensee_name", mFranchiseID);
			editor.putString("licensee_address", mFranchiseAddress);
			editor.putString("licensee_owner", mRepresentative);
			editor.putString("licensee_phone", "");
			// Written synchronously before LicenseeInfo starts; from then on onCreate skips the
			// form.
			editor.commit();

			Intent intent = new Intent(AppRegisterDevice.this, LicenseeInfo.class);
			startActivity(intent);
			finish();
		}
	}

	// 유효성 체크 (단말기 번호, 사업자 번호, 인증 번호, MD5)
	private boolean isValidate() {
		mDeviceID = mEtxtDeviceID.getText().toString().trim();
		mLicenseeNum = mEtxtLicenseeNum.getText().toString().trim();
		mAuthNum = mEtxtAuthNum.getText().toString().trim();

		// Empty fields are rejected before the MD5 check runs.
		if (mDeviceID.equals("") || mLicenseeNum.equals("") || mAuthNum.equals("")) {
			Toast.makeText(this, "한가지 이상의 항목이 비어있습니다.\n모두 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		} else if (!checkMD5()) {
			Toast.makeText(this, "단말기 번호에 해당하는 인증 번호가 아닙니다.\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	private boolean checkMD5() {
		boolean result = false;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// Hashes the device ID bytes in the platform's default charset.
			byte[] bytes = mDeviceID.getBytes();
			md.update(bytes);
			byte[] digest = md.digest();
			StringBuffer valueBuffer = new StringBuffer();

			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the first, keeping a
				// leading zero; for example 0x0a becomes "10a", then "0a". The result is 32
				// lowercase hex characters.
				valueBuffer
						.append((Integer.toString((digest[i] & 0xff) + 0x100, 16)).substring(1));
			}

			String value = valueBuffer.toString();

			String value1 = "";
			for (int i = 0; i < value.length(); i++) {
				// Each hex character becomes its decimal char code ('0'..'9' give 48..57, 'a'..'f'
				// give 97..102), so value1 has 64 to 96 digits.
				value1 = value1 + Integer.toString(value.charAt(i));
			}

			int i = 0;
			int j = 6;
			int intValue = 0;
			// Sums value1 in six-digit chunks, with a possibly shorter last chunk; for example
			// "495057" + "5253" = 500310. At most 16 chunks, each at most 999999, keep the sum
			// within int range.
			while (i < value1.length()) {
				if (j > value1.length()) {
					intValue = intValue
							+ Integer.parseInt(value1.substring(i,
									value1.length()));
				} else {
					intValue = intValue
							+ Integer.parseInt(value1.substring(i, j));
				}
				i += 6;
				j += 6;
			}

			String value2 = Integer.toString(intValue);
			// The last six digits of the sum must equal the auth number as a string; for example a
			// sum of 12345678 gives "345678".
			value2 = value2.substring(value2.length() - 6, value2.length());
			if (value2.equals(mAuthNum)) {
				result = true;
			}

		} catch (NoSuchAlgorithmException e) {
			// With no MD5 provider, result stays false and the mismatch toast is shown.
			e.printStackTrace();
		}

		return result;
	}

	private void startExitHandler() {		// '뒤로' 버튼 재입력 대기 해제
		mExitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					mIsExitFlag = false;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Same double-press rule as AppIntro: a first press warns and arms a 2000 ms
				// window, and a second press inside it finishes.
				if (!mIsExitFlag) {
					Toast.makeText(this,
							"'뒤로'버튼을 한번 더 누르면 단말기 인증을 취소하고 종료됩니다.",
							Toast.LENGTH_SHORT).show();
					mIsExitFlag = true;
					mExitHandler.sendEmptyMessageDelayed(0, 2000);
					return false;
				} else {
					finish();
				}
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
