/*
 * Cancels a cash receipt. The form is prefilled from a payment_list row picked on the previous
 * screen. A KIS reader, a paired Bluetooth reader or a swipe reader, chosen by the device_kind
 * preference, can fill the user number, and the cancel request is sent through KSNetMain. onCreate
 * loads the row, then preferences and managers, then views; onResume connects the reader and
 * onPause releases it. The approval button runs isValid, a confirm dialog, then
 * TaskCheckRecentlyApproval, which checks for earlier cancels and writes a pending row before
 * TaskApproval sends the request. On success the row is filled from the reply and ApprovalResult
 * starts; on failure the row is deleted.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldelia.handler.SwipeHandler;
import com.seldelia.manager.SwipeManager;
import com.woosim.printer.WoosimCmd;
import com.woosim.printer.WoosimService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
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

/**
 * Form state lives in fields shared by the lifecycle callbacks, the reader handlers and both inner
 * AsyncTasks, which read and write these fields directly instead of passing values.
 */
public class CashReceiptCancel extends Activity {
	SharedPreferences mPreferences;
	private String mLicenseeName;
	private String mLicenseeNumber;
	private String mLicenseeOwner;
	private String mLicenseeAddress;
	private String mLicenseePhone;
	/**
	 * Trade number for the new cancel row, read from the int trade_number preference (default 1)
	 * and written back incremented only after a successful approval.
	 */
	private String mTradeNumber;
	/**
	 * Approval number of the receipt being cancelled; isValid overwrites it with the edited field
	 * text.
	 */
	private String mAuthNumber;
	private String mAuthDate; // yyyy-mm-dd 형식으로 얻어옴.
	/**
	 * Amount as shown in the field, with commas; commas are removed only when sent to KSNet, while
	 * the DB rows and duplicate queries use the comma form.
	 */
	private String mSum;
	/**
	 * Number read from a reader or typed in; copied from the field by isValid.
	 */
	private String mUserNumber;
	/**
	 * New approval number from the reply, stored in the pending row and passed to ApprovalResult.
	 */
	private String mResultNumber;
	private String mResultDate;
	/**
	 * These reply fields, filled by parsingResultString, are what DIALOG_CANCEL shows on a
	 * rejection.
	 */
	private String mCardName;
	private String mCardCompany;
	private String mFranchiseID;
	private String mMessage1;
	private String mMessage2;
	private String mNotice1;
	/**
	 * installment column of the source row; "지출증빙" selects the licensee radio button.
	 */
	private String mUserType;
	private String mDeviceID;
	/**
	 * Upper-cased device_kind preference, compared with the device_kind_val resources and, for the
	 * Bluetooth reader, with paired device names.
	 */
	private String mDeviceKind;
	private TextView mTxtAuthDate;
	private EditText mEtxtUserNumber;
	private EditText mEtxtAuthNumber;
	private EditText mEtxtSum;
	/**
	 * true sends type "00" and stores "소득공제"; false sends "01" and stores "지출증빙".
	 */
	private boolean mIsIndividual;
	/**
	 * true when device_kind equals device_kind_val_0; then no reader is opened or closed.
	 */
	private boolean mIsNotUseDevice;
	/**
	 * Set by the first back press and cleared 2000 ms later through mExitHandler; a press while it
	 * is set finishes the screen.
	 */
	private boolean mIsExitFlag;
	private Handler mExitHandler;
	private final int DIALOG_HOME = 1;
	private final int DIALOG_APPROVAL = 2;
	private final int DIALOG_CANCEL = 3;
	private final int REQUEST_ENABLE_BT = 1;
	/**
	 * One progress dialog reused for Bluetooth connecting and for the duplicate check; each user
	 * resets its title and message.
	 */
	private ProgressDialog mProgressDialog;
	private BluetoothAdapter mBluetoothAdapter;
	private WoosimService mWoosimService;
	/**
	 * Timer, task and handler together poll the KIS reader; onPause cancels all three.
	 */
	private Timer mKisTimer;
	private Handler mKisTimerHandler;
	private TimerTask mKisTimerTask;
	private Kis2000Manager mKisManager;
	private WoosimManager mWoosimManager;
	private SwipeManager mSwipeManager;
	private SwipeHandler mSwipeHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_receipt_cancel);
		// Order matters: initActivity reads the values set by initDbData and the device and
		// licensee numbers set by initVariable.
		initDbData();
		initVariable();
		initActivity();
	}

	/**
	 * 전 화면의 리스트의 정보를 받아와서 설정한다.
	 */
	private void initDbData() {
		Intent mIntent = getIntent();
		String mStrTradeNumber = mIntent.getStringExtra("trade_number");
		String mStrAuthNumber = mIntent.getStringExtra("auth_number");
		
		// Without both extras the form starts empty for manual entry.
		if((mStrTradeNumber == null) || (mStrAuthNumber == null)) {
			mUserType = "";
			mAuthNumber = "";
			mAuthDate = "";
			mSum = "";
		}
		else {
			// sqlEscapeString quotes each extra, so quotes inside it stay within the literal.
			String mStrQuery = "SELECT * FROM payment_list WHERE " +
					"(trade_number = " + DatabaseUtils.sqlEscapeString(mStrTradeNumber) + ") AND " +
					"(auth_number = " + DatabaseUtils.sqlEscapeString(mStrAuthNumber) + ");";
			Cursor mCursor;
			DBManager mDbManager = new DBManager(CashReceiptCancel.this,
					DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
			mDbManager.open();
			mCursor = mDbManager.selectQuery(mStrQuery);
			// Only a single matching row fills the form; zero or several rows clear it and show a
			// toast.
			if(mCursor.getCount() == 1) {
				mCursor.moveToFirst();
				mUserType = mCursor.getString(mCursor.getColumnIndex("installment"));
				mAuthNumber = mCursor.getString(mCursor.getColumnIndex("auth_number"));
				// Only the first ten characters of auth_date, the yyyy-mm-dd part, are kept.
				mAuthDate = mCursor.getString(mCursor.getColumnIndex("auth_date")).substring(0, 10);
				mSum = mCursor.getString(mCursor.getColumnIndex("auth_sum"));
			}
			else {
				mUserType = "";
				mAuthNumber = "";
				mAuthDate = "";
				mSum = "";
				Toast.makeText(CashReceiptCancel.this, "데이터베이스에 오류가 있습니다.\n승인 정보를 직접 입력해주십시오.",
						Toast.LENGTH_SHORT).show();
			}
			mCursor.close();
			mDbManager.close();
		}
	}
	
	/**
	 * @function name : initVariable
	 * @work : 설정값 세팅을 위한 변수들을 선언한다.
	 */
	private void initVariable() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mDeviceID = mPreferences.getString("device_id", "");
		// The int preference is kept as text, since it goes into where clauses, extras and the
		// request as a String.
		mTradeNumber = Integer.toString(mPreferences.getInt("trade_number", 1));
		mLicenseeName = mPreferences.getString("licensee_name", "");
		mLicenseeNumber = mPreferences.getString("licensee_number", "");
		mLicenseeOwner = mPreferences.getString("licensee_owner", "");
		mLicenseeAddress = mPreferences.getString("licensee_address", "");
		mLicenseePhone = mPreferences.getString("licensee_phone", "");
		// Defaults to device_kind_val_0, so a missing preference means no reader is used.
		mDeviceKind = mPreferences.getString("device_kind", getResources().getString(R.string.device_kind_val_0)).toUpperCase();
		mIsNotUseDevice = mDeviceKind.equals(getResources().getString(R.string.device_kind_val_0));
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mKisManager = new Kis2000Manager();
		// woosimHandler is a field, so it is already built when onCreate calls this.
		mWoosimManager = new WoosimManager(woosimHandler, mBluetoothAdapter);
		mSwipeManager = new SwipeManager();
	}
	
	/**
	 * @function name : initActivity
	 * @work : 각종 뷰 초기화와 변수들을 세팅한다.
	 */
	private void initActivity() {
		TextView mSubTitle = (TextView) findViewById(R.id.txt_subtitle);
		mSubTitle.setText("단말기 번호 : " + mDeviceID + "\n사업자 번호 : " + mLicenseeNumber);
		
		mEtxtUserNumber = (EditText) findViewById(R.id.etxt_user_number);
		// null point exception 조심.
		if(mUserType.equals("지출증빙")) {		// 실제로는 카드 구분
			((RadioButton)findViewById(R.id.rbtn_licensee)).setChecked(true);
			// The licensee button is checked here only; the individual case relies on the layout's
			// default.
			mIsIndividual = false;
		}
		else {		// 소득공제
			// Any other installment value, including the empty string set when no row matched,
			// counts as individual.
			mIsIndividual = true;
		}
		
		mTxtAuthDate = (TextView) findViewById(R.id.txt_auth_date);
		mTxtAuthDate.setOnClickListener(authDateClick);
		mTxtAuthDate.setText(mAuthDate);
		
		mEtxtAuthNumber = (EditText) findViewById(R.id.etxt_auth_num);
		mEtxtAuthNumber.setText(mAuthNumber);
		
		mEtxtSum = (EditText) findViewById(R.id.etxt_sum);
		// The watcher is added before setText, so the loaded amount is also shown with commas.
		mEtxtSum.addTextChangedListener(sumTextWatcher);
		mEtxtSum.setText(mSum);
		
		// Built once here and reused by startBluetoothDevice and TaskCheckRecentlyApproval.
		mProgressDialog = new ProgressDialog(CashReceiptCancel.this);
    	mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle("연결중");
		mProgressDialog.setMessage("블루투스 장치의 사용을 요청중입니다.");
	}

	/**
	 * 화면을 벗어날 때 연결된 장치를 해제한다.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// With no reader nothing was opened, so cleanup is skipped, and the exit flag and handler
		// are kept.
		if(mIsNotUseDevice) { return; }
		// The timer, task and handler stop before the device closes, so the polling runnable no
		// longer reads from it.
		if(mKisManager.isOpen()) {
			mKisTimer.cancel();
			mKisTimerTask.cancel();
			mKisTimerHandler = null;
			mKisManager.closeDevice();
		}
		// State 3 is the only state in which woosimSendData writes, so the reader's exit command
		// is sent before stop.
		if(mWoosimManager.getState() == 3) {
			woosimSendData(WoosimCmd.MSR_exit());
			mWoosimManager.stop();
			mWoosimService = null;
		}
		if(mSwipeHandler != null)
		{
			mSwipeHandler.StopWatching(); 
			mSwipeHandler.Destroy();
			mSwipeHandler = null;
		}
		if((mProgressDialog != null) && (mProgressDialog.isShowing())) { mProgressDialog.dismiss(); }
		
		// The exit handler is dropped here and rebuilt by startExitHandler when the reader starts
		// again.
		mIsExitFlag = false;
		mExitHandler = null;
	}
	
	/**
	 * 액티비티에 새롭게 진입할 시 호출되며 디바이스 설정에 따라 장치를 연결한다.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mIsNotUseDevice) {
			Toast.makeText(this, "기기 선택이 되지 않습니다.\n사용자 번호 직접 입력해주십시오.", Toast.LENGTH_SHORT).show();
			startExitHandler();
			return;
		}		
		// device_kind_val_3 uses the swipe reader and skips the Bluetooth check; other kinds need
		// Bluetooth enabled first.
		if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_3))){
			 startSwipe();
		}
		else {
			// With Bluetooth off, connecting waits for onActivityResult.
			if(mBluetoothAdapter.isEnabled() == false) {
				Intent mBluetoothIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(mBluetoothIntent, REQUEST_ENABLE_BT);
			} 
			else {
				startBluetoothDevice();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
				startBluetoothDevice();
			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this, "블루투스 장치에 연결할 수 없습니다.", Toast.LENGTH_SHORT)
						.show();
				// Without Bluetooth the reader cannot be used, so the screen closes.
				finish();
			}
		}
	}
	
    private void startBluetoothDevice() {
    	// The dialog is dismissed in startKis on success, by woosimHandler on its first message, or
    	// by startWoosim when it starts no connect.
    	mProgressDialog.show();
       
    	// device_kind_val_1 opens the KIS reader, device_kind_val_2 connects to a paired Bluetooth
    	// reader, and any other kind closes the screen.
    	if(mDeviceKind.equals(getResources().getString(R.string.device_kind_val_1))){
    		startKis();
    	}
    	else if (mDeviceKind.equals(getResources().getString(R.string.device_kind_val_2))){
    		startWoosim();
    	}
    	else {
    		finish();
    	}
     }
    
    private void startKis() {
    	// Once the device opens, the card is polled each second; a failed open finishes the
    	// activity.
    	if(mKisManager.openDevice(CashReceiptCancel.this)) {
    		if((mProgressDialog != null) && (mProgressDialog.isShowing())) { mProgressDialog.dismiss(); }
        	kisCardReading();
        	startExitHandler();
    	}
    	else {
    		finish();
    	}
    }
    
    private void startWoosim() {
    	// A new WoosimService is made on each call; woosimHandler passes received bytes to it on
    	// message 3.
    	mWoosimService = new WoosimService(woosimHandler);
    	
    	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    	for (BluetoothDevice device : pairedDevices) {
    		// A paired device matches when its upper-cased name equals mDeviceKind.
    		if(device.getName() != null && device.getName().toUpperCase().equals(mDeviceKind)) {
    			// Only state 0 starts a connect, so a second matching device or a manager past
    			// state 0 is skipped.
    			if(mWoosimManager.getState() == 0) {
    				mWoosimManager.start();
    				mWoosimManager.connect(mBluetoothAdapter.getRemoteDevice(device.getAddress()));
    				startExitHandler();
    			}
    		}
    	}
    	// No connect is under way (no paired device of that name, or the reader is still connected),
    	// so no manager message will close the connecting dialog.
    	if(mWoosimManager.getState() != 2) {
    		mProgressDialog.dismiss();
    		startExitHandler();
    	}
    }
    
    
    private void startSwipe()
    {

    	// The SwipeHandler is built once and kept until onPause destroys it; the callback is set
    	// again on each resume.
    	if(mSwipeHandler==null)
    	{
    		mSwipeHandler = new SwipeHandler(CashReceiptCancel.this);
        	mSwipeHandler.SetDecodeType((byte)0);
        	mSwipeHandler.HookAction(this);
        	mSwipeHandler.setValidCheck(true);       	
    	}
    	
    	mSwipeHandler.setOnEventSwipeCallback(callback);
    	
    	startExitHandler();
    }

    private void kisCardReading() {
    	// onActivityResult and the onResume after it both start the reader; the earlier timer stops here.
    	if(mKisTimer != null) { mKisTimer.cancel(); }
    	mKisTimer = new Timer();
    	mKisTimerHandler = new Handler();
    	
    	// The timer thread only posts; the runnable runs on the main thread through
    	// mKisTimerHandler, so it may change the views.
    	mKisTimerTask = new TimerTask() {
			@Override
			public void run() {
				mKisTimerHandler.post(runable);
			}
    		
    		Runnable runable = new Runnable() {
				@Override
				public void run() {
					// Data is used only when longer than 13 characters and containing ';', '=' and
					// '?'; anything else clears the reader's buffer for the next read.
					String mReadingData = mKisManager.getCardReadingData();
					if(mReadingData.length() > 13) {
						if(mReadingData.contains(";")) {
							if(mReadingData.contains("=") && mReadingData.contains("?")) {
								// The number lies between ';' and '=': ";123456789012=3456?" fills
								// 123456789012.
								String mCardNumber = mReadingData.substring(mReadingData.indexOf(";") + 1, mReadingData.indexOf("="));
								mEtxtUserNumber.setText(mCardNumber);
							}
							else {
								mKisManager.resetCardReadingData();
							}
						}
						else {
							mKisManager.resetCardReadingData();
						}
					}
					else {
				    	mKisManager.resetCardReadingData();
					}
				}
    		};
    	};
    	// The first run is immediate, then every 1000 ms until onPause or the next kisCardReading
    	// cancels it.
    	mKisTimer.schedule(mKisTimerTask, 0, 1000);
    }
    
    private void woosimSendData(byte[] buffer) {
        // Writes only in state 3 and skips empty buffers; in any other case the command is dropped
        // without notice.
        if (mWoosimManager.getState() == 3 && buffer.length != 0) {
        	mWoosimManager.write(buffer);
        }
    }

	/**
	 * @param v
	 * @work 라디오 버튼이 클릭되었을때 호출되며 승인 구분을 설정한다.
	 */
	public void onRadioButtonClicked(View v) {
		switch(v.getId()) {
		case R.id.rbtn_individual:
			mIsIndividual = true;
			break;
		case R.id.rbtn_licensee:
			mIsIndividual = false;
			break;
		}
	}

	/**
	 * @param v
	 * @work 버튼이 클릭되었을 때 호출되며 승인 버튼이면 승인 요청, 홈버튼이면 메인 화면으로 가기위한 확인창을 던져준다.
	 */
	public void onImageButtonClicked(View v) {
		switch(v.getId()) {
		case R.id.btn_home:
			showDialog(DIALOG_HOME);
			break;
		case R.id.btn_approval:
			// The confirm dialog appears only after isValid has copied and checked all four
			// fields.
			if(isValid())
				showDialog(DIALOG_APPROVAL);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps each dialog by id, so DIALOG_CANCEL, whose text is built here from the
		// reply fields, is removed before each show in TaskApproval.
		AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(CashReceiptCancel.this).setTitle("알림");
		switch(id) {
		case DIALOG_HOME:
			mDialogBuilder.setMessage("현재 진행하고 계신 화면을 종료하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("아니오", null);
			break;
		case DIALOG_APPROVAL:
			mDialogBuilder.setMessage("현금영수증을 취소 하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						// The check task reads the fields that isValid stored.
						public void onClick(DialogInterface dialog, int which) {
							(new TaskCheckRecentlyApproval()).execute();
						}
					}).setNegativeButton("아니오", null);
			break;
		case DIALOG_CANCEL:
			mDialogBuilder.setMessage("취소 거절 내역\n카드종류 : " + mCardName + "\n매입사 : " + mCardCompany + "\n일시 : "
						+ mResultDate + "\n내역 : " + mMessage1 + ", " + mMessage2 + "\n헬스데스크 : "
						+ mNotice1)
					.setPositiveButton("확인", null);
			break;
		default:
			mDialogBuilder = null;
		}
		return mDialogBuilder.create();
	}
	
	
	private boolean isValid() {
		// Each check stores the trimmed field in its member before testing, so the tasks send
		// exactly what was validated; the first failure shows a toast and stops.
		mUserNumber = mEtxtUserNumber.getText().toString().trim();
		if (mUserNumber.length() == 0) {
			Toast.makeText(this, "사용자 번호 오류!\n카드를 읽거나 입력해주세요.", Toast.LENGTH_SHORT).show();
			return false;
		} 
		
		mAuthNumber = mEtxtAuthNumber.getText().toString().trim();
		if (mAuthNumber.length() == 0) {
			Toast.makeText(this, "승인번호 입력 오류!\n다시 입력해주세요.",
					Toast.LENGTH_SHORT).show();
			return false;
		} 
		
		mAuthDate = mTxtAuthDate.getText().toString().trim();
		// Fewer than ten characters fails, because TaskApproval cuts characters up to index 10
		// from this yyyy-mm-dd text.
		if(mAuthDate.length() < 10) {
			Toast.makeText(this, "승인일시 입력 오류!\n다시 입력해주세요.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		mSum = mEtxtSum.getText().toString().trim();
		// The sum is compared in its comma form, so only an exact "0" is rejected here.
		if (mSum.length() == 0 || mSum.equals("0")) {
			Toast.makeText(this, "금액 입력 오류!\n다시 입력해주십시오.", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * @work : 승인일시를 누르면 오늘 날짜로 DatePickerDialog를 띄운다.
	 */
	private View.OnClickListener authDateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker opens on today's date, not on the date already in the field.
			GregorianCalendar mCalendar = new GregorianCalendar();
			new DatePickerDialog(CashReceiptCancel.this, CashReceiptCancel.this.setCalendar, mCalendar
					.get(GregorianCalendar.YEAR), mCalendar
					.get(GregorianCalendar.MONTH), mCalendar
					.get(GregorianCalendar.DAY_OF_MONTH)).show();
		}
	};

	/**
	 * @function name : onDateSet
	 * @work : DatePickerDialog에서 설정된 날짜 값을 승인일시에 보여준다.
	 */
	private DatePickerDialog.OnDateSetListener setCalendar = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months start at zero, hence the +1; zero padding yields ten characters,
			// as isValid needs.
			String authDate = String.format("%04d-%02d-%02d", year,
					monthOfYear + 1, dayOfMonth);
			mTxtAuthDate.setText(authDate);
		}
	};
	
	/**
	 * @function name : sumTextWatcher
	 * @work : 금액 입력이 인식되면 자동으로 콤마가 붙게하기 위한 코드 부분.
	 */
	private TextWatcher sumTextWatcher = new TextWatcher() {
		// Last formatted text; the equality check stops the repeat call that setText below sets
		// off.
		String sum = "";
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!(s.toString()).equals(sum)){
				try {
					// Commas are removed and put back, e.g. typing 5 after 1,234 gives 12345 and
					// then 12,345.
					sum = UtilText.makeStringComma(s.toString().replace(",", ""));
				} catch (NumberFormatException e) {
					// An amount beyond a long leaves the last amount in the field.
				}
				mEtxtSum.setText(sum);
				// After reformatting, the cursor moves to the end of the text.
				Selection.setSelection(mEtxtSum.getText(), sum.length());
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
	};
	
	private Handler woosimHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// Any manager message ends the connecting dialog.
        	if((mProgressDialog != null) && (mProgressDialog.isShowing())) { mProgressDialog.dismiss(); }
        	
            switch (msg.what) {
            // Message 1 puts the reader into double-track mode.
            case 1:
    	        woosimSendData(WoosimCmd.MSR_doubleTrackMode());
                break;
            case 2:
            	Toast.makeText(CashReceiptCancel.this, "연결에 실패하였습니다.", Toast.LENGTH_SHORT).show();
            	finish();
                break;
            case 3:
            	// Message 3 hands the received bytes and their length in arg1 to WoosimService.
            	mWoosimService.processRcvData((byte[])msg.obj, msg.arg1);
            	break;
            case 100:
            	// Only arg1 2 is handled: arg2 0 asks for a reread, and any other arg2 takes the
            	// read from result[1].
            	if(msg.arg1 == 2) {
            		if(msg.arg2 == 0) {
            			Toast.makeText(CashReceiptCancel.this, "다시 읽어 주십시오.", Toast.LENGTH_SHORT).show();
            		}
            		else {
            			byte[][] result = (byte[][]) msg.obj;
            			byte[] readBuf = result[1];
            			if( readBuf != null ) {
            				String readData = new String(readBuf);
            				// 트랙 데이터에서 '=' 앞의 카드 번호를 사용자 번호로 넣는다.
            				if(readData.contains("=")) {
            					// Data without '=' leaves the field unchanged.
            					mEtxtUserNumber.setText(readData.substring(0, readData.indexOf("=")));
            				}
            			}
            		}
            		// The double-track command is sent again after every arg1 2 result, read or
            		// not.
            		woosimSendData(WoosimCmd.MSR_doubleTrackMode());
            	}
                break;
            }
        }
    };
    
    private Handler swipehandler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages arriving after onPause destroyed the reader are dropped.
			if(mSwipeHandler==null)return;
			// The event is taken from mSwipeHandler, not from msg.what, although the callback
			// sends it as what.
			int event = mSwipeHandler.getEvent();
			
			switch (event)
			{
				case 1:
					Toast.makeText(getApplicationContext(), "연결에 실패하였습니다.", Toast.LENGTH_SHORT).show();
					finish();
					break;

				case 2:
					// Event 2 starts watching and scanning.
					mSwipeHandler.StartWatching();
					mSwipeHandler.startScan();
					break;

				case 3:
				case 18:{
					// Result 2 reads the plain track 2 from mSwipeManager, the instance made in
					// initVariable.
					switch (mSwipeHandler.GetResult())
					{
						case 2: {
							String mReadingData = mSwipeManager.GetPlainTrack2();
							// As on the KIS path, data must exceed 13 characters, but the number
							// is everything before '=' with no ';' before it.
							if(mReadingData.length() > 13 && mReadingData.contains("=")) {
								String mCardNumber = mReadingData.substring(0, mReadingData.indexOf("="));
								mEtxtUserNumber.setText(mCardNumber);
							}
						}
						break;
						case 7:
							Toast.makeText(getApplicationContext(), "전원이 켜졌습니다.",
									Toast.LENGTH_SHORT).show();
							break;
						case 8:
							Toast.makeText(getApplicationContext(), "전원이 꺼졌습니다. 장비를 확인하고 다시 실행해주십시오.",
									Toast.LENGTH_SHORT).show();
							finish();
							break;
						default:
							Toast.makeText(getApplicationContext(), "다시 읽어 주십시오.",
											Toast.LENGTH_SHORT).show();
							break;
					}
				}
				break;
			}
		}
	};

    private SwipeHandler.OnSwipeEventCallback callback = new SwipeHandler.OnSwipeEventCallback() {
    	public void OnSwipeEvent(int event, int result, String data)
    	{
           // Message.obtain boxes result into obj; handling then runs on the main thread, where
           // swipehandler was built, so views can change.
           swipehandler.sendMessage(Message.obtain(swipehandler, event,result));        	
    	}
    };
    
	private void startExitHandler() {
		// A fresh handler on each reader start; message 0 clears the back-press flag.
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
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// A second press within 2000 ms finishes; the first shows a toast, sets the flag
				// and returns without calling super, so the screen stays.
				if (mIsExitFlag) {
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
					mIsExitFlag = true;
					mExitHandler.sendEmptyMessageDelayed(0, 2000);
					return false;
				}
				break;
			}
		}
		// After finish(), the press is still passed to super.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Runs before any request: looks in payment_list for earlier cancels with the same number,
	 * amount and type, then decides whether a pending row is inserted or replaces an unfinished
	 * one.
	 */
	private class TaskCheckRecentlyApproval extends AsyncTask<Void, Void, Integer> {
		private DBManager mDbManager;
		/**
		 * Result codes of doInBackground, read in onPostExecute.
		 */
		private final int NORMAL_APPROVAL = 0;
		private final int ERROR_APPROVAL = 1;
		private final int OVERLAP_APPROVAL = 2;
		/**
		 * Modes for vanApproval; INSERT_APPROVAL shares the value 0 with NORMAL_APPROVAL but is
		 * used in a different switch.
		 */
		private final int INSERT_APPROVAL = 0;
		private final int UPDATE_APPROVAL = 1;
		/**
		 * trade_number of the unfinished row found by the first query, deleted in UPDATE mode.
		 */
		private String mErrorTradeNumber;

		@Override
		protected void onPreExecute() {
			mProgressDialog.setCancelable(false);
			mProgressDialog.setTitle("진행중");
			mProgressDialog.setMessage("최근 취소내역을 확인하고 있습니다.\n잠시만 기다려 주십시오.");
			mProgressDialog.show();
			
			// Opened on the main thread and closed in onPostExecute; vanApproval opens it again.
			mDbManager = new DBManager(CashReceiptCancel.this,
					DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
			mDbManager.open();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			SimpleDateFormat mDataFormat;
			mDataFormat =  new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
			String mCurrentDate = mDataFormat.format(new Date());
			
			// First query: a cancel row from today whose auth_number is still empty, as a pending
			// row stays until startNextActivity fills it.
			String mQuery = "SELECT * FROM payment_list WHERE "
					+ "card_number = " + DatabaseUtils.sqlEscapeString(mUserNumber) + " " 
					+ " AND auth_sum = " + DatabaseUtils.sqlEscapeString(mSum) + " " 
					+ " AND installment = '" + (mIsIndividual ? ("소득공제") : ("지출증빙")) + "' "
					+ " AND trade_type = '" + "현금영수증 취소" + "' "
					+ " AND auth_number = '" + "" + "' "
					+ " AND auth_date LIKE '" + mCurrentDate + "%'";
			Cursor mCursor = mDbManager.selectQuery(mQuery);
			if(mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				mErrorTradeNumber = mCursor.getString(mCursor.getColumnIndex("trade_number"));
				mCursor.close();
				// Returns on the first match; the cursor is closed on both paths.
				return ERROR_APPROVAL;
			}
			mCursor.close();
			
			// The second query narrows the date to the current hour and ignores auth_number, so
			// any cancel with the same number and amount this hour counts.
			mDataFormat =  new SimpleDateFormat("yyyy-MM-dd HH", Locale.KOREA);
			mCurrentDate = mDataFormat.format(new Date());
			
			mQuery = "SELECT * FROM payment_list WHERE "
					+ "card_number = " + DatabaseUtils.sqlEscapeString(mUserNumber) + " " 
					+ " AND auth_sum = " + DatabaseUtils.sqlEscapeString(mSum) + " " 
					+ " AND trade_type = '" + "현금영수증 취소" + "' "
					+ " AND installment = '" + (mIsIndividual ? ("소득공제") : ("지출증빙")) + "' "
					+ " AND auth_date LIKE '" + mCurrentDate + "%'";
			// Reached only if no unfinished row matched today.
			if(mDbManager.getCount(mQuery) > 0) {
				return OVERLAP_APPROVAL;
			}
			
			return NORMAL_APPROVAL;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The DB closes and the dialog is dismissed before any branch; vanApproval reopens the
			// DB.
			mDbManager.close();
			mProgressDialog.dismiss();
			switch (result) {
			case NORMAL_APPROVAL:
				vanApproval(INSERT_APPROVAL);
				break;
			case ERROR_APPROVAL:
				// Confirming replaces the unfinished row; declining sends nothing.
				new AlertDialog.Builder(CashReceiptCancel.this)
						.setMessage("최근에 해당 번호와 같은 금액으로 완료되지 않은 취소 승인이 있습니다.\n발행을 계속 하시겠습니까?")
						.setPositiveButton("예", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
										vanApproval(UPDATE_APPROVAL);
									}
								}).setNegativeButton("아니오", null).show();
				break;
			case OVERLAP_APPROVAL:
				// Confirming adds another row alongside the earlier one.
				new AlertDialog.Builder(CashReceiptCancel.this)
						.setMessage("최근에 해당 번호와 같은 금액으로 취소 승인 내역이 있습니다.\n발행을 계속 하시겠습니까?")
						.setPositiveButton("예", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
										vanApproval(INSERT_APPROVAL);
									}
								}).setNegativeButton("아니오", null).show();
				break;
			default:
				break;
			}
		}
		
		private void vanApproval(int state) {
			mDbManager.open();
			// In UPDATE mode the unfinished row is deleted first, so it is replaced rather than
			// duplicated.
			if(state == UPDATE_APPROVAL) {
				String whereClause = "trade_number = '" + mErrorTradeNumber + "'";
				mDbManager.deleteQuery("payment_list", whereClause);
			}
			// The pending row is written before the request; TaskApproval deletes it by
			// mTradeNumber if the request fails.
			mDbManager.insertQuery("payment_list", getInsertContentValue());
			mDbManager.close();
			(new TaskApproval()).execute();
		}
		
		private ContentValues getInsertContentValue() {
			ContentValues mValue = new ContentValues();
			SimpleDateFormat mDataFormat;
			mDataFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
			// auth_date is the local time of the attempt; auth_number and card fields stay empty
			// until the reply fills them.
			String mCurrentDate = mDataFormat.format(new Date());
			
			mValue.put("trade_number", mTradeNumber);
			mValue.put("licensee_name", mLicenseeName);
			mValue.put("licensee_number", mLicenseeNumber);
			mValue.put("licensee_owner", mLicenseeOwner);
			mValue.put("licensee_address", mLicenseeAddress);
			mValue.put("licensee_phone", mLicenseePhone);
			mValue.put("trade_type", "현금영수증 취소");
			mValue.put("card_name", "");
			mValue.put("card_number", mUserNumber);
			mValue.put("installment", mIsIndividual ? "소득공제" : "지출증빙");
			// This empty auth_number is what the first duplicate query treats as unfinished.
			mValue.put("auth_number", "");
			mValue.put("auth_date", mCurrentDate);
			mValue.put("card_comp", "");
			mValue.put("cancel_flag", "");
			mValue.put("auth_sum", mSum);
			mValue.put("franchise_number", "");
			return mValue;
		}
	}

	
	private class TaskApproval extends AsyncTask<Void, Void, Boolean> {
		private DBManager mDbManager;
		private ProgressDialog mProgressVanDialog;
		private KSNetMain mKsNetMain;
		private String mErrorMessage;
		
		@Override
		protected void onPreExecute() {
			mKsNetMain = new KSNetMain();
			// Stays empty unless requestApproval returns null.
			mErrorMessage = "";
			
			mDbManager = new DBManager(CashReceiptCancel.this,
					DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
			mDbManager.open();
			// The date is read on the main thread; doInBackground reshapes it.
			mAuthDate = mTxtAuthDate.getText().toString();
			
			mProgressVanDialog = new ProgressDialog(CashReceiptCancel.this);
			mProgressVanDialog.setCancelable(false);
			mProgressVanDialog.setTitle("승인중");
			mProgressVanDialog.setMessage("현금영수증 취소 승인중입니다.\n잠시만 기다려 주십시오.");
			mProgressVanDialog.show();
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;
			// yyyy-mm-dd becomes yymmdd from characters 2-3, 5-6 and 8-9.
			mAuthDate = mAuthDate.substring(2, 4) + mAuthDate.substring(5, 7) + mAuthDate.substring(8, 10);
			Hashtable<String, String> mHashValue = new Hashtable<String, String>();
			// The original approval number and date identify the receipt to cancel; the amount
			// goes without commas, e.g. 12,345 as 12345, with type "00" for individual or "01" for
			// licensee.
			mHashValue = mKsNetMain.requestApproval
					("210.181.28.137", 9562, "JI", mDeviceID, mLicenseeName, mTradeNumber, "K",
					mUserNumber, (mIsIndividual ? "00" : "01"), mSum.replaceAll(",", ""), "0", "0", "0", "AA",
					"0000000000000000", mAuthNumber, mAuthDate, "", "", "", "", "", "", "", "", "", "N", "", "N");
			
			// A null table means no reply; the library's error message is kept for a toast.
			if(mHashValue == null) {
				mErrorMessage = mKsNetMain.getErrorMessage();
			}
			else {
				String[] mKey = mHashValue.keySet().toArray(new String[0]);
				// Keys are copied to an array, and each one is handled once.
				isSuccess = parsingResultString(mKey, mHashValue);
			}
			
			return isSuccess;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			if((mProgressVanDialog != null) && (mProgressVanDialog.isShowing())) { mProgressVanDialog.dismiss(); }
			if(!result) {
				// On failure the pending row inserted by vanApproval is deleted by this trade
				// number.
				String whereClause = "trade_number = '" + mTradeNumber + "'";
				mDbManager.deleteQuery("payment_list", whereClause);
				// An empty message means the server answered with a rejection, shown in
				// DIALOG_CANCEL; otherwise the request failed and the screen closes.
				if(mErrorMessage.equals("")) {
					removeDialog(DIALOG_CANCEL); // built anew with this rejection's details
					showDialog(DIALOG_CANCEL);
				}
				else {
					Toast.makeText(CashReceiptCancel.this, mErrorMessage, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			else {
				startNextActivity();
			}
			// startNextActivity writes before this, so the DB stays open until either branch is
			// done.
			mDbManager.close();
		}
		
		
		private boolean parsingResultString(String[] mKey, Hashtable<String, String> mHashValue) {
			boolean isSuccess = false;
			
			for(int i = 0; i < mKey.length; ++i) {
				String mTargetString = mKey[i];
				if(mTargetString.equals("Status")) {
					// Success only when Status is "O"; a missing Status key leaves false.
					if(mHashValue.get(mTargetString).equals("O")) { isSuccess = true; }
				}
				else if(mTargetString.equals("Authdate")) {
					// Authdate is read as twelve digits in pairs: year after "20", then month,
					// day, hour, minute and second, giving yyyy-mm-dd hh:mm:ss.
					mTargetString = mHashValue.get(mTargetString).trim();
					mResultDate = "20" + mTargetString.substring(0, 2) + "-" + mTargetString.substring(2, 4) + "-"
						+ mTargetString.substring(4, 6) + " " + mTargetString.substring(6, 8) + ":"
						+ mTargetString.substring(8, 10) + ":" + mTargetString.substring(10, 12);
				}
				else if(mTargetString.equals("AuthNum")) {
					mResultNumber = mHashValue.get(mTargetString).trim();
				}
				else if(mTargetString.equals("Message1")) {
					mMessage1 = mHashValue.get(mTargetString).trim();
				}
				else if(mTargetString.equals("Message2")) {
					mMessage2 = mHashValue.get(mTargetString).trim();
				}
				else if(mTargetString.equals("Notice1")) {
					mNotice1 = mHashValue.get(mTargetString).trim();
				}
				else if(mTargetString.equals("CardName")) {
					mCardName = mHashValue.get(mTargetString).trim();
				}
				else if(mTargetString.equals("CompName")) {
					mCardCompany = mHashValue.get(mTargetString).trim();
				}
				else if(mTargetString.equals("FranchiseID")) {
					mFranchiseID = mHashValue.get(mTargetString).trim();
				}
			}
			return isSuccess;
		}
		
		
		private void startNextActivity() {
			Intent intent = new Intent(CashReceiptCancel.this, ApprovalResult.class);
			intent.putExtra("process_state", AppInfo.PROCESS_CASH_RECEIPT_CANCEL);
			intent.putExtra("trade_number", mTradeNumber);
			intent.putExtra("auth_number", mResultNumber);
			// Fills the pending row with the reply and stores the cancelled approval number in its
			// cancel_flag.
			mDbManager.updateColumn("payment_list", getContentValue(),
					"trade_number = '" + mTradeNumber + "'");
			ContentValues mValue = new ContentValues();
			mValue.put("cancel_flag", mResultNumber);
			// Rows carrying the original approval number get the new approval number in
			// cancel_flag.
			mDbManager.updateColumn("payment_list", mValue,
					"auth_number = " + DatabaseUtils.sqlEscapeString(mAuthNumber));
			
			SharedPreferences.Editor mEditor = mPreferences.edit();
			// The trade number advances only after success, so a failed attempt reuses it.
			mEditor.putInt("trade_number", (Integer.parseInt(mTradeNumber) + 1));
			mEditor.commit();
			
			CashReceiptCancel.this.startActivity(intent);
			// finish() takes this screen off the back stack, so going back from ApprovalResult
			// skips it.
			finish();
		}
		
		
		/**
		 * Reply values written over the empty fields of the pending row.
		 */
		private ContentValues getContentValue() {
			ContentValues mValue = new ContentValues();
			mValue.put("card_name", mCardName);
			mValue.put("auth_number", mResultNumber);
			mValue.put("auth_date", mResultDate);
			mValue.put("card_comp", mCardCompany);
			mValue.put("cancel_flag", mAuthNumber);
			mValue.put("franchise_number", mFranchiseID);
			return mValue;
		}
		
	}
}
