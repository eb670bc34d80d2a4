/*
 * Collects a card number from the card reader chosen in preferences, along with an amount and an
 * installment choice, and passes them to Sign. onCreate reads the device kind and finishes if none
 * is set. onResume asks for Bluetooth if it is off, otherwise calls startBluetoothDevice, which
 * picks one of two paths. One path polls a KIS reader once a second; the other connects to a
 * bonded Woosim device whose events arrive on woosimHandler. Either path feeds setCardNumber,
 * which stores the parsed card in mCardDataParser for isValidate and startNextActivity. onPause
 * shuts whichever reader is open.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.woosim.printer.WoosimCmd;
import com.woosim.printer.WoosimService;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import dortatro.cardpayment.appinfo.AppInfo;
import dortatro.cardpayment.kiscom.Kis2000Manager;
import dortatro.cardpayment.util.UtilCardDataParser;
import dortatro.cardpayment.util.UtilText;
import dortatro.cardpayment.woosim.WoosimManager;

public class Payment extends Activity
{
	/**
	 * Shares the value 1 with REQUEST_ENABLE_BT without conflict, since dialog ids and activity
	 * request codes are separate channels.
	 */
	private final int DIALOG_HOME = 1;
	private final int REQUEST_ENABLE_BT = 1;

	private Kis2000Manager mKisManager;
	private WoosimManager mWoosimManager;

	private ProgressDialog mProgressDialog;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * The timer fires on a background thread, so each tick posts to mKisTimerHandler, which
	 * kisCardReading creates on the main thread so views can be updated.
	 */
	private Timer mKisTimer;
	private TimerTask mKisTimerTask;
	private Handler mKisTimerHandler;
	/**
	 * A non-null value marks a live Woosim session; woosimHandler drops every message while it is
	 * null.
	 */
	private WoosimService mWoosimService;

	/**
	 * Holds the last card read; isValidate checks it and startNextActivity copies its number and
	 * data into the intent.
	 */
	private UtilCardDataParser mCardDataParser;

	private TextView mTxtCardNumber1;
	private TextView mTxtCardNumber2;
	private TextView mTxtCardNumber3;
	private TextView mTxtCardNumber4;

	private EditText mEtxtMonth;
	private EditText mEtxtSum;
	/**
	 * Stays false until the installment radio button is picked, so the default is lump sum ("00").
	 */
	private boolean mIsInstallment;

	SharedPreferences mPreferences;
	private String mDeviceKind;

	/**
	 * mSum and mMonth are set only by isValidate and are read right after by startNextActivity.
	 */
	private String mSum;
	private String mMonth;

	// ICOM 카드번호 영역
	private LinearLayout LinearLayoutCardNumberParent;
	private TextView TextViewCardNumberTitleParent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		// 환경설정 값 확인
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Uppercasing lets startWoosim compare this value with a bonded device's uppercased name.
		mDeviceKind = mPreferences.getString("device_kind", getResources().getString(R.string.device_kind_val_0)).toUpperCase();
		if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_0)) == true)
		{
			Toast.makeText(this, "선택된 기기가 없습니다.\n환경설정 -> 단말기 종류를 확인", Toast.LENGTH_SHORT).show();
			// Finishing inside onCreate skips onResume and onPause, which would otherwise use the
			// managers that initVariable never created here.
			finish();
		}
		else
		{
			initVariable();
			initActivity();
		}
	}
	
	//virtual 변수 초기화
	private void initVariable()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mCardDataParser = new UtilCardDataParser();
		mKisManager = new Kis2000Manager();
		// The manager reports connection events and received data to woosimHandler.
		mWoosimManager = new WoosimManager(woosimHandler, mBluetoothAdapter);		
	}

	//기본 액티비티 설정
	private void initActivity()
	{
		String deviceNumber = mPreferences.getString("device_id", "");
		String customerNumber = mPreferences.getString("licensee_number", "");
		((TextView)findViewById(R.id.subtitle)).setText("단말기 번호 : " + deviceNumber + "\n사업자 번호 : " + customerNumber);

		LinearLayoutCardNumberParent = (LinearLayout)findViewById(R.id.LinearLayoutCardNumberParent);
		TextViewCardNumberTitleParent = (TextView)findViewById(R.id.TextViewCardNumberTitleParent);		
		mTxtCardNumber1 = (TextView)findViewById(R.id.txt_card_number1);
		mTxtCardNumber2 = (TextView)findViewById(R.id.txt_card_number2);
		mTxtCardNumber3 = (TextView)findViewById(R.id.txt_card_number3);
		mTxtCardNumber4 = (TextView)findViewById(R.id.txt_card_number4);

		mEtxtMonth = (EditText) findViewById(R.id.etxt_month);
		mEtxtSum = (EditText) findViewById(R.id.etxt_sum);
		mEtxtSum.addTextChangedListener(sumTextWatcher);

		// Shown by startBluetoothDevice and dismissed once a reader is open or any Woosim message
		// arrives.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle("연결중");
		mProgressDialog.setMessage("블루투스 장치의 사용을 요청중입니다.");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The timer fields exist only after kisCardReading has run; polling stops before the
		// device closes.
		if(mKisManager.isOpen() == true)
		{
			// 현금영수증 카드리더 종료
			mKisTimer.cancel();
			mKisTimerTask.cancel();
			mKisTimerHandler = null;

			mKisManager.closeDevice();
		}

		// 우심 카드리더 통신 종료 (3: 연결됨)
		if(mWoosimManager.getState() == 3)
		{
			// 우심 제품 통신 종료
			woosimSendData(WoosimCmd.MSR_exit());

			// 우심 블루투스 종료
			mWoosimManager.stop();
			// Makes woosimHandler ignore messages that arrive after the link is stopped.
			mWoosimService = null;
		}

		// ProgressDialog 종료
		if(mProgressDialog != null && mProgressDialog.isShowing() == true)
		{
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// device_kind_val_3 기기는 체크하지 않음
		boolean doNotCheck = mDeviceKind.equals(getResources().getString(R.string.device_kind_val_3));
		// For this kind, no reader is started and the progress dialog is never shown.
		if(doNotCheck == true)
		{
			// 블루투스 또는 카드리더 연결 확인하지 않음
			return;  
		}
		
		// 블루투스 접속 유무확인
		if(mBluetoothAdapter.isEnabled() == false)
		{
			//확인 창 팝업
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
		else
		{
			// 블루투스 장치 시작
			startBluetoothDevice();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_ENABLE_BT)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// 블루투스 장치 시작
				startBluetoothDevice();				
			}
			else
			{
				Toast.makeText(this, "블루투스 장치에 연결할 수 없습니다.", Toast.LENGTH_SHORT).show();
				// Declining Bluetooth ends the payment screen.
				finish();
			}
		}
	}

	private void startBluetoothDevice()
	{
		// Shown for every kind; the device_kind_val_4 branch dismisses it at once and hides the
		// card number area, since no card is read there.
		mProgressDialog.show();
		if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_1)) == true)
		{
			// 현금영수증 카드리더 가동
			startKis();
			
		}
		else if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_2)) == true)
		{
			// 우심 카드리더 가동
			startWoosim();
			
		}
		else if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_4)) == true)
		{
			// ICOM 카드 제출 처리
			if(mProgressDialog != null && mProgressDialog.isShowing() == true)
			{
				mProgressDialog.dismiss();
				
				// 카드번호 영역 숨김
				if(LinearLayoutCardNumberParent != null)
				{
					LinearLayoutCardNumberParent.setVisibility(View.GONE);
				}
				if(TextViewCardNumberTitleParent != null)
				{
					TextViewCardNumberTitleParent.setVisibility(View.GONE);
				}
			}
		}  
		else
		{
			// Any other device kind ends the activity.
			finish();
		}
	}

	private TextWatcher sumTextWatcher = new TextWatcher()
	{
		// Holds the last text this watcher wrote, so the setText call below re-enters
		// onTextChanged with equal text and stops there instead of looping.
		String sum = "";
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if(!s.toString().equals(sum))
			{
				// Commas are stripped before reformatting, e.g. "1,2345" becomes "12345".
				String digits = s.toString().replace(",", "");
				try
				{
					sum = UtilText.makeStringComma(digits);
				}
				catch (NumberFormatException e)
				{
					// An amount beyond a long leaves the last amount in the field.
				}
				// If formatting threw, the previous value in sum is written back, undoing the
				// keystroke; the cursor is then moved to the end.
				mEtxtSum.setText(sum);
				Selection.setSelection(mEtxtSum.getText(), sum.length());
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
	};

	/**
	 * Messages are dropped once mWoosimService is null, which onPause sets after stopping the
	 * connection. Any message closes the connecting dialog.
	 */
	private Handler woosimHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			if(mWoosimService == null)
			{
				return;
			}

			if(mProgressDialog != null && mProgressDialog.isShowing() == true)
			{
				mProgressDialog.dismiss();
			}

			switch(msg.what)
			{
			// Once connected, the reader is switched into double-track mode so it can report
			// swipes.
			case 1:
				// 연결됨
				woosimSendData(WoosimCmd.MSR_doubleTrackMode());

				break;
			case 2:
				// 연결 오류
				Toast.makeText(Payment.this, "연결에 실패하였습니다.", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 3:
				// Woosim 지원코드
				mWoosimService.processRcvData((byte[])msg.obj, msg.arg1);    
				break;
			case 100:
				// MSR 데이터 수신
				if(msg.arg1 == 2)
				{
					// arg2 of 0 is a failed swipe; otherwise obj holds per-track byte arrays, and
					// only the second entry is used, wrapped in ';' and '?' before parsing.
					if(msg.arg2 == 0)
					{
						Toast.makeText(Payment.this, "다시 읽어 주십시오.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						byte [][] rvdMSR = (byte [][])msg.obj;
						if(rvdMSR[1] != null)
						{
							String cardData = new String(rvdMSR[1]);
							setCardNumber(";" + cardData + "?");
						}
					}
					// Double-track mode is sent again after each swipe report, whether the read
					// failed or succeeded.
					woosimSendData(WoosimCmd.MSR_doubleTrackMode());
				}
				break;
			}
		}
	};

	// 현금영수증 카드리더 가동
	private void startKis()
	{
		// If the device cannot be opened, the activity ends.
		if(mKisManager.openDevice(this) == true)
		{
			if(mProgressDialog != null && mProgressDialog.isShowing() == true )
			{
				mProgressDialog.dismiss();
			}
			kisCardReading();
		}   
		else
		{ 
			finish();
		}
	}

	// 우심 카드리더 가동
	private void startWoosim()
	{
		mWoosimService = new WoosimService(woosimHandler);

		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		// Every bonded device is checked; connecting starts only while the manager state is still
		// 0.
		for (BluetoothDevice bluetoothDevice : bondedDevices)
		{
			// 기기이름이 같은지 확인 
			if(bluetoothDevice.getName() != null && bluetoothDevice.getName().toUpperCase().equals(mDeviceKind) == true)
			{   
				// 바로 연결이 가능한지 확인 (0: 연결 없음)
				if(mWoosimManager.getState() == 0)
				{   
					// 블루투스 연결 시작   
					mWoosimManager.start();
					mWoosimManager.connect(mBluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress()));
				}
			}
		}

		// 이름이 같은 기기가 없어 연결을 시작하지 못함 (0: 연결 없음)
		if(mWoosimManager.getState() == 0)
		{
			Toast.makeText(this, "연결에 실패하였습니다.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// KIS 카드 리딩
	private void kisCardReading()
	{
		// onActivityResult and the onResume that follows it both start the reader; the earlier timer stops here
		if(mKisTimer != null)
		{
			mKisTimer.cancel();
		}
		// A fresh Timer and Handler are made each time, because a cancelled Timer cannot be
		// scheduled again.
		mKisTimer = new Timer();
		mKisTimerHandler = new Handler();
		mKisTimerTask = new TimerTask() {
			Runnable runable = new Runnable() {
				public void run()
				{
					// KIS 현금영수증 사용(카드의 스와이프 데이터)
					String data = mKisManager.getCardReadingData();
					// An empty read clears the reader's buffer so the next tick starts clean.
					if(data.length() > 0)
					{
						setCardNumber(data);
					}
					else
					{
						mKisManager.resetCardReadingData();
					}
				} 
			};

			@Override
			public void run()
			{
				mKisTimerHandler.post(runable);
			}
		};

		// 1초마다 한번씩
		mKisTimer.schedule(mKisTimerTask, 0, 1000);
	}

	private void woosimSendData(byte[] bytes)
	{
		// 3: 연결됨
		if(mWoosimManager.getState() != 3)
		{
			return;
		}
		// Empty command arrays are skipped.
		if(bytes.length != 0)
		{
			mWoosimManager.write(bytes);
		}
	}

	// 거래 리드데이터 분류후 TextView에 카드번호 표시
	private void setCardNumber(String cardData)
	{
		// A 16-digit number such as 1234567812345678 shows as 1234 / 5678 / **** / 5678; the last
		// field takes everything from index 12.
		if (mCardDataParser.setCardData(cardData) == true)
		{
			String cardNumber = mCardDataParser.getCardNumber();

			mTxtCardNumber1.setText(cardNumber.substring(0, 4));
			mTxtCardNumber2.setText(cardNumber.substring(4, 8));
			mTxtCardNumber3.setText("****");
			mTxtCardNumber4.setText(cardNumber.substring(12, cardNumber.length()));
		}  
		else
		{
			// A failed parse clears all four fields so a stale number is not shown.
			mTxtCardNumber1.setText("");
			mTxtCardNumber2.setText("");
			mTxtCardNumber3.setText("");
			mTxtCardNumber4.setText("");
			Toast.makeText(this, "카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
		}      
	}

	// 버튼클릭 이벤트
	public void onImageButtonClicked(View v)
	{
		switch(v.getId())
		{
		case R.id.btn_home:
			// 종료 확인 다이얼로그창 보여주기
			showDialog(DIALOG_HOME);
			break;
		case R.id.btn_next:
			if(isValidate())
			{
				startNextActivity();
			}
			break;
		}
	}


	// 라디오 클릭 이벤트
	public void onRadioButtonClicked(View v)
	{
		switch(v.getId())
		{
		case R.id.rbtn_lump_sum:
			mIsInstallment = false;
			// 에딧 박스 초기화
			mEtxtMonth.setText("");
			mEtxtMonth.setEnabled(false);
			mEtxtMonth.setFocusable(false);
			mEtxtMonth.setFocusableInTouchMode(false);
			break;

		case R.id.rbtn_installment:
			mIsInstallment = true;
			mEtxtMonth.setEnabled(true);
			mEtxtMonth.setFocusable(true);
			mEtxtMonth.setFocusableInTouchMode(true);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("알림");
		switch(id)
		{
		case DIALOG_HOME:
			dialog.setMessage("현재 진행하고 계신 화면을 종료하시겠습니까?").setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).setNegativeButton("아니오", null);
			break;
		default:
			dialog = null;
		}

		return dialog.create();
	}

	private boolean isValidate()
	{
		// ICOM은 카드 인식데이터 확인을 하지 않는다.
		if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_4)) == false)
		{
			if(mCardDataParser.isRead() == false)
			{
				Toast.makeText(this, "카드 정보 오류!\n카드를 다시 읽어주십시오.", Toast.LENGTH_SHORT).show();
				return false;
			}
		}  
		
		// 할부개월 체크(일시불 경우는 체크하지 않음)
		if(mIsInstallment == true)
		{
			mMonth = mEtxtMonth.getText().toString().trim();
			// Only the exact strings "", "0" and "1" are rejected; any other value, e.g. "3",
			// passes unchanged.
			if(mMonth.length() == 0 || mMonth.equals("0") || mMonth.equals("1"))
			{
				Toast.makeText(this, "할부개월 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		else
		{
			// "00" marks a lump-sum payment for Sign.
			mMonth = "00"; // 일시불 설정
		}

		// 결제 금액 유무
		mSum = mEtxtSum.getText().toString().trim();
		// mSum keeps the text as the watcher formatted it, and that text is what is passed on.
		if(mSum.length() == 0 || mSum.equals("0"))
		{
			Toast.makeText(this, "결제 금액 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// 등록 거래 화면
	private void startNextActivity()
	{
		// Sign reads these extras; process_state tells it this is a payment.
		Intent intent = new Intent(this, Sign.class);
		intent.putExtra("process_state", AppInfo.PROCESS_PAYMENT);
		intent.putExtra("card_number", mCardDataParser.getCardNumber());				// 카드번호
		intent.putExtra("card_data", mCardDataParser.getCardData());					// 카드데이터
		intent.putExtra("installment_month", mMonth);									// 할부개월
		intent.putExtra("payment_sum", mSum);											// 결제금액
		intent.putExtra("duty_free", ((CheckBox)findViewById(R.id.chk_duty_free)).isChecked());	// 면세여부
		startActivity(intent);
		// Finishing keeps Back on Sign from returning to this screen.
		finish();
	}
	
	/**
	 * Starting at 0 makes the first press always show the toast. For example, a second press 1500
	 * ms later finishes, while one 2500 ms later shows the toast again and resets the time.
	 */
	private long mBackTime = 0;
	@Override
	public void onBackPressed()
	{
		// 2초 안에 한번 더 누르면 종료
		if(System.currentTimeMillis() - mBackTime >= 2000)
		{
			mBackTime = System.currentTimeMillis();
			Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
		}
		else if(System.currentTimeMillis() - mBackTime < 2000)
		{
			finish();
		}
	}  
}
