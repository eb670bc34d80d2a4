package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldelia.handler.SwipeHandler;
import com.seldelia.manager.SwipeManager;
import com.woosim.printer.WoosimCmd;
import com.woosim.printer.WoosimService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ksnetlib.android.KSNetMain;

import dortatro.cardpayment.appinfo.AppInfo;
import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.cardpayment.kiscom.Kis2000Manager;
import dortatro.cardpayment.util.UtilText;
import dortatro.cardpayment.woosim.WoosimManager;

public class CashReceiptIssue extends Activity {

	/**
	 * IDs passed to showDialog and handled in onCreateDialog.
	 */
	private final int DIALOG_HOME = 1, DIALOG_APPROVAL = 2, DIALOG_CANCEL = 3;
	private final int REQUEST_ENABLE_BT = 1;

	private BluetoothAdapter mBluetoothAdapter;

	private ProgressDialog mProgressDialog;
	private EditText mEtxtNumber, mEtxtSum;
	private Kis2000Manager mKisManager;
	private Timer mKisTimer;
	private TimerTask mKisTimerTask;
	private Handler mKisTimerHandler;
	private WoosimManager mWoosimManager;
	private WoosimService mWoosimService;
	private SwipeManager mSwipeManager;
	private SwipeHandler mSwipeHandler;
	private Handler mExitHandler;

	private boolean mIsExitFlag, mIsNotUseDevice, mIsIndividual;
	SharedPreferences mPreferences;

	// 가맹점 및 거래 정보
	private String mDeviceID, mTradeNumber, mLicenseeName, mLicenseeNumber,
			mLicenseeOwner, mLicenseeAddress, mLicenseePhone, mUserNumber,
			mSum, mResultDate, mResultNumber, mMessage1, mMessage2, mNotice1,
			mCardName, mCardCompany, mFranchiseID, mDeviceKind;

	/**
	 * 현금영수증 발행 Activity 초기화
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_receipt_issue);
		initVariable();
		initActivity();
	}

	/**
	 * Activity에서 사용할 변수를 초기화 함.
	 * 
	 */
	private void initVariable() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mDeviceID = mPreferences.getString("device_id", "");
		// Stored as an int with a default of 1. It keys this issue's payment_list row and changes
		// only after an approval.
		mTradeNumber = Integer.toString(mPreferences.getInt("trade_number", 1));
		mLicenseeName = mPreferences.getString("licensee_name", "");
		mLicenseeNumber = mPreferences.getString("licensee_number", "");
		mLicenseeOwner = mPreferences.getString("licensee_owner", "");
		mLicenseeAddress = mPreferences.getString("licensee_address", "");
		mLicenseePhone = mPreferences.getString("licensee_phone", "");
		mDeviceKind = mPreferences.getString("device_kind", getResources().getString(R.string.device_kind_val_0));
		mIsNotUseDevice = mDeviceKind.equals(getResources().getString(R.string.device_kind_val_0));

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mKisManager = new Kis2000Manager();
		// woosimHandler is set by a field initializer, so it already exists when onCreate
		// runs.
		mWoosimManager = new WoosimManager(woosimHandler, mBluetoothAdapter);
		mSwipeManager = new SwipeManager();
		mIsIndividual = true;
	}

	/**
	 * Activity의 화면 이니셜라이징.<br>
	 * Dialog, TextView의 초기 문자열, EditText 설정 등.
	 * 
	 */
	private void initActivity() {
		String subTitle = "단말기 번호 : " + mDeviceID + "\n사업자 번호 : "
				+ mLicenseeNumber;
		((TextView) findViewById(R.id.txt_subtitle)).setText(subTitle);
		mEtxtNumber = (EditText) findViewById(R.id.etxt_user_number);

		mEtxtSum = (EditText) findViewById(R.id.etxt_sum);
		mEtxtSum.addTextChangedListener(sumTextWatcher);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle("연결중");
		mProgressDialog.setMessage("블루투스 장치의 사용을 요청중입니다.");
		// 연결 Dialog
	}

	/**
	 * 금액 입력 시 천 단위 콤마를 넣어 다시 설정하는 TextWatcher.
	 * 
	 */
	private TextWatcher sumTextWatcher = new TextWatcher() {
		String sum = "";

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// setText below calls onTextChanged again. Storing the formatted text in sum first
			// makes that nested call see an equal string and stop, instead of looping.
			if (!s.toString().equals(sum)) {
				try {
					sum = UtilText.makeStringComma(s.toString().replace(",", ""));
				} catch (NumberFormatException e) {
					// An amount beyond a long leaves the last amount in the field.
				}
				mEtxtSum.setText(sum);
				// The cursor is put after the last character of the reformatted text, so typing
				// continues at the end.
				Selection.setSelection(mEtxtSum.getText(), sum.length());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	/**
	 * Activity가 Background로 내려갈 때 실행.<br>
	 * 설정된 장치들의 연결을 종료함.
	 * 
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// No reader is opened in this mode, so there is nothing to close.
		if (mIsNotUseDevice)
			return;

		// The timer exists whenever the device is open, because kisCardReading runs right after a
		// successful openDevice. Polling is stopped before the device is closed.
		if (mKisManager.isOpen()) {
			mKisTimer.cancel();
			mKisTimerTask.cancel();
			mKisTimerHandler = null;
			mKisManager.closeDevice();
		} // 키스2000

		if (mWoosimManager.getState() == 3) { // 연결됨
			// Sent before stop(), because woosimSendData writes only while the state is 3.
			woosimSendData(WoosimCmd.MSR_exit());
			mWoosimManager.stop();
			mWoosimService = null;
		}// 우심

		if (mSwipeHandler != null) {
			mSwipeHandler.StopWatching();
			mSwipeHandler.Destroy();
			mSwipeHandler = null;
		} // 스와이프 솔루션

		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		// Back-press state is reset here; each onResume path recreates mExitHandler through
		// startExitHandler.
		mIsExitFlag = false;
		mExitHandler = null;
	}

	/**
	 * Activity가 Foreground로 올라 왔을 때 실행.<br>
	 * 장치 종류에 따라 설정된 장치의 블루투스를 활성화 시킴.
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mIsNotUseDevice) {
			Toast.makeText(this,
					"기기 선택이 되지 않습니다.\n사용자 번호 직접 입력해주십시오.",
					Toast.LENGTH_SHORT).show();
			startExitHandler();
			return;
		} else if (mDeviceKind.equals(getResources().getString(R.string.device_kind_val_3))) {
			// The swipe reader skips the Bluetooth enable request.
			startSwipe();
			return;
		}

		// The other readers need Bluetooth on. When it is off, connecting continues in
		// onActivityResult, or the activity ends if the user refuses.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else startBluetoothDevice();
	}

	/**
	 * 블루투스 장치 활성화 요청 했을 때 실행.<br>
	 * 장치 활성화가 거부되면 Activity 종료됨. 활성화 되면 설정된 장치를 연결.
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) startBluetoothDevice();
			else {
				Toast.makeText(this, "블루투스 장치에 연결할 수 없습니다.",
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}

	/**
	 * 사용하기 위한 장치 종류가 블루투스 인지 확인하고, 연결 시작.
	 * 설정된 장치가 Kis2000일 시 startKis()실행, Woosim일 시 startWoosim()실행 등
	 * 
	 */
	private void startBluetoothDevice() {
		// Dismissed by startKis on success, by the first Woosim handler message, or by startWoosim when
		// it starts no connect.
		mProgressDialog.show(); // 연결 Dialog
		if (mDeviceKind.equals(getResources().getString(R.string.device_kind_val_1))) startKis();
		else if (mDeviceKind.equals(getResources().getString(R.string.device_kind_val_2))) startWoosim();
		else finish();
	}

	/**
	 * KIS2000장치를 사용하기 위한 초기 작업.<br>
	 * KIS2000 SDK를 이용해 기기 등록, '연결' Dialog 종료, Timer를 이용한 Polling 시작.
	 * 기기 등록 실패 시 Activity 종료.
	 * 
	 */
	private void startKis() {
		if (mKisManager.openDevice(this)) {
			// KIS2000 기기 등록
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss(); // 연결 Dialog 종료
			kisCardReading(); // KIS2000 Polling 시작
			startExitHandler();
		} else finish(); // KIS2000 기기 등록 실패
	}

	/**
	 * Woosim 장치를 사용하기 위한 초기 작업.<br>
	 * 우심 프린터 핸들러 생성, 페어링 된 장치 중 설정된 장치 종류와 이름이 같은 장치를 찾음.
	 * 해당 장치와 기기 등록 및 연결 시작. 
	 * 
	 */
	private void startWoosim() {
		mWoosimService = new WoosimService(woosimHandler);
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices)
			if (device.getName() != null && device.getName().toUpperCase().equals(mDeviceKind) && mWoosimManager.getState() == 0) {
				mWoosimManager.start(); // 블루투스 핸들러 시작
				mWoosimManager.connect(mBluetoothAdapter.getRemoteDevice(device.getAddress())); // 해당 장치와 연결
				startExitHandler();
			}
		// No connect is under way (no paired device of that name, or the reader is still connected), so no
		// manager message will close the connecting dialog.
		if (mWoosimManager.getState() != 2) {
			mProgressDialog.dismiss();
			startExitHandler();
		}
	}
	
	private void startSwipe() {
		if (mSwipeHandler == null) {
			// Created once per resume, because onPause destroys and clears it. The callback is set
			// every time.
			mSwipeHandler = new SwipeHandler(this);
			mSwipeHandler.SetDecodeType((byte) 0x00);
			mSwipeHandler.HookAction(this);
			mSwipeHandler.setValidCheck(true);
		}
		mSwipeHandler.setOnEventSwipeCallback(callback);
		startExitHandler();
	}

	/**
	 * KIS2000 장치로 부터 Polling 사용하기 위한 작업.<br>
	 * TimerTask를 이용해 1초마다 Polling을 했고, Polling 시 카드 리딩 데이터가 있는 지 확인.
	 * 데이터가 있다면 카드번호 추출, 없다면 리딩 데이터를 초기화하고 1초 후 다시 Polling
	 * 
	 */
	private void kisCardReading() {
		// onActivityResult and the onResume after it both start the reader; the earlier timer stops here.
		if (mKisTimer != null) mKisTimer.cancel();
		mKisTimer = new Timer();
		// Created on the main thread, so posted polls run there and may update mEtxtNumber. The
		// Timer thread itself must not touch views.
		mKisTimerHandler = new Handler();
		mKisTimerTask = new TimerTask() {
			Runnable polling = new Runnable() {
				// Polling 데이터 결과를 확인 및 추출
				public void run() {
					String data = mKisManager.getCardReadingData();
					// Track 2 data runs from ';' to '?' with '=' after the number, so the number
					// is the text between ';' and '='; e.g. ";1234567890123=...?" gives
					// "1234567890123". Any other data is cleared so the next poll starts fresh. A
					// complete read is not cleared, so each poll sets the same number again until
					// the buffer changes.
					if (data.length() > 13 && data.contains(";") && data.contains("=") && data.contains("?")) {
						String card = data.substring(data.indexOf(";") + 1, data.indexOf("="));
						mEtxtNumber.setText(card); // 사용자 번호 EditText에 설정
					} else mKisManager.resetCardReadingData();
				}
			};

			// 1초마다 Polling 시작
			@Override
			public void run() {
				mKisTimerHandler.post(polling);
			}
		};
		// The first poll runs at once, then every 1000 ms until onPause cancels the timer.
		mKisTimer.schedule(mKisTimerTask, 0, 1000); // Polling 시작
	}

	/**
	 * Woosim 핸들러에서 사용되는 Handler Callback 함수.<br>
	 * Woosim 장치로 접근 시 메시지를 전송 받는 함수.
	 * 
	 */
	private Handler woosimHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message from the manager ends the connecting dialog.
			if(mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
			switch (msg.what) {
			case 2: // 연결 실패
				Toast.makeText(CashReceiptIssue.this, "연결에 실패하였습니다.",
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1: // 연결 성공
				woosimSendData(WoosimCmd.MSR_doubleTrackMode());
				break;
			case 3: // 수신 데이터
				mWoosimService.processRcvData((byte[]) msg.obj, msg.arg1);
				break;
			case 100:
				if (msg.arg1 == 2) {
					if (msg.arg2 == 0) Toast.makeText(CashReceiptIssue.this, "다시 읽어 주십시오.", Toast.LENGTH_SHORT).show();
					else {
						// Index 1 holds the second track; the number is the text before '='.
						byte[][] track = (byte[][]) msg.obj;
						if (track[1] != null) {
							String cardData = new String(track[1]);
							mEtxtNumber.setText(cardData.substring(0, cardData.indexOf("=")));
						}
					}
					// Double-track mode is sent again after every read, successful or not, just as
					// it is after connecting.
					woosimSendData(WoosimCmd.MSR_doubleTrackMode());
				}
			}
		}
	};
	
	private SwipeHandler.OnSwipeEventCallback callback = new SwipeHandler.OnSwipeEventCallback() {

		@Override
		public void OnSwipeEvent(int SwipeEvent, int SwipeEventParam, String SwipeExtra) {
			// The callback is forwarded to the main thread through a Handler, because handling it
			// updates views and may call finish().
			swipehandler.sendMessage(android.os.Message.obtain(swipehandler, SwipeEvent, SwipeEventParam));
		}
	};
	
	private Handler swipehandler = new Handler() {
	      public void handleMessage(android.os.Message msg) {
	        // A message may arrive after onPause has destroyed and cleared the reader.
	        if(mSwipeHandler == null) return;
	        
	        // The event is read from the reader itself, not from msg.what.
	        int event = mSwipeHandler.getEvent();
	        
			switch(event) {
			case 1: // 연결 실패
				Toast.makeText(getApplicationContext(), "연결에 실패하였습니다.", Toast.LENGTH_SHORT).show();
		    	finish();
				break;
				
			case 2: // 연결 성공
				mSwipeHandler.StartWatching();
				mSwipeHandler.startScan();
				break;
				
			case 3:
			case 18: // 읽은 데이터 수신
				switch (mSwipeHandler.GetResult()) {
				case 2: // 정상 읽음
					String data = mSwipeManager.GetPlainTrack2();
					// Reads of 13 characters or fewer, or without '=', are ignored.
					if (data.length() > 13 && data.contains("=")) mEtxtNumber.setText(data.substring(0, data.indexOf("=")));
					break;
				case 7:
					Toast.makeText(getApplicationContext(), "전원이 켜졌습니다.", Toast.LENGTH_SHORT).show();
					break;
				case 8:
					Toast.makeText(getApplicationContext(), "전원이 꺼졌습니다. 장비를 확인하고 다시 실행해주십시오.", Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					Toast.makeText(getApplicationContext(), "다시 읽어 주십시오.", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		}
	};

	/**
	 * 프린터로 데이터를 전송 하는 함수.<br>
	 * Woosim 장치로 부터 받은 명령어를 장치로 전송.
	 * 
	 * @param data - 프린터로 전송할 명령어  
	 */
	private void woosimSendData(byte[] data) {
		if (mWoosimManager.getState() == 3
				&& data.length != 0)
			mWoosimManager.write(data);
	}

	/**
	 * 소득공제, 지출증빙 라디오 버튼 선택시 실행되는 함수.<br>
	 * 선택된 라디오버튼에 따른 멤버 변수(mIsIndividual)의 값을 설정.
	 * 
	 * @param radioButton - 선택된 라디오버튼
	 */
	public void onRadioButtonClicked(View radioButton) {
		switch (radioButton.getId()) {
		case R.id.rbtn_individual:
			mIsIndividual = true;
			break;
		case R.id.rbtn_licensee:
			mIsIndividual = false;
			break;
		}
	}

	/**
	 * 홈, 승인 버튼 선택시 실행되는 함수.<br>
	 * 홈버튼 - DIALOG_HOME 실행, 확인 버튼 - isValid()를 통해 예외처리하고 DIALOG_APPROVAL 실행
	 * 
	 * @param imageButton - 선택된 버튼
	 */
	public void onImageButtonClicked(View imageButton) {
		switch (imageButton.getId()) {
		case R.id.btn_approval:
			if (isValid())
				showDialog(DIALOG_APPROVAL);
			break;
		case R.id.btn_home:
			showDialog(DIALOG_HOME);
			break;
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int dialogID) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("알림");
		switch (dialogID) {
		case DIALOG_HOME:
			alert.setMessage("현재 진행하고 계신 화면을 종료하시겠습니까?").setPositiveButton(
					"예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("아니오", null);
			break;
		case DIALOG_APPROVAL:
			alert.setMessage("현금영수증을 발행 하시겠습니까?").setPositiveButton("예",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new TaskCheckRecentlyApproval().execute();
						}
					}).setNegativeButton("아니오", null);
			break;
		case DIALOG_CANCEL:
			alert.setMessage(
					"거절 내역\n" + "카드종류 : " + mCardName + "\n" + "매입사 : "
							+ mCardCompany + "\n" + "일시 : " + mResultDate + "\n"
							+ "내역 : " + mMessage1 + ", " + mMessage2 + "\n"
							+ "헬스데스크 : " + mNotice1).setPositiveButton("확인",
					null);
			break;
		default:
			alert = null;
		}
		return alert.create();
	}

	/**
	 * 예외처리를 위한 함수.<br>
	 * 사용자 번호, 거래 금액 예외처리
	 * 
	 * @return true or false
	 */
	private boolean isValid() {
		// This stores mUserNumber and mSum for the tasks that follow, so it must run before
		// TaskCheckRecentlyApproval. mSum keeps its commas.
		mUserNumber = mEtxtNumber.getText().toString().trim();
		if (mUserNumber.length() == 0) {
			Toast.makeText(this, "사용자 번호가 없습니다.\n카드를 읽거나 입력해주세요.", Toast.LENGTH_SHORT).show();
			return false;
		}
		mSum = mEtxtSum.getText().toString().trim();
		// Only an empty field or a literal "0" is refused.
		if (mSum.length() == 0 || mSum.equals("0")) {
			Toast.makeText(this, "금액 입력이 잘못되었습니다.\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 거래 처리 완료 후 다시 실행 시 사용하는 변수 및 핸들러를 초기화 함.
	 * 
	 */
	private void startExitHandler() {
		mExitHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mIsExitFlag = false;
					break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// The first Back press opens a 2000 ms window and a second press inside it finishes.
			// Message 0 clears the flag when the window runs out.
			if (!mIsExitFlag) {
				Toast.makeText(this, "'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.",
						Toast.LENGTH_SHORT).show();
				mIsExitFlag = true;
				mExitHandler.sendEmptyMessageDelayed(0, 2000);
				return false;
			} else finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 현금영수증 발행 승인 처리를 위한 클래스.<br>
	 * KSNet Library를 이용해 외부 네트워크 접근 및 승인 전문 산출 및 승인요청. KSNet에 전문 정보를 이용해
	 * 접근 시도해서, 데이터를 주고 받음. 이후 결과를 파싱해서 승인, 거절 결정.<br>
	 * 승인 후 승인 결과 데이터를 DB에 업데이트.<br>
	 * 
	 */
	private class TaskApproval extends AsyncTask<Void, Void, Boolean> {

		private DBManager mDbManager;
		private KSNetMain mKsNetMain;
		private ProgressDialog mProgressVanDialog;
		private boolean mIsDutyFree;
		private String mErrorMessage;

		@Override
		protected void onPreExecute() {
			mDbManager = new DBManager(CashReceiptIssue.this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
			mDbManager.open();
			mKsNetMain = new KSNetMain();

			mErrorMessage = "";
			CheckBox chkDutyFree = (CheckBox) findViewById(R.id.chk_duty_free);
			// Read here on the UI thread, because doInBackground must not touch views.
			mIsDutyFree = chkDutyFree.isChecked();

			mProgressVanDialog = new ProgressDialog(CashReceiptIssue.this);
			mProgressVanDialog.setCancelable(false);
			mProgressVanDialog.setTitle("승인중");
			mProgressVanDialog.setMessage("현금영수증 발행을 승인중입니다.\n잠시만 기다려 주십시오.");
			mProgressVanDialog.show(); // 승인요청 Dialog
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isResult = false;
			// mSum still holds the display commas, so they are removed before parsing; e.g.
			// "12,000" becomes 12000.
			int sum = Integer.valueOf(mSum.replaceAll(",", "")), vat, servicePay;

			if (!mIsDutyFree) {
				// Splits the tax-inclusive amount into a supply part and VAT. The supply part is
				// truncated, so the remainder goes to VAT; e.g. 1000 gives servicePay 909 and vat
				// 91.
				servicePay = (int) (sum / 1.1);
				vat = sum - servicePay;
			} else {
				// Duty-free sends the whole amount as servicePay with zero VAT.
				servicePay = sum;
				vat = 0;
			}

			Hashtable<String, String> recvDataTable = new Hashtable<String, String>();
			// KSNet 으로 부터 받은 결과 데이터

			recvDataTable = mKsNetMain.requestApproval(
					"210.181.28.137",		// KSNet 접속 IP
					9562,	// KSNet 접속 Port
					"JG",			// BatchKey
					mDeviceID,			// 단말기 ID
					mLicenseeName,		// 가맹점 명
					mTradeNumber,		// 거래번호
					"K",			// 거래 종류 S:일반결제, K:현금영수증, H:해외결제
					mUserNumber,		// 카드/주민번호
					(mIsIndividual) ? "00" : "01", // '현금영수증'일 경우에만 사용되며 '소득공제'일 경우 '00', '지출증빙'일 경우 '01' 를 입력.
					String.valueOf(sum),	// 거래금액
					"0",		// 비과세금액
					String.valueOf(vat),	// 부가가치세
					String.valueOf(servicePay),	// 봉사료
					"AA",			// 인증(MOTHOD)정보
					"0000000000000000",	// '현금영수증'일 경우만 해당, 사업자번호나 현금영수증카드번호, 국민은행 계좌번호를 입력한다. 최대 16Byte
					"",				// 키 입력 정보(Swiped 요청을 위한 Plain 데이터)
					"",				// 카드유효기간 Null 또는 YYMM	
					"",				// 나머지
					"",				// CAT 번호
					"",				// 나머지
					"",				// 나머지
					"",				// 나머지(단말기 정보)
					"",				// 나머지(만기일 정보)
					"",				// 나머지(단말기 정보)
					"",				// 나머지
					"",				// 나머지(단말기 정보)
					"N",			// 전표출력여부
					"",				// 나머지
					"N"				// 취소창 표시 여부 설정 파라미터
					);
			if (recvDataTable == null) mErrorMessage = mKsNetMain.getErrorMessage();
			else { // 응답 결과 확인.
				String[] keys = recvDataTable.keySet().toArray(new String[0]);
				
				isResult = parsingResultString(keys, recvDataTable);
			}
			return isResult;
		}
		
		/**
		 * 승인 응답 결과 Parsing 함수.
		 * 
		 * @param keys 데이터 키 리스트
		 * @param recvDataTable KSNet 승인 요청 결과 데이터
		 * @return 승인인 경우 true, 그 외 false
		 */
		private boolean parsingResultString(String[] keys, Hashtable<String, String> recvDataTable) {
			boolean isResult = false;
			// Hashtable key order is unspecified, but each key sets only its own field, so the
			// order does not matter. Without a "Status" key the result stays false.
			for (int index = 0; index < keys.length; index++) {
				String key = keys[index];
				if (key.equals("Status")) {
					String status = recvDataTable.get(key);
					// Only "O" counts as an approval; any other status is a rejection.
					if (status.equals("O")) isResult = true;	// 승인
					else isResult = false;	// 거절
				} else if (key.equals("Authdate")) {
					String date = recvDataTable.get(key).trim();	//승인 일시
					
					// The first 12 characters are read as YYMMDDhhmmss with "20" prefixed. This
					// gives the same "yyyy-MM-dd HH:mm:ss" form as the locally stored date.
					mResultDate = "20" + date.substring(0, 2) + "-" 
							+ date.substring(2, 4) + "-"
							+ date.substring(4, 6) + " " 
							+ date.substring(6, 8) + ":"
							+ date.substring(8, 10) + ":" 
							+ date.substring(10, 12);
				} else if (key.equals("AuthNum")) mResultNumber = recvDataTable.get(key).trim();			//승인번호
				else if (key.equals("Message1")) mMessage1 = recvDataTable.get(key).trim();					//거절 메세지
				else if (key.equals("Message2")) mMessage2 = recvDataTable.get(key).trim();					//거절 메세지
				else if (key.equals("Notice1")) mNotice1 = recvDataTable.get(key).trim();					//헬스데스크
				else if (key.equals("CardName")) mCardName = recvDataTable.get(key).trim();					//카드명
				else if (key.equals("CompName")) mCardCompany = recvDataTable.get(key).trim();				//카드사
				else if (key.equals("FranchiseID")) mFranchiseID = recvDataTable.get(key).trim();				//가맹점 번호
			}
			return isResult;
		}

		@Override
		protected void onPostExecute(Boolean isApproval) {
			mProgressVanDialog.dismiss();
			// On a rejection or an error the pending row is removed and the trade counter is not
			// advanced, so the next attempt reuses the same trade number.
			if (!isApproval) { // 거절
				mDbManager.deleteQuery("payment_list",
						"trade_number" + " = '" + mTradeNumber + "'");
				// An empty mErrorMessage means the host answered with a rejection. A non-empty one
				// means the library returned no response table.
				if (mErrorMessage.equals("")) {
					removeDialog(DIALOG_CANCEL); // built anew with this rejection's details
					showDialog(DIALOG_CANCEL);
				} else {
					Toast.makeText(CashReceiptIssue.this, mErrorMessage,Toast.LENGTH_SHORT).show();
					finish();
				}
			} else startNextActivity(); // 승인 결과 화면
			// Closed last because startNextActivity still writes through mDbManager.
			mDbManager.close();
		}
		
		/**
		 * 승인 결과 DB 업데이트 및 결과화면(ApprovalResult.java) 전환 시작. 
		 * 
		 */
		private void startNextActivity() {
			// 결과셋 액티비티로 거래번호, 승인번호 전송
			Intent intent = new Intent(CashReceiptIssue.this,
					ApprovalResult.class);
			intent.putExtra("process_state", AppInfo.PROCESS_CASH_RECEIPT_ISSUE);
			intent.putExtra("trade_number", mTradeNumber);
			intent.putExtra("auth_number", mResultNumber);

			mDbManager.updateColumn("payment_list", // 테이블명
					getContentValue(), // 수정할 값
					"trade_number" + " = '" + mTradeNumber + "'"); // where 절
			// 거래내용 승인데이터 업데이트
			SharedPreferences.Editor editor = mPreferences.edit();
			// The counter is advanced only after an approval. commit() writes synchronously, so
			// the next issue reads the new number even if the process ends right after.
			editor.putInt("trade_number", Integer.parseInt(mTradeNumber) + 1);
			editor.commit();
			// 거래번호 1증가
			CashReceiptIssue.this.startActivity(intent);

			finish();
		}
		
		/**
		 * 거래내역 DB 업데이트를 위한 데이터 추가 함수.<br>
		 * 승인 응답 데이터를 업데이트 컨텐츠 생성에 사용하기 위한 함수
		 * 
		 * @return 업데이트 가능한 데이터 값
		 */
		private ContentValues getContentValue() {
			ContentValues contentValues = new ContentValues();

			contentValues.put("card_name", mCardName);
			contentValues.put("auth_number", mResultNumber);
			contentValues.put("auth_date", mResultDate);
			contentValues.put("card_comp", mCardCompany);
			contentValues.put("franchise_number", mFranchiseID);

			return contentValues;
		}
	}

	private class TaskCheckRecentlyApproval extends AsyncTask<Void, Void, Integer> {
		private final int NORMAL_APPROVAL = 0, ERROR_APPROVAL = 1, OVERLAP_APPROVAL = 2;
		private final int INSERT_APPROVAL = 0, UPDATE_APPROVAL = 1;
		private DBManager mDbManager;
		private String mErrorTradeNumber;

		@Override
		protected void onPreExecute() {
			// mProgressDialog is shared with the connection dialog, so its title and message are
			// reset here.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setTitle("진행중");
			mProgressDialog.setMessage("최근 발행내역을 확인하고 있습니다.\n잠시만 기다려 주십시오.");
			mProgressDialog.show(); // 확인 Dialog

			mDbManager = new DBManager(CashReceiptIssue.this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
			mDbManager.open();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Pending rows carry the local insert time and approved rows the host's time, both as
			// "yyyy-MM-dd HH:mm:ss", so a "yyyy-MM-dd" prefix matches either kind from today.
			String baseDate = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
			// SQL 문자열 리터럴에 넣기 위해 작은따옴표 이스케이프
			String userNumber = mUserNumber.replace("'", "''");
			String sum = mSum.replace("'", "''");

			// auth_sum holds mSum exactly as it was entered, commas included, so this compares the
			// formatted text rather than the number.
			String query = "SELECT * FROM " + "payment_list" // 테이블명
					+ " WHERE " + "card_number" + " = '" + userNumber + "' " // 카드 번호
					+ " AND " + "auth_sum" + " = '" + sum + "' " // 결제 금액
					+ " AND " + "installment" + " = '" // 소득공제/지출증빙
					+ ((mIsIndividual) ? "소득공제" : "지출증빙") + "' "
					+ " AND " + "trade_type" + " = '" // 거래타입
					+ "현금영수증 발행" + "' " 
					+ " AND " + "auth_number" + " = '" + "" + "' " // 승인번호
					+ " AND " + "auth_date" + " LIKE '" + baseDate + "%'"; // 거래날짜
			// A row with an empty auth_number was inserted by vanApproval but was neither updated
			// by an approval nor deleted after a rejection, so its request never finished. Its
			// trade number is kept so vanApproval can delete that row.
			Cursor cursor = mDbManager.selectQuery(query);
			// 비정상적으로 완료된 거래 데이터 확인

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				mErrorTradeNumber = cursor.getString(cursor.getColumnIndex("trade_number"));
				cursor.close();
				return ERROR_APPROVAL;
			}
			cursor.close();

			// This runs only after the pending query, because it also matches pending rows. The
			// "yyyy-MM-dd HH" prefix limits it to rows from the current clock hour, approved or
			// not.
			baseDate = new SimpleDateFormat("yyyy-MM-dd HH", Locale.KOREA).format(new Date());

			query = "SELECT * FROM " + "payment_list" // 테이블명
					+ " WHERE " + "card_number" + " = '" + userNumber + "' " // 카드 번호 
					+ " AND " + "auth_sum" + " = '" + sum + "' " // 결제 금액
					+ " AND " + "trade_type" + " = '" // 거래 타입
					+ "현금영수증 발행"
					+ "' " + " AND " + "installment" + " = '" // 소득공제/지출증빙
					+ ((mIsIndividual) ? "소득공제" : "지출증빙") + "' "
					+ " AND " + "auth_date" + " LIKE '" + baseDate + "%'"; // 거래 날짜

			if (mDbManager.getCount(query) > 0)
				return OVERLAP_APPROVAL;
			else return NORMAL_APPROVAL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Closed before the dialogs because the user may take any time to answer; vanApproval
			// reopens it.
			mDbManager.close();
			mProgressDialog.dismiss();

			switch (result) {
			case NORMAL_APPROVAL:
				vanApproval(INSERT_APPROVAL);
				break;
			case OVERLAP_APPROVAL:
				new AlertDialog.Builder(CashReceiptIssue.this).setMessage(
						"최근에 해당 번호와 같은 금액으로 발행 승인 내역이 있습니다.\n" + "발행을 계속 하시겠습니까?")
						.setPositiveButton("예", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										vanApproval(INSERT_APPROVAL);
									}
								}).setNegativeButton("아니오", null).show();
				break;
			case ERROR_APPROVAL:
				new AlertDialog.Builder(CashReceiptIssue.this).setMessage(
						"최근에 해당 번호와 같은 금액으로 완료되지 않은 발행 승인이 있습니다.\n" + "발행을 계속 하시겠습니까?")
						.setPositiveButton("예", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										vanApproval(UPDATE_APPROVAL);
									}
								}).setNegativeButton("아니오", null).show();
				break;
			}
		}

		/**
		 * 승인 시작을 위한 거래 내역 DB 삽입.<br>
		 * 사용자 정보들과 결과값 초기화를 위한 빈 문자열 저장. 
		 * TaskApproval Thread 시작
		 * 
		 * @param mode - 비정상, 최근 거래 내역 유, 무 확인 상태
		 */
		private void vanApproval(int mode) {
			// Reopened because onPostExecute closed the connection before asking the user. The
			// pending row is written before the request starts, so a request that never completes
			// leaves an empty auth_number row for the next check to find.
			mDbManager.open();
			// The stale row has its own trade number, which may differ from mTradeNumber. The new
			// row always uses mTradeNumber.
			if (mode == UPDATE_APPROVAL)
				mDbManager.deleteQuery("payment_list", // 테이블명
						"trade_number" + " = '" + mErrorTradeNumber + "'" // 거래번호
						);
			// 이전 기록 삭제
			mDbManager.insertQuery("payment_list", // 테이블명
					getInsertContentValue() // 저장할 값
					);
			// 거래내용 승인전 정보 저장
			mDbManager.close();
			new TaskApproval().execute(); // 승인 요청
		}
		
		/**
		 * 거래내역 DB 삽입을 위한 데이터 추가 함수.<br>
		 * 사용자 정보들과 결과값 초기화를 위한 빈 문자열 저장. 
		 * 
		 * @return 삽입 가능한 데이터 값
		 */
		private ContentValues getInsertContentValue() {
			ContentValues contentValues = new ContentValues();
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());

			contentValues.put("trade_number", mTradeNumber);
			contentValues.put("licensee_name", mLicenseeName);
			contentValues.put("licensee_number", mLicenseeNumber);
			contentValues.put("licensee_owner", mLicenseeOwner);
			contentValues.put("licensee_address", mLicenseeAddress);
			contentValues.put("licensee_phone", mLicenseePhone);

			contentValues.put("trade_type", "현금영수증 발행");
			contentValues.put("card_name", "");
			contentValues.put("card_number", mUserNumber);
			contentValues.put("installment", (mIsIndividual) ? "소득공제" : "지출증빙");
			// An empty auth_number marks the row as pending. The first query of
			// TaskCheckRecentlyApproval depends on this, and TaskApproval replaces it on approval.
			contentValues.put("auth_number", "");
			// This is the local insert time. An approval overwrites it with the host's date.
			contentValues.put("auth_date", date);
			contentValues.put("card_comp", "");
			contentValues.put("cancel_flag", "");
			contentValues.put("auth_sum", mSum);
			contentValues.put("franchise_number", "");

			return contentValues;
		}
	}
}
