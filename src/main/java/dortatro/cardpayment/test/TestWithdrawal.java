/*
 * Gathers the inputs for a test withdrawal: a card number split over four fields, a lump-sum or
 * installment choice, an approval date from a date picker, an approval number and a
 * comma-formatted amount. The Next button runs inputCheck, which validates the fields in order and
 * stops at the first failure with a toast. On success it opens TestSign with the withdrawal
 * process state, the masked card number built by inputCheck, an installment label and the
 * formatted amount. Back-key double-press handling and the home confirmation dialog work as in
 * TestSign.
 */
package dortatro.cardpayment.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dortatro.android.creditcardpayment.R;
import dortatro.cardpayment.appinfo.AppInfo;

public class TestWithdrawal extends Activity {

	private EditText mEditTextCardNumber1, mEditTextCardNumber2, mEditTextCardNumber3, mEditTextCardNumber4;
	private EditText mEditTextInstallmentMonth, mEditTextAuthNumber, mEditTextSum;
	private RadioGroup mRadioGroupInstallment;
	private RadioButton mRadioButtonInstallment, mRadioButtonLumpSum;
	private TextView mTextViewAuthDate;
	private ImageButton mButtonNext, mButtonHome;

	private boolean mIsExitFlag;
	private Handler mExitHandler;
	/**
	 * Written only by inputCheck. After a passing check it holds the masked "g1-g2-g3-****" form
	 * that is sent on.
	 */
	private String mCardNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_withdrawal);

		initActivity();
		startExitHandler();
	}

	private void initActivity() {
		mEditTextCardNumber1 = (EditText)findViewById(R.id.withdrawal_edittext_card_number1);
		mEditTextCardNumber2 = (EditText)findViewById(R.id.withdrawal_edittext_card_number2);
		mEditTextCardNumber3 = (EditText)findViewById(R.id.withdrawal_edittext_card_number3);
		mEditTextCardNumber4 = (EditText)findViewById(R.id.withdrawal_edittext_card_number4);

		mRadioGroupInstallment = (RadioGroup)findViewById(R.id.withdrawal_radio_group_installment);
		// The listener is registered before the lump-sum button is checked, so if setChecked
		// changes the selection the month field is disabled from the start.
		mRadioGroupInstallment.setOnCheckedChangeListener(installmentTypeChageListener);
		mRadioButtonInstallment = (RadioButton)findViewById(R.id.withdrawal_radio_button_installment);
		mRadioButtonLumpSum = (RadioButton)findViewById(R.id.withdrawal_radio_button_lump_sum);
		mEditTextInstallmentMonth = (EditText)findViewById(R.id.withdrawal_edittext_installment_month);
		mRadioButtonLumpSum.setChecked(true);
		mEditTextInstallmentMonth.setText("");

		mTextViewAuthDate = (TextView)findViewById(R.id.withdrawal_auth_date);
		mTextViewAuthDate.setOnClickListener(authDateClick);
		mTextViewAuthDate.setText("");
		mEditTextAuthNumber = (EditText)findViewById(R.id.withdrawal_auth_number);
		mEditTextAuthNumber.setText("");
		mEditTextSum = (EditText)findViewById(R.id.withdrawal_edittext_sum);
		mEditTextSum.addTextChangedListener(sumTextWatcher);

		mButtonNext = (ImageButton)findViewById(R.id.withdrawal_button_next);
		mButtonNext.setOnClickListener(buttonNextClick);
		mButtonHome = (ImageButton)findViewById(R.id.withdrawal_button_home);
		mButtonHome.setOnClickListener(buttonHomeClick);
	}

    private void startExitHandler() {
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
			if (!mIsExitFlag) {
				Toast.makeText(getApplicationContext(), "'\ub4a4\ub85c'\ubc84\ud2bc\uc744 \ud55c\ubc88 \ub354 \ub204\ub974\uba74 \uba54\uc778\ud654\uba74\uc73c\ub85c \ub3cc\uc544\uac11\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
				mIsExitFlag = true;
				mExitHandler.sendEmptyMessageDelayed(0, 2000L);
				return false;
			} else {
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}	
	
	private RadioGroup.OnCheckedChangeListener installmentTypeChageListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any id other than lump sum, in practice the installment button, re-enables the month
			// field.
			switch (checkedId) {
			case R.id.withdrawal_radio_button_lump_sum:
				// Clearing the months on switching to lump sum keeps a stale value from surviving
				// if the user switches back.
				mEditTextInstallmentMonth.setText("");
				mEditTextInstallmentMonth.setEnabled(false);
				mEditTextInstallmentMonth.setFocusable(false);
				mEditTextInstallmentMonth.setFocusableInTouchMode(false);
				break;
			default:
				mEditTextInstallmentMonth.setEnabled(true);
				mEditTextInstallmentMonth.setFocusable(true);
				mEditTextInstallmentMonth.setFocusableInTouchMode(true);
				break;
			}
		}
	};

	private View.OnClickListener authDateClick = new View.OnClickListener() {	
		public void onClick(View view) {
			// The picker opens on today's date taken from a fresh GregorianCalendar.
			GregorianCalendar cal = new GregorianCalendar();

			new DatePickerDialog(
				TestWithdrawal.this,
				setCalendar,
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)
			).show();
		}
	};

	private DatePickerDialog.OnDateSetListener setCalendar = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, so index 0 becomes "01" and 11 becomes "12". Zero
			// padding gives a fixed "yyyy-MM-dd" shape, and inputCheck only checks that the field
			// is non-empty.
			mTextViewAuthDate.setText(String.format("%04d-%02d-%02d", year, (monthOfYear+1), dayOfMonth));
		}
	};

	private View.OnClickListener buttonNextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (inputCheck()) {
				Intent showCardInfoIntent = new Intent(TestWithdrawal.this, TestSign.class);
				showCardInfoIntent.putExtra("process_state", AppInfo.PROCESS_WITHDRAWAL);
				showCardInfoIntent.putExtra("card_number", mCardNumber);

				// Installment sends the typed months with a suffix appended, while lump sum sends
				// a fixed label, so TestSign only ever displays a string.
				if (mRadioButtonInstallment.isChecked()) {
					showCardInfoIntent.putExtra("installment", mEditTextInstallmentMonth.getText().toString() + "\uac1c\uc6d4");
				} else {
					showCardInfoIntent.putExtra("installment", "\uc77c\uc2dc\ubd88");
				}

				// The amount is sent as the formatted text, commas included, not as a number.
				showCardInfoIntent.putExtra("sum", mEditTextSum.getText().toString());
				
				startActivity(showCardInfoIntent);
				// Finishing keeps this form off the back stack once the signature step starts.
				finish();
			}
			
		}
	};
	
	private View.OnClickListener buttonHomeClick = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(TestWithdrawal.this)
			.setTitle("\uc54c\ub9bc")
			.setMessage("\ud604\uc7ac \uc9c4\ud589\ud558\uace0 \uacc4\uc2e0 \ud14c\uc2a4\ud2b8\uc6a9 \uacb0\uc81c \ucde8\uc18c \ud654\uba74\uc744 \uc885\ub8cc\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?")
			.setPositiveButton("\uc608", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("\uc544\ub2c8\uc624", null).show();	
		}
	};

	private TextWatcher sumTextWatcher = new TextWatcher() {
		// Last text this watcher wrote into the field. It doubles as the fallback value for
		// invalid input.
		String sum = "";
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// setText below fires onTextChanged again. The new text then equals sum, so the second
			// call does nothing and the recursion stops after one level.
			if (!s.toString().equals(sum)) {
				// Existing commas are stripped before reformatting: typing a digit into "1,234"
				// gives "1,2345", then "12345", then "12,345".
				sum = makeStringComma(s.toString().replace(",", ""));
				mEditTextSum.setText(sum);
				// Replacing the text would otherwise reset the cursor, so it is moved to the end
				// for continued typing.
				Selection.setSelection(mEditTextSum.getText(), sum.length());
			}
		}
		
		// Formats digits with thousands separators: "1234567" gives "1,234,567" and "007" gives
		// "7". Empty input returns "" so a cleared field is never parsed. Any non-digit, or a
		// value above Long.MAX_VALUE, leaves the last amount (sum) in the field.
		protected String makeStringComma(String str) {
			if (str.length() == 0)
				return "";
			DecimalFormat decimalFormat = new DecimalFormat("###,###");
			long money;
			try {
				money = Long.parseLong(str);
			} catch (NumberFormatException e) {
				return sum;
			}
			return decimalFormat.format(money);
		}
		
	};

	private boolean inputCheck() {

		// The four groups are joined without separators only to measure the total digit count.
		mCardNumber = mEditTextCardNumber1.getText().toString().trim()
		+ mEditTextCardNumber2.getText().toString().trim()
		+ mEditTextCardNumber3.getText().toString().trim()
		+ mEditTextCardNumber4.getText().toString().trim();

		// Fewer than 14 characters fails, so groups of 4, 4, 4 and 2 (14) pass while 4, 4, 4 and 1
		// (13) fail.
		if (mCardNumber.length() < 14) {
			Toast.makeText(getApplicationContext(), "\uce74\ub4dc \uc815\ubcf4\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n14~16\uc790\ub9ac\uc758 \uce74\ub4dc \ubc88\ud638\ub97c \ub123\uc5b4\uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
			return false;
		}

		// Last group of the card number is masked
		mCardNumber = mEditTextCardNumber1.getText().toString().trim()
		+ "-"
		+ mEditTextCardNumber2.getText().toString().trim()
		+ "-"
		+ mEditTextCardNumber3.getText().toString().trim()
		+ "-****";

		// Months are checked only for installment payments. In lump-sum mode the field is cleared
		// and disabled.
		if (mRadioButtonInstallment.isChecked()) {
			if (mEditTextInstallmentMonth.getText().length() == 0) {
				Toast.makeText(getApplicationContext(), "\ud560\ubd80\uac1c\uc6d4 \uc785\ub825\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \uc785\ub825\ud574\uc8fc\uc2ed\uc2dc\uc624.", Toast.LENGTH_SHORT).show();
				return false;
			} else if (mEditTextInstallmentMonth.getText().toString().equals("0") || mEditTextInstallmentMonth.getText().toString().equals("1")) {
				Toast.makeText(getApplicationContext(), "\ud560\ubd80\uac1c\uc6d4\uc740 2\uac1c\uc6d4 \uc774\uc0c1\uc73c\ub85c \uc785\ub825\ud574\uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		// The date can only be filled through the picker, so an empty view means no date was
		// chosen.
		if (mTextViewAuthDate.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(),  "\uc2b9\uc778 \uc77c\uc2dc\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \uc785\ub825\ud574\uc8fc\uc2ed\uc2dc\uc624.", Toast.LENGTH_SHORT).show();
			return false;
		}

		// Trimming rejects an approval number made only of spaces.
		if (mEditTextAuthNumber.getText().toString().trim().length() == 0) {
			Toast.makeText(getApplicationContext(),  "\uc2b9\uc778 \ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \uc785\ub825\ud574\uc8fc\uc2ed\uc2dc\uc624.", Toast.LENGTH_SHORT).show();
			return false;
		}

		 // The watcher turns zero entries such as "000" into "0", so this single comparison
		 // catches every all-zero amount as well as an empty field.
		 if (mEditTextSum.getText().length() == 0 || mEditTextSum.getText().toString().equals("0")) {
			Toast.makeText(getApplicationContext(),  "\uae08\uc561 \uc785\ub825\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n\ub2e4\uc2dc \uc785\ub825\ud574\uc8fc\uc2ed\uc2dc\uc624.", Toast.LENGTH_SHORT).show();
			return false;
		}

		// Reached only after all checks pass, with mCardNumber already set to the masked value.
		return true;
	}

}
