/*
 * Collects a user number, a user type and an amount for a test cash receipt, then hands them to
 * TestApprovalResult. onCreate binds the views and listeners, then builds the handler that the
 * back-key logic uses to clear its flag. The amount field reformats itself with thousands
 * separators as the user types. Pressing OK runs inputCheck, which fills the three String fields
 * that buttonOkClick then puts into the intent, so the check must run before the extras are read.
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
import android.widget.Toast;

import java.text.DecimalFormat;

import dortatro.android.creditcardpayment.R;
import dortatro.cardpayment.appinfo.AppInfo;

public class TestCashReceiptIssue extends Activity {
  private EditText mEditTextUserNumber;
  private EditText mEditTextSum;
  private RadioButton mRadioButtonIndividual;

  private ImageButton mButtonHome;
  private ImageButton mButtonOk;

  private String mUserNumber;
  private String mUserType;
  private String mPaymentSum;

  /**
   * True for two seconds after a first back press; a second back press while it is set closes the
   * screen.
   */
  private boolean mIsExitFlag;
  private Handler mExitHandler;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.test_cash_receipt_issue);

    initActivity();
    startExitHandler();
  }
  
  private void initActivity() {
    mEditTextUserNumber = (EditText) findViewById(R.id.cash_receipt_issue_user_number);

    mRadioButtonIndividual = (RadioButton) findViewById(R.id.cash_receipt_issue_radio_button_individual);
    // This is the default user type; inputCheck maps any other state of this button to the other
    // user type.
    mRadioButtonIndividual.setChecked(true);

    mEditTextSum = (EditText) findViewById(R.id.cash_receipt_issue_edittext_sum);
    mEditTextSum.addTextChangedListener(sumTextWatcher);

    mButtonHome = (ImageButton) findViewById(R.id.cash_receipt_issue_button_home);
    mButtonHome.setOnClickListener(buttonHomeClick);

    mButtonOk = (ImageButton) findViewById(R.id.cash_receipt_issue_button_ok);
    mButtonOk.setOnClickListener(buttonOkClick);
  }
  
  private void startExitHandler() {
    mExitHandler = new Handler() {
      public void handleMessage(Message msg) {
        // Message 0 is the delayed reset that onKeyDown posts 2000 ms after a first back press.
        if (msg.what == 0) {
          mIsExitFlag = false;
        }
      }
    };
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
          // First press: warn, set the flag and schedule its reset. Returning before
          // super.onKeyDown keeps this press from closing the screen.
          if (mIsExitFlag == false) {
            Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.",
                Toast.LENGTH_SHORT).show();
            mIsExitFlag = true;
            mExitHandler.sendEmptyMessageDelayed(0, 2000);
            return false;
          } else {
            // Second press inside the two-second window: finish here, then fall through to
            // super.onKeyDown.
            finish();
            break;
          }
      }
    }

    return super.onKeyDown(keyCode, event);
  }
  
  private boolean inputCheck() {
    mUserNumber = mEditTextUserNumber.getText().toString().trim();
    
    // 사용자 번호 길이 오류 확인
    if(mUserNumber.length() < 6) {
      Toast.makeText(getApplicationContext(), "사용자 번호가 잘 못 입력되었습니다.\n카드를 읽거나 입력해주세요.",
          Toast.LENGTH_SHORT).show();
      
      return false;
    }
    
    // 카드번호 보안에 따른 마스킹 처리
    mUserNumber = mUserNumber.substring(0, mUserNumber.length() - 4) + "****";

    mPaymentSum = mEditTextSum.getText().toString().trim();
    
    // 금액 입력오류 확인
    if (mPaymentSum.length() == 0 || mPaymentSum.equals("0")) {
      Toast.makeText(getApplicationContext(), "금액 입력이 잘못되었습니다.\n다시 입력해주십시오.",
          Toast.LENGTH_SHORT).show();

      return false;
    }

    // 사용자 구분에 따른 처리
    if (mRadioButtonIndividual.isChecked()) {
      mUserType = "개인";
    } else {
      mUserType = "사업자";
    }

    return true;
  }
  
  private View.OnClickListener buttonHomeClick = new View.OnClickListener() {
    public void onClick(View v) {
      new AlertDialog.Builder(TestCashReceiptIssue.this).setTitle("알림")
      .setMessage("현재 진행중인 테스트용 현금영수증 발행 화면을 종료하시겠습니까?")
      .setPositiveButton("예", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).setNegativeButton("아니오", null).show();
    }
  };

  /**
   * ================================= << 현금영수증 발행 요청 >> <br/>
   * 
   * 확인 버튼 클릭시 이벤트 처리<br/>
   * 
   * 조건이 맞을시에 승인결과 화면으로 넘어가는 이벤트 처리<br/>
   */
  private View.OnClickListener buttonOkClick = new View.OnClickListener() {
    public void onClick(View v) {
      // 입력 데이터 유효성 검사
      if (!inputCheck()) {
        return;
      }
      
      // 승인요청 화면으로 이동
      Intent myIntent = new Intent(TestCashReceiptIssue.this, TestApprovalResult.class);
      myIntent.putExtra("process_state", AppInfo.PROCESS_CASH_RECEIPT_ISSUE);
      myIntent.putExtra("card_number", mUserNumber);
      // The user type travels under the installment key, the same key TestPayment uses for its
      // installment text.
      myIntent.putExtra("installment",
          mUserType);
      myIntent.putExtra("sum", mPaymentSum);
      startActivity(myIntent);

      // Finishing after starting the result screen removes this form from the back stack.
      finish();
    }
  };

  private TextWatcher sumTextWatcher = new TextWatcher() {

    // Last text the watcher itself wrote into the field; onTextChanged compares against it to tell
    // its own setText apart from user edits.
    String sum = "";

    public void afterTextChanged(Editable s) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

      // setText below fires onTextChanged again, and that nested call finds the text equal to sum
      // and does nothing, which ends the recursion. E.g. typing 5 after 1,234 gives 1,2345,
      // stripped to 12345 and rewritten as 12,345; Selection then puts the cursor at the end
      // because setText resets it.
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

      // Groups digits in threes, e.g. 1234567 formats as 1,234,567.
      DecimalFormat format = new DecimalFormat("###,###");

      return format.format(value);
    }
  };
}
