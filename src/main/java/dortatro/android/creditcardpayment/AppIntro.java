/*
 * Shows the intro screen and leads on to Main. A checkbox sets an in-memory skip flag. The close
 * button saves "intro_skip" to the default shared preferences only when that flag is on, then
 * opens Main and finishes. The back key closes the screen only on a second press within two
 * seconds, and a Handler message clears the pending state.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

public class AppIntro extends Activity {
	/**
	 * True while a first back press waits for a second one; message 0 from mExitHandler resets it
	 * after the delay.
	 */
	private boolean mExitFlag;

	private boolean mSkip = false;
	private Handler mExitHandler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_intro);
		startExitHandler();
	}

	private void startExitHandler(){
		// Created in onCreate on the UI thread, so the delayed reset runs on the same thread that
		// reads the flag.
		mExitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 0) {
					mExitFlag = false;
				}
			}
		};
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// A first press shows a toast, sets the flag and schedules its reset in 2000 ms.
				// It returns false so super never sees that press. A second press inside the
				// window finishes the activity.
				if (!mExitFlag) {
					Toast.makeText(
							getApplicationContext(),
							"'\uB4A4\uB85C'\uBC84\uD2BC\uC744 \uD55C\uBC88 \uB354 "
									+ "\uB204\uB974\uC2DC\uBA74 \uC885\uB8CC\uB429\uB2C8\uB2E4.",
							Toast.LENGTH_SHORT).show();
					mExitFlag = true;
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

	public void onCheckboxClicked(View v) {
		boolean checked = ((CheckBox) v).isChecked();

		switch (v.getId()) {
		case R.id.chk_skip:
			if (checked) {
				mSkip = true;
			} else {
				mSkip = false;
			}
			break;
		}
	}

	public void onImageButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			btnClickClose();
			break;
		}
	}

	private void btnClickClose() {
		// An unticked box writes nothing, so a value already stored as true stays true.
		if (mSkip) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			editor.putBoolean("intro_skip", true);
			// commit writes synchronously, so the value is stored before Main starts.
			editor.commit();
		}
		startActivity(new Intent(this, Main.class));
		finish();
	}
}
