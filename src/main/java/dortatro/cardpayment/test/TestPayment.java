/*
 * Collects a four-part card number, a lump-sum or installment choice with a month count, and an
 * amount for a test payment, then passes them to TestSign. onCreate binds views and listeners
 * through initActivity, then creates the exit handler that the double-back logic relies on. The
 * radio group listener keeps the month field editable only while installment is chosen, and the
 * amount field's watcher keeps it comma-formatted. buttonNextClick runs inputCheck first, which
 * also leaves the masked card number in mCardNumber for the intent.
 */
package dortatro.cardpayment.test;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.text.DecimalFormat;

import dortatro.android.creditcardpayment.R;
import dortatro.cardpayment.appinfo.AppInfo;

/**
 * 테스트용 결제요청 화면 클래스
 * 
 */
public class TestPayment extends Activity {

  private EditText mEditTextCardNumber1;
  private EditText mEditTextCardNumber2;
  private EditText mEditTextCardNumber3;
  private EditText mEditTextCardNumber4;
  private EditText mEditTextInstallmentMonth;
  private EditText mEditTextSum;
  private RadioButton mRadioButtonInstallment;
  private RadioButton mRadioButtonLumpSum;
  private RadioGroup mRadioGroupInstallment;
  private ImageButton mButtonHome;
  private ImageButton mButtonNext;
  
  /**
   * Holds the joined digits during inputCheck and the masked form afterwards; only the masked form
   * reaches the intent.
   */
  private String mCardNumber;

  // 백버튼을 눌렀을시 처리
  private boolean mIsExitFlag;
  /**
   * Delivers the delayed message 0 that clears mIsExitFlag two seconds after a first back press.
   */
  private Handler mExitHandler;

  private void initActivity() {
    mEditTextCardNumber1 = (EditText) findViewById(R.id.payment_edittext_card_number1);
    mEditTextCardNumber2 = (EditText) findViewById(R.id.payment_edittext_card_number2);
    mEditTextCardNumber3 = (EditText) findViewById(R.id.payment_edittext_card_number3);
    mEditTextCardNumber4 = (EditText) findViewById(R.id.payment_edittext_card_number4);
    mRadioGroupInstallment = (RadioGroup) findViewById(R.id.payment_radio_group_installment);
    // The listener is registered before the lump-sum button is checked below, so if that call
    // changes the selection the listener also clears and disables the month field.
    mRadioGroupInstallment.setOnCheckedChangeListener(installmentTypeChageListener);
    mRadioButtonInstallment = (RadioButton) findViewById(R.id.payment_radio_button_installment);
    mRadioButtonLumpSum = (RadioButton) findViewById(R.id.payment_radio_button_lump_sum);
    mEditTextInstallmentMonth = (EditText) findViewById(R.id.payment_edittext_installment_month);
    mRadioButtonLumpSum.setChecked(true);
    // Clears the month field even when the checked state did not change and the listener therefore
    // did not run.
    mEditTextInstallmentMonth.setText("");
    
    mEditTextSum = (EditText) findViewById(R.id.payment_edittext_sum);
    mEditTextSum.addTextChangedListener(sumTextWatcher);

    mButtonNext = (ImageButton) findViewById(R.id.payment_button_next);
    mButtonNext.setOnClickListener(buttonNextClick);

    mButtonHome = (ImageButton) findViewById(R.id.payment_button_home);
    mButtonHome.setOnClickListener(buttonHomeClick);
  }

  private void startExitHandler() {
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
          // First press warns and opens the two-second window, returning before super.onKeyDown so
          // this press does not leave the screen. A press inside the window finishes the activity.
          if (mIsExitFlag == false) {
            Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.",
                Toast.LENGTH_SHORT).show();
            mIsExitFlag = true;
            mExitHandler.sendEmptyMessageDelayed(0, 2000);
            return false;
          } else {
            finish();
            break;
          }
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Checks card number, then installment months, then amount, stopping at the first failure with a
   * toast. On success mCardNumber holds the first three groups joined by dashes with **** in place
   * of the fourth, e.g. 1234, 5678, 9012, 3456 gives 1234-5678-9012-****.
   */
  private boolean inputCheck() {
    // 카드번호 입력오류 확인
    mCardNumber = mEditTextCardNumber1.getText().toString().trim()
    + mEditTextCardNumber2.getText().toString().trim()
    + mEditTextCardNumber3.getText().toString().trim()
    + mEditTextCardNumber4.getText().toString().trim();

    // The four fields are joined without separators, so any split totalling 14 or more characters
    // passes, e.g. 4+4+4+2.
    if (mCardNumber.length() < 14) {
      Toast.makeText(getApplicationContext(), "카드 정보가 잘못되었습니다.\n14~16자리의 카드 번호를 넣어주세요.",
          Toast.LENGTH_SHORT).show();
      return false;
    }
    
    // 카드번호 보안에 따른 마스킹 처리
    mCardNumber = mEditTextCardNumber1.getText().toString().trim() + "-"
            + mEditTextCardNumber2.getText().toString().trim() + "-"
            + mEditTextCardNumber3.getText().toString().trim() + "-" + "****";

    // 개월 체크에 따른 처리
    if (mRadioButtonInstallment.isChecked()) {
      // 할부개월 번호 체크
      if (mEditTextInstallmentMonth.getText().length() == 0) {
        Toast.makeText(getApplicationContext(), 
            "할부개월 입력되지 않았습니다.\n다시 입력해주십시오."
            , Toast.LENGTH_SHORT).show();

        return false;
      } else if (mEditTextInstallmentMonth.getText().toString().equals("0")
          || mEditTextInstallmentMonth.getText().toString().equals("1")) {
        // Installment requires two or more months, so the texts 0 and 1 are turned away here.
        Toast.makeText(getApplicationContext(), 
            "할부개월은 2개월 이상으로 입력해주세요."
            , Toast.LENGTH_SHORT).show();

          return false;
      }
    }
    
    // 금액  입력오류 확인
    if (mEditTextSum.getText().length() == 0 || mEditTextSum.getText().toString().equals("0")) {
      // The amount is read straight from the field, where the watcher has already reduced zero
      // inputs like 00 to 0.
      Toast.makeText(getApplicationContext(), "금액 입력이 잘못되었습니다.\n다시 입력해주십시오.",
          Toast.LENGTH_SHORT).show();

      return false;
    }

    return true;
  }
  
  private RadioGroup.OnCheckedChangeListener installmentTypeChageListener = new RadioGroup.OnCheckedChangeListener() {
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      // Lump sum empties the month and makes the field unfocusable so it cannot be edited.
      // Choosing installment re-enables the field, which stays empty until the user fills it.
      if(checkedId == R.id.payment_radio_button_lump_sum) {
        mEditTextInstallmentMonth.setText("");
        mEditTextInstallmentMonth.setEnabled(false);
        mEditTextInstallmentMonth.setFocusable(false);
        mEditTextInstallmentMonth.setFocusableInTouchMode(false);     
      } else {
        mEditTextInstallmentMonth.setEnabled(true);
        mEditTextInstallmentMonth.setFocusable(true);
        mEditTextInstallmentMonth.setFocusableInTouchMode(true);     
      }
    }
  };

  private View.OnClickListener buttonHomeClick = new View.OnClickListener() {
    public void onClick(View v) {
      new AlertDialog.Builder(TestPayment.this).setTitle("알림")
      .setMessage("현재 진행하고 계신 결제 테스트 화면을 종료하시겠습니까?")
      .setPositiveButton("예", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).setNegativeButton("아니오", null).show();
    }
  };

  /**
   * ================================= << 결제 요청 >> <br/>
   * 
   * 결제 처리 버튼 클릭시 이벤트 처리<br/>
   * 
   * 조건이 맞을시에 사인패드로 넘어가는 이벤트 처리<br/>
   */
  private View.OnClickListener buttonNextClick = new View.OnClickListener() {
    public void onClick(View v) {
      // 입력 데이터 유효성 검사
      if (!inputCheck()) {
        return;
      }
      
      // 싸인패드 화면으로 이동
      Intent myIntent = new Intent(TestPayment.this, TestSign.class);
      // The card number extra is already masked by inputCheck; the sum is sent with its comma
      // formatting.
      myIntent.putExtra("process_state", AppInfo.PROCESS_PAYMENT);
      myIntent.putExtra("card_number", mCardNumber);
      if (mRadioButtonInstallment.isChecked()) {
        // Installment sends the month count with a unit suffix and lump sum a fixed label, both
        // under the same installment key.
        myIntent.putExtra("installment",
            mEditTextInstallmentMonth.getText().toString() + "개월");
      } else {
        myIntent.putExtra("installment", "일시불");
      }
      myIntent.putExtra("sum", mEditTextSum.getText().toString());
      startActivity(myIntent);

      // Finishing here means backing out of TestSign returns to the screen that opened this form,
      // not to this form.
      finish();
    }
  };
  
  private TextWatcher sumTextWatcher = new TextWatcher() {

    // Last text the watcher itself wrote; onTextChanged compares against it to recognise and
    // ignore the change caused by its own setText.
    String sum = "";

    public void afterTextChanged(Editable s) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

      // Strips commas, reformats and writes back; the nested onTextChanged from setText finds the
      // text equal to sum and stops. E.g. 12345 becomes 12,345, and Selection moves the cursor to
      // its end because setText resets it.
      if (!s.toString().equals(sum)) {
        sum = makeStringComma(s.toString().replace(",", ""));
        mEditTextSum.setText(sum);
        Selection.setSelection(mEditTextSum.getText(), sum.length());
      }
    }

    protected String makeStringComma(String str) {
      if (str.length() == 0) {
        return "";
      }
      
      long value;
      try {
        value = Long.parseLong(str);
      } catch (NumberFormatException e) {
        // Beyond a long (or not a number): the field keeps its last amount.
        return sum;
      }

      // Groups digits in threes, e.g. 1000000 gives 1,000,000.
      DecimalFormat format = new DecimalFormat("###,###");

      return format.format(value);
    }
  };

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.test_payment);

    // initActivity wires the views before any key or click can reach the listeners;
    // startExitHandler follows so that mExitHandler exists before the first back press.
    initActivity();
    startExitHandler();
    
  }
}
