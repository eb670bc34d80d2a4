/*
 * Serves as the test-mode menu: each of four buttons starts one test screen without finishing this
 * one, so a test screen that closes returns here. The exit button and the back key show the same
 * confirmation dialog. Only its positive button finishes the activity; the negative button has a
 * null listener and just dismisses the dialog.
 */
package dortatro.cardpayment.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import dortatro.android.creditcardpayment.R;

public class TestMain extends Activity {
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.test_main);
    
    ((ImageButton) findViewById(R.id.test_main_button_exit)).setOnClickListener(exitClick);
    ((ImageButton) findViewById(R.id.test_main_button_payment)).setOnClickListener(paymentClick);
    ((ImageButton) findViewById(R.id.test_main_button_withdrawal)).setOnClickListener(withdrawalClick);
    ((ImageButton) findViewById(R.id.test_main_button_cash_receipt_issue)).setOnClickListener(cashReceiptIssueClick);
    ((ImageButton) findViewById(R.id.test_main_button_cash_receipt_cancel)).setOnClickListener(cashReceiptCancelClick);
  }
  
  
  /**
   * 종료버튼 클릭 리스너
   */
  private View.OnClickListener exitClick = new View.OnClickListener() {
    public void onClick(View v) {
      new AlertDialog.Builder(TestMain.this).setTitle("알림")
      .setMessage("현재 테스트 버전이 실행중입니다.\n프로그램을 종료하시겠습니까?")
      .setPositiveButton("종료", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }).setNegativeButton("취소", null).show();
    }
  };  
  
  /**
   * 결제 테스트 클릭 이벤트
   */
  private View.OnClickListener paymentClick = new View.OnClickListener() {
    public void onClick(View v) {
      // This menu stays below TestPayment; TestPayment finishes itself once it hands off to
      // TestSign, so backing out of TestSign lands here.
      Intent myIntent = new Intent(TestMain.this, TestPayment.class);
      startActivity(myIntent);
    }
  };

  /**
   * 취소 테스트 클릭 이벤트
   */
  private View.OnClickListener withdrawalClick = new View.OnClickListener() {
    public void onClick(View v) {
      Intent myIntent = new Intent(TestMain.this, TestWithdrawal.class);
      startActivity(myIntent);
    }
  };
  
  /**
   * 현금영수증 발행 클릭 이벤트
   */
  private View.OnClickListener cashReceiptIssueClick = new View.OnClickListener() {
    public void onClick(View v) {
      // TestCashReceiptIssue finishes itself after starting TestApprovalResult, so the result
      // screen ends up directly above this menu.
      Intent myIntent = new Intent(TestMain.this, TestCashReceiptIssue.class);
      startActivity(myIntent);
    }
  };

  /**
   * 현금영수증 취소 클릭 이벤트
   */
  private View.OnClickListener cashReceiptCancelClick = new View.OnClickListener() {
    public void onClick(View v) {
      Intent myIntent = new Intent(TestMain.this, TestCashReceiptCancel.class);
      startActivity(myIntent);
    }
  };
  
  /**
   * Replaces the default back behaviour, so the back key never closes the menu without the dialog;
   * the dialog matches the one in exitClick.
   */
  @Override
  public void onBackPressed() {
    new AlertDialog.Builder(TestMain.this).setTitle("알림")
    .setMessage("현재 테스트 버전이 실행중입니다.\n프로그램을 종료하시겠습니까?")
    .setPositiveButton("종료", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    }).setNegativeButton("취소", null).show();
  }
}
