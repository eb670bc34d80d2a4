/*
 * Runs the signature step of a test card payment, showing the installment and amount received from
 * the previous screen and collecting a signature in a UtilSignView. The process state, card
 * number, installment and sum extras are read once in initActivity and passed unchanged to
 * TestApprovalResult when OK is pressed over a non-empty signature. The home button and a double
 * back press both close the screen. The back-press logic and the exit Handler share mIsExitFlag,
 * which is set on the first press and cleared two seconds later.
 */
package dortatro.cardpayment.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import dortatro.android.creditcardpayment.R;
import dortatro.cardpayment.util.UtilSignView;

public class TestSign extends Activity {

	private ImageButton mButtonHome, mButtonClear, mButtonOk;
	private TextView mTextViewInstallment, mTextViewSum;
	private UtilSignView mSignView;
	private String mInstallment, mSum, mCardNumber;

	/**
	 * True between a first back press and the delayed reset message; a second back press while it
	 * is true finishes the activity.
	 */
	private boolean mIsExitFlag;
	private Handler mExitHandler;
	/**
	 * Process type received as "process_state" and only forwarded, so TestApprovalResult sees the
	 * same value TestWithdrawal sent.
	 */
	private int mProcessActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_sign);

		initActivity();
		startExitHandler();
	}

	private void initActivity() {
		Intent showCardInfoIntent = getIntent();
		// getExtras() is dereferenced directly, so this activity must be started with an extras
		// bundle, as TestWithdrawal does.
		mProcessActivity = showCardInfoIntent.getExtras().getInt("process_state");
		mCardNumber = showCardInfoIntent.getExtras().getString("card_number");
		mInstallment = showCardInfoIntent.getExtras().getString("installment");
		mSum = showCardInfoIntent.getExtras().getString("sum"); 

		mButtonHome = (ImageButton)findViewById(R.id.sign_button_home);
		mButtonClear = (ImageButton)findViewById(R.id.sign_button_clear);
		mButtonOk = (ImageButton)findViewById(R.id.sign_button_ok);
		mTextViewInstallment = (TextView)findViewById(R.id.sign_installment);
		mTextViewSum = (TextView)findViewById(R.id.sign_textview_sum);
		mSignView = (UtilSignView)findViewById(R.id.sign_view);
		
		mTextViewInstallment.setText(mInstallment);
		mTextViewSum.setText(mSum);

		mButtonHome.setOnClickListener(buttonHomeClick);
		mButtonClear.setOnClickListener(buttonClearClick);
		mButtonOk.setOnClickListener(buttonOkClick);
	}

    private void startExitHandler() {
        // The no-argument Handler binds to the thread creating it, here the UI thread in onCreate,
        // so the flag reset runs on the same thread as onKeyDown.
        mExitHandler = new Handler() {
            public void handleMessage(Message msg) {
            	if (msg.what == 0) {
            		mIsExitFlag = false;
            	}
            }
        };
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			// The first press warns and arms a two-second window. Returning without calling the
			// superclass keeps this press from leaving the screen.
			if (!mIsExitFlag) {
				Toast.makeText(getApplicationContext(), "'\ub4a4\ub85c'\ubc84\ud2bc\uc744 \ud55c\ubc88 \ub354 \ub204\ub974\uba74 \uacb0\uc81c\ub97c \ucde8\uc18c\ud558\uace0 \uba54\uc778\uc73c\ub85c \ub3cc\uc544\uac11\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
				mIsExitFlag = true;
				// Message 0 is the only one handleMessage reacts to; it clears the flag so a later
				// single press warns again instead of exiting.
				mExitHandler.sendEmptyMessageDelayed(0, 2000L);
				return false;
			} else {
				finish();
			}
		}

		// Reached for other keys and after finish() on the second back press, so normal key
		// handling still applies.
		return super.onKeyDown(keyCode, event);
	}
	
	private View.OnClickListener buttonHomeClick = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(TestSign.this)
			.setTitle("\uc54c\ub9bc")
			.setMessage("\ud604\uc7ac \uc9c4\ud589 \uc911\uc778 \ud14c\uc2a4\ud2b8\ub97c \uc885\ub8cc\ud569\ub2c8\ub2e4.\n\uba54\uc778 \ud654\uba74\uc73c\ub85c \ub3cc\uc544\uac00\uc2dc\uaca0\uc2b5\ub2c8\uae4c?")
			.setPositiveButton("\uc608", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("\uc544\ub2c8\uc624", null).show();	
		}
	};

	private View.OnClickListener buttonClearClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), "\uc815\uc815\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \ub2e4\uc2dc \uc11c\uba85\ud574\uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
			mSignView.clear();	
		}
	};

	private View.OnClickListener buttonOkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// An empty signature pad blocks the step with a toast instead of moving on.
			if (mSignView.IsDraw()) {
				final Intent showCardInfoIntent = new Intent(TestSign.this, TestApprovalResult.class);
				showCardInfoIntent.putExtra("process_state", mProcessActivity);
				showCardInfoIntent.putExtra("card_number", mCardNumber);
				showCardInfoIntent.putExtra("installment", mInstallment);
				showCardInfoIntent.putExtra("sum", mSum);

				new AlertDialog.Builder(TestSign.this)
				.setCancelable(false)
				.setTitle("\uc54c\ub9bc")
				.setMessage("\ud604\uc7ac \uc9c4\ud589\uc911\uc778 \uc791\uc5c5\uc740 \ud14c\uc2a4\ud2b8\uc785\ub2c8\ub2e4.\n\uc2e4\uc81c \uacb0\uc81c\uac00 \uc77c\uc5b4\ub098\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.")
				.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(showCardInfoIntent);
						// Finishing after starting the next screen removes this screen from the
						// back stack, so back from the result does not return to the signature
						// pad.
						finish();
					}
				}).show();	
			} else {
				Toast.makeText(getApplicationContext(), "\uc11c\uba85\ub780\uc774 \ube44\uc5c8\uc2b5\ub2c8\ub2e4.\n\uc11c\uba85\uc744 \ud574\uc8fc\uc2ed\uc2dc\uc624.", Toast.LENGTH_SHORT).show();
			}
			
		}
	};

}
