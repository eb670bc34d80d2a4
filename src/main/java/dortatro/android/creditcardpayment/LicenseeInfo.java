/*
 * Edits four text values stored in the default SharedPreferences under licensee_* keys. onCreate
 * loads the saved values into both the m* fields and the EditTexts. isValid compares the trimmed
 * input with the m* fields and copies it over them only when something changed, and
 * startNextActivity writes the m* fields back, opens Main and finishes. The close button and Back
 * both reach startNextActivity after confirmation, so they save the m* fields, not edits that were
 * never accepted. The exit dialog finishes without saving or opening Main.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LicenseeInfo extends Activity {

	private EditText mEditTextName, mEditTextOwner, mEditTextAddress, mEditTextPhone;
	private SharedPreferences mPreferences;

	/**
	 * Last loaded or accepted values; startNextActivity writes these, never the live EditText
	 * text.
	 */
	private String mName, mOwner, mAddress, mPhone;

	private final int DIALOG_EXIT = 1;
	private final int DIALOG_CLOSE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licensee_info);

		initActivity();
		// Must run after initActivity, which looks up the EditTexts this fills.
		initPrefereceVariable();
	}

	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; it asks first, and confirming saves and goes to
		// Main.
		showDialog(DIALOG_CLOSE);
	}

	private void initActivity() {
		mEditTextName = (EditText)findViewById(R.id.txt_name);
		mEditTextOwner = (EditText)findViewById(R.id.txt_owner);
		mEditTextAddress = (EditText)findViewById(R.id.txt_address);
		mEditTextPhone = (EditText)findViewById(R.id.txt_phone);
	}

	private void initPrefereceVariable() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mName = mPreferences.getString("licensee_name", "");
		mOwner = mPreferences.getString("licensee_owner", "");
		mAddress = mPreferences.getString("licensee_address", "");
		mPhone = mPreferences.getString("licensee_phone", "");

		mEditTextName.setText(mName);
		mEditTextOwner.setText(mOwner);
		mEditTextAddress.setText(mAddress);
		mEditTextPhone.setText(mPhone);
	}

	public void onImageButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.btn_modify:
			// Saves and leaves only when at least one field differs from its stored value.
			if (isValid()) { startNextActivity(); }
			break;
		case R.id.btn_close:
			showDialog(DIALOG_CLOSE);
			break;
		case R.id.btn_exit:
			showDialog(DIALOG_EXIT);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("알림");
		switch (id) {
		case DIALOG_EXIT:
			builder.setMessage(
					"사용자 정보는 환경설정에서도 변경이 가능합니다."
							+ "\n종료하시겠습니까?")
							.setPositiveButton("예", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).setNegativeButton("아니오", null);
			dialog = builder.create();
			break;
		case DIALOG_CLOSE:
			builder.setMessage(
					"사용자 정보는 환경설정에서도 변경이 가능합니다."
							+ "\n현재 화면을 닫으시겠습니까?")
							.setPositiveButton("예", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startNextActivity();
								}
							}).setNegativeButton("아니오", null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	private boolean isValid() {
		String name = mEditTextName.getText().toString().trim();
		String owner = mEditTextOwner.getText().toString().trim();
		String address = mEditTextAddress.getText().toString().trim();
		String phone = mEditTextPhone.getText().toString().trim();

		// Values are compared after trimming, so spaces alone count as no change; e.g. "A "
		// against "A" is unchanged.
		if (name.equals(mName) && owner.equals(mOwner) && address.equals(mAddress) && phone.equals(mPhone)) {
			Toast.makeText(this, "변경된 내역이 없습니다.", Toast.LENGTH_SHORT).show();
			return false;
		}

		// The trimmed values replace the stored copies before anything is written, so
		// startNextActivity persists them.
		mName = name;
		mOwner = owner;
		mAddress = address;
		mPhone = phone;
		return true;
	}

	private void startNextActivity() {
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putString("licensee_name", mName);
		edit.putString("licensee_owner", mOwner);
		edit.putString("licensee_address", mAddress);
		edit.putString("licensee_phone", mPhone);
		// commit writes synchronously before Main is started.
		edit.commit();

		Intent intent = new Intent(LicenseeInfo.this, Main.class);
		startActivity(intent);
		// finish removes this screen, so Back from Main does not return here.
		finish();
	}
}
