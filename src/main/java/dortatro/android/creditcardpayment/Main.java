/*
 * Home screen where each image button opens one feature activity, Settings is started for a
 * result, and exit is confirmed by a dialog or by pressing Back twice within two seconds. When
 * Settings returns RESULT_OK, Main opens AppRegisterDevice and finishes itself; any other result
 * leaves Main as it was.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

public class Main extends Activity {

	private Handler mExitHandler;

	private boolean mExitFlag;

	private final int REQUEST_SETTINGS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		startExitHandler();
	}

	public void onImageButtonClicked(View v) {
		// Buttons whose id is not matched do nothing.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_payment:
			intent = new Intent(Main.this, dortatro.android.creditcardpayment.Payment.class);
			startActivity(intent);
			break;
		case R.id.btn_approval_list:
			intent = new Intent(Main.this, dortatro.android.creditcardpayment.ApprovalList.class);
			startActivity(intent);
			break;
		case R.id.btn_withdrawal:
			intent = new Intent(Main.this, dortatro.android.creditcardpayment.Withdrawal.class);
			startActivity(intent);
			break;
		case R.id.btn_cash_receipt_issue:
			intent = new Intent(Main.this, dortatro.android.creditcardpayment.CashReceiptIssue.class);
			startActivity(intent);
			break;
		case R.id.btn_cash_receipt_cancel:
			intent = new Intent(Main.this, dortatro.android.creditcardpayment.CashReceiptCancel.class);
			startActivity(intent);
			break;
		case R.id.btn_settings:
			intent = new Intent(Main.this, dortatro.android.creditcardpayment.Settings.class);
			// Settings is the only activity started for a result; its request code is checked in
			// onActivityResult.
			startActivityForResult(intent, REQUEST_SETTINGS);
			break;
		case R.id.btn_exit:
			btnClickExit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SETTINGS:
			// Cancelled or other results are ignored.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(Main.this, dortatro.android.creditcardpayment.AppRegisterDevice.class);
				startActivity(intent);
				// Finishing after the start leaves AppRegisterDevice without Main beneath it.
				finish();
			}
			break;
		}
	}

	private void btnClickExit() {
		// Shown directly rather than through showDialog, so it is built anew each time; the
		// negative button only dismisses it.
		new AlertDialog.Builder(this)
		.setTitle("알림")
		.setMessage("프로그램을 종료 하시겠습니까?")
		.setPositiveButton("종료", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setNegativeButton("취소", null)
		.show();
	}

	private void startExitHandler() {
		// Message 0, posted by onKeyDown after 2000 ms, closes the double-Back window.
		mExitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mExitFlag = false;
					break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!mExitFlag) {
					Toast.makeText(this, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
					mExitFlag = true;
					mExitHandler.sendEmptyMessageDelayed(0, 2000);
					return false;
				} else {
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
