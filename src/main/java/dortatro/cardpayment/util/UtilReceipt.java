/*
 * Builds a sales receipt from a UtilReceiptItem and prints it on the device named by the
 * "device_kind" preference: a KIS2000 unit, a paired Woosim Bluetooth printer, or, through an
 * intent, the Bixolon payment app. The constructor fixes the device, the card or cash layout and
 * the reissue flag, and print() dispatches on that device. KIS opens the device and runs TaskPrint
 * at once. Woosim first connects over Bluetooth, and mWoosimHandler starts TaskPrint when the
 * connection reports message 1. TaskPrint shows a progress dialog, renders each copy in the
 * background with the builder for the device, then closes the connection and reports failure by
 * toast.
 */
package dortatro.cardpayment.util;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.woosim.printer.WoosimCmd;
import com.woosim.printer.WoosimService;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import dortatro.android.creditcardpayment.R;
import dortatro.cardpayment.appinfo.AppInfo;
import dortatro.cardpayment.kiscom.Kis2000Command;
import dortatro.cardpayment.kiscom.Kis2000Manager;
import dortatro.cardpayment.woosim.WoosimManager;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilReceipt {
	/**
	 * Device codes held in mDevice; print() and TaskPrint switch on them, and USE_NO_DEVICE only
	 * produces the "select a device" toast.
	 */
	private static final int USE_NO_DEVICE	 = -1;
    private static final int USE_KIS			 = 1;
    private static final int USE_WOOSIM		 = 2;
	  private static final int USE_BIXOLON	 = 3;
    
    /**
     * Each separator is 32 characters long; printBixolon writes the same rules as string literals
     * instead of these constants.
     */
    private static final String LINE_SINGLE = "--------------------------------";
    private static final String LINE_DOUBLE = "================================";

    /**
     * Alignment codes shared by makeKisMsgLine and printWoosimMsgLine; the Woosim method maps 1, 2
     * and 3 to printer values 0, 1 and 2.
     */
    private static final int ALIGNMENT_LEFT   = 1;
    private static final int ALIGNMENT_CENTER = 2;
    private static final int ALIGNMENT_RIGHT  = 3;

	private Context 			 mContext;
    private UtilReceiptItem mReceiptItem;

    /**
     * mReissue appends "재발행" to the trade-type line; mCardSlip selects the card-slip layout over
     * the cash-receipt layout in every builder.
     */
    private boolean		    mReissue;
    private boolean		    mCardSlip;
	private int             mDevice;
	/**
	 * Upper-cased "device_kind" value; on the Woosim path it is also the Bluetooth device name
	 * that startWoosim looks for among bonded devices.
	 */
	private String          mDeviceKind;

    private SharedPreferences mPreferences;
    private BluetoothAdapter  mBluetoothAdapter;

    /**
     * Only the objects for the chosen device are created in the constructor; the others stay null
     * and are reached only under a matching mDevice.
     */
    private Kis2000Manager   mKis;
    private WoosimManager    mPrintService;
    private WoosimService    mWoosim;

    /** Woosim handler */
    private Handler mWoosimHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // 인쇄 시작
                // Woosim printing starts only here, after the connection posts message 1, not from
                // print().
                new TaskPrint().execute();
                break;
            case 2: // 연결 실패
                Toast.makeText(mContext, "우심 단말기 연결에 실패하였습니다.",
                               Toast.LENGTH_SHORT).show();
                break;
            case 3: // 수신 데이터 처리
                mWoosim.processRcvData((byte[]) msg.obj, msg.arg1);
                break;
            }
        }
    };

    /**
     * Reads the preferences once, so a device change takes effect only for a new UtilReceipt; the
     * receipt item must return non-null strings, because the trade type and the optional fields
     * are compared with equals().
     */
    public UtilReceipt(Context context, UtilReceiptItem receiptItem, boolean reissue) {
    	mContext = context;
        mReceiptItem = receiptItem;
        mReissue = reissue;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        Resources resources = mContext.getResources();
        mDeviceKind = mPreferences.getString("device_kind",
                                             resources.getString(R.string.device_kind_val_0));
        // The comparisons below are made against this upper-cased value, so they match only
        // resource values that are written in upper case.
        mDeviceKind = mDeviceKind.toUpperCase();

        if (mDeviceKind.equals(resources.getString(R.string.device_kind_val_1))) {
        	mDevice = USE_KIS;
        	mKis = new Kis2000Manager();
        } else if(mDeviceKind.equals(resources.getString(R.string.device_kind_val_2))) {
        	mDevice = USE_WOOSIM;
        	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            mPrintService = new WoosimManager(mWoosimHandler, mBluetoothAdapter);
            mWoosim = new WoosimService(mWoosimHandler);
        }else{
		  	// Neither KIS nor Woosim matched; Bixolon is used when AppInfo.CheckBixolon() is true,
		  	// otherwise no device is set and print() only shows a toast.
		  	if(AppInfo.CheckBixolon()){
		  		mDevice = USE_BIXOLON;
		  	} else {
              mDevice = USE_NO_DEVICE;
          }
		  }

        String tradeType = mReceiptItem.getTradeType();
        // Only the exact trade types "카드 결제" and "카드 취소" select the card slip; any other value,
        // cash included, leaves mCardSlip false and prints the cash-receipt layout.
        if (tradeType.equals("카드 결제") || tradeType.equals("카드 취소")) {
        	mCardSlip = true;
        }
    }

    /**
     * Entry point; must run on the UI thread because it may start TaskPrint and show toasts. On
     * Woosim it returns before anything prints, since printing waits for the handler.
     */
    public void print() {
        switch (mDevice) {
        case USE_KIS:
        	startKis();
        	break;
        case USE_WOOSIM:
        	startWoosim();
        	break;
	     case USE_BIXOLON:
		     new TaskPrint().execute();
		     break;
        default:
        	Toast.makeText(mContext, "영수증 출력 장비를 선택해주십시오.",
                    Toast.LENGTH_SHORT).show();
          break;
        }
    }

    private void startKis() {
        // When openDevice fails, nothing prints and no message is shown.
        if (mKis.openDevice(mContext)) {
        	new TaskPrint().execute();
        }
    }

    private void startWoosim() {
        // Scans all bonded devices for a name equal, ignoring case, to mDeviceKind; when none
        // matches, nothing happens and no toast appears.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() != null && device.getName().toUpperCase().equals(mDeviceKind)) {
                // A connection is started only while getState() returns 0, so an existing
                // connection is not restarted.
                if (mPrintService.getState() == 0) {
                    mPrintService.start();
                    mPrintService.connect(mBluetoothAdapter.getRemoteDevice(device.getAddress()));
                }
            }
        }

        /* 연결 결과는 mWoosimHandler에서 처리되며, 인쇄(TaskPrint)도 그곳에서 시작된다. */
    }

    /**
     * Runs one print job: the dialog on the UI thread, rendering and sending in doInBackground,
     * then cleanup and error reporting in onPostExecute.
     */
    private class TaskPrint extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            // Not cancelable, so the user cannot dismiss the dialog while copies are still being
            // sent; only onPostExecute closes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setTitle("인쇄중");
            mProgressDialog.setMessage("영수중 인쇄중입니다.\n잠시만 기다려 주십시오.");
            mProgressDialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            int printCount = 1;
            // When "receiptset_print_type" is true, three copies are printed at positions 0, 1 and
            // 2, labelled for the customer, the merchant and the card company; otherwise only the
            // customer copy at position 0 is printed.
            boolean printCardSlip = mPreferences.getBoolean("receiptset_print_type", false);

            if (printCardSlip == true) printCount = 3;

            // The Bixolon path builds one request for position 0 and returns false when printBixolon
            // could not send it; copies and delay travel in that request.
            if(AppInfo.CheckBixolon()){
				return printBixolon(0);
			}else {
                try {
                    // Position i selects the copy label and whether the card number is masked;
                    // only position 0 is masked.
                    for (int i = 0; i < printCount; i++) {
                        switch (mDevice) {
                            case USE_KIS:
                                mKis.printText(mContext, makeKisMsg(i));
                                break;
                            case USE_WOOSIM:
                                printWoosimMsg(i);
                                break;
                        }

                        // The wait falls only between copies: with the default "5" and three
                        // copies the loop sleeps twice for 5000 ms each, adding 10 seconds, and
                        // nothing follows the last copy.
                        if (i + 1 < printCount) {
                            int printDelay = Integer.valueOf(mPreferences.getString("receiptset_print_delay", "5"));
                            Thread.sleep(printDelay * 1000);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread after doInBackground, so the dialog is dismissed whatever the
            // result.
            mProgressDialog.dismiss();

            switch (mDevice) {
            case USE_KIS:
                // Closing here means the next print() must open the KIS device again through
                // startKis.
                if (mKis.isOpen()) mKis.closeDevice();
                break;
            case USE_WOOSIM:
                // The Woosim connection is stopped only in state 3, the same state woosimSendData
                // requires before it writes.
                if (mPrintService.getState() == 3)
                    mPrintService.stop();
                break;
            }

            // On the Bixolon path, true only means the external activity was launched, not that
            // paper was printed.
            if (result == false) {
                Toast.makeText(mContext, "영수증 출력 작업을 정상적으로 수행하지 못하였습니다.",
                               Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Issue time stamped when each copy is rendered, as year.month.day and 24-hour time; it is
         * separate from the approval date taken from the item.
         */
        private String getNowDate() {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
            return sdf.format(date);
		 }

        /** KIS2000 Related Methods */

        private String makeKisMsg(int position) {
            String msg = "";

            msg += makeKisMsgLine(true, false, true, true, ALIGNMENT_CENTER,
            					          "영  수  증\n\n");
            msg += makeKisMsgLine("발행일시: " + getNowDate() + "\n");
            msg += makeKisMsgLine(LINE_DOUBLE + "\n");

            msg += makeKisMsgLine(false, false, true, false, ALIGNMENT_CENTER, "공 급 자\n");
            msg += makeKisMsgLine(LINE_SINGLE + "\n");
            msg += makeKisMsgLine(false, false, false, false, ALIGNMENT_LEFT,
                                  "거래번호: " + mReceiptItem.getTradeNumber() + "\n");
            msg += "공 급 자: " + mReceiptItem.getLicenseeName() + "\n";
            msg += "사업자NO: " + mReceiptItem.getLicenseeNumber()  + "\n";
            // Owner, address and phone lines are left out when the value is an empty string.
            msg += mReceiptItem.getLicenseeOwner().equals("") ? "" :
                   "대 표 자: " + mReceiptItem.getLicenseeOwner()  + "\n";
            msg += mReceiptItem.getLicenseeAddress().equals("") ? "" :
                   "주    소: " + mReceiptItem.getLicenseeAddress() + "\n";
            msg += mReceiptItem.getLicenseePhone().equals("") ? "" :
                   "연 락 처: " + mReceiptItem.getLicenseePhone() + "\n";
            msg += makeKisMsgLine(LINE_DOUBLE + "\n");

            if (mCardSlip == true) {
            	msg += makeKisMsgLine(true, false, false, false, ALIGNMENT_CENTER,
                                      "CREDIT CARD SLIP\n");
            	msg += makeKisMsgLine(LINE_SINGLE + "\n");
            	if (mReissue == true) {
            		msg += "구    분: " + mReceiptItem.getTradeType() + "재발행\n";
            	} else {
            		msg += "구    분: " + mReceiptItem.getTradeType() + "\n";
            	}
            } else {
            	msg += makeKisMsgLine(true, false, false, false, ALIGNMENT_CENTER,
                                      "CASH RECEIPT SLIP\n");
            	msg += makeKisMsgLine(LINE_SINGLE + "\n");
            	if (mReissue == true) {
            		msg += "구    분: " + mReceiptItem.getTradeType() + "재발행\n";
            	} else {
            		msg += "구    분: " + mReceiptItem.getTradeType() + "\n";
            	}
            }
            msg += mReceiptItem.getCardName().equals("") ? "" :
            	   "카드종류: " + mReceiptItem.getCardName().trim()  + "\n";

            String cardNumber = mReceiptItem.getCardNumber();
            StringBuilder maskingCardNumber = new StringBuilder(cardNumber);
            // Card slip masking on the customer copy: a 19-character number such as
            // "1234-5678-9012-3456" becomes "1234-5678-****-3456", while other lengths replace
            // indices 5 to 10, so "1234567890123456" becomes "12345******23456".
            if (mCardSlip == true) {
            	if (cardNumber.length() == 19) {
            		cardNumber = maskingCardNumber.replace(10, 14, "****").toString();
                } else {
                	cardNumber = maskingCardNumber.replace(5, 11, "******").toString();
                }
            	msg += (position == 0) ? "카드번호: " + cardNumber + "\n" :
            							 "카드번호: " + mReceiptItem.getCardNumber()  + "\n";
            } else {
            	// Cash receipt masking: at 12 or more characters, indices 8 to 11 are hidden, so
            	// "123456789012" becomes "12345678****"; shorter values lose their last four, so
            	// "1234567890" becomes "123456****".
            	if (cardNumber.length() >= 12) {
            		cardNumber = maskingCardNumber.replace(8, 12, "****").toString();
            	} else {
            		cardNumber = maskingCardNumber.replace(
						cardNumber.length() - 4, cardNumber.length(), "****").toString();
            	}
            	msg += (position == 0) ? "사용자NO: " + cardNumber + "\n" :
            							 "사용자NO: " + mReceiptItem.getCardNumber()  + "\n";
            }
            // The same item field prints as the installment months on a card slip and as the
            // receipt type on a cash receipt.
            msg += (mCardSlip) ? "할부개월: " + mReceiptItem.getInstallment() + "\n" :
            					 "유    형: " + mReceiptItem.getInstallment() + "\n";
            msg += "승인번호: " + mReceiptItem.getAuthNumber()  + "\n";
            msg += "승인일시: " + mReceiptItem.getAuthDate() + "\n";
            msg += mReceiptItem.getCompName().equals("") ? "" :
            	   "매 입 사: " + mReceiptItem.getCompName().trim()  + "\n";
            msg += mReceiptItem.getFranchiseNum().equals("") ? "" :
            	   "가맹점번호: " + mReceiptItem.getFranchiseNum().trim()  + "\n";

            msg += makeKisMsgLine(LINE_DOUBLE + "\n");
            msg += makeKisMsgLine(false, false, true, false, 
                                  ALIGNMENT_LEFT, "합계:");
            // Right-aligns the sum in 11 columns after "합계:": "10,000" has 6 characters, so 5
            // spaces come first. Sums longer than 11 follow the label with no padding.
            if (mReceiptItem.getSum().length() > 11) {
            	msg += mReceiptItem.getSum() + "\n";
            } else {
            	int totalCount = 11 - mReceiptItem.getSum().length();
    			for (int i = 0; i < totalCount; i++) {
    				msg += " ";
    			}
    			msg += mReceiptItem.getSum()  + "\n";
            }
            msg += makeKisMsgLine(LINE_DOUBLE + "\n");

            if (mCardSlip == true) {
            	msg += "전자서명함\n";
            	msg += makeKisMsgLine(LINE_DOUBLE + "\n");
            } else {
            	msg += makeKisMsgLine(false, false, false, false, ALIGNMENT_CENTER,
                                      "현금영수증문의사항\n");
            	msg += makeKisMsgLine(LINE_SINGLE + "\n");
            	msg += "상담전화 : 1544-2020\n";
            	msg += "인 터 넷 : http://현금영수증.kr\n";
            	msg += makeKisMsgLine(LINE_DOUBLE + "\n");
            }

            // The trailing blank lines feed the paper past the last text of each copy; positions
            // above 1 all receive the card-company label.
            if (position == 0) {
            	msg += makeKisMsgLine(false, false, false, false, ALIGNMENT_RIGHT,
                                      "(고객용)\n\n\n\n\n");
            } else if (position == 1) {
            	msg += makeKisMsgLine(false, false, false, false, ALIGNMENT_RIGHT,
                                      "(가맹점용)\n\n\n\n\n");
            } else {
            	msg += makeKisMsgLine(false, false, false, false, ALIGNMENT_RIGHT,
                                      "(카드사용)\n\n\n\n\n");
            }

            return msg;
        }

        /**
         * Prefixes PRINT_NORMAL so a plain line does not keep the bold, size or alignment commands
         * of an earlier styled line.
         */
        private String makeKisMsgLine(String msg) {
        	// new String(byte[]) decodes the command bytes with the platform default charset
        	// before they are joined to the text.
        	return new String(Kis2000Command.PRINT_NORMAL) + msg;
        }

        /**
         * Builds the command prefix in a fixed order (bold, underline, size, then alignment)
         * followed by the text.
         */
        private String makeKisMsgLine(boolean useBold, boolean useUnderline,
        		boolean useDoubleWidth, boolean useDoubleHeight,
        		int alignment, String msg) {
        	String res = "";

        	if (useBold == true)
        		res += new String(Kis2000Command.PRINT_BOLD);
        	if (useUnderline == true)
        		res += new String(Kis2000Command.PRINT_UNDERLINE);
        	// Only one size command is emitted: both flags give the combined width-and-height
        	// command instead of two separate ones.
        	if (useDoubleWidth == true && useDoubleHeight == true) {
        		res += new String(Kis2000Command.PRINT_DOUBLE_WIDTH_HEIGHT);
        	} else if (useDoubleHeight == true) {
        		res += new String(Kis2000Command.PRINT_DOUBLE_HEIGHT);
        	} else if (useDoubleWidth == true) {
        		res += new String(Kis2000Command.PRINT_DOUBLE_WIDTH);
        	}
        	// An alignment outside the three constants adds no alignment command.
        	switch (alignment) {
        	case ALIGNMENT_LEFT:
        		res += new String(Kis2000Command.PRINT_ALIGNMENT_LEFT);
        		break;
        	case ALIGNMENT_CENTER:
        		res += new String(Kis2000Command.PRINT_ALIGNMENT_CENTER);
        		break;
        	case ALIGNMENT_RIGHT:
        		res += new String(Kis2000Command.PRINT_ALIGNMENT_RIGHT);
        		break;
        	}
        	res += msg;
        	
        	return res;
        }

		/**
		 * Sends the whole receipt as JSON in the data URI of the launch intent of
		 * PRINT_PACKAGE_NAME. The text blocks are keyed printText(1) to printText(14), one key
		 * each. Any exception, including the package not being installed, ends the call and
		 * returns false.
		 */
		private boolean printBixolon(int position) {
		    // Only the customer copy (position 0) is rendered; the extra copies are requested
		    // through Contents.doInclude.
		    JSONObject printData = new JSONObject();

			try {
				//config
				JSONObject configData = new JSONObject();
				// The printer MAC address, terminal ID and business number come from preferences
				// and default to empty strings.
				configData.put("Attributes.printerMacAddress", mPreferences.getString("bx_mac_address", ""));
				printData.put("Contents.config", configData);

				//resultContents
				JSONObject resultContentsData = new JSONObject();
				resultContentsData.put("Attributes.resultForUTI", "Payment_Result://");
				resultContentsData.put("Attributes.resultForPakageName", "dortatroNew.jego1");
				printData.put("Contents.resultContents", resultContentsData);

				//Info
				JSONObject infoData = new JSONObject();
				infoData.put("Attributes.terminalID", mPreferences.getString("device_id", ""));
				infoData.put("Attributes.businessNumber", mPreferences.getString("licensee_number", ""));
				infoData.put("Attributes.digitalSign", "YES");
				infoData.put("Attribute.Info.displayCardString", "NO");
				printData.put("Contents.Info", infoData);

				// Arguments are text, alignment index (0 left, 1 center, 2 right), bold,
				// underline, font size and delay.
				printData.put("Contents.printText(" + 1 + ")", createTextContext("영 수 증" + "\n", 1, true, false, 2, 0));
				printData.put("Contents.printText(" + 2 + ")", createTextContext( "발행일시:" + new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss", Locale.KOREA).format(new Date()), 0, false, false, 1, 0));
				printData.put("Contents.printText(" + 3 + ")", createTextContext("================================", 0, false, false, 1, 0));
				printData.put("Contents.printText(" + 4 + ")", createTextContext("공 급 자", 1, false, false, 1, 0));
				printData.put("Contents.printText(" + 5 + ")", createTextContext("--------------------------------", 0, false, false, 1, 0));
				String sellerInfo = "거래번호: " + mReceiptItem.getTradeNumber()  + "\n"
						+ "공 급 자: " + mReceiptItem.getLicenseeName()  + "\n"
						+ "사업자NO: " + mReceiptItem.getLicenseeNumber()
						+ (mReceiptItem.getLicenseeOwner().equals("")? "" : "\n대 표 자: " + mReceiptItem.getLicenseeOwner())
						+ (mReceiptItem.getLicenseeAddress().equals("")? "" : "\n주    소: " + mReceiptItem.getLicenseeAddress())
						+ (mReceiptItem.getLicenseePhone().equals("")? "" : "\n연 락 처: " + mReceiptItem.getLicenseePhone());
				printData.put("Contents.printText(" + 6 + ")", createTextContext(sellerInfo, 0, false, false, 1, 0));
				printData.put("Contents.printText(" + 7 + ")", createTextContext("================================", 0, false, false, 1, 0));

				String cardNum = mReceiptItem.getCardNumber();
				// Uses the same masking as the KIS path, except that a card number is masked at
				// indices 10 to 13 whatever its length, and a cash number is masked when longer
				// than 11 characters.
				String buyerInfo = (mCardSlip?
						"카드번호: " + ((position == 0)?
						new StringBuilder(cardNum).replace(10, 14, "****").toString() : cardNum) + "\n"
						:
						"사용자NO: " + ((position == 0)?
						((cardNum.length() > 11) ? (
                                cardNum.substring(0, 8) + "****"
                                        + cardNum.substring(12, cardNum.length()))
                                : cardNum.substring(0, cardNum.length() - 4) + "****")
						: cardNum) + "\n")
						+ (mCardSlip? ("할부개월: " + mReceiptItem.getInstallment() + "\n")
						: "유    형: " + mReceiptItem.getInstallment() + "\n")
						+ "승인번호: " + mReceiptItem.getAuthNumber() + "\n"
						+ "승인일시: " + mReceiptItem.getAuthDate()
						+ (mReceiptItem.getCompName().equals("")? "" : "\n매 입 사: " + mReceiptItem.getCompName().trim())
						+ (mReceiptItem.getFranchiseNum().equals("")? "" : "\n가맹점번호: " + mReceiptItem.getFranchiseNum().trim());
				printData.put("Contents.printText(" + 8 + ")", createTextContext(buyerInfo, 0, false, false, 1, 0));
				printData.put("Contents.printText(" + 9 + ")", createTextContext("================================", 0, false, false, 1, 0));

				// Sums longer than 11 characters go on their own line at font size 2; shorter ones
				// use the same 11-column padding as the KIS receipt.
				if(mReceiptItem.getSum().length() > 11) {
					printData.put("Contents.printText(" + 10 + ")", createTextContext( "합계\n" + mReceiptItem.getSum(), 0, false, false, 2, 0));
				}else{
					int totalCount = 11 - mReceiptItem.getSum().length();
					String total = "합계:";
					for (int i = 0; i < totalCount; i++) {
						total += " ";
					}
					printData.put("Contents.printText(" + 10 + ")", createTextContext( total + mReceiptItem.getSum(), 0, false, false, 1, 0));
				}

				printData.put("Contents.printText(" + 11 + ")", createTextContext("================================", 0, false, false, 1, 0));
				if(mCardSlip) {
					printData.put("Contents.printText(" + 12 + ")", createTextContext( "전자서명함", 0, false, false, 1, 0));
				} else {

					printData.put("Contents.printText(" + 12 + ")", createTextContext("현금영수증문의사항\n" + "================================\n" + "상담전화 : 1544-2020\n" + "인 터 넷 : http://현금영수증.kr", 0, false, false, 1, 0));
				}
				printData.put("Contents.printText(" + 13 + ")", createTextContext("================================", 0, false, false, 1, 0));

				if (position == 0) {
					printData.put("Contents.printText(" + 14 + ")", createTextContext( "(고객용)\n\n\n" , 2, false, false, 1, 0));
				} else if (position == 1) {
					printData.put("Contents.printText(" + 14 + ")", createTextContext( "(가맹점용)\n\n\n" , 2, false, false, 1, 0));
				} else {
					printData.put("Contents.printText(" + 14 + ")", createTextContext( "(카드사)\n\n\n" , 2, false, false, 1, 0));
				}

				boolean printCardSlip = mPreferences.getBoolean("receiptset_print_type", false);
				// The copy count is fixed at 3, and the delay in seconds is taken from the same
				// preference as the KIS and Woosim loop.
				if (printCardSlip) {
					int printDelay = Integer.valueOf(mPreferences.getString("receiptset_print_delay", "5"));
					JSONObject copiesData = new JSONObject();
					copiesData.put("Attributes.doPrintTwoCopies", 3);
					copiesData.put("Attributes.DelayTimesForNextCopies", printDelay);
					printData.put("Contents.doInclude", copiesData);
				}

				String PRINT_SCHEME = "paymentApp://?";
				String printInfo = PRINT_SCHEME + printData.toString();
				String PRINT_PACKAGE_NAME ="com.bixolon.icpayksn";

				Intent printIntent = mContext.getPackageManager().getLaunchIntentForPackage(PRINT_PACKAGE_NAME);
				printIntent.setData(Uri.parse(printInfo));
				// FLAG_ACTIVITY_NO_HISTORY keeps the launched activity out of the back stack once
				// the user leaves it.
				printIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				mContext.startActivity(printIntent);

			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * Wraps one text block in the attribute keys used by printBixolon; flags become "YES" or
		 * "NO", and the size and delay become strings.
		 */
		private JSONObject createTextContext(String text, int align, boolean bold, boolean underline, int fontSize, int printDelay){
			JSONObject textData = null;
			String[] alignment = { "left", "center", "right" , null};

			// Indices above 2 are clamped to right alignment.
			if(align > 2)
				align = 2;

			try {
				textData = new JSONObject();
				textData.put("Attributes.contents", text);
				textData.put("Attributes.alignment", alignment[align]);
				textData.put("Attributes.isBold", (bold?"YES":"NO"));
				textData.put("Attributes.isUnderline", (underline?"YES":"NO"));
				textData.put("Attributes.fontSize", Integer.toString(fontSize));
				if(printDelay >= 0){
					textData.put("Attributes.delayPrint", Integer.toString(printDelay));
				}
				else {
					textData.put("Attributes.delayPrint", "-" + Integer.toString(printDelay));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return textData;
		}

        /** Woosim Related Methods */

        private void printWoosimMsg(int position) {
        	printWoosimMsgLine(true, false, false, 2, 2, 2, "영 수 증\n");
        	printWoosimMsgLine(false, false, false, 1, 1, 1, "발행일시: " + getNowDate());
        	printWoosimMsgLine(LINE_DOUBLE);

        	printWoosimMsgLine(false, false, false, 2, 1, 2, "공 급 자");
        	printWoosimMsgLine(LINE_SINGLE);

        	String sellerInfo = "거래번호: " + mReceiptItem.getTradeNumber() + "\n" +
        							"공 급 자: " + mReceiptItem.getLicenseeName()  + "\n" +
        							"사업자NO: " + mReceiptItem.getLicenseeNumber() +
        						(mReceiptItem.getLicenseeOwner().equals("")? "" : "\n대 표 자: " + mReceiptItem.getLicenseeOwner()) +
        						(mReceiptItem.getLicenseeAddress().equals("")? "" : "\n주    소: " + mReceiptItem.getLicenseeAddress()) +
        						(mReceiptItem.getLicenseePhone().equals("")? "" : "\n연 락 처: " + mReceiptItem.getLicenseePhone());
        	printWoosimMsgLine(false, false, false, 1, 1, 1, sellerInfo);
        	printWoosimMsgLine(LINE_DOUBLE);

        	// A single flag chooses both the slip heading and the card or cash detail lines below.
        	String billType = mCardSlip? "CREDIT CARD SLIP" : "CASH RECEIPT SLIP";
        	printWoosimMsgLine(true, false, false, 1, 1, 2, billType);
        	printWoosimMsgLine(LINE_SINGLE);

            String buyerInfo = mReissue? ("구    분: " + mReceiptItem.getTradeType() + "재발행\n") : ("구    분: " + mReceiptItem.getTradeType() + "\n");
        	buyerInfo += mReceiptItem.getCardName().equals("") ? "" : "카드종류: " + mReceiptItem.getCardName().trim() + "\n";

        	String cardNumber = mReceiptItem.getCardNumber();
            // Only the customer copy is masked: a card number at indices 10 to 13, a cash number
            // at indices 8 to 11 when longer than 11 characters, otherwise its last four
            // characters.
            if (mCardSlip == true)
            	buyerInfo += (position == 0)? "카드번호: " + new StringBuilder(cardNumber).replace(10, 14, "****").toString()  + "\n" :
            											"카드번호: " + mReceiptItem.getCardNumber()  + "\n";
            else
            	buyerInfo += (position == 0)? "사용자NO: " + ((cardNumber.length() > 11)?
        											cardNumber.substring(0, 8) + "****" + cardNumber.substring(12, cardNumber.length()) :
        											cardNumber.substring(0, cardNumber.length() - 4) + "****") + "\n" :
        											"사용자NO: " + mReceiptItem.getCardNumber()  + "\n";
            buyerInfo += (mCardSlip)? ("할부개월: " + mReceiptItem.getInstallment() + "\n") :
            									("유    형: " + mReceiptItem.getInstallment() + "\n");
            buyerInfo += "승인번호: " + mReceiptItem.getAuthNumber() + "\n" +
            					"승인일시: " + mReceiptItem.getAuthDate() +
            					(mReceiptItem.getCompName().equals("")? "" : "\n매 입 사: " + mReceiptItem.getCompName().trim()) +
            					(mReceiptItem.getFranchiseNum().equals("")? "" : "\n가맹점번호: " + mReceiptItem.getFranchiseNum().trim());
        	printWoosimMsgLine(false, false, false, 1, 1, 1, buyerInfo);
        	printWoosimMsgLine(LINE_DOUBLE);

        	// When the sum exceeds 11 characters, the label and the sum go out as two blocks with
        	// the sum right-aligned; otherwise they share one padded line.
        	if (mReceiptItem.getSum().length() > 11) {
        		printWoosimMsgLine(false, false, false, 2, 1, 1, "합계:");
        		printWoosimMsgLine(false, false, false, 2, 1, 3, mReceiptItem.getSum());
        	} else {
        		int totalNum = 11 - mReceiptItem.getSum().length();
        		String total = "합계:";
        		for (int i = 0; i < totalNum; i++) {
        			total += " ";
        		}
        		printWoosimMsgLine(false, false, false, 2, 1, 1, total + mReceiptItem.getSum());
        	}
        	printWoosimMsgLine(LINE_DOUBLE);

        	if (mCardSlip)
        		printWoosimMsgLine(false, false, false, 2, 1, 1, "전자서명함");
        	else
        		printWoosimMsgLine(false, false, false, 1, 1, 2,
        									"현금영수증문의사항\n" +
        									LINE_DOUBLE + "\n" +
        									"상담전화 : 1544-2020\n" +
        									"인 터 넷 : http://현금영수증.kr");

        	printWoosimMsgLine(LINE_DOUBLE);

        	if (position == 0)
        		printWoosimMsgLine(false, false, false, 1, 1, 3, "(고객용)\n\n\n");
        	else if (position == 1)
        		printWoosimMsgLine(false, false, false, 1, 1, 3, "(가맹점용)\n\n\n");
        	else
        		printWoosimMsgLine(false, false, false, 1, 1, 3, "(카드사)\n\n\n");
        }

    	/**
    	 * Sends a plain line in normal size, left-aligned, encoded with the platform default
    	 * charset.
    	 */
    	private void printWoosimMsgLine(String msg) {
            final ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
            byte[] cmdPrnStyle = WoosimCmd.setTextStyle(false, false, false, 1, 1);
            byte[] cmdPrnAlign = WoosimCmd.setTextAlign(0);
            byte[] cmdPrint    = WoosimCmd.printData();

            buffer.append(cmdPrnStyle, 0, cmdPrnStyle.length);
            buffer.append(cmdPrnAlign, 0, cmdPrnAlign.length);
            buffer.append(msg.getBytes(), 0, msg.length());
            buffer.append(cmdPrint, 0, cmdPrint.length);

            // Each block is preceded by a printer initialization, so style and alignment never
            // carry over from the previous block.
            woosimSendData(WoosimCmd.initPrinter());
            woosimSendData(buffer.toByteArray());
        }

    	/**
    	 * Sends one styled block: text style, alignment, text bytes, then the print command,
    	 * collected in one buffer.
    	 */
    	private void printWoosimMsgLine(boolean bBoldNonPcl,
    									boolean bUnderLine,
    									boolean bSmallFont,
    									int isizWidth,
    									int isizHeight,
    									int ialign,
    									String IData) {
            final ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
            byte[] cmdPrnStyle = WoosimCmd.setTextStyle(bBoldNonPcl, bUnderLine, bSmallFont,
            															isizWidth, isizHeight);
            byte[] cmdPrnAlign;
            byte[] cmdPrint    = WoosimCmd.printData();
            // Maps the class alignment codes to Woosim values 0, 1 and 2; any other code falls
            // back to left.
            switch (ialign) {
            case ALIGNMENT_LEFT:
            	cmdPrnAlign = WoosimCmd.setTextAlign(0);
            	break;
            case ALIGNMENT_CENTER:
            	cmdPrnAlign = WoosimCmd.setTextAlign(1);
            	break;
            case ALIGNMENT_RIGHT:
            	cmdPrnAlign = WoosimCmd.setTextAlign(2);
            	break;
            default:
            	cmdPrnAlign = WoosimCmd.setTextAlign(0);
            	break;
            }

            buffer.append(cmdPrnStyle, 0, cmdPrnStyle.length);
            buffer.append(cmdPrnAlign, 0, cmdPrnAlign.length);
            try {
				// The text is encoded as EUC-KR for Korean; if that charset were unavailable, the
				// text would be skipped but the style and print commands would still be sent.
				buffer.append(IData.getBytes("euc-kr"), 0, IData.getBytes("euc-kr").length);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            buffer.append(cmdPrint, 0, cmdPrint.length);

            woosimSendData(WoosimCmd.initPrinter());
            woosimSendData(buffer.toByteArray());
        }

        /**
         * Writes only while the connection is in state 3 and the data is non-empty; otherwise the
         * block is dropped with no error to the caller.
         */
        private void woosimSendData(byte[] data) {
            if (mPrintService.getState() != 3
                || data.length == 0) return;
            mPrintService.write(data);
        }
    }
}
