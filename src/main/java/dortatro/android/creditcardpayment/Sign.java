/*
 * Runs the signature step of a card payment or cancellation: it collects the amount, instalment
 * and card data passed in, lets the user sign, and then requests approval. When
 * AppInfo.CheckBixolon() is true, the sale is handed to an external payment app through a URI
 * built by defineSendData, and its reply comes back through onNewIntent. Otherwise the flow goes
 * straight to TaskCheckRecentlyApproval. That task checks the payment_list table for unfinished or
 * repeated trades, inserts a placeholder row and starts TaskApproval. TaskApproval calls
 * KSNetMain, then either deletes the placeholder or fills it in, bumps the trade number and opens
 * ApprovalResult.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import ksnetlib.android.KSNetMain;

import dortatro.cardpayment.appinfo.AppInfo;
import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.cardpayment.util.UtilSignView;
import dortatro.cardpayment.util.UtilWeb;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Sign extends Activity {
	
	/**
	 * Signature canvas; TaskApproval reads its bitmap and background colour to build the encrypted
	 * signature.
	 */
	private UtilSignView mSignView;
	
	/**
	 * Only read from the intent for payments, so it stays false for cancellations; calTax and
	 * TaskApproval use it to set VAT to zero.
	 */
	private boolean mIsDutyFree;
	
	/**
	 * Compared against AppInfo.PROCESS_PAYMENT and AppInfo.PROCESS_WITHDRAWAL throughout to pick
	 * the request code, texts and DB updates.
	 */
	private int mProcessNumber;
	
	private Handler mExitHandler;
	/**
	 * Set by the first back press and cleared by mExitHandler two seconds later; while it is set,
	 * a second back press finishes the activity.
	 */
	private boolean mIsExitFlag;
	
	private String mDeviceID;			//터미널ID 생성용 디바이스ID 담을 변수
	private String mLicenseeName;
	private String mLicenseeNumber;
	private String mLicenseeOwner;
	private String mLicenseeAddress;
	private String mLicenseePhone;
	/**
	 * Kept as a string because it is used in SQL and intents, but it must stay parseable as an
	 * int, since IncreaseAndSaveTradeNumber adds 1 to it.
	 */
	private String mTradeNumber;
	private String mDeviceKind;
	
	//넘어온 값 담을 데이터 변수
	private String mCardNumber;
	private String mCardData;
	private String mMonth;
	private String mSum;
	private String mAuthNumber;
	private String mAuthDate;	//승인일자(거래 당일) 연결 취소 시 필요
	
	//계산 후 결과 변수
	private String mTax;
	
	//전송 데이터 변수
	private String mClassification;
	/**
	 * Written into trade_type of the final DB row; placeholder rows use an empty trade_type, and
	 * the duplicate checks rely on that.
	 */
	private String mTradeType;
	
	//결과 값 담을 변수
	private String mResultNumber;			//승인번호 담을 변수
	private String mResultDate;				//거래 날짜 담을 변수
	private String mResultCardName;			//카드명 담을 변수
	private String mResultCardCompany;		//발급사명 담을 변수
	private String mResultFranchiseNum;		//가맹점 번호 담을 변수
	private String mResultMessage1;
	private String mResultMessage2;
	private String mResultNotice1;
	
	/**
	 * The external app's reply split on ";"; onNewIntent, startNextActivity and
	 * getContentValueBixolon read it by fixed indexes (14 is used as the approval number).
	 */
	private String[] mBxResult;
	SharedPreferences mPreferences;
	
	//비볼론 승인 데이터 임시 변수
	private String mInstallment;
	private String mCardName;
	private String mPurchaseName;
	private String mFranchiseNum;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; they only need to be distinct.
	 */
	private final int DIALOG_HOME = 1;			//홈 버튼 확인 다이얼로그 구분 변수(홈버튼을 누르는 순간 다이얼로그 발생)
	private final int DIALOG_APPROVAL = 2;			//승인 확인 다이얼로그 구분 변수(승인 버튼 누를때 나오는 다이얼로그)
	private final int DIALOG_CANCEL = 3;			//취소 확인 다이얼로그 구분 변수(승인 실패로 인 한 취소)
	
	/**
	 * Preferences and intent extras must be loaded before initActivity and calTax, because both
	 * read mSum, mMonth and mIsDutyFree.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sign);
		
		//프리퍼런스 변수 초기화
		initPrefereceVariable();
		
		//인텐트 변수 초기화
		initIntentVariable();
		
		//액티비티 초기화
		initActivity();
		
		//VAT계산 변수 초기화
		calTax();
		
		startExitHandler();
	}

	
	
	/**
	 * Copies the merchant and terminal settings into fields so later steps and DB rows use one
	 * consistent snapshot; missing keys become empty strings.
	 */
	private void initPrefereceVariable() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		//터미널ID 생성용 디바이스ID, 가맹점 데이터 담을 변수
		mDeviceID = mPreferences.getString("device_id", "");
		// The stored counter defaults to 1 and is only advanced after a successful approval.
		mTradeNumber = Integer.toString(mPreferences.getInt("trade_number", 1));
		mLicenseeName = mPreferences.getString("licensee_name", "");
		mLicenseeNumber = mPreferences.getString("licensee_number", "");
		mLicenseeOwner = mPreferences.getString("licensee_owner", "");
		mLicenseeAddress = mPreferences.getString("licensee_address", "");
		mLicenseePhone = mPreferences.getString("licensee_phone", "");
		
		//현재 사용중인 디바이스 종류를 가져온다.
		mDeviceKind = mPreferences.getString("device_kind", getResources().getString(R.string.device_kind_val_0)).toUpperCase();
	}

	
	
	/**
	 * Picks the request code "JA" for a payment or "JC" for a cancellation; for a cancellation it
	 * also keeps the original approval number and date, which both the VAN request and
	 * defineSendData send.
	 */
	private void initIntentVariable() {
		Intent intent = getIntent();		//넘어온 인텐트를 저장할 변수

		mProcessNumber = intent.getIntExtra("process_state", AppInfo.PROCESS_PAYMENT);		//프로세스를 구분할 변수. 0 = 결제, 1 = 취소

		mCardNumber = intent.getStringExtra("card_number");		//카드번호
		mCardData = intent.getStringExtra("card_data");			//카드데이터
		mMonth = intent.getStringExtra("installment_month");		//할부개월
		mSum = intent.getStringExtra("payment_sum");	//총결제금액
		
		//취소의 경우 승인번호와 원 승인 일자 필요(받는 변수랑 저장하는 변수 필요)
		if(mProcessNumber == AppInfo.PROCESS_WITHDRAWAL) {
			mClassification = "JC";
			mTradeType = "카드 취소";
			
			mAuthNumber = intent.getStringExtra("auth_number");
			
			//원 거래일자 => 전송 데이터 형식에 맞게 자른다.
			String tmpAuthDate = intent.getStringExtra("auth_date");
			// Expects the original date as "yyyy-MM-dd..." and keeps characters 2-3, 5-6 and 8-9,
			// giving "yyMMdd"; a shorter string throws StringIndexOutOfBoundsException.
			mAuthDate = tmpAuthDate.substring(2, 4) + tmpAuthDate.substring(5, 7) + tmpAuthDate.substring(8, 10);
		}
		else {
			mClassification = "JA";
			mTradeType = "카드 결제";
			mAuthNumber = "";
			mAuthDate ="";
			
			// For cancellations this flag is never set, so it keeps its default of false.
			mIsDutyFree = intent.getBooleanExtra("duty_free", false);
		}
	}
	
	
	
	/**
	 * Shows the amount exactly as received (with commas, if any) and the instalment note.
	 */
	private void initActivity() {
		mSignView = (UtilSignView)findViewById(R.id.sign_view);
 
		((TextView)findViewById(R.id.txt_sum)).setText(mSum);
		
		// "00" means a lump-sum payment, so no instalment text is shown in that case.
		if(!mMonth.equals("00"))
			((TextView)findViewById(R.id.txt_month)).setText("(할부 : "+ mMonth + "개월)");
	}

	
	
	/**
	 * Dispatches the three image buttons by view id.
	 */
	public void onImageButtonClicked(View v) {
		switch(v.getId()) {
		case R.id.btn_home :
			showDialog(DIALOG_HOME);
			break;
			
		case R.id.btn_clear :
			Toast.makeText(this, "정정되었습니다. 다시 서명해주세요.", Toast.LENGTH_SHORT).show();
			mSignView.clear();
			break;
			
		case R.id.btn_approval :
			// Approval is only offered once the canvas reports a drawn signature.
			if(mSignView.IsDraw())
				showDialog(DIALOG_APPROVAL);
			else
				Toast.makeText(this, "서명란이 비었습니다.\n서명을 해주십시오.", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * Dialogs created here are cached per id by showDialog, so the DIALOG_CANCEL text is built
	 * from the result fields at the moment it is first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("알림");
		
		switch(id) {
		case DIALOG_HOME :
			builder.setMessage("현재 진행하고 계신 화면을 종료하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton("아니오", null);
			break;
			
		case DIALOG_APPROVAL :
			String msg = "금액 : " + mSum + " 원\n\n";

			if(mProcessNumber == AppInfo.PROCESS_PAYMENT)
				msg += "위 금액을 결제하시겠습니까?\n";
			else
				msg += "위 금액을 취소하시겠습니까?\n" ;
			builder.setMessage(msg)
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// With the external app, approval happens there; control returns
							// through onNewIntent, which then starts TaskCheckRecentlyApproval.
							if(AppInfo.CheckBixolon()) {
								// The whole JSON string from defineSendData becomes the query part
								// of the URI, and onNewIntent later parses the reply's query back
								// as JSON.
								String tmpSendData = "paymentApp://?" + defineSendData();
								Intent i = getPackageManager().getLaunchIntentForPackage("com.bixolon.icpayksn");
								// getLaunchIntentForPackage returns null when the package is not
								// installed, so the flow stops here with a toast.
								if(i == null) {
									Toast.makeText(Sign.this, "결제 앱이 설치되어 있지 않습니다.", Toast.LENGTH_LONG).show();
									return;
								}
								i.setData(Uri.parse(tmpSendData));
								startActivity(i);
							}
							else {
								// Without the external app, the duplicate check runs first and
								// then starts TaskApproval itself.
								new TaskCheckRecentlyApproval().execute();
							}
						}
					})
					.setNegativeButton("아니오", null);
			break;
			
		case DIALOG_CANCEL :
			// Not cancelable, so the user must press the button, which closes the activity and
			// forces the trade to be started again.
			builder.setCancelable(false)
					.setMessage("승인 거절 내역\n" +
								"카드종류 : " + mResultCardName + "\n" +
								"매입사 : " + mResultCardCompany + "\n" +
								"일시 : " + mAuthDate + "\n" +
								"내역 : " + mResultMessage1 + ", " + mResultMessage2 + "\n" +
								"헬스데스크 : " + mResultNotice1 + "\n\n" +
								"거래를 다시 시작합니다.")
					.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			break;
				
		default :
			builder = null;
		}
		
		// For the three known ids, this returns a new AlertDialog built from the chosen builder.
		return builder.create();
	}
	
	
	
	/**
	 * Passes the trade number and approval number to ApprovalResult, then finishes so that back
	 * does not return to the signature screen.
	 */
	private void startNextActivity() {
		Intent intent = new Intent(this, ApprovalResult.class);

		intent.putExtra("process_state", mProcessNumber);
		intent.putExtra("trade_number", mTradeNumber);
		
		// The approval number comes from field 14 of the external reply in both process modes;
		// otherwise it comes from the parsed KSNet result.
		if(AppInfo.CheckBixolon()) {
			if(mProcessNumber == AppInfo.PROCESS_WITHDRAWAL) {
				intent.putExtra("auth_number", mBxResult[14]);
			}
			else {
				intent.putExtra("auth_number", mBxResult[14]);
			}
		}
		else {
			intent.putExtra("auth_number", mResultNumber);
		}
		
		startActivity(intent);
		finish();
	}
	
	
	
	/**
	 * 뒤로버튼 눌렀을 시 1회 동작을 막기 위한 핸들러를 실행시키는 메소드이다.
	 */
	private void startExitHandler() {
		// Message what=0 is the only one handled; it is posted with a delay from onKeyDown to
		// reset the back-press flag.
		mExitHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0 :
					mIsExitFlag = false;
					break;
				}
			}
		};
	}
	
	
	
	/**
	 * Implements press-back-twice-to-leave: the first press only warns, and a second press within
	 * two seconds finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if(!mIsExitFlag) {
				Toast.makeText(this, "'뒤로'버튼을 한번 더 누르면 결제를 취소하고 메인으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
				mIsExitFlag = true;
				// After 2000 ms, message 0 clears mIsExitFlag, so a later press starts the warning
				// again.
				mExitHandler.sendEmptyMessageDelayed(0, 2000);
				// Returns without calling super, so the first press does not close the activity.
				return false;
			}
			else {
				finish();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Builds the JSON request for the external payment app: mode, config (printer MAC, action bar
	 * image path, this package), where to send the result back, and either a payment or a
	 * cancellation block.
	 */
	private String defineSendData()	{
		JSONObject mainSendJSONObject = new JSONObject();
	
		try {
			JSONObject modeSendJSONObject = new JSONObject();
			modeSendJSONObject.put("Attributes.test",  "false");
			mainSendJSONObject.put("Contents.mode", modeSendJSONObject);

			JSONObject configSendJSONObject = new JSONObject();
			configSendJSONObject.put("Attributes.printerMacAddress", mPreferences.getString("bx_mac_address", ""));
			// When the image cannot be written this is null, and JSONObject.put with a null value
			// leaves the key out.
			configSendJSONObject.put("Attributes.pathOfactionbarBackground", createFileBackgroundImage());
			configSendJSONObject.put("Attribute.freeFromRestrictionApp", getApplicationContext().getPackageName());

			mainSendJSONObject.put("Contents.config", configSendJSONObject);
	
			JSONObject resultSendJSONObject = new JSONObject();
			// This URI scheme and package name tell the external app where to return its reply;
			// the reply then arrives in onNewIntent.
			resultSendJSONObject.put("Attributes.resultForUTI", "payment_result_creditcardpayment://");
			resultSendJSONObject.put("Attributes.resultForPakageName", "dortatro.android.creditcardpayment");
			mainSendJSONObject.put("Contents.resultContents", resultSendJSONObject);
	
			JSONObject paymentSendJSONObject = new JSONObject();
			paymentSendJSONObject.put("Attributes.terminalID", mDeviceID);
			paymentSendJSONObject.put("Attributes.businessNumber", mLicenseeNumber);
			paymentSendJSONObject.put("Attributes.digitalSign", "YES");
			// Commas are stripped, so "11,000" is sent as "11000"; the VAT is the mTax value from
			// calTax.
			paymentSendJSONObject.put("Attributes.amount", mSum.replaceAll(",", ""));
			paymentSendJSONObject.put("Attributes.VAT", mTax);
			// The instalment is left-padded to two characters, so "3" becomes "03".
			paymentSendJSONObject.put("Attributes.instrummentPlan", getLPad(mMonth,2,"0"));
			paymentSendJSONObject.put("Attributes.cardNumber", "");
			
			// Cancellations add the original approval number and date and use a different
			// top-level key, so the external app reads the same payment block as a cancel.
			if (mProcessNumber == AppInfo.PROCESS_WITHDRAWAL) {
				paymentSendJSONObject.put("Attributes.approvalNo", mAuthNumber);
				paymentSendJSONObject.put("Attributes.dateOfPayment", mAuthDate);
				paymentSendJSONObject.put("Attributes.vantr", "");
				paymentSendJSONObject.put("Attributes.telegramNumber", "");
				paymentSendJSONObject.put("Attributes.businessInfo", "");
				mainSendJSONObject.put("Contents.paymentCreditCancel", paymentSendJSONObject);	
			} else {
				mainSendJSONObject.put("Contents.paymentCredit", paymentSendJSONObject);		
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		// If a JSONException is thrown, whatever was added before it is still returned.
		return mainSendJSONObject.toString();
	}
	
	//왼쪽 패딩 메소드 (왼쪽 LPad)
	public String getLPad(String s, int n, String c) {
	    // Pads with c until the byte length of s reaches n; for example getLPad("3", 2, "0") gives
	    // "03", while a string already n bytes or longer is returned unchanged.
	    int len = s.getBytes().length;
	    for(int i=len; i<n; i++) s=c+s;
	    return s;
	}
	
	/**
	 * Writes the bixolon drawable as a PNG to the root of external storage and returns its path;
	 * any failure returns null.
	 */
	private String createFileBackgroundImage()
	{
		String fullFilePath = null;

		try
		{
			Drawable drawable = getResources().getDrawable(R.drawable.bixolon);
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
	
			String fileName = "sample_background.png";
			// The file name is fixed, so each call overwrites the previous image.
			fullFilePath = Environment.getExternalStorageDirectory() + "/" + fileName;
			File file = new File(fullFilePath);

			OutputStream outStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The same null is then put into the JSON config by defineSendData.
			return null; 
		}

		return fullFilePath;
	}
	
	
	//VAT 계산
	private void calTax() {
		// Splits the VAT-inclusive total into supply and VAT at 10%: "11,000" gives a supply of
		// 11000/1.1 = 10000 and a tax of 1000; "10,000" gives round(9090.9) = 9091 and a tax of
		// 909.
		String tmpSupplyAmount = "";

		if(!mIsDutyFree) {
			// Rounding is applied to the supply amount, and the tax is the rounded total minus
			// that supply.
			tmpSupplyAmount = String.valueOf((int)Math.round(Double.parseDouble(mSum.replaceAll(",", ""))/1.1));
			mTax = String.valueOf(((int)Math.round(Double.parseDouble(mSum.replaceAll(",", ""))) - Integer.parseInt(tmpSupplyAmount)));
		}
		else {
			// Duty-free totals carry no VAT, so the supply equals the whole rounded sum.
			tmpSupplyAmount = String.valueOf((int)Math.round(Double.parseDouble(mSum.replaceAll(",", ""))));
			mTax = "0";
		}
		
		String.valueOf(Integer.parseInt(tmpSupplyAmount) + Integer.parseInt(mTax));
	}
	
	
	//결제 후 비볼론 결과 데이터를 담기 위해서 사용
	@Override
	protected void onNewIntent(Intent intent) {
		// Receives the external app's reply URI; its query string is expected to be a JSON object.
		super.onNewIntent(intent);
		
		if (intent.getData() != null) {
			Uri tmpUri = intent.getData();
			String tmpQuery = tmpUri.getQuery();
			
			JSONObject tmpJSONObject = null;
			try {
				// If the query is missing or not valid JSON, tmpJSONObject stays null and
				// mBxResult becomes empty, so both branches below skip all work.
				tmpJSONObject = new JSONObject(tmpQuery);
				// receivedIntentData returns "" when the result block is absent, and "".split(";")
				// has length 1, so the length > 1 checks treat that as no result.
				mBxResult = receivedIntentData(tmpJSONObject).split(";");
			} catch (JSONException e) {
				e.printStackTrace();
				// An empty array makes both mBxResult.length checks below fail.
				mBxResult = new String[0];
			}
			
			//취소의 경우에 결과가 완료(Finish)로 리턴되면 성공으로 간주되어 저장한다.
			if(mProcessNumber == AppInfo.PROCESS_WITHDRAWAL) {
				// For a cancellation, only a "Finish" end flag is accepted; anything else shows
				// fields 12 and 13 as the error code and closes the screen.
				if(mBxResult.length > 1) {
					// receivedEndFlag returns "" for unknown or missing statuses, which also
					// counts as failure here.
					if(!receivedEndFlag(tmpJSONObject).equals("Finish")) {
						Toast.makeText(this, "[" + mBxResult[12].trim() + mBxResult[13].trim() + "] "
								+ "오류가 발생하여 처리가 되지 않았습니다.", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					mTradeType = "카드 취소";
					
					// The reply overwrites the sum, approval number, date and card number, so the
					// later DB check and row use the external app's values instead of the
					// intent's.
					mInstallment = mBxResult[23];
					
					mSum = mBxResult[22];
					mAuthNumber = mBxResult[14];
					mAuthDate = mBxResult[10];
					mCardNumber = mBxResult[24];
					
					mCardName = mBxResult[17];
					mFranchiseNum = mBxResult[16];
					mPurchaseName = mBxResult[20];
					
					mResultNumber = mBxResult[14];
					mResultCardCompany = mBxResult[20];
					mResultFranchiseNum = mBxResult[16];
					mResultDate = mBxResult[10];
					mResultCardName = mBxResult[18];
					
					// The same duplicate check and placeholder insert follow as in the direct
					// path; TaskApproval then forces success for this mode.
					new TaskCheckRecentlyApproval().execute();
				}
			}
			else {
				if(mBxResult.length > 1) {
					mTradeType = "카드 결제";
					
					mInstallment = mBxResult[23];
					
					mSum = mBxResult[22];
					mAuthNumber = mBxResult[14];
					mAuthDate = mBxResult[10];
					mCardNumber = mBxResult[24];
					
					// Reloads the owner name from preferences so the saved row uses the current
					// setting.
					mLicenseeOwner = mPreferences.getString("licensee_owner", "");
					
					mCardName = mBxResult[17];
					mFranchiseNum = mBxResult[16];
					mPurchaseName = mBxResult[20];
					
					mResultNumber = mBxResult[14];
					mResultCardCompany = mBxResult[20];
					mResultFranchiseNum = mBxResult[16];
					mResultDate = mBxResult[10];
					mResultCardName = mBxResult[18];
					
					mTradeType = "카드 결제";
					
					// The failure message shown is the text receivedEndFlag maps from the end
					// status; pressing OK shows the code and closes the activity.
					if(!receivedEndFlag(tmpJSONObject).equals("Finish")) {
						AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
			        	alert_confirm.setTitle("결제 실패 알림")
				        	.setMessage(receivedEndFlag(tmpJSONObject))
				        	
							.setPositiveButton("확인",new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialog,int which) {
					        		Toast.makeText(Sign.this, "[" + mBxResult[12].trim() + mBxResult[13].trim() + "] "
							        		+ "\n오류가 발생하여 처리가 되지 않았습니다.", Toast.LENGTH_LONG).show();
				        			finish();
					        	}
			        		}).show();
			        	return;
					}
					else {
						// Field 7 holding "X" only adds a toast here; the check task below still
						// runs.
						if(mBxResult[7].equals("X"))
							Toast.makeText(this, "[" + mBxResult[12].trim() + mBxResult[13].trim() + "] "
					        		+ "오류가 발생하여 처리가 되지 않았습니다.", Toast.LENGTH_LONG).show();
					}
					
					// Continues to the duplicate check, placeholder insert and TaskApproval.
					new TaskCheckRecentlyApproval().execute();
				}
				else {
					// A reply with one field or fewer produces only this toast, and the activity
					// stays open.
					Toast.makeText(this, "오류가 발생하여 처리가 되지 않았습니다.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	
	
	/**
	 * Fire-and-forget report of a completed approval to a web log; the response is ignored and
	 * onPostExecute gets null.
	 */
	private class TaskSendToWebServer extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params)	{
			//파라미터 모으기
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			
			parameters.add(new BasicNameValuePair("dpt_no", mDeviceID));
			parameters.add(new BasicNameValuePair("appv_no", mResultNumber));
			// 1 marks a payment and -1 marks a cancellation.
			parameters.add(new BasicNameValuePair("appv_type", (mProcessNumber == AppInfo.PROCESS_PAYMENT ? "1" : "-1")));
			parameters.add(new BasicNameValuePair("app_code", "087"));

			//접속하기
			UtilWeb.getResposeToString("http://vanlog.example/manage/vanLogProcess.php", parameters);
			// Nothing is returned because the caller never uses the response.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			//결과값이 없으므로 null이 들어옴
		}
	}
	
	
	
	//비동기로 승인 전 값 처리 실행
	private class TaskApproval extends AsyncTask<Void, Void, Boolean> { 
		
		/**
		 * Created and used by one execution; onPreExecute fills the fields on the UI thread before
		 * doInBackground reads them.
		 */
		private KSNetMain mKsNetMain;
		private ProgressDialog mProgressDialog;
		
		private Bitmap mBitmap;
		private String mErrorMessage;
		private int mBackgroundColor;
		
		@Override
		protected void onPreExecute() {
			// A fresh KSNetMain per task, so getErrorMessage reflects only this request.
			mKsNetMain = new KSNetMain();
			mErrorMessage = "";
			
			// The bitmap and colour are read on the UI thread here, because doInBackground must
			// not touch the view.
			mBitmap = mSignView.getSign();
			mBackgroundColor = mSignView.getBackgroundColor();
				
			String progressMsg = (mProcessNumber == AppInfo.PROCESS_PAYMENT ? "결제 승인중입니다.\n잠시만 기다려 주십시오." : "취소 승인중입니다.\n잠시만 기다려 주십시오.");
			
			mProgressDialog = new ProgressDialog(Sign.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setTitle("승인중");
			mProgressDialog.setMessage(progressMsg);
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			
			//서명 비트맵 바이트 배열로 변환
			byte[] sendSignData = mKsNetMain.bitmapTo1BitBitmap(mBitmap, mBackgroundColor);
			
			//서명 바이트 배열을 암호화 처리
			String encryptSignData = mKsNetMain.encryptSign(sendSignData);
			
			// A null from encryptSign means failure; the library's message is kept and result
			// stays false.
			if(encryptSignData == null) {
				mErrorMessage = mKsNetMain.getErrorMessage();
			}
			else {
				// Integer.valueOf on the comma-stripped sum, so "11,000" becomes 11000; a value
				// with a decimal point would throw here.
				int sum = Integer.valueOf(mSum.replaceAll(",", ""));
				int supply = 0;
				int vat = 0;

				// Supply and VAT are only computed for payments; cancellations send 0 for both.
				if(mProcessNumber == AppInfo.PROCESS_PAYMENT) {
					if(!mIsDutyFree) {
						// This uses truncation, not rounding: 10000/1.1 = 9090.9 gives 9090 and a
						// VAT of 910, unlike calTax's 9091/909.
						supply = (int)(sum / 1.1);
						vat = (sum - supply);
					}
					else {
						supply = sum;
						vat = 0;
					}
				}
				
				Hashtable<String, String> data = new Hashtable<String, String>();
				data = mKsNetMain.requestApproval(
										"210.181.28.137",											// KSNet 서버 IP 주소
										9562,														// KSNet 서버 PORT
										mClassification,											// 거래종류 ( 승인 "JA" / 승인취소 "JC" )
										mDeviceID,													// 터미널 번호
										mLicenseeName,												// 가맹점 명
										mTradeNumber,												// 거래번호
										"S",														// 지불수단 구분
										mCardData, 													// 카드 데이터
										mMonth,														// 할부개월 ( "00" = 일시불 )
										String.valueOf(sum),										// 거래금액
										"0",														// 면세금액
										String.valueOf(vat),										// 세금
										String.valueOf(supply),										// 공급가액
										"AA",														// 메신저 ID
										"0000000000000000",											// IC카드 사용 필드
										mAuthNumber,												// 원거래 승인번호
										mAuthDate,													// 원거래 날짜 ( 원거래 날짜가 없는 경우 blank )
										"",															// Filler1
										"",															// Filler2
										"",															// Filler3
										"",															// Filler4
										"",															// Filler5
										"",															// Filler6
										"",															// Filler7
										"",															// Filler8
										"",															// Filler9
										"N",														// 복합결제여부
										"",															// 사업자번호
										encryptSignData);											// 서명정보
				
				// A null table means the request itself failed, as opposed to a reply that
				// declined the trade.
				if(data == null) {
					mErrorMessage = mKsNetMain.getErrorMessage();	//승인 요청 에러 발생
				} else {
					//승인결과 처리 요청하는 부분
					String[] keys = data.keySet().toArray(new String[0]);
					// Each key is handled on its own, so the Hashtable's iteration order does not
					// matter.
					result = parsingResultString(keys, data);
				}
			}
			
			//비볼론이면 강제로 성공처리 함.
			if(AppInfo.CheckBixolon())
				result = true;
			
			return result;
		}
		
		
		/**
		 * Resets all result fields, then copies the known keys; it returns false when the reply
		 * code does not match the request (JA expects JB, JC expects JD) or when Status is "X".
		 */
		private boolean parsingResultString(String[] keys, Hashtable<String, String> InHashtable) {
			boolean result = true;

			mResultDate = ""; 				//거래 일자
			mResultNumber = "";				//승인번호
			mResultMessage1 = "";			//메시지1
			mResultMessage2 = "";			//메시지2
			mResultNotice1 = "";			//헬스데스크
			mResultCardName = "";			//카드명
			mResultCardCompany = "";		//발급사명
			mResultFranchiseNum = "";		//가맹점번호
			
			for(int i = 0; i < keys.length; i++) {
				String tmpKey = keys[i];
				
				if(tmpKey.equals("Classification")) {		//거래 종류가 결제 or 취소 여부 판단.
					// A missing Classification key leaves the result true.
					if(mClassification.equals("JA") && !InHashtable.get(tmpKey).equals("JB") ||
							mClassification.equals("JC") && !InHashtable.get(tmpKey).equals("JD"))
						result = false;
				}
				else if(tmpKey.equals("Status")) {			//에러 체크
					if(InHashtable.get(tmpKey).equals("X"))
						result = false;
				}
				else if(tmpKey.equals("Authdate")) {		//승인 일자 받아야한다.
					String tmpDate = InHashtable.get(tmpKey).trim();
					// Authdate must hold at least 12 characters as yyMMddHHmmss, which becomes
					// "20yy-MM-dd HH:mm:ss", the same pattern the duplicate-check LIKE queries
					// match on.
					mResultDate = "20" + tmpDate.substring(0,2) + "-" + tmpDate.substring(2,4) + "-" + tmpDate.substring(4,6)
							+ " " + tmpDate.substring(6,8) + ":" + tmpDate.substring(8,10) + ":" + tmpDate.substring(10,12);
				}
				else if(tmpKey.equals("AuthNum")) {		//승인 번호
					mResultNumber = InHashtable.get(tmpKey).trim();
				}
				else if(tmpKey.equals("Message1")) {		//메세지1
					mResultMessage1 = InHashtable.get(tmpKey).trim();
				}
				else if(tmpKey.equals("Message2")) {		//메세지2
					mResultMessage2 = InHashtable.get(tmpKey).trim();
				}
				else if(tmpKey.equals("Notice1")) {		//헬스데스크
					mResultNotice1 = InHashtable.get(tmpKey).trim();
				}
				else if(tmpKey.equals("CardName")) {		//카드명
					mResultCardName = InHashtable.get(tmpKey).trim();
				}
				else if(tmpKey.equals("CompName")) {		//발급사명
					mResultCardCompany = InHashtable.get(tmpKey).trim();
				}
				else if(tmpKey.equals("FranchiseID")) {	//가맹점 번호
					mResultFranchiseNum = InHashtable.get(tmpKey).trim();
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread and decides between rolling back the placeholder row and
		 * completing the trade.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			
			if(!result) {
				//승인 실패
				DBManager dbManager = new DBManager(Sign.this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
				dbManager.open();
				// Removes the placeholder row inserted by vanApproval, so the failed trade number
				// is neither counted nor shown as unfinished, and it gets reused.
				dbManager.deleteQuery("payment_list", "trade_number = " + DatabaseUtils.sqlEscapeString(mTradeNumber));	//삽입 해두었던 정보를 삭제한다.
				dbManager.close();
				
				//에러 메세지가 없으면 승인 거절 내역을 보여준다.
				if(mErrorMessage.equals(""))
					showDialog(DIALOG_CANCEL);
				else {
					// A library error skips the decline dialog and simply closes the screen.
					Toast.makeText(Sign.this, mErrorMessage, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			else {
				// The order matters: the row is updated while mTradeNumber still names it, and
				// only then is the counter advanced.
				updateDB();
				// The counter is written to preferences only; the field itself is not changed
				// before startNextActivity passes it on.
				IncreaseAndSaveTradeNumber();
				// Runs in parallel and is not waited for.
				new TaskSendToWebServer().execute();
				
				startNextActivity();
			}
		}
		
		//거래가 정상적으로 완료 됐으므로 DB에 정보를 저장한다.
		private void updateDB() {
			// Turns the placeholder row for this trade number into the completed record and, for a
			// cancellation, marks the original sale with the new approval number.
			DBManager dbManager = new DBManager(Sign.this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
			dbManager.open();
			
			// The row content comes from the external reply in that mode and from the KSNet parse
			// result otherwise.
			if(AppInfo.CheckBixolon()) {
				//기존에 삽입된 데이터를 결제 완료된데이터로 업데이트한다. 
				dbManager.updateColumn("payment_list", getContentValueBixolon(), "trade_number = " + DatabaseUtils.sqlEscapeString(mTradeNumber));
			}
			else {
				//비볼론 아닌경우 Default값
				dbManager.updateColumn("payment_list", getContentValue(), "trade_number = " + DatabaseUtils.sqlEscapeString(mTradeNumber));
			}
			
			//기존에 결제 내역을 취소처리 한다.
			if(mProcessNumber == AppInfo.PROCESS_WITHDRAWAL) {
				// The original row, matched by auth_number, gets cancel_flag set to the
				// cancellation's approval number.
				ContentValues cv = new ContentValues();
				cv.put("cancel_flag", mResultNumber);
				dbManager.updateColumn("payment_list", cv, "auth_number = " + DatabaseUtils.sqlEscapeString(mAuthNumber));
			}
			
			dbManager.close();
		}
		
		//DB에 저장할 결제 정보를 값을 담아서 리턴한다.
		private ContentValues getContentValue() {
			// Builds the completed row for the KSNet path from the parsed result fields and the
			// formatted card number.
			ContentValues outValues = new ContentValues();
			
			String tmpCardNumber = "";		//카드 번호(16자리인 경우와 아닌경우를 나눠서 조합함)
			// This formatting must match getInsertContentValue and the check task, or the
			// duplicate queries would miss rows; 16 characters become 4-4-4-4.
			if(mCardNumber.length() == 16) {
				tmpCardNumber = mCardNumber.substring(0, 4) + "-" + mCardNumber.substring(4, 8) + "-" +
								mCardNumber.substring(8, 12) + "-" + mCardNumber.substring(12, 16);
			}
			else {
				// Other lengths keep characters 0-3 and 4-9 and then 12 to the end, dropping
				// characters 10 and 11; a 15-character number becomes 4, 6 and 3 characters, and
				// fewer than 12 characters throws.
				tmpCardNumber = mCardNumber.substring(0, 4) + "-" + mCardNumber.substring(4, 10) + "-" +
								mCardNumber.substring(12, mCardNumber.length());
			}
			
			String tmpInstallment = "";		//할부
			if(mMonth.equals("00"))	tmpInstallment = "일시불";
			else					tmpInstallment = mMonth + "개월";
			
			outValues.put("trade_number", mTradeNumber);
			outValues.put("licensee_name", mLicenseeName);
			outValues.put("licensee_number", mLicenseeNumber);
			outValues.put("licensee_owner", mLicenseeOwner);
			outValues.put("licensee_address", mLicenseeAddress);
			outValues.put("licensee_phone", mLicenseePhone);
			outValues.put("trade_type", mTradeType);
			outValues.put("card_name", mResultCardName);
			outValues.put("card_number", tmpCardNumber);
			outValues.put("installment", tmpInstallment);
			outValues.put("auth_number", mResultNumber);
			outValues.put("auth_date", mResultDate);
			outValues.put("card_comp", mResultCardCompany);
			outValues.put("auth_sum", mSum);
			// For a payment, mAuthNumber is "", so cancel_flag stays empty; for a cancellation, it
			// holds the original approval number.
			outValues.put("cancel_flag", mAuthNumber);
			outValues.put("franchise_number", mResultFranchiseNum);
			
			return outValues;
		}
		
		
		/**
		 * 거래번호를 증가시키고 다시 저장한다.
		 */
		private void IncreaseAndSaveTradeNumber() {
			// Only called after a successful approval, so a failed trade keeps the same number for
			// the next attempt.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Sign.this);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			// A stored 5 becomes 6; commit writes synchronously on the UI thread.
			edit.putInt("trade_number", Integer.parseInt(mTradeNumber) + 1);
			edit.commit();
		}
	}
	
	
	
	
	/**
	 * Builds the completed row for the external-app path; the card number is stored as returned,
	 * without dashes, matching how the check task queries it in this mode.
	 */
	private ContentValues getContentValueBixolon()	{
		ContentValues outInfo = new ContentValues();
		
		String tmpCardNumber = mCardNumber;		//카드 번호
		String tmpInstallment = "";				//할부
		if(mMonth.equals("00"))	tmpInstallment = "일시불";
		else					tmpInstallment = mMonth + "개월";
		
		// The two branches differ only in cancel_flag: a cancellation row carries its own approval
		// number from field 14, and a payment row leaves it empty.
		if (mProcessNumber == AppInfo.PROCESS_WITHDRAWAL) {
			outInfo.put("trade_number", mTradeNumber);
			outInfo.put("licensee_name", mLicenseeName);
			outInfo.put("licensee_number", mLicenseeNumber);
			outInfo.put("licensee_owner", mLicenseeOwner);
			outInfo.put("licensee_address", mLicenseeAddress);
			outInfo.put("licensee_phone", mLicenseePhone);
			outInfo.put("trade_type", mTradeType);
			outInfo.put("card_name", mResultCardName);
			outInfo.put("card_number", tmpCardNumber);
			outInfo.put("installment", tmpInstallment);
			outInfo.put("auth_number", mBxResult[14]);
			outInfo.put("auth_date", mResultDate);
			outInfo.put("card_comp", mResultCardCompany);
			outInfo.put("auth_sum", mSum);
			outInfo.put("cancel_flag", mBxResult[14]);
			outInfo.put("franchise_number", mResultFranchiseNum);
		} else {
			outInfo.put("trade_number", mTradeNumber);
			outInfo.put("licensee_name", mLicenseeName);
			outInfo.put("licensee_number", mLicenseeNumber);
			outInfo.put("licensee_owner", mLicenseeOwner);
			outInfo.put("licensee_address", mLicenseeAddress);
			outInfo.put("licensee_phone", mLicenseePhone);
			outInfo.put("trade_type", mTradeType);
			outInfo.put("card_name", mResultCardName);
			outInfo.put("card_number", tmpCardNumber);
			outInfo.put("installment", tmpInstallment);
			outInfo.put("auth_number", mBxResult[14]);
			outInfo.put("auth_date", mResultDate);
			outInfo.put("card_comp", mResultCardCompany);
			outInfo.put("auth_sum", mSum);
			outInfo.put("cancel_flag", "");
			outInfo.put("franchise_number", mResultFranchiseNum);
		}
		return outInfo;
	}
	
	/**
	 * ResponseCode 별 결과 가져오기.
	 */
	private String receivedIntentData(JSONObject InJSONObject)	{
		// Joins the payment response string and, if present, the connection result, each followed
		// by "\n"; onNewIntent splits this on ";" into mBxResult.
		String resultString = "";

		try {
			if(!InJSONObject.isNull("Contents.resultContents")) {
				String receivedComplete = "";
				receivedComplete += InJSONObject.getString("Contents.resultContents");
				JSONObject mainReceivedJSONObject = new JSONObject(receivedComplete);
	
				// getString throws when this attribute is absent; the catch below then returns
				// whatever was collected so far, possibly "".
				resultString += mainReceivedJSONObject.getString("Attributes.resultOfResponseInPayment") + "\n";		//ResponseInPayment 가져오기.
			}
			
			if(!InJSONObject.isNull("Contents.config")) { 
				String receivedConfig = "";
				receivedConfig += InJSONObject.getString("Contents.config");
				JSONObject ConfigReceivedJSONObject = new JSONObject(receivedConfig);
	
				// The connection result is optional and only appended when present.
				if(!ConfigReceivedJSONObject.isNull("Attributes.resultOfConnection"))		{
					resultString += ConfigReceivedJSONObject.getString("Attributes.resultOfConnection") + "\n";		//Connection 결과 가져오기
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		// Returns "" when neither block is present or the first lookup fails.
		return resultString;
	}
	
	/**
	 * ResultContents 가져오기.
	 */
	private String receivedEndFlag(JSONObject InJSONObject)
	{
		// Maps resultOfPayment to "Finish" or to a user-facing message; unknown values and parse
		// errors give "".
		String resultString = "";

		try {
			if(!InJSONObject.isNull("Contents.resultContents")) {
				String receivedComplete = "";
				receivedComplete += InJSONObject.getString("Contents.resultContents");
				JSONObject mainReceivedJSONObject = new JSONObject(receivedComplete);
	
				final int NONESTATUS = -1;
				final int FINISH = 0;				//작업완료, 카드결제 승인 성공
				final int CANCEL = 1;				//작업취소
				final int PAYMENTERROR = 2;			//결제요청 실패
				final int DEVICEERROR = 3;			//장치 에러
				final int EMVFAIL = 4;				//EMV FAIL
				final int SOFTWAREUPDATE = 5;		//앱 업데이트 필요
	
				int endStatus = NONESTATUS;
				// Surrounding whitespace is trimmed before matching, so " Finish " still counts as
				// success.
				String resultOfPayment = mainReceivedJSONObject.getString("Attributes.resultOfPayment").trim();

				switch(resultOfPayment) {
				case "Finish" :
					endStatus = FINISH;
					break;
	
				case "Cancel" :
					endStatus = CANCEL;
					break;
	
				case "PaymentError" :
					endStatus = PAYMENTERROR;
					break;
	
				case "DeviceError" :
					endStatus = DEVICEERROR;
					break;
	
				case "EMVFail" :
					endStatus = EMVFAIL;
					break;
	
				case "errorNeedsVersionUpdate" :
					endStatus = SOFTWAREUPDATE;
					break;
				}
	
				// Only FINISH yields the literal "Finish" that onNewIntent compares against; every
				// other status returns a message, and NONESTATUS leaves "".
				switch(endStatus) {
				case FINISH :
					resultString = "Finish";				
					break;
	
				case CANCEL :
					resultString = "결제 요청이 취소 되었습니다. " + "\n다시 결제하시기 바랍니다.";
					break;
	
				case PAYMENTERROR :
					resultString = "결제 요청이 실패 하였습니다.\n다시 결제하시기 바랍니다.";
					break;
	
				case DEVICEERROR :
					resultString = "장치 접속에 실패하였습니다.\n다시 결제하시기 바랍니다.";
					break;
				case EMVFAIL :
					resultString = "EMV 완료 거래가 실패하였습니다.\n결제 완료 처리는 되나 자동으로 취소됩니다.\n다시 결제하시기 바랍니다.";
					break;

				case SOFTWAREUPDATE :
					resultString = "ICpay App 업데이트가 필요합니다.\n업데이트 후 다시 결제하시기 바랍니다.";
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Callers test this result with equals, so it must never be null; every path here returns
		// a string.
		return resultString;
	}
	
	
	
	
	/**
	 * Guards against double charging before any approval: it looks for an unfinished placeholder
	 * from today and for a similar completed trade in the current hour, asks the user if one
	 * exists, and then calls vanApproval.
	 */
	private class TaskCheckRecentlyApproval extends AsyncTask<Void, Void, Integer> {
		
		private ProgressDialog mProgressDialog;
		private DBManager mDbManager;
		
		//승인이 완료되지 않은 거래의 거래번호
		private String mErrorTradeNumber;
		
		/**
		 * Outcome codes passed from doInBackground to onPostExecute.
		 */
		private final int NORMAL_APPROVAL = 0;
		private final int ERROR_APPROVAL = 1;			//오류가 존재하는 경우
		private final int OVERLAP_APPROVAL = 2;
		
		/**
		 * Modes for vanApproval: UPDATE first deletes the unfinished row found by the check.
		 */
		private final int INSERT_APPROVAL = 0;			//새로 정보추가
		private final int UPDATE_APPROVAL = 1;			//기존 DB에 추가된 것 삭제 하고, 새로 다시 결제
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(Sign.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setTitle("진행중");
			mProgressDialog.setMessage("최근 승인내역을 확인하고 있습니다.\n잠시만 기다려 주십시오.");
			mProgressDialog.show();
			
			// The DB is opened here on the UI thread, used in doInBackground and closed in
			// onPostExecute; vanApproval reopens it.
			mDbManager = new DBManager(Sign.this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
			mDbManager.open();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays NORMAL when neither query finds a row.
			int result = NORMAL_APPROVAL;
			
			// A day prefix "yyyy-MM-dd" for the LIKE match against auth_date.
			String cardApTime = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
			
			String tmpInstallment = "";				//할부
			if(mMonth.equals("00"))	tmpInstallment = "일시불";
			else					tmpInstallment = mMonth + "개월";
			
			String tmpCardNumber = "";
			
			//비볼론이 아닌 경우 카드번호에 - 를 넣어 조합한다.
			if(!AppInfo.CheckBixolon()) {
				// This must format exactly as getInsertContentValue does, or stored rows would not
				// match; in the external-app mode, the raw number is used.
				if(mCardNumber.length() == 16) {
					tmpCardNumber = mCardNumber.substring(0, 4) + "-" + mCardNumber.substring(4, 8) + "-" +
									mCardNumber.substring(8, 12) + "-" + mCardNumber.substring(12, 16);
				}
				else {
					tmpCardNumber = mCardNumber.substring(0, 4) + "-" + mCardNumber.substring(4, 10) + "-" +
									mCardNumber.substring(12, mCardNumber.length());
				}
			}
			else {
				tmpCardNumber = mCardNumber;
			}
			
			//오류 검사 부분. 오늘 날짜에 같은 카드, 가격, 할부에 승인번호가 없는 즉, 승인 과정에서 오류가 존재하는 경우.
			//여기서는 오늘 카드, 가격, 할부에 대해 오류가 존재하는 항목을 보여준다. 진행 버튼을 누르면 승인 요청 프로세스 동작
			String mErrorCheckQuery = 
					"SELECT * " +
					" FROM " + "payment_list" +
					" WHERE " + "card_number = " + DatabaseUtils.sqlEscapeString(tmpCardNumber) +
					" AND " + "auth_sum = " + DatabaseUtils.sqlEscapeString(mSum) +
					" AND " + "installment = " + DatabaseUtils.sqlEscapeString(tmpInstallment) + 
					" AND " + "auth_number = " + "'" + "" + "'" +
					" AND " + "trade_type = " + "'" + "" + "'" +
					" AND " + "auth_date LIKE " + DatabaseUtils.sqlEscapeString(cardApTime + "%");
			
			// Matches placeholder rows, which have an empty auth_number and trade_type; success
			// fills these in and failure deletes them, so a remaining one means an earlier attempt
			// never finished.
			Cursor cursor = mDbManager.selectQuery(mErrorCheckQuery);
			
			// Only the first matching row's trade number is kept; UPDATE mode then deletes just
			// that row.
			if (cursor.getCount() > 0) {
				result = ERROR_APPROVAL;
				cursor.moveToFirst();
				mErrorTradeNumber = cursor.getString(cursor.getColumnIndex("trade_number"));
			}
			else {
				// Completed rows carry "카드 결제" or "카드 취소", so the repeat check only compares
				// trades of the same kind.
				String tmpTradeType = "";
				if(mProcessNumber == AppInfo.PROCESS_WITHDRAWAL)	tmpTradeType = "카드 취소";
				else					tmpTradeType = "카드 결제";
				
				//같은 시간대에 카드, 가격, 취소or결제여부가 동일한 결제내역이 존재 하는지 검사한다.
				cardApTime = new SimpleDateFormat("yyyy-MM-dd HH", Locale.KOREA).format(new Date());
				
				// Narrows the time to the current hour: a row whose auth_date starts "yyyy-MM-dd
				// HH" with the same card, sum, type and instalment counts as a repeat.
				String mDoubleCheckQuery = 
						"SELECT * " +
						" FROM " + "payment_list" +
						" WHERE " + "card_number = " + DatabaseUtils.sqlEscapeString(tmpCardNumber) +
						" AND " + "auth_sum = " + DatabaseUtils.sqlEscapeString(mSum) +
						" AND " + "trade_type = " + DatabaseUtils.sqlEscapeString(tmpTradeType) + 
						" AND " + "installment = " + DatabaseUtils.sqlEscapeString(tmpInstallment) + 
						" AND " + "auth_date LIKE " + DatabaseUtils.sqlEscapeString(cardApTime + "%");
				
				// Only runs when no unfinished row exists, so ERROR takes priority over OVERLAP.
				if(mDbManager.getCount(mDoubleCheckQuery) > 0) {
					result = OVERLAP_APPROVAL;
				}
			}
			// The cursor is closed on both paths.
			cursor.close();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Closed before any dialog appears; vanApproval opens it again if the user continues.
			mDbManager.close();
			mProgressDialog.dismiss();
			
			// Choosing "no" in either dialog does nothing further, so no placeholder is inserted
			// and the sign screen stays open.
			switch(result) {
			case NORMAL_APPROVAL :
				vanApproval(INSERT_APPROVAL);
				break;
			
			case ERROR_APPROVAL :
				new AlertDialog.Builder(Sign.this)
					.setMessage("최근에 해당 카드와 금액으로 승인이 완료되지 않은 거래가 있습니다.\n거래를 계속 하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							vanApproval(UPDATE_APPROVAL);
						}
					})
					.setNegativeButton("아니오", null)
					.show();
				break;
				
			case OVERLAP_APPROVAL :
				new AlertDialog.Builder(Sign.this)
					.setMessage("최근에 해당 카드와 금액으로 결제된 유사한 거래내역이 있습니다.\n거래를 계속 하시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							vanApproval(INSERT_APPROVAL);
						}
					})
					.setNegativeButton("아니오", null)
					.show();
				break;
			}
		}
		
		//VAN사에 결제 의뢰를 담당함.
		private void vanApproval(int InMode) {
			// Reopens the manager that onPostExecute closed.
			mDbManager.open();
			// The stale unfinished row is removed first, so only one placeholder per card and
			// amount is left.
			if(InMode == UPDATE_APPROVAL)	mDbManager.deleteQuery("payment_list", "trade_number = " + DatabaseUtils.sqlEscapeString(mErrorTradeNumber));
			// The placeholder is written before the VAN request, so a crash during approval leaves
			// a row the next check can find.
			mDbManager.insertQuery("payment_list", getInsertContentValue());
			mDbManager.close();
			
			// TaskApproval later updates or deletes this row by mTradeNumber.
			new TaskApproval().execute();
		}
		
		//승인 요청 전에 삽입할 데이터 값을 담아서 리턴한다.(내역 중복 확인 용)
		private ContentValues getInsertContentValue() {
			// Builds the placeholder row; the empty result columns are what the ERROR query
			// matches on.
			ContentValues outValues = new ContentValues();
			// Stores the insert time to the second; the duplicate queries match its date and hour
			// prefixes.
			String cardApTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());
			
			String tmpCardNumber = "";		//카드 번호(16자리인 경우와 아닌경우를 나눠서 조합함)
			
			if(!AppInfo.CheckBixolon()) {
				if(mCardNumber.length() == 16) {
					tmpCardNumber = mCardNumber.substring(0, 4) + "-" + mCardNumber.substring(4, 8) + "-" +
									mCardNumber.substring(8, 12) + "-" + mCardNumber.substring(12, 16);
				}
				else {
					tmpCardNumber = mCardNumber.substring(0, 4) + "-" + mCardNumber.substring(4, 10) + "-" +
									mCardNumber.substring(12, mCardNumber.length());
				}
			}
			else {
				tmpCardNumber = mCardNumber;
			}
			
			String tmpInstallment = "";		//할부
			if(mMonth.equals("00"))	tmpInstallment = "일시불";
			else					tmpInstallment = mMonth + "개월";
			
			outValues.put("trade_number", mTradeNumber);
			outValues.put("licensee_name", mLicenseeName);
			outValues.put("licensee_number", mLicenseeNumber);
			outValues.put("licensee_owner", mLicenseeOwner);
			outValues.put("licensee_address", mLicenseeAddress);
			outValues.put("licensee_phone", mLicenseePhone);
			// An empty trade_type marks the row as unfinished until updateDB overwrites it.
			outValues.put("trade_type", "");
			outValues.put("card_name", "");
			outValues.put("card_number", tmpCardNumber);
			outValues.put("installment", tmpInstallment);
			// An empty auth_number is the other marker that the ERROR query checks.
			outValues.put("auth_number", "");
			// A successful update later replaces this with the approval time from the reply.
			outValues.put("auth_date", cardApTime);
			outValues.put("card_comp", "");
			outValues.put("cancel_flag", "");
			outValues.put("auth_sum", mSum);
			outValues.put("franchise_number", "");
			
			return outValues;
		}
	}
}
