/*
 * Collects card data and the details of an earlier approval (installment months, approval date,
 * approval number, amount) and hands them to the Sign activity tagged with
 * AppInfo.PROCESS_WITHDRAWAL. onCreate reads the device kind from preferences and, when a trade
 * number is passed in, prefills the fields from the payment_list table. onResume gets Bluetooth
 * enabled and opens the reader for the chosen kind. Card data arrives either from a one-second
 * timer polling mKisManager or from messages to woosimHandler, and both paths end in
 * setCardNumber, which fills mCardDataParser. onPause stops polling and closes the reader
 * connection, and the Next button runs isValid before startNextActivity.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.woosim.printer.WoosimCmd;
import com.woosim.printer.WoosimService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import dortatro.cardpayment.appinfo.AppInfo;
import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.cardpayment.kiscom.Kis2000Manager;
import dortatro.cardpayment.util.UtilCardDataParser;
import dortatro.cardpayment.util.UtilText;
import dortatro.cardpayment.woosim.WoosimManager;

public class Withdrawal extends Activity
{
	/**
	 * Both constants equal 1 but live in separate id spaces: showDialog ids and
	 * startActivityForResult request codes.
	 */
	final private int DIALOG_HOME = 1;
	final private int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Time of the last back press that showed the hint; starting at 0 makes the first press always
	 * show the hint.
	 */
	private long mBackTime = 0;
	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The handler, timer and task are created together in kisCardReading and cancelled together in
	 * onPause.
	 */
	private Handler mKisTimerHandler;
	private Timer mKisTimer;
	private TimerTask mKisTimerTask;
	
	private TextView mTxtCardNumber1;
	private TextView mTxtCardNumber2;
	private TextView mTxtCardNumber3;
	private TextView mTxtCardNumber4;
	
	private TextView TextViewCardNumberTitleParent;
	private LinearLayout LinearLayoutCardNumberParent;
	
	
	
	private EditText mEtxtMonth;
	private TextView mTxtAuthDate;
	private EditText mEtxtAuthNumber;
	private EditText mEtxtSum;
	
	/**
	 * Prefilled by initDbData, shown by initActivity, then overwritten with the trimmed field text
	 * by isValid; startNextActivity sends these values.
	 */
	private boolean mIsInstallment;
	private String mMonth;
	private String mAuthDate;
	private String mAuthNumber;
	private String mSum;
	
	/**
	 * Upper-cased preference value, compared with the device_kind_val strings and with paired
	 * device names in startWoosim.
	 */
	private String mDeviceKind;
 	
	private ProgressDialog mProgressDialog;
	
	private WoosimService mWoosimService;
	
	private Kis2000Manager mKisManager;
	private WoosimManager mWoosimManager;
	
	private UtilCardDataParser mCardDataParser;
	
	SharedPreferences mPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawal);
		
		
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The default is device_kind_val_0, which the check below rejects, so a missing preference
        // ends the screen.
        mDeviceKind = mPreferences.getString("device_kind", getResources().getString(R.string.device_kind_val_0)).toUpperCase();

		if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_0)))
		{
			Toast.makeText(this, "선택된 기기가 없습니다.\n환경설정 -> 단말기 종류를 확인", Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			// Order matters: initActivity reads the m* values set by initDbData, and onResume
			// needs the adapter and managers from initVariable.
			initDbData();
			initVariable();
			initActivity();						
		}
	}
	
	private void initDbData()
	{
		// With no trade_number extra all four values start empty and the user types them.
		String trade_number = getIntent().getStringExtra("trade_number");
		String auth_number = getIntent().getStringExtra("auth_number");
		
		if(trade_number == null)
		{
			mMonth = "";
			mAuthNumber = "";
			mAuthDate = "";
			mSum = "";
			return;
		}

		
		DBManager db = new DBManager(this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
		db.open();
		
		// Both keys must match; each value has its quotes doubled by escapeSql before it goes into
		// the literal.
		Cursor c = db.selectQuery("SELECT * FROM payment_list WHERE (trade_number = '"+escapeSql(trade_number)+"') AND (auth_number = '"+escapeSql(auth_number)+"');" );
		
		// Exactly one row is needed; zero rows or duplicate matches fall to the else branch.
		if(c.getCount() == 1)
		{
			c.moveToFirst();
			mMonth = c.getString(c.getColumnIndex("installment"));
			mAuthNumber = c.getString(c.getColumnIndex("auth_number"));
			// Keeps the first ten characters, the length setCalendar writes and the minimum
			// isValid accepts.
			mAuthDate = c.getString(c.getColumnIndex("auth_date")).substring(0, 10);
			mSum = c.getString(c.getColumnIndex("auth_sum"));
		}
		else
		{
			// As without a trade number: the fields are left blank, to be typed.
			mMonth = "";
			mAuthNumber = "";
			mAuthDate = "";
			mSum = "";
			Toast.makeText(this, "데이터베이스에 오류가 있습니다...", Toast.LENGTH_SHORT).show();
		}
		
		c.close();
		db.close();
		
	}
	
	// SQL 문자열 리터럴 안에 넣기 위해 작은따옴표를 이스케이프
	private static String escapeSql(String value)
	{
		// Example: ab'c becomes ab''c. A null value stays null, and string concatenation then
		// writes the text null into the query.
		return value == null ? null : value.replace("'", "''");
	}
	
	private void initVariable()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mCardDataParser = new UtilCardDataParser();
		
		mKisManager = new Kis2000Manager();
		// woosimHandler receives the manager's connection and data messages on the UI thread.
		mWoosimManager = new WoosimManager(woosimHandler, mBluetoothAdapter);
	}

	private void initActivity()
	{
        String device_id = mPreferences.getString("device_id", "");
        String licensee_number = mPreferences.getString("licensee_number", "");
        
		TextView subtitle = (TextView) findViewById(R.id.subtitle); 
        subtitle.setText("단말기 번호 : "+ device_id +"\n사업자 번호 : "+licensee_number);
        
        mTxtCardNumber1 = (TextView) findViewById(R.id.txt_card_number1);
        mTxtCardNumber2 = (TextView) findViewById(R.id.txt_card_number2);
        mTxtCardNumber3 = (TextView) findViewById(R.id.txt_card_number3);
        mTxtCardNumber4 = (TextView) findViewById(R.id.txt_card_number4);
        
        TextViewCardNumberTitleParent = (TextView) findViewById(R.id.TextViewCardNumberTitleParent);
        LinearLayoutCardNumberParent = (LinearLayout) findViewById(R.id.LinearLayoutCardNumberParent);
        
        // device_kind_val_4 starts no reader (see startBluetoothDevice), so the card number rows
        // are hidden.
        if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_4)))
        {
        	TextViewCardNumberTitleParent.setVisibility(View.GONE);
        	LinearLayoutCardNumberParent.setVisibility(View.GONE);
        }
        
        mEtxtMonth = (EditText) findViewById(R.id.etxt_month);
        // An empty or lump-sum value selects lump sum; any other stored value, such as 3개월,
        // selects installment and shows 3 after the suffix is removed.
        if(mMonth.equals("일시불") || mMonth.equals(""))
        {
        	((RadioButton) findViewById(R.id.rbtn_lump_sum)).setChecked(true);
        	mIsInstallment = false;
        }
        else
        {
        	((RadioButton) findViewById(R.id.rbtn_installment)).setChecked(true);
        	mEtxtMonth.setText(mMonth.replaceAll("개월", ""));
        	mIsInstallment = true;
        }
        
        
        mTxtAuthDate = (TextView) findViewById(R.id.etxt_auth_date);
        mTxtAuthDate.setOnClickListener(authDateClick);
        mTxtAuthDate.setText(mAuthDate);
        
        mEtxtAuthNumber = (EditText) findViewById(R.id.etxt_auth_number);
        mEtxtAuthNumber.setText(mAuthNumber);
        
        mEtxtSum = (EditText) findViewById(R.id.etxt_sum);
        // The watcher is attached before setText, so a prefilled amount is already shown with
        // commas, e.g. 12000 as 12,000.
        mEtxtSum.addTextChangedListener(sumTextWatcher);
        mEtxtSum.setText(mSum);
        
        // Built once and reused; startBluetoothDevice shows it on every resume.
        mProgressDialog = new ProgressDialog(Withdrawal.this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle("연결중");
		mProgressDialog.setMessage("블루투스 장치의 사용을 요청중입니다.");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Cancelling the timer and its task stops the polling before the reader is closed.
		if(mKisManager.isOpen())
		{
			mKisTimer.cancel();
			mKisTimerTask.cancel();
			mKisTimerHandler = null;
			mKisManager.closeDevice();
		}
		
		// 3: 연결됨
		if(mWoosimManager.getState() == 3)
		{
			// The exit command must go before stop(), because woosimSendData drops commands unless
			// the state is 3.
			woosimSendData(WoosimCmd.MSR_exit());
			mWoosimManager.stop();
			mWoosimService = null;
		}
		
		if(mProgressDialog != null)
			if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// This device kind takes no Bluetooth step and never calls startBluetoothDevice.
		if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_3)))
			return; 
		
		// When Bluetooth is off, the request result arrives in onActivityResult, which starts the
		// device on RESULT_OK or ends the screen.
		if (!mBluetoothAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		else
		{
			startBluetoothDevice();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_ENABLE_BT)
		{
			if (resultCode == RESULT_OK)
			{
				startBluetoothDevice();
			}
			else
			{
				Toast.makeText(this, "블루투스 장치에 연결할 수 없습니다.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	private void startBluetoothDevice()
	{
		// Closed by startKis on success, by woosimHandler on its first message, by startWoosim when it
		// starts no connect, or right away for device_kind_val_4.
		mProgressDialog.show();
		
		// Dispatches on the device kind; any kind not listed ends the screen.
		if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_1)))
		{
			startKis();
		}
		else if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_2)))
		{
			startWoosim();
		}
		else if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_4)))
		{
			if(mProgressDialog != null)
				if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
		}
		else
		{
			finish();
		}
	}

	private void startKis()
	{
		// On success polling starts right away; a failed open ends the screen.
		if(mKisManager.openDevice(this))
		{
			if(mProgressDialog != null)
				if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
			
			kisCardReading();
		}
		else
		{
			finish();
		}
	}
	
	private void startWoosim()
	{		
		// A new service is built on each start and shares woosimHandler with the manager; case 3
		// of the handler feeds it the received bytes.
		mWoosimService = new WoosimService(woosimHandler);
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		
		for(BluetoothDevice device : pairedDevices)
		{
			// The preference value must equal the paired device's Bluetooth name, ignoring case,
			// for a connect to start.
			if(device.getName() != null && device.getName().toUpperCase().equals(mDeviceKind))
			{	
				// 0: 연결 안 됨
				if(mWoosimManager.getState() == 0)
				{		
					mWoosimManager.start();
					mWoosimManager.connect(mBluetoothAdapter.getRemoteDevice(device.getAddress()));
				}
			}
		}
		
		// No connect is under way (no paired device of that name, or the reader is still connected),
		// so no manager message will close the connecting dialog.
		if(mWoosimManager.getState() != 2)
			mProgressDialog.dismiss();
	}
	 
	private void kisCardReading()
    {
    	// onActivityResult and the onResume after it both start the reader; the earlier timer stops here.
    	if(mKisTimer != null)
    		mKisTimer.cancel();
    	mKisTimer = new Timer();
    	// Created on the UI thread, so the posted runnable can touch views while the Timer thread
    	// only posts to it.
    	mKisTimerHandler = new Handler();
    	mKisTimerTask = new TimerTask() {
			Runnable runable = new Runnable() {
				public void run()
				{
					String data = mKisManager.getCardReadingData();
					
					 // Each tick either passes non-empty data to setCardNumber or clears the
					 // reader's buffer for the next swipe.
					 if(data.length() > 0)
						 setCardNumber(data);
					 else
						 mKisManager.resetCardReadingData();
				}
			};
        	public void run()
        	{
        		mKisTimerHandler.post(runable);
        	}
        };  
        // First run at once, then every 1000 ms until onPause or the next kisCardReading cancels
        // it.
        mKisTimer.schedule(mKisTimerTask, 0, 1000);
    }
	

	
	private void woosimSendData(byte[] command)
	{
		// Commands are sent only while connected (state 3); empty commands are skipped.
		if((mWoosimManager.getState() != 3) || (command.length == 0))
			return;

		mWoosimManager.write(command);
	}
	
	private View.OnClickListener authDateClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The picker always opens at today's date, whatever the field holds.
			GregorianCalendar CalToday = new GregorianCalendar();
			
			new DatePickerDialog(Withdrawal.this, setCalendar, CalToday.get(Calendar.YEAR), CalToday.get(Calendar.MONTH), CalToday.get(Calendar.DAY_OF_MONTH)).show();
			
		}
	};
	
	
	// 달력 선택
	private DatePickerDialog.OnDateSetListener setCalendar = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// Calendar.MONTH - 현재 달에서 1을 더해서 표시 
			mTxtAuthDate.setText(String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
		}
	};


	
	
	private void setCardNumber(String card_data)
	{
		// On success digits 1 to 8 and 13 onward are shown and 9 to 12 masked, e.g.
		// 1234567812345678 shows as 1234 5678 **** 5678; a failed parse clears all four fields.
		if(mCardDataParser.setCardData(card_data))
		{
			String card_number = mCardDataParser.getCardNumber();
		            mTxtCardNumber1.setText(card_number.substring(0, 4));
		            mTxtCardNumber2.setText(card_number.substring(4, 8));
		            mTxtCardNumber3.setText("****");
		            mTxtCardNumber4.setText(card_number.substring(12, card_number.length()));
			
			
		}
		else
		{
			mTxtCardNumber1.setText("");
			mTxtCardNumber2.setText("");
			mTxtCardNumber3.setText("");
			mTxtCardNumber4.setText("");
			Toast.makeText(this, "카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onImageButtonClicked(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_home :
				// onCreateDialog builds the confirmation for this id.
				showDialog(DIALOG_HOME);		
				break;
	
			case R.id.btn_next :
				// isValid also copies the field text into the m* values that startNextActivity
				// sends, so it must run first.
				if(!isValid())
					return;
				startNextActivity();
				break;
		}
	}
	
	public void onRadioButtonClicked(View v)
	{
		switch(v.getId())
		{
			case R.id.rbtn_installment :
				mIsInstallment = true;
				mEtxtMonth.setEnabled(true);
				mEtxtMonth.setFocusable(true);
				mEtxtMonth.setFocusableInTouchMode(true);
				break;
				
			// Choosing lump sum clears and locks the month field; isValid then sends 00 as the
			// month.
			case R.id.rbtn_lump_sum :
				mIsInstallment = false;
				mEtxtMonth.setText("");
				mEtxtMonth.setEnabled(false);
				mEtxtMonth.setFocusable(false);
				mEtxtMonth.setFocusableInTouchMode(false);
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("알림");
		
		switch (id)
		{
			case DIALOG_HOME:
				// Yes ends the screen; No just closes the dialog.
				dialog.setMessage("현재 진행하고 계신 화면을 종료하시겠습니까?").setPositiveButton("예", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}).setNegativeButton("아니오", null);
				break;
				
			default:
				dialog = null;
				break;
		}
		return dialog.create();
	}
	
	
	/*
	 * 결제가 가능한 지 체크
	 * (1) 카드 정보를 제대로 읽어왔는가?
	 * (2) 할부개월 입력여부
	 * (3) 승인일시, 승인번호, 금액 입력여부 
	 */
	private boolean isValid()
	{	
		// The card check is skipped when AppInfo.CheckBixolon() returns true; otherwise a card
		// must have been parsed.
		if(!AppInfo.CheckBixolon() && !mCardDataParser.isRead())
		{
			Toast.makeText(this, "카드 정보가 없습니다.\n카드를 읽어주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if(mIsInstallment)
		{
			mMonth = mEtxtMonth.getText().toString().trim();
		
			// Installment needs a month other than 0 or 1, e.g. 2 passes.
			if(mMonth.length() == 0 || mMonth.equals("0") || mMonth.equals("1"))
			{
				Toast.makeText(this, "할부개월 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		else
		{
			mMonth = "00";
		}
		
		mAuthDate = mTxtAuthDate.getText().toString().trim();
		
		// Only the length is checked; the date picker always writes ten characters.
		if(mAuthDate.length() < 10)
		{
			Toast.makeText(this, "승인일시 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		mAuthNumber = mEtxtAuthNumber.getText().toString().trim();
		
		if(mAuthNumber.length() == 0)
		{
			Toast.makeText(this, "승인번호 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		mSum = mEtxtSum.getText().toString().trim();
		
		// The amount keeps the commas added by sumTextWatcher, e.g. 12,000, and is sent that way
		// as payment_sum.
		if(mSum.length() == 0 || mSum.equals("0"))
		{
			Toast.makeText(this, "금액 입력 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	private void startNextActivity()
	{
		// finish after startActivity so Back from Sign does not return here.
		Intent intentSign = new Intent(Withdrawal.this, Sign.class);
		
		intentSign.putExtra("process_state", AppInfo.PROCESS_WITHDRAWAL);
		intentSign.putExtra("card_number", mCardDataParser.getCardNumber());
		intentSign.putExtra("card_data", mCardDataParser.getCardData());
		intentSign.putExtra("payment_sum", mSum);
		intentSign.putExtra("auth_date", mAuthDate);
		intentSign.putExtra("auth_number", mAuthNumber);
		intentSign.putExtra("installment_month", mMonth);
		
		startActivity(intentSign);
		finish();
	}
	
	/**
	 * Every message closes the connecting dialog first, so the first reply from the manager ends
	 * the wait whatever its kind.
	 */
	private Handler woosimHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			
			if(mProgressDialog != null)
				if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
			
			switch(msg.what)
			{
				// 장치 연결됨
				case 1 :
					// Once connected, the reader is switched to dual-track mode so swipes arrive
					// as case 100.
					woosimSendData(WoosimCmd.MSR_doubleTrackMode());
					break;
					
				// 연결 실패
				case 2 :
					Toast.makeText(Withdrawal.this, "연결에 실패하였습니다.", Toast.LENGTH_SHORT).show();
					finish();
					break;
					
				// 수신 데이터
				case 3 :
					mWoosimService.processRcvData((byte[])msg.obj, msg.arg1);
					break;
					
				// MSR 데이터 (arg1 == 2: 듀얼 트랙)
				case 100 :
					if(msg.arg1 == 2)
					{
						if(msg.arg2 == 0)
						{
							Toast.makeText(Withdrawal.this, "다시 읽어 주십시오.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// tk[1] holds the second track's bytes; a null second track leaves the
							// card fields unchanged.
							byte[][] tk = (byte[][])msg.obj;
							
							if(tk[1] != null)
							{
								String card_data = new String(tk[1]);
								setCardNumber(";"+card_data+"?"); // 가상 TrackData로 변환
							}
						}
						// Re-sent after every dual-track message so the reader keeps waiting for
						// the next swipe.
						woosimSendData(WoosimCmd.MSR_doubleTrackMode());
					}
					break;
			}
		}
	};
	
	/*
	 *  Back 버튼 처리
	 */
	public void onBackPressed() 
	{
		// A second press within 2000 ms of the hint ends the screen, e.g. at 1500 ms; a press
		// after 2000 ms only shows the hint again.
		if (System.currentTimeMillis() - mBackTime  >= 2000 ) {
			mBackTime =  System.currentTimeMillis();
			Toast.makeText(getApplicationContext(),"'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
		} else if(System.currentTimeMillis() - mBackTime  < 2000 ) {			
			finish();
		}
	}
	
	/*
	 * VAN 결제 금액 천단위 콤마찍기
	 */
	private TextWatcher sumTextWatcher = new TextWatcher()
	{
		// Holds the last formatted text, shared across calls, and is what stops the reformat loop.
		String sum = "";
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// setText below fires onTextChanged again. The check against sum stops the loop, since
			// the reformatted text equals sum. Example: "12000" becomes "12,000", and the second
			// call sees "12,000" and does nothing.
			if(!s.toString().equals(sum))
			{				
				// Commas are stripped before reformatting, so 1,2345 becomes 12345 and then
				// 12,345.
				String digits = s.toString().replace(",", "");
				
				try
				{
					sum = UtilText.makeStringComma(digits);
				}
				catch (NumberFormatException e)
				{
					// An amount beyond a long leaves the last amount in the field.
				}
				mEtxtSum.setText(sum);
				// setText moves the cursor to the start, so it is put back at the end for further
				// typing.
				Selection.setSelection(mEtxtSum.getText(), sum.length());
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
	};
	
}
