/*
 * Shows a mock approval result screen. onCreate reads the process state, number, type and amount
 * from the launching Intent, fills the other fields with fixed sample values and the current time,
 * then writes them into the layout and picks a title image for the process. getApprovalListItem
 * must run before initActivity, because initActivity and setTitleBackground read the fields it
 * sets. The buttons either finish the activity or show a dialog. Pressing back twice within two
 * seconds closes the screen, using a flag that a delayed Handler message clears.
 */
package dortatro.cardpayment.test;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dortatro.android.creditcardpayment.R;
import dortatro.cardpayment.appinfo.AppInfo;

public class TestApprovalResult extends Activity 
{
	/**
	 * Holds one of the AppInfo process constants passed as process_state; any other value leaves
	 * the layout's default title and labels.
	 */
	private int mProcessActivity;
	
	private String mAuthDate;
	private String mLicenseeName;
	private String mLicenseeNumber;
	private String mCardNumber;
	private String mInstallment;
	private String mSum;
	private String mTradeNumber;
	private String mAuthNumber;
	
	/**
	 * True between a first back press and the Handler message sent two seconds later; it starts
	 * false, so the first press only warns.
	 */
	private boolean mIsExitFlag;
	
	private Handler mExitHandler;
	
/* =============================================================================================== */
/* ======================================        On Create       ================================= */
/* =============================================================================================== */
	
	/**
	 	@brief
	      * Activity onCreate.<br>
	 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_approval_result);
		
		getApprovalListItem();
		initActivity();
		startExitHandler();
	}
	
	/**
	 	@brief
	      * 테스트용 승인결과 화면에 표시할 정보를 삽입하는 메소드.<br>
	 
	 */
	private void getApprovalListItem()
	{
		Intent intent = getIntent();
		// getExtras() is dereferenced directly, so this screen must be started with extras; a
		// missing process_state reads as 0 and a missing string key gives null.
		mProcessActivity = intent.getExtras().getInt("process_state");
		mCardNumber = intent.getExtras().getString("card_number");
		mInstallment = intent.getExtras().getString("installment");
		mSum = intent.getExtras().getString("sum");
		
		// The time is taken when this screen opens, formatted with a zero-padded month and day and
		// a 24-hour clock.
		mAuthDate = (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA)).format(new Date());
		mLicenseeName = "샘플 상점";
		mLicenseeNumber = "000-00-00000";
		mTradeNumber = "1";
		mAuthNumber = "1";
	}
	
	/**
	 	@brief
	      * 승인 결과 화면에 대한 객체 생성 및 각 객체에 이벤트 처리 구현.<br>
	 
	 */
	private void initActivity()
	{
		TextView authDate = (TextView)findViewById(R.id.approval_result_auth_date);
		TextView licenseeName = (TextView)findViewById(R.id.approval_result_licensee_name);
		TextView licenseeNumber = (TextView)findViewById(R.id.approval_result_licensee_number);
		TextView cardNumber = (TextView)findViewById(R.id.approval_result_card_number);
		TextView installment = (TextView)findViewById(R.id.approval_result_installment);
		TextView sum = (TextView)findViewById(R.id.approval_result_sum);
		TextView tradeNumber = (TextView)findViewById(R.id.approval_result_trade_number);
		TextView authNumber = (TextView)findViewById(R.id.approval_result_auth_number);
		
		ImageButton home = (ImageButton)findViewById(R.id.approval_result_home);
		ImageButton print = (ImageButton)findViewById(R.id.approval_result_print);
		ImageButton close = (ImageButton)findViewById(R.id.approval_result_close);
		
		authDate.setText(mAuthDate);
		licenseeName.setText(mLicenseeName);
		licenseeNumber.setText(mLicenseeNumber);
		tradeNumber.setText(mTradeNumber);
		cardNumber.setText(mCardNumber);
		installment.setText(mInstallment);
		authNumber.setText(mAuthNumber);
		// The amount string is used as given, which in the cash receipt cancel flow already
		// carries grouping commas, so 12,345 shows as "12,345 원".
		sum.setText(mSum + " 원");
		
		
		home.setOnClickListener(homeClick);
		print.setOnClickListener(printClick);
		close.setOnClickListener(closeClick);
		
		// Runs after the field texts are set; it changes only the title background and, for the
		// two cash receipt processes, the labels of the number and type rows.
		setTitleBackground();
	}
	
/* =============================================================================================== */
/* =================================        Button Click      ==================================== */
/* =============================================================================================== */
	/**
	 	@brief
	      * 홈버튼 클릭 이벤트.<br>
	 
	 */
	private View.OnClickListener homeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Only the positive button finishes; the negative button has a null listener and just
			// dismisses the dialog.
			new AlertDialog.Builder(TestApprovalResult.this)
			.setTitle("알림")
			.setMessage("현재 테스트를 종료하고 이전 단계로 돌아가시겠습니까?")
			.setPositiveButton("예",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
				
			})
			
			.setNegativeButton("아니오",null).show();
		}
	};
	
	/**
	 	@brief
	      * 인쇄버튼 클릭 이벤트.<br>
	 
	 */
	private View.OnClickListener printClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// No receipt is printed here; the button only shows an informational dialog.
			new AlertDialog.Builder(TestApprovalResult.this)
			.setTitle("알림")
			.setMessage("테스트 버전에서는 영수증 출력을 하실수 없습니다.\n프로그램을 다시 실행 후 정품 등록을 해주십시오.")
			.setPositiveButton("확인", null)
			.show();
		}
		
	};
	/**
	 	@brief
	      * 종료버튼 클릭 이벤트.<br>
	 
	 */
	private View.OnClickListener closeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			finish();
		}
	};
	
/* =============================================================================================== */
/* ======================================        Private        ================================= */
/* =============================================================================================== */
	/**
	 	@brief
	      * 승인 결과 화면 및 승인 취소 결과 화면의 상단 부분의 제목 이미지를 화면 전환 순서에 따라 다르게 표현해주는 메소드.<br>
	 
	 */
	private void setTitleBackground()
	{
		LinearLayout title = (LinearLayout)findViewById(R.id.approval_result_title);
		TextView cardNumberTitle = (TextView)findViewById(R.id.approval_result_card_number_title);
		TextView installmentTitle = (TextView)findViewById(R.id.approval_result_installment_title);
		
		// A withdrawal changes only the title image; the row labels keep their layout text.
		if(mProcessActivity == AppInfo.PROCESS_WITHDRAWAL)
		{
			title.setBackgroundResource(R.drawable.title_background_card_withdrawal);
		}
		
		else if(mProcessActivity == AppInfo.PROCESS_CASH_RECEIPT_ISSUE)
		{
			title.setBackgroundResource(R.drawable.title_background_cash_receipt_issue);
			cardNumberTitle.setText("사용자 번호");
			installmentTitle.setText("사용자 유형");
		}
		
		else if(mProcessActivity == AppInfo.PROCESS_CASH_RECEIPT_CANCEL)
		{
			title.setBackgroundResource(R.drawable.title_background_cash_receipt_cancel);
			cardNumberTitle.setText("사용자 번호");
			installmentTitle.setText("사용자 유형");
		}
		
	}
	
	/**
	 	@brief
	      * 종료 핸들러.<br>
	 
	 */
	@SuppressLint("HandlerLeak")
	private void startExitHandler()
	{
		// Created on the main thread, so the handler runs there and resets the flag on the same
		// thread that reads it in onKeyDown.
		mExitHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Only message 0 is ever sent, by onKeyDown; any other what value is ignored.
				if(msg.what == 0)
				{
					mIsExitFlag = false;
					return;
				}
			}
		};
	}

/* =============================================================================================== */
/* ========================================        Override       ================================ */
/* =============================================================================================== */
	/**
	 	@brief
	      * '뒤로' 버튼을 2초 안에 두 번 누르면 화면을 종료.<br>
	 	@param keyCode 입력된 키 코드.
	 	@param event 입력값 세부 정보.
	 	@return 첫 번째 '뒤로' 입력이면 false, 그 외에는 부모 메소드의 return 값.
	 * @see #mExitHandler
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Other keys and key actions go straight to the superclass.
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(!mIsExitFlag)
			{
				Toast.makeText(getApplicationContext(),"'뒤로'버튼을 한번 더 누르면 이전 단계로 돌아갑니다.",Toast.LENGTH_SHORT).show();
				mIsExitFlag = true;
				// Example: a first press at 0 ms sets the flag and schedules the reset for 2000
				// ms; a second press at 1500 ms sees the flag still true and finishes, while one
				// at 2500 ms sees it cleared and only warns again.
				mExitHandler.sendEmptyMessageDelayed(0, 2000);
				return false;
			}
			// After finish() is requested, control still falls through and returns the superclass
			// result.
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
