/*
 * Collects the inputs for a mock cash receipt cancellation: a user number, individual or business
 * type, an approval date picked in a DatePickerDialog, an approval number, and an amount that a
 * TextWatcher regroups with commas as it is typed. When OK is pressed, inputCheck validates the
 * fields and stores a masked user number and the amount. Only then are these sent as extras to
 * TestApprovalResult, after which this screen finishes. The back key uses the same two-second
 * double-press exit as the result screen, driven by a flag and a delayed Handler message.
 */
package dortatro.cardpayment.test;

import android.annotation.SuppressLint;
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
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dortatro.android.creditcardpayment.R;
import dortatro.cardpayment.appinfo.AppInfo;

public class TestCashReceiptCancel extends Activity 
{
	private EditText mEditTextUserNumber;	
	private EditText mEditTextAuthNumber;
	private EditText mEditTextSum;
	
	private RadioButton mRadioButtonIndividual;
	
	private TextView mTextViewAuthDate;
	
	private ImageButton mButtonHome;
	private ImageButton mButtonOk;
	
	private String mUserNumber;
	/**
	 * Set by inputCheck and read right afterwards by buttonNextClick; if the check fails midway,
	 * only the fields it reached are updated.
	 */
	private String mPaymentSum;
	
	private Handler mExitHandler;
	
	private boolean mIsExitFlag;
	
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
		setContentView(R.layout.test_cash_receipt_cancel);
		
		initActivity();
		startExitHandler();
	}
	
	/**
	 	@brief
	      * 테스트용 현금영수증 승인 취소 화면에 대한 객체 생성 및 각 객체에 이벤트 처리 구현.<br>
	 
	 */
	private void initActivity()
	{
		mEditTextUserNumber = (EditText)findViewById(R.id.cash_receipt_cancel_user_number);
		mRadioButtonIndividual = (RadioButton)findViewById(R.id.cash_receipt_cancel_radio_button_individual);
		// Individual is the default, so the business label is sent only when the other radio
		// button is picked.
		mRadioButtonIndividual.setChecked(true);
		mTextViewAuthDate = (TextView)findViewById(R.id.cash_receipt_cancel_auth_date);
		mTextViewAuthDate.setOnClickListener(authDateClick);
		// Starts empty, so inputCheck's ten-character date test fails until a date is picked.
		mTextViewAuthDate.setText("");
		mEditTextAuthNumber = (EditText)findViewById(R.id.cash_receipt_cancel_edittext_auth_num);
		mEditTextAuthNumber.setText("");
		mEditTextSum = (EditText)findViewById(R.id.cash_receipt_cancel_edittext_sum);
		// The watcher is attached before setText(""), so clearing the field also triggers it, but
		// since sum is already empty that call changes nothing.
		mEditTextSum.addTextChangedListener(sumTextWatcher);
		mEditTextSum.setText("");
		
		mButtonHome = (ImageButton)findViewById(R.id.cash_receipt_cancel_button_home);
		mButtonHome.setOnClickListener(buttonHomeClick);
		mButtonOk = (ImageButton)findViewById(R.id.cash_receipt_cancel_button_ok);
		mButtonOk.setOnClickListener(buttonNextClick);
	}
	
	
	/**
	 	@brief
	      * DatePickerDialog 화면으로 넘어가는 이벤트 처리.<br>
	 
	 */
	private View.OnClickListener authDateClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			GregorianCalendar calendar = new GregorianCalendar();

			// The dialog opens on today's date; Calendar.MONTH is zero-based, which matches the
			// month argument DatePickerDialog expects.
			new DatePickerDialog(TestCashReceiptCancel.this, setCalendar, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)).show();
		}
	};
	
	/**
	 	@brief
	      * DatePickerDialog 화면에서 승인일시를 설정하고 해당 날짜를 표시해주는 기능.<br>
	 
	 */
	private DatePickerDialog.OnDateSetListener setCalendar = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth)
		{
			// The month arrives zero-based, hence +1: monthOfYear 0 and dayOfMonth 5 give -01-05
			// after the four-digit year, ten characters in all.
			mTextViewAuthDate.setText(String.format("%04d-%02d-%02d",year,monthOfYear + 1,dayOfMonth));
		}
		
	};
	/**
	 	@brief
	      * EditText에 금액을 입력할 때 세자리마다 ','를 삽입해주는 이벤트.<br>
	 
	 */
	private TextWatcher sumTextWatcher = new TextWatcher() 
	{
		// The last text this watcher wrote; comparing against it stops the setText call inside
		// onTextChanged from looping, because the re-triggered event sees the same string and does
		// nothing.
		String sum = "";
		
        @Override
        public void onTextChanged(CharSequence str, int start, int before, int count) 
        {   
        	if (!str.toString().equals(sum))
        	{
        		// Commas are stripped and regrouped, for example "12345" becomes "12,345".
        		// A value Long.parseLong cannot read (a non-digit, or above Long.MAX_VALUE)
        		// leaves the last amount in the field.
        		sum = makeStringComma(str.toString().replace(",", ""));
        		mEditTextSum.setText(sum);
        		// setText moves the cursor, so it is put back at the end so typing continues after
        		// the last digit.
        		Selection.setSelection(mEditTextSum.getText(), sum.length());
        	}
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void afterTextChanged(Editable s) 
        {
        }
        
        protected String makeStringComma(String str) 
        {
            // Empty input returns empty, so deleting every digit clears the field instead of
            // hitting the parse failure path.
            if (str.length() == 0)
            {
                return "";
            }
            
            DecimalFormat df = new DecimalFormat("###,###");
            try {
                return df.format(Long.parseLong(str));
            } catch (NumberFormatException e) {
                return sum;
            }
        }
    };
    
/* =============================================================================================== */
/* =================================        Button Click      ==================================== */
/* =============================================================================================== */
	/**
	 	@brief
	      * 확인버튼 클릭 이벤트.<br>
	 
	 */
	private View.OnClickListener buttonNextClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			if(inputCheck())
			{
				Intent intent = new Intent(TestCashReceiptCancel.this,TestApprovalResult.class);
				
				// These extras keys are the ones TestApprovalResult reads; the user number goes
				// under card_number and the user type under installment, which that screen
				// relabels for this process.
				intent.putExtra("process_state", AppInfo.PROCESS_CASH_RECEIPT_CANCEL);
				intent.putExtra("card_number",mUserNumber);
				
				if(mRadioButtonIndividual.isChecked())
				{
					intent.putExtra("installment", "개인");
				}
				
				else
				{
					intent.putExtra("installment", "사업자");
				}
				intent.putExtra("sum", mPaymentSum);
				
				startActivity(intent);
				// Finishing here removes the input screen, so leaving the result screen does not
				// return to it.
				finish();
			}
		}
		
	};
    
	/**
	 	@brief
	      * 홈버튼 클릭 이벤트.<br>
	 
	 */
	private View.OnClickListener buttonHomeClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			new AlertDialog.Builder(TestCashReceiptCancel.this)
			.setTitle("알림")
			.setMessage("현재 진행중인 테스트용 현금영수증 발행 취소 화면을 종료하시겠습니까?")
			.setPositiveButton("예",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
						finish();
				}
			}).setNegativeButton("아니오", null).show();
		}
	};
	
/* =============================================================================================== */
/* ======================================        Private        ================================= */
/* =============================================================================================== */
	
	/**
	 	@brief
	      * 종료 핸들러.<br>
	 
	 */
	@SuppressLint("HandlerLeak")
	private void startExitHandler()
	{
		mExitHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if(msg.what == 0)
				{
					mIsExitFlag = false;
					return;
				}
			}
		};
	}

	/**
	 	@brief
	      * 각각의 EditText 값이 기본 유효성을 갖추었는지 체크해주는 메소드.<br>
	 
	 */
	private boolean inputCheck()
	{
		mUserNumber = mEditTextUserNumber.getText().toString().trim();
		
		// At least six characters are required so that masking the last four still leaves at least
		// two visible, for example 12345678 becomes 1234****.
		if(mUserNumber.length() < 6)
		{
			Toast.makeText(getApplicationContext(),"사용자 번호가 잘 못 입력되었습니다.\n다시 입력해주세요.",Toast.LENGTH_SHORT).show();
			return false;
		}
		
		mUserNumber = mUserNumber.substring(0,mUserNumber.length()-4);
		mUserNumber += "****";
		
		// A picked date has ten characters for four-digit years, so in practice this rejects only
		// the initial empty text.
		if(mTextViewAuthDate.getText().length() < 10 )
		{
			Toast.makeText(getApplicationContext(),"승인일시를 입력해주십시오.",Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Rejects an empty approval number or exactly "0"; other all-zero strings such as "00"
		// pass.
		if(mEditTextAuthNumber.getText().length() == 0 ||
				mEditTextAuthNumber.getText().toString().equals("0"))
		{
			Toast.makeText(getApplicationContext(),"승인번호가 잘못되었습니다.\n다시 입력해주십시오.",Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The amount keeps its grouping commas and is passed on in that form.
		mPaymentSum = mEditTextSum.getText().toString().trim();
		
		// Because the watcher reparses input, any run of zeros such as "00" is reformatted to "0",
		// so this check catches every zero amount.
		if(mPaymentSum.length() == 0 || mPaymentSum.equals("0"))
		{
			Toast.makeText(getApplicationContext(),"금액 입력이 잘못되었습니다.\n다시 입력해주십시오.",Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
/* =============================================================================================== */
/* ========================================        Override       ================================ */
/* =============================================================================================== */
	
	/**
	 	@brief
	      * '뒤로' 버튼을 2초 안에 두 번 누르면 화면을 종료.<br>
	 	@param keyCode 입력된 버튼의 코드값.<br>
	 	@param event 입력값 세부 정보.<br>
	 	@return 첫 번째 '뒤로' 입력이면 false, 그 외에는 부모 메소드의 return 값.
	 * @see #mExitHandler
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(!mIsExitFlag)
			{
				Toast.makeText(getApplicationContext(),"'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.",Toast.LENGTH_SHORT).show();
				mIsExitFlag = true;
				// Message 0 arrives after 2000 ms and clears the flag; a second back press before
				// then reaches finish().
				mExitHandler.sendEmptyMessageDelayed(0, 2000);
				return false;
			}
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
