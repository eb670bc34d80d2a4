/*
 * Shows a settings screen built from the settings preference XML, where the user picks a card
 * reader type, resets the stored device id, switches extra sending options and edits business
 * details. initActivity binds each preference to a listener and fills summaries from the default
 * shared preferences; the listeners then keep summaries and enabled states in step as values
 * change. Choosing a Bluetooth reader runs isServiceable first, which sets mBluetoothAdapter, and
 * only then checks the paired devices, showing dialogs through onCreateDialog when the choice is
 * refused. The activity returns RESULT_OK only after a device id reset and RESULT_CANCELED on
 * back.
 */
package dortatro.android.creditcardpayment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

import dortatro.cardpayment.appinfo.AppInfo;

public class Settings extends PreferenceActivity{
	
	private SharedPreferences mSharedPrefs;
	private Preference mPreDeviceRegReset;
	private ListPreference mPreDeviceList;
	private Preference mPreAppVersion;
	private CheckBoxPreference mChkUseOtherSend;
	private CheckBoxPreference mChkUseHtmlEmail;
	private EditTextPreference mEtxtLicenseeName;
	private EditTextPreference mEtxtLicenseeOwner;
	private EditTextPreference mEtxtLicenseeAddress;
	private EditTextPreference mEtxtLicenseePhone;
	private EditTextPreference mTxtEmailToAddress1;
	/**
	 * Editor created once in initActivity and reused by resetDeviceNumber to clear device_id.
	 */
	private SharedPreferences.Editor mPreferenceEdit;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog, so each must be distinct.
	 */
	private final int DIALOG_DEVICE_REG_RESET = 0;
	private final int DIALOG_NOT_USE_DEVICE = 1;
	private final int DIALOG_UNSUPPORTED = 2;

	/**
	 * Request code matched in onActivityResult for the Bluetooth enable prompt.
	 */
	private final int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Assigned only inside isServiceable; deviceKindChaged reads it only after that call returns
	 * true, so it is non-null there.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be inflated before initActivity runs, because every findPreference
		// lookup there depends on them.
		addPreferencesFromResource(R.xml.settings);
		initActivity();
	}

	@Override
	public void onBackPressed() {
		//set result data for the parent activity
		//결과 처리
		setResult(RESULT_CANCELED);
		finish();		
	}

	private void initActivity() {
		//초기화
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPreferenceEdit = mSharedPrefs.edit();

		//device reset
		//단말기 초기화
		mPreDeviceRegReset = findPreference("licensee_number_reset");
		mPreDeviceRegReset.setOnPreferenceClickListener(deviceRegResetClick);
		//device kind
		//단말기 종류
		mPreDeviceList = (ListPreference)findPreference("device_kind");
		mPreDeviceList.setOnPreferenceChangeListener(deviceKindChaged);
		//app version
		//현재 버전
		AppInfo app = (AppInfo)getApplication();
		mPreAppVersion = findPreference("app_version");
		mPreAppVersion.setSummary(app.getApplicationVersion());
		
		//setting other send
		//기타 전송 설정
		mChkUseOtherSend = (CheckBoxPreference)findPreference("other_send_activation");
		mChkUseOtherSend.setOnPreferenceClickListener(chkUseOtherSendClick);
		mChkUseHtmlEmail = (CheckBoxPreference)findPreference("use_email_form_html");
		mTxtEmailToAddress1 = (EditTextPreference)findPreference("email_to_address1");
		// Only enables here; when unchecked, the two options keep the enabled state they were
		// given before this, and chkUseOtherSendClick keeps them in step afterwards.
		if(mChkUseOtherSend.isChecked()){
			mChkUseHtmlEmail.setEnabled(true);
			mTxtEmailToAddress1.setEnabled(true);
		}
		
		//상호명
		String sSummary;
		mEtxtLicenseeName = (EditTextPreference)findPreference("licensee_name");
		mEtxtLicenseeName.setOnPreferenceChangeListener(licenseeInfoChanged);
		String strLicenseeName = mSharedPrefs.getString("licensee_name", "");
		// An empty stored value shows a prompt to set the name instead of a blank summary; the
		// three fields below follow the same pattern.
		sSummary = TextUtils.isEmpty(strLicenseeName) ? "상호명을 설정해주십시오." : strLicenseeName;
		mEtxtLicenseeName.setSummary(sSummary);
		//대표자명
		mEtxtLicenseeOwner = (EditTextPreference)findPreference("licensee_owner");
		mEtxtLicenseeOwner.setOnPreferenceChangeListener(licenseeInfoChanged);
		String strLicenseeOwner = mSharedPrefs.getString("licensee_owner", "");
		sSummary = TextUtils.isEmpty(strLicenseeOwner) ? "대표자명을 설정해주십시오." : strLicenseeOwner;
		mEtxtLicenseeOwner.setSummary(sSummary);
		//사업장 주소
		mEtxtLicenseeAddress = (EditTextPreference)findPreference("licensee_address");
		mEtxtLicenseeAddress.setOnPreferenceChangeListener(licenseeInfoChanged);
		String strLicenseeAddress = mSharedPrefs.getString("licensee_address", "");
		sSummary = TextUtils.isEmpty(strLicenseeAddress) ? "사업자 주소를 설정해주십시오." : strLicenseeAddress;
		mEtxtLicenseeAddress.setSummary(sSummary);
		//연락처
		mEtxtLicenseePhone = (EditTextPreference)findPreference("licensee_phone");
		mEtxtLicenseePhone.setOnPreferenceChangeListener(licenseeInfoChanged);
		String strLicenseePhone = mSharedPrefs.getString("licensee_phone", "");
		sSummary = TextUtils.isEmpty(strLicenseePhone) ? "연락처를 설정해주십시오." : strLicenseePhone;
		mEtxtLicenseePhone.setSummary(sSummary);
		
		// Read-only rows showing the device id and licensee number as stored, or an empty string
		// if never set.
		Preference preCardDeviceId = findPreference("disp_card_device_id");
		preCardDeviceId.setSummary(mSharedPrefs.getString("device_id", ""));

		Preference preOfficeNumber = findPreference("disp_office_sn");
		preOfficeNumber.setSummary(mSharedPrefs.getString("licensee_number", ""));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Bluetooth enable request is handled; other request codes are ignored.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// 블루투스가 활성화되었다면
			if (resultCode == RESULT_OK) {
				// Only informs the user: the device_kind change was already refused, so the reader
				// must be picked again.
				Toast.makeText(this, "블루투스 장치에 연결되었습니다.\n" + "사용 장치를 선택해주십시오.",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "블루투스 장치에 연결할 수 없습니다.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every case shares this title and adds its own message and buttons.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setTitle("알림");
		
		switch (id) {
		case DIALOG_DEVICE_REG_RESET:
			dialog.setMessage("현재의 단말기 정보를 초기화하고\n새로운 단말기 정보를 입력합니다.\n실행 후 현재 단말기 정보는 유지되지 않고 기존의 거래내역은 저장됩니다.\n계속하시겠습니까?")
				.setPositiveButton("계속", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resetDeviceNumber();
					}
				})
				.setNegativeButton("취소", null);
			break;
		case DIALOG_NOT_USE_DEVICE:
			dialog.setMessage("선택하신 기기를 사용할 수 없습니다.\n안드로이드 블루투스 설정에서\n기기 추가 후에 시도해주십시오.")
				.setPositiveButton("검색", null);
			break;
		case DIALOG_UNSUPPORTED:
			dialog.setMessage("사용하고 계신 안드로이드 단말기에서는\n선택하신 카드 단말기를 사용하실 수가 없습니다.\n문의 : (02)555-0123")
			.setPositiveButton("닫기", null);
			break;
		default:
			dialog = null;
		break;
		}
		return dialog.create();
	}
    private Preference.OnPreferenceClickListener deviceRegResetClick =  new Preference.OnPreferenceClickListener() {
        @SuppressWarnings("deprecation")
		public boolean onPreferenceClick(Preference preference) {
        	showDialog(DIALOG_DEVICE_REG_RESET);
			return false;
		}
	};

	@SuppressWarnings("deprecation")
	private void resetDeviceNumber() {
		// An empty device_id clears the registration; commit writes synchronously before the
		// activity finishes with RESULT_OK.
		mPreferenceEdit.putString("device_id", "");
		mPreferenceEdit.commit();
		setResult(RESULT_OK);
		finish();
	}

    private Preference.OnPreferenceChangeListener deviceKindChaged =  new Preference.OnPreferenceChangeListener() {
		@Override
		@SuppressWarnings("deprecation")
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor ed;
			// Upper-cased so the chosen value compares against NONE, SWIPE and the upper-cased
			// bonded device names regardless of case.
			String device = newValue.toString().toUpperCase();

			// These types need no Bluetooth, so the change is accepted with no further checks.
			if (device.equals("NONE") || device.equals("SWIPE")) {
            	return true;
			}

			//지원되는지 판단하고 활성화
			if(!isServiceable(device)) return false;

			//본딩된 장치인지 판단
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
    			for (BluetoothDevice bd : pairedDevices) {
    				// Null names become empty strings so the comparisons below cannot throw.
    				String btDeviceName = bd.getName() == null ? "" : bd.getName().toUpperCase();
    				
    				// A bonded device named SH2000 is treated as KIS2000, so choosing KIS2000
    				// accepts it.
    				if (btDeviceName.equals("SH2000")) {
    					btDeviceName = "KIS2000";
    				}

        			if(btDeviceName.equals(device)){
            			return true;
        			}

        			// A paired device whose name contains spp-r215 accepts the selection whatever
        			// type was chosen, and its MAC address is stored under bx_mac_address; for
        			// example, choosing WOOSIM with only such a device paired still returns true.
        			if(btDeviceName.toLowerCase().contains("spp-r215")){
    	    	        ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    	    	    	ed.putString("bx_mac_address", bd.getAddress());
    	    	    	ed.commit();
            			return true;
        			}
        		}
    		}
			//선택한 기기가 본딩되어 있지 않다면 다이얼로그를 보여주고 선택하지 않는다.
        	showDialog(DIALOG_NOT_USE_DEVICE);
			return false;
		}
	};
	
	private boolean isServiceable(String device){
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
	    // 블루투스 지원 여부 판단
		if (mBluetoothAdapter == null) {
	        Toast.makeText(this, "블루투스를 지원하지 않습니다.\n확인 후 사용해 주십시오..", Toast.LENGTH_LONG).show();
	        return false;
	    }
		// WOOSIM needs API level 9 or higher; below that the unsupported dialog is shown and the
		// change refused.
		if(device.equals("WOOSIM") && Build.VERSION.SDK_INT < 9){
			showDialog(DIALOG_UNSUPPORTED);
			return false;
		}
	    // 블루투스를 지원하면 블루투스 활성화 요청
	    if (!mBluetoothAdapter.isEnabled()) {
	    	// Starts the system enable prompt and refuses the change for now; the outcome arrives
	    	// in onActivityResult under REQUEST_ENABLE_BT.
	    	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			return false;
	    }
		return true;
	}
	
    private Preference.OnPreferenceClickListener chkUseOtherSendClick = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The checkbox has already toggled when this runs, so the HTML email option and the
			// first recipient address follow its new state.
			if(mChkUseOtherSend.isChecked()){
				mChkUseHtmlEmail.setEnabled(true);
				mTxtEmailToAddress1.setEnabled(true);
			}else{
				mChkUseHtmlEmail.setEnabled(false);
				mTxtEmailToAddress1.setEnabled(false);
			}
			return true;
		}
	};
	
    private Preference.OnPreferenceChangeListener licenseeInfoChanged = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The summary shows the new value upper-cased in the default locale, while the saved
			// value stays as typed.
			String sSummary = newValue.toString().toUpperCase(Locale.getDefault());
			// Empty input falls back to the same prompts initActivity uses; a key not listed here
			// keeps an empty summary.
			if(TextUtils.isEmpty(sSummary)){
				if(preference.getKey().equals("licensee_name")){
					sSummary = "상호명을 설정해주십시오.";
				}else if(preference.getKey().equals("licensee_owner")){
					sSummary = "대표자명을 설정해주십시오.";
				}else if(preference.getKey().equals("licensee_address")){
					sSummary = "사업자 주소를 설정해주십시오.";
				}else if(preference.getKey().equals("licensee_phone")){
					sSummary = "연락처를 설정해주십시오.";
				}
			}
			preference.setSummary(sSummary);
			// Returning true lets the new value, even an empty one, be saved.
			return true;
		}
	};
	
}
