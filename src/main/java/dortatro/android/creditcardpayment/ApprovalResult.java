/*
 * Shows the result screen for one recorded payment or cash-receipt transaction and offers
 * follow-up actions on it. onCreate loads the row matching the intent's trade_number and
 * auth_number into a UtilReceiptItem, and closes the screen if exactly one row is not found. That
 * item and the trade type string then drive the labels, the masked card number, which buttons are
 * visible, and the bodies of the SMS and email. Printing goes through a Bluetooth check and a
 * confirm dialog before UtilReceipt prints. Cancelling opens a cancel screen with the same two
 * keys and closes this one.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.cardpayment.util.UtilReceipt;
import dortatro.cardpayment.util.UtilReceiptItem;

public class ApprovalResult extends Activity {
	/**
	 * Holds the loaded row. It is filled once in initReceiptItem, and every later step reads it,
	 * including the print, SMS and email steps.
	 */
	private UtilReceiptItem mReceiptItem;
	private Handler mExitHandler;
	/**
	 * True for two seconds after the first back press. onKeyDown sets it and the handler message 0
	 * clears it.
	 */
	private boolean mIsExitFlag;
	/**
	 * One of the four Korean trade labels stored in the row. Every branch on transaction kind
	 * compares against these exact strings.
	 */
	private String mTradeType;
	private String mDeviceKind;

	/**
	 * Dialog ids are used only by showDialog and onCreateDialog. They are a separate number space
	 * from REQUEST_ENABLE_BT, so sharing the value 1 does not clash.
	 */
	private final int DIALOG_HOME = 1;
	private final int DIALOG_PRINT = 2;
	private final int DIALOG_CANCEL = 3;

	private final int REQUEST_ENABLE_BT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval_result);
		// initActivity reads mReceiptItem and mTradeType, so it must run only after a successful
		// load. On failure the activity finishes without touching the views.
		if (initReceiptItem()) {
			initActivity();
			// Creates the handler that onKeyDown posts to. It has to exist before the first back
			// press is handled.
			startExitHandler();
		} else {
			finish();
		}
	}

	// 쿼리 문자열 값의 작은따옴표 이스케이프
	private static String escapeQuery(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// 영수증 출력 정보 생성
	private boolean initReceiptItem() {
		mReceiptItem = new UtilReceiptItem();
		// Opens the database for this one lookup. Both return paths close the cursor and then the
		// database.
		DBManager db = new DBManager(this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
		db.open();
		String trade_number = getIntent().getStringExtra("trade_number");
		String query = "SELECT * FROM payment_list WHERE ( trade_number = '"
				+ escapeQuery(trade_number) + "' ) AND ( auth_number = '"
				+ escapeQuery(getIntent().getStringExtra("auth_number")) + "' );";
		Cursor c = db.selectQuery(query);
		// Exactly one matching row is required. Zero rows, or several rows with the same trade and
		// auth numbers, fall through to the error toast and return false.
		if (c.getCount() == 1) {
			c.moveToFirst();
			mTradeType = c.getString(c.getColumnIndex("trade_type"));
			mReceiptItem.setTradeType(mTradeType);
			// The trade number is taken from the intent rather than the row. The row only matched
			// it, so the two are equal.
			mReceiptItem.setTradeNumber(trade_number);
			mReceiptItem.setLicenseeName(c.getString(c.getColumnIndex("licensee_name")));
			mReceiptItem.setLicenseeNumber(c.getString(c.getColumnIndex("licensee_number")));
			mReceiptItem.setLicenseeOwner(c.getString(c.getColumnIndex("licensee_owner")));
			mReceiptItem.setLicenseeAddress(c.getString(c.getColumnIndex("licensee_address")));
			mReceiptItem.setLicenseePhone(c.getString(c.getColumnIndex("licensee_phone")));
			mReceiptItem.setCardName(c.getString(c.getColumnIndex("card_name")));
			mReceiptItem.setCardNumber(c.getString(c.getColumnIndex("card_number")));
			mReceiptItem.setInstallment(c.getString(c.getColumnIndex("installment")));
			mReceiptItem.setAuthNumber(c.getString(c.getColumnIndex("auth_number")));
			mReceiptItem.setAuthDate(c.getString(c.getColumnIndex("auth_date")));
			mReceiptItem.setCompName(c.getString(c.getColumnIndex("card_comp")));
			mReceiptItem.setSum(c.getString(c.getColumnIndex("auth_sum")));
			mReceiptItem.setFranchiseNum(c.getString(c.getColumnIndex("franchise_number")));
			// Replaces a null cancel_flag with the empty string. initBtn compares it with
			// equals(""), and a non-empty flag means the transaction is already cancelled.
			if (c.getString(c.getColumnIndex("cancel_flag")) == null) {
				mReceiptItem.setCancelFlag("");
			} else {
				mReceiptItem.setCancelFlag(c.getString(c.getColumnIndex("cancel_flag")));
			}
			c.close();
			db.close();
			return true;
		}
		Toast.makeText(this, "데이터베이스에 오류가 있습니다...", Toast.LENGTH_SHORT)
				.show();
		c.close();
		db.close();
		return false;
	}

	// 액티비티 초기화 및 구성
	private void initActivity() {
		((TextView) findViewById(R.id.txt_auth_date)).setText(mReceiptItem
				.getAuthDate());
		((TextView) findViewById(R.id.txt_licensee_name)).setText(mReceiptItem
				.getLicenseeName());
		((TextView) findViewById(R.id.txt_licensee_number))
				.setText(mReceiptItem.getLicenseeNumber());
		((TextView) findViewById(R.id.txt_trade_number))
				.setText(mReceiptItem.getTradeNumber());
		((TextView) findViewById(R.id.txt_installment)).setText(mReceiptItem
				.getInstallment());
		((TextView) findViewById(R.id.txt_auth_number)).setText(mReceiptItem
				.getAuthNumber());
		((TextView) findViewById(R.id.txt_sum)).setText(mReceiptItem.getSum()
				+ " 원");
		// The order here does not matter, because each helper reads only mReceiptItem, mTradeType
		// and the intent.
		initTitle();
		initListItemLabel();
		initCardNumber();
		initBtn();
	}

	// 타이틀 배경 및 재발행 부제 설정
	private void initTitle() {
		// Card payment has no branch, so it keeps the title background set by the layout.
		if (mTradeType.equals("카드 취소")) {
			((LinearLayout) findViewById(R.id.txt_title))
					.setBackgroundResource(R.drawable.title_background_card_withdrawal);
		} else if (mTradeType.equals("현금영수증 발행")) {
			((LinearLayout) findViewById(R.id.txt_title))
					.setBackgroundResource(R.drawable.title_background_cash_receipt_issue);
		} else if (mTradeType.equals("현금영수증 취소")) {
			((LinearLayout) findViewById(R.id.txt_title))
					.setBackgroundResource(R.drawable.title_background_cash_receipt_cancel);
		}
		// A reissue extra only adds a subtitle image. The same flag is passed on to UtilReceipt
		// when printing.
		if (getIntent().getBooleanExtra("reissue", false)) {
			((ImageView) findViewById(R.id.imgv_subtitle))
					.setBackgroundResource(R.drawable.subtitle_reissue);
		}
	}

	// 리스트뷰 타이틀 설정
	private void initListItemLabel() {
		// For both cash-receipt types, the card-number and installment rows are relabelled as user
		// number and user type. The same fields hold those values for cash receipts.
		if (mTradeType.equals("현금영수증 발행")) {
			((TextView) findViewById(R.id.txt_card_number_title))
					.setText("사용자 번호");
			((TextView) findViewById(R.id.txt_installment_title))
					.setText("사용자 유형");
		} else if (mTradeType.equals("현금영수증 취소")) {
			((TextView) findViewById(R.id.txt_card_number_title))
					.setText("사용자 번호");
			((TextView) findViewById(R.id.txt_installment_title))
					.setText("사용자 유형");
		}
	}

	// 카드번호 설정
	private void initCardNumber() {
		TextView txtv_card_number = (TextView) findViewById(R.id.txt_card_number);
		String card_number = mReceiptItem.getCardNumber();
		StringBuilder card_number_buffer = new StringBuilder(card_number);
		// Card trades mask a middle group of digits. A 19-character number such as
		// 1234-5678-9012-3456 becomes 1234-5678-****-3456 (indices 10 to 13). Any other length,
		// such as 1234567890123456, has indices 5 to 10 replaced, giving 12345******23456.
		if (mTradeType.equals("카드 결제") || mTradeType.equals("카드 취소")) {
			if (card_number.length() == 19) {
				card_number = card_number_buffer.replace(10, 14, "****")
						.toString();
			} else {
				card_number = card_number_buffer.replace(5, 11, "******")
						.toString();
			}
		} else {
			// For cash receipts, a value of 12 or more characters has indices 8 to 11 masked, so
			// 010123456789 becomes 01012345****. A shorter value has its last four characters
			// masked, so 12345678 becomes 1234****.
			if (card_number.length() >= 12) {
				card_number = card_number_buffer.replace(8, 12, "****")
						.toString();
			} else {
				card_number = card_number_buffer
						.replace(card_number.length() - 4,
								card_number.length(), "****").toString();
			}
		}
		// The masked text in this view is read back later by sendMessage and sendEmail. Neither
		// re-masks the raw number, so this must run before they do.
		txtv_card_number.setText(card_number);
	}

	// 버튼 설정
	private void initBtn() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The SMS/email row stays in its layout visibility unless this preference is on.
		if (sp.getBoolean("other_send_activation", false)) {
			((LinearLayout) findViewById(R.id.other_send))
					.setVisibility(View.VISIBLE);
		}

		// 출력장치 선택
		mDeviceKind = sp.getString("device_kind", getResources().getString(
				R.string.device_kind_val_0));
		// The print button is hidden when the preference is missing (the default is
		// device_kind_val_0) or when it equals val_3.
		if (mDeviceKind.equals(getResources().getString(R.string.device_kind_val_0))
				|| mDeviceKind.equals(getResources().getString(R.string.device_kind_val_3))) {
			((ImageButton) findViewById(R.id.btn_print)).setVisibility(View.INVISIBLE);
		}
		// Hides the cancel button when the transaction already carries a cancel flag. This is the
		// only check that stops a second cancel from this screen.
		if (!mReceiptItem.getCancelFlag().equals("")) {
			((ImageButton) findViewById(R.id.btn_cancel))
					.setVisibility(View.INVISIBLE);
		}
	}

	// 버튼 클릭 리스너
	public void onImageButtonClicked(View v) {
		// Dispatches on the clicked view's id. Close finishes at once, while home and cancel first
		// ask for confirmation through the managed dialogs.
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_home:
			showDialog(DIALOG_HOME);
			break;
		case R.id.btn_print:
			// Printing does not start here. It continues through the Bluetooth check, then
			// DIALOG_PRINT, then printReceipt.
			checkBluetoothConnect();
			break;
		case R.id.btn_cancel:
			showDialog(DIALOG_CANCEL);
			break;
		case R.id.btn_send_message:
			sendMessage();
			break;
		case R.id.btn_send_email:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			ad.setTitle("받으실 주소");
			ad.setMessage("받으실 이메일 주소를 입력해주세요.");
			ad.setView(input);
			ad.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Whatever was typed, empty text included, is passed to sendEmail as the
					// second recipient.
					String value = input.getText().toString();
					sendEmail(value);
				}
			});
			ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel only shows a notice; no email intent is started.
					Toast.makeText(getApplicationContext(),
							"받으실 이메일 주소가 입력되지 않았습니다.", Toast.LENGTH_LONG)
							.show();
				}
			});
			ad.show();
			break;
		}
	}

	// 다이얼로그 생성
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity calls onCreateDialog once per id and reuses the dialog afterwards, so each
		// builder here runs at most once per activity instance.
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setTitle("알림");
		switch (id) {
		case DIALOG_HOME:
			ad.setTitle("알림")
					.setMessage("결제완료 화면을 종료하고 이전 단계로 돌아가시겠습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming home just finishes this activity, which returns to
							// whatever screen lies below it in the back stack.
							finish();
						}
					}).setNegativeButton("아니오", null);
			break;
		case DIALOG_PRINT:
			ad.setMessage("영수증을 출력 하시겠습니까?").setPositiveButton("예",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							printReceipt();
						}
					}).setNegativeButton("아니오", null);
			break;
		case DIALOG_CANCEL:
			ad.setMessage("현재 완료된 승인을 취소 하시겠습니까?").setPositiveButton(
					"예", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cancel flow starts only after this confirmation.
							startCancelActivity();
						}
					}).setNegativeButton("아니오", null);
			break;
		default:
			ad = null;
		}
		return ad.create();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result Bluetooth Enabled Request
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// RESULT_OK means the user allowed Bluetooth to be turned on, so the print
			// confirmation follows as it does when the adapter was already on.
			if (resultCode == Activity.RESULT_OK) {
				showDialog(DIALOG_PRINT);
			} else {
				// RequestEnable Failed
				Toast.makeText(this, "블루투스 장치에 연결할 수 없습니다.", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	// 블루투스 연결 상태 확인
	private void checkBluetoothConnect() {
		// Check BluetoothDevice
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, so printing stops with a
		// toast.
		if (adapter == null) {
			// NoneBluetoothDevice
			Toast.makeText(this, "블루투스를 사용할 수 없습니다.", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Check Enabled
			if (!adapter.isEnabled()) {
				// Not Enabled
				// EnableRequestDialog
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The answer comes back in onActivityResult under REQUEST_ENABLE_BT.
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				// Enabled
				showDialog(DIALOG_PRINT);
			}
		}
	}

	// 프린터 라이브러리 호출 및 출력 데이터 전달
	private void printReceipt() {
		// Passes the whole loaded item and the reissue flag. Layout and device handling are left
		// to UtilReceipt.
		UtilReceipt receipt = new UtilReceipt(this, mReceiptItem, getIntent()
				.getBooleanExtra("reissue", false));
		receipt.print();
	}

	// 결제 취소 액티비티 호출
	private void startCancelActivity() {
		Intent i;
		// Only "카드 결제" goes to Withdrawal. Every other type, including "카드 취소", opens
		// CashReceiptCancel.
		if (mTradeType.equals("카드 결제"))
			i = new Intent(this, Withdrawal.class);
		else
			i = new Intent(this, CashReceiptCancel.class);
		// Passes the same two keys that initReceiptItem reads, so the next screen can find the
		// same row.
		i.putExtra("trade_number", mReceiptItem.getTradeNumber());
		i.putExtra("auth_number", mReceiptItem.getAuthNumber());
		startActivity(i);
		// Finishing means that backing out of the cancel screen does not return to this result.
		finish();
	}

	// 나가기 버튼 관련
	private void startExitHandler() {
		// Message 0 ends the two-second window that onKeyDown opened. Any other message is
		// ignored.
		mExitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mIsExitFlag = false;
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press shows a hint, sets the flag and posts a reset after 2000 ms. A second
		// press inside that window finishes the activity, and the super call follows.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!mIsExitFlag) {
				Toast.makeText(getApplicationContext(),
						"'뒤로'버튼을 한번 더 누르면 이전 단계로 돌아갑니다.",
						Toast.LENGTH_SHORT).show();
				mIsExitFlag = true;
				mExitHandler.sendEmptyMessageDelayed(0, 2000);
				// Returning false here means the default back handling does not run for the first
				// press.
				return false;
			} else {
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 문자 메세지 전송
	private void sendMessage() {
		// Builds a short SMS from the store name, the trade type, a date, card digits and the
		// amount, then hands it to the messaging app through sms_body.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String message = "";

		// 매장명
		message += mReceiptItem.getLicenseeName() + "\n";

		// 거래 타입
		if (mTradeType.equals("카드 결제"))
			message += "카드 결제" + "\n";
		else if (mTradeType.equals("카드 취소"))
			message += "카드 취소" + "\n";
		else if (mTradeType.equals("현금영수증 발행"))
			message += "현금영수증 발행" + "\n";
		else if (mTradeType.equals("현금영수증 취소"))
			message += "현금영수증 취소" + "\n";

		// 일시
		message += "일시:" + mReceiptItem.getAuthDate().substring(2, mReceiptItem.getAuthDate().length() - 3) + "\n";

		// 카드번호
		if (mTradeType.equals("카드 결제") || mTradeType.equals("카드 취소")) {
			// Takes the first four characters of the masked number shown on screen, never the raw
			// value.
			message += "번호:" + ((TextView) findViewById(R.id.txt_card_number))
					.getText().toString().substring(0, 4) + "\n";
		}

		// 금액
		message += "금액:" + mReceiptItem.getSum();
		// The vnd.android-dir/mms-sms type targets the platform messaging app with the body
		// prefilled.
		intent.putExtra("sms_body", message);
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}

	// 이메일 전송
	private void sendEmail(String mail_addr) {
		Intent i = new Intent(Intent.ACTION_SEND);
		
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// This preference chooses between the HTML body and the plain-text body. Both list the
		// same fields in the same order.
		boolean use_email_form_html = sp.getBoolean("use_email_form_html", false);
		
		int cardPayCancelFlag = 0;

		String trade_type = "";
		// Non-zero for both card types, which selects the credit card slip section over the cash
		// receipt slip section.
		if (mTradeType.equals("카드 결제") || mTradeType.equals("카드 취소")) {
			cardPayCancelFlag = 1;
		}
		if (mTradeType.equals("카드 결제")) {
			trade_type = "카드 결제";
		}
		else if (mTradeType.equals("카드 취소")) {
			trade_type = "카드 취소";
		}
		else if (mTradeType.equals("현금영수증 발행")) {
			trade_type = "현금영수증 발행";
		}
		else if (mTradeType.equals("현금영수증 취소")) {
			trade_type = "현금영수증 취소";
		}
		
		StringBuilder body = new StringBuilder();
		CharSequence emailText = null;
		
		if (use_email_form_html) {
			// HTML方式
			body.append("<body><div>");
			
			// 표제
			body.append("<h1 style='font-size:24px;'>영수증</h1>");
			
			// 일시
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
			// The issue time is the moment the email is built, not the approval time. The approval
			// time appears separately under 승인일시.
			Date currentTime = new Date();
			String dTime = formatter.format(currentTime);
			body.append("<div style='font-size:14px'>발행일시: " + dTime + "</div>");
			body.append("<div style='font-size:14px'>--------------------------------</div>");
			
			// 공급자 정보
			body.append("<div style='font-size:14px'>공급자</div>");
			body.append("<div style='font-size:14px'>--------------------------------</div>");
			body.append("<div style='font-size:14px'>거래번호: " + mReceiptItem.getTradeNumber() + "</div>");
			body.append("<div style='font-size:14px'>공급자: " + mReceiptItem.getLicenseeName() + "</div>");
			body.append("<div style='font-size:14px'>사업자번호: " + mReceiptItem.getLicenseeNumber() + "</div>");
			// Owner, address and phone lines are omitted when their values are empty strings.
			body.append(!mReceiptItem.getLicenseeOwner().equals("") ? "<div style='font-size:14px'>대표자: " + mReceiptItem.getLicenseeOwner() + "</div>" : "");
			body.append(!mReceiptItem.getLicenseeAddress().equals("") ? "<div style='font-size:14px'>주소: " + mReceiptItem.getLicenseeAddress() + "</div>" : "");
			body.append(!mReceiptItem.getLicenseePhone().equals("") ? "<div style='font-size:14px'>연락처: " + mReceiptItem.getLicenseePhone() + "</div>" : "");
			body.append("<div style='font-size:14px'>--------------------------------</div>");
			
			// 승인 정보
			if (cardPayCancelFlag != 0) {
				// 카드 결제, 카드 취소
				body.append("<div style='font-size:14px'>CREDIT CARD SLIP</div>");
				body.append("<div style='font-size:14px'>--------------------------------</div>");
				body.append("<div style='font-size:14px'>구분: " + trade_type + "</div>");
				body.append(!mReceiptItem.getCardName().equals("") ? ("<div style='font-size:14px'>카드종류: " + mReceiptItem.getCardName() + "</div>") : "");
				// The card number is read from the masked text view, as in sendMessage.
				body.append("<div style='font-size:14px'>카드번호: " + ((TextView) findViewById(R.id.txt_card_number)).getText() + "</div>");
				body.append("<div style='font-size:14px'>할부개월: " + mReceiptItem.getInstallment() + "</div>");
			}
			else {
				// 현금영수증 발행, 현금영수증 취소
				body.append("<div style='font-size:14px'>CASH RECEIPT SLIP</div>");
				body.append("<div style='font-size:14px'>--------------------------------</div>");
				body.append("<div style='font-size:14px'>구분: " + trade_type + "</div>");
				body.append("<div style='font-size:14px'>사용자번호: " + ((TextView) findViewById(R.id.txt_card_number)).getText() + "</div>");
				body.append("<div style='font-size:14px'>사용자유형: " + mReceiptItem.getInstallment() + "</div>");
			}
			body.append("<div style='font-size:14px'>승인번호: " + mReceiptItem.getAuthNumber() + "</div>");
			body.append("<div style='font-size:14px'>승인일시: " + mReceiptItem.getAuthDate() + "</div>");
			// Acquirer and merchant number are trimmed in the HTML body but not in the plain body.
			body.append(!mReceiptItem.getCompName().equals("") ? ("<div style='font-size:14px'>매입사: " + mReceiptItem.getCompName().trim() + "</div>") : "");
			body.append(!mReceiptItem.getFranchiseNum().equals("") ? ("<div style='font-size:14px'>가맹점번호: " + mReceiptItem.getFranchiseNum().trim() + "</div>") : "");
			body.append("<div style='font-size:14px'>--------------------------------</div>");
			// The text of txt_sum already ends with " 원", so nothing is appended. The plain body
			// adds the suffix to getSum itself.
			body.append("<div style='font-size:14px'>합계: " + ((TextView) findViewById(R.id.txt_sum)).getText() + "</div>");
			body.append("<div style='font-size:14px'>--------------------------------</div>");
			body.append("<div style='font-size:14px'>전자서명함</div>");
			body.append("<div style='font-size:14px'>--------------------------------</div>");
			
			body.append("</div></body>");
			// Html.fromHtml turns the markup into styled text, and that styled text is what goes
			// into EXTRA_TEXT.
			emailText = Html.fromHtml(body.toString());
		} else {
			// 文字列方式
			body.append("               영수증" + "\n\n");
			
			// 일시
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
			Date currentTime = new Date();
			String dTime = formatter.format(currentTime);
			body.append("발행일시: " + dTime + "\n");
			body.append("--------------------------------" + "\n");
			
			// 공급자 정보
			body.append("               공급자" + "\n");
			body.append("--------------------------------" + "\n");
			body.append("거래번호: " + mReceiptItem.getTradeNumber() + "\n");
			body.append("공급자: " + mReceiptItem.getLicenseeName() + "\n");
			body.append("사업자번호: " + mReceiptItem.getLicenseeNumber() + "\n");
			body.append(!mReceiptItem.getLicenseeOwner().equals("") ? ("대표자: " + mReceiptItem.getLicenseeOwner() + "\n") : "");
			body.append(!mReceiptItem.getLicenseeAddress().equals("") ? ("주소: " + mReceiptItem.getLicenseeAddress() + "\n") : "");
			body.append(!mReceiptItem.getLicenseePhone().equals("") ? ("연락처: " + mReceiptItem.getLicenseePhone() + "\n") : "");
			body.append("--------------------------------" + "\n");
			
			// 승인 정보
			if (cardPayCancelFlag != 0) {
				// 카드 결제, 카드 취소
				body.append("        CREDIT CARD SLIP" + "\n");
				body.append("--------------------------------" + "\n");
				body.append("구분: " + trade_type + "\n");
				body.append(!mReceiptItem.getCardName().equals("") ? ("카드종류: " + mReceiptItem.getCardName() + "\n") : "");
				body.append("카드번호: " + ((TextView) findViewById(R.id.txt_card_number)).getText() + "\n");
				body.append("할부개월: " + mReceiptItem.getInstallment() + "\n");
			}
			else {
				// 현금영수증 발행, 현금영수증 취소
				body.append("        CASH RECEIPT SLIP" + "\n");
				body.append("--------------------------------" + "\n");
				body.append("구분: " + trade_type + "\n");
				body.append("사용자번호: " + ((TextView) findViewById(R.id.txt_card_number)).getText() + "\n");
				body.append("사용자유형: " + mReceiptItem.getInstallment() + "\n");
			}
			body.append("승인번호: " + mReceiptItem.getAuthNumber() + "\n");
			body.append("승인일시: " + mReceiptItem.getAuthDate() + "\n");
			body.append(!mReceiptItem.getCompName().equals("") ? ("매입사: " + mReceiptItem.getCompName() + "\n") : "");
			body.append(!mReceiptItem.getFranchiseNum().equals("") ? ("가맹점번호: " + mReceiptItem.getFranchiseNum() + "\n") : "");
			body.append("--------------------------------" + "\n");
			// Builds the total from the raw sum plus the unit, the same way initActivity fills
			// txt_sum.
			body.append("합계: " + mReceiptItem.getSum() + " 원" + "\n");
			body.append("--------------------------------" + "\n");
			body.append("전자서명함" + "\n");
			body.append("--------------------------------" + "\n");
			
			emailText = body.toString();
		}
		
		i.setType("plain/text");
		// The trade type label doubles as the subject. It stays empty if mTradeType matches none
		// of the four labels.
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, trade_type);
		i.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		// The recipients are the preference address email_to_address1 (empty by default) plus the
		// address entered in the dialog.
		String[] to_mails = new String[] {
				sp.getString("email_to_address1", ""),
				mail_addr
		};
		i.putExtra(android.content.Intent.EXTRA_EMAIL, to_mails);
		// ACTION_SEND hands the subject, body and recipients to whichever app the user picks.
		startActivity(i);
	}
}
