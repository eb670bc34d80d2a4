/*
 * Shows a WebView that POSTs device details to a registration page: the application's UUID from
 * AppInfo, fixed code fields, an OS value and the screen size in pixels. JavaScript is enabled and
 * euc-kr is the default text encoding. Back must be pressed twice within two seconds to finish,
 * using a handler that clears a flag.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import dortatro.cardpayment.appinfo.AppInfo;

import org.apache.http.util.EncodingUtils;

public class GenuineCertification extends Activity {

	private WebView mWebView;

	private Handler mExitHandler;
	private boolean mIsExitFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.genuine_certification);

		mWebView = (WebView) findViewById(R.id.webview);
		webView();

		startExitHandler();
	}

	private void webView() {
		// The cast requires the manifest's application class to be AppInfo; otherwise it throws
		// ClassCastException.
		AppInfo mApplication = (AppInfo)getApplication();
		WebSettings set = mWebView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setDefaultTextEncodingName("euc-kr");
		mWebView.setWebChromeClient(new WebChromeClient());

		// These metrics supply the screen width and height fields.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		String strUrl = "http://vendor.example/html/ProgramRegist/pda_rgst2.php";
		// The OS field is the SDK level plus 600, e.g. level 19 gives 619.
		String strPostData = "parm_user_mac="
				+ mApplication.getUUID()
				+ "&parm_app_code=087&parm_pc_name=(none)&parm_os_type="
				+ String.valueOf(Build.VERSION.SDK_INT + 600)
				+ "&parm_screen_w=" + String.valueOf(dm.widthPixels)
				+ "&parm_screen_h=" + String.valueOf(dm.heightPixels);

		// postUrl sends these bytes as the body of a POST to the URL.
		mWebView.postUrl(strUrl, EncodingUtils
				.getBytes(strPostData, "BASE64"));
	}

	private void startExitHandler() {
		mExitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mIsExitFlag = false;
					break;
				}
			}
		};
	}

	/**
	 * Uses the same double-Back pattern as the list screen; here the second press ends this
	 * activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!mIsExitFlag) {
					Toast.makeText(getApplicationContext(),
							"'뒤로'버튼을 한번 더 누르시면 프로그램이 종료됩니다.",
							Toast.LENGTH_SHORT).show();
					mIsExitFlag = true;
					mExitHandler.sendEmptyMessageDelayed(0, 2000);
					return false;
				} else {
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
