/*
 * Application subclass that holds app-wide constants and device identity. onCreate stores the
 * application context and the default SharedPreferences in static fields, and CheckBixolon reads
 * both, so it only works after the Application has been created. setUUID and setApplicationVersion
 * fill instance fields that the matching getters return. getUUID needs setUUID to have run first,
 * because mUUID starts out null. requestBackup is a static helper that asks the Android backup
 * service to schedule a backup.
 */
package dortatro.cardpayment.appinfo;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

import dortatro.android.creditcardpayment.R;

public class AppInfo extends Application {

	/**
	 * Set once in onCreate and read statically by CheckBixolon.
	 */
	public static Context mContext;
	public static SharedPreferences mPreferences;
	
	// Process Kind
	public static final int PROCESS_PAYMENT 			= 0;
	public static final int PROCESS_WITHDRAWAL 			= 1;
	public static final int PROCESS_CASH_RECEIPT_ISSUE 	= 2;
	public static final int PROCESS_CASH_RECEIPT_CANCEL = 3;
	
	// Network Information
	public static final String URL_ROOT_REAL = "http://203.0.113.10/android_ams1/";
	public static final String SERVER_IP 		= "203.0.113.20";
	public static final int SERVER_PORT 		= 9562;
	public static final int SERVER_PORT_AUTH 	= 9531;
	
	// APP INFORMATION
	public static final String APP_CODE = "087";
	
	// Trade Type
	public static final String TRADE_TYPE_PAYMENT 				= "카드 결제";
	public static final String TRADE_TYPE_WITHDRAWAL 			= "카드 취소";
	public static final String TRADE_TYPE_CASH_RECEIPT_ISSUE 	= "현금영수증 발행";
	public static final String TRADE_TYPE_CASH_RECEIPT_CANCEL 	= "현금영수증 취소";
	public static final String TRADE_TYPE_ALL_TYPE 				= "거래 전체";
	
	// Cash Receipt
	public static final String CASH_RECEIPT_TYPE_INDIVIDUAL 		= "소득공제";
	public static final String CASH_RECEIPT_TYPE_LICENSEE 			= "지출증빙";
	public static final int CASH_RECEIPT_USER_NUMBER_MIN 			= 13;
	// Contact Information
	public static final String DORTATRO_SALE_TEAM 		= "(02)555-0100";
	public static final String DORTATRO_CALL_CENTER 	= "1500-0000";
	
	// Payment
	public static final String PAYMENT_INSTALLMENT_DEFAULT = "00";
	
	private String mApplicationVersion;
	private String mDeviceID;
	private String mSimSerial;
	private String mAndroidId;
	
	private UUID mUUID;
	
	public String getDeviceID() { return mDeviceID; }
	public String getSimSerial() { return mSimSerial; }
	public String getAndroidId() { return mAndroidId; }
	
	public String getUUID() { return mUUID.toString(); }
	
	/**
	 * Reads the device ID and SIM serial from TelephonyManager, and any exception, such as a
	 * missing permission, blanks both. Nulls from any source become empty strings so the hashCode
	 * calls below cannot throw.
	 */
	public void setUUID(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		
		try {
			mDeviceID = tm.getDeviceId();
			mSimSerial = tm.getSimSerialNumber();
		}
		catch(Exception e) {
			mDeviceID = "";
			mSimSerial = "";
		}
		
		mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if ( mDeviceID == null )
			mDeviceID = "";
		if ( mSimSerial == null )
			mSimSerial = "";
		if ( mAndroidId == null )
			mAndroidId = "";

		// The high 64 bits are the Android ID hash, sign-extended from int. The low 64 bits put
		// the device ID hash in the upper half and OR in the SIM serial hash, so hashes 1 and 2
		// give a low word of 0x0000000100000002.
		mUUID = new UUID(mAndroidId.hashCode(),
						((long)mDeviceID.hashCode() << 32) | mSimSerial.hashCode());
	}
	
	public String getApplicationVersion() {
		return mApplicationVersion;
	}
	
	/**
	 * When the package lookup fails, mApplicationVersion is left unchanged, which is null if it
	 * was never set.
	 */
	public void setApplicationVersion(Context context) {
		try {
			mApplicationVersion = context.getPackageManager()
								   .getPackageInfo(context.getPackageName(), 0)
								   .versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
	}
	
	/**
	 * Failures are only logged, so callers get no signal that the backup request was not made.
	 */
	public static void requestBackup(Context context)
	{
		try {
			BackupManager bkmgr = new BackupManager(context);
			bkmgr.dataChanged();
		} catch (Exception e) {
			Log.e("dortatro.cardpayment.MyApp", "직접 백업을 실행하지 못하였습니다.");
		}
	}
	
	public static boolean CheckBixolon() {
		// Falls back to device_kind_val_0 when no device_kind preference is stored. The stored
		// value is upper-cased before an exact comparison with device_kind_val_4.
		String device = AppInfo.mPreferences.getString("device_kind", mContext.getResources().getString(R.string.device_kind_val_0));
		
		String target = mContext.getResources().getString(R.string.device_kind_val_4);
		
		if(device.toUpperCase().equals(target)) {
			return true;
		}
		else
			return false;
		
	}
	
	public void onCreate()
	{
		super.onCreate();
		mContext = getApplicationContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
}
