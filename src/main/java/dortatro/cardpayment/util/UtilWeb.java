/*
 * Static client for a remote HTTP service: requests are form-encoded POSTs, and the EUC-KR text
 * replies are either scanned for key;value fields or parsed as a JSON array of row objects.
 * setUrlRoot and setDefPostParms must run first, since the SQL helpers add their path to urlRoot
 * and copy defPostParms into every request. Data passes from getInStream to getResposeToString to
 * getJSArray, and the getSql helpers then take the first row or its first column. Failures are
 * logged and return null, or 0 from the numeric helpers.
 */
package dortatro.cardpayment.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilWeb {
	/**
	 * Copied ahead of the call-specific values in each request; if it is never set, addAll throws
	 * NullPointerException in the helpers that use it.
	 */
	private static ArrayList<NameValuePair> defPostParms;
	/**
	 * Null until setUrlRoot runs, in which case concatenation would produce paths starting with
	 * "null".
	 */
	private static String urlRoot;
	
	public static void setUrlRoot() {
		urlRoot = "http://203.0.113.10/android_ams1/";
	}
	
	public static String getUrlRoot() {
		return urlRoot;
	}

	public static void setDefPostParms(ArrayList<NameValuePair> defPostParms) {
		UtilWeb.defPostParms = defPostParms; 
	}

	/** 
	 *  key 뒤부터 다음 ';' 사이 추출
	 *
	 * @param respStr http post 응답문자열
	 * @param key "&USER_ID;" 의 구분자 '&' 와 ';' 가 꼭 포함되어 있어야함.
	 */
	public static String parseData(String respStr, String key) {
		// A null return means no response, no key or no ';' terminator, and the Context overload
		// turns that case into a dialog.
		if (respStr == null) return null;
		int p1 = respStr.indexOf(key);
		if (p1 == -1) return null;

		// With respStr "&USER_ID;abc;" and key "&USER_ID;", p1 becomes 9 and the next ';' is at
		// 12, so "abc" is returned.
		p1 += key.length();
		int p2 = respStr.indexOf(";", p1);
		if (p2 == -1) return null;
		if (p1 == p2) return "";

		return respStr.substring(p1, p2);
	}

	public static String parseData(String respStr, String key, Context context) {
		String value = parseData(respStr, key);

		if (value == null) {
			// The message drops the key's first and last characters, so "&USER_ID;" shows as
			// USER_ID; this needs a key of at least two characters.
			new AlertDialog.Builder(context)
					.setMessage("[통신실패] " + key.substring(1, key.length() - 1) + "을(를) 알 수 없습니다.")
					.setPositiveButton("확인", null).show();
			return null;
		}

		return value;
	}
	
	private static InputStream getInStream(String url, ArrayList<NameValuePair> postParms) {
		InputStream is = null;

		if (postParms == null) postParms =new ArrayList<NameValuePair>();

		HttpPost httpRequest = new HttpPost(url); //가져올 도메인주소
		UrlEncodedFormEntity _entity = null;
		HttpResponse response = null;

		try{
			_entity = new UrlEncodedFormEntity(postParms, "UTF-8");
		}catch (Exception e){
			Log.e("dortatro", e.toString());
			return null;
		}

		httpRequest.setEntity(_entity);
		HttpClient httpclient = new DefaultHttpClient();

		// 예외 발생 시 한 번 재시도
		int cnt=0;
		// A first exception raises cnt to 1 and retries, and a second exception returns null.
		do {
			try
			{
				response = httpclient.execute(httpRequest);
				if (response != null) break;
			}
			catch(Exception e)
			{
				Log.e("dortatro", e.toString());
				if (cnt == 1) return null;
				cnt++;
			}
		} while(true);

		try{
			is = response.getEntity().getContent(); //server에서 데어터를 받기 위해

		}catch (Exception e){
			Log.e("dortatro", e.toString());
			return null;
		}
		// The open stream passes to the caller, which must close it, as getResposeToString does.
		return is;
	}

	public static String getResposeToString(String url, ArrayList<NameValuePair> postParms) {
		InputStream serData = getInStream(url, postParms);
		if (serData == null) return null;

		String result = "";
		try{
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(serData, "EUC-KR"), 8);
			// An empty body makes readLine return null, which StringBuilder appends as the text
			// "null"; getJSArray rejects that text.
			sb.append(reader.readLine());
			String line = null;
			while((line = reader.readLine()) != null){
				sb.append("\n"+line);
			}

			serData.close();
			result = sb.toString();
		}catch (Exception e){
			Log.e("dortatro", e.toString());
			try { serData.close(); } catch (Exception e2) {}
			return null;
		}

		return result;
	}

	public static String getSqlFunc(String funcName, String[] params) {
		ArrayList<NameValuePair> postParms =new ArrayList<NameValuePair>();
		postParms.addAll(defPostParms);

		// Positional values follow the defaults as p_0, p_1 and so on, so {"a","b"} posts p_0=a
		// and p_1=b.
		for(int i=0; i<params.length; i++) {
			postParms.add(new BasicNameValuePair("p_"+String.valueOf(i), params[i]));
		}

		return getResposeToString(urlRoot + funcName, postParms);
	}

	private static JSONArray getJSArray(String url, ArrayList<NameValuePair> postParms) {

		String result = getResposeToString(url,postParms);

		if (TextUtils.isEmpty(result)) return null;
		if (result.equals("null") ) return null;

		JSONArray jsArray = null;
		try {
			jsArray = new JSONArray(result);
		} catch (Exception e) {
			Log.e("dortatro", result + " : " + e.toString());
			return null;
		}

		return jsArray;
	}


	public static JSONArray getJSArraySQL(String sqlStr) {
		ArrayList<NameValuePair> postParms =new ArrayList<NameValuePair>();
		postParms.addAll(defPostParms);
		postParms.add(new BasicNameValuePair("p_0", sqlStr));
		return getJSArray(urlRoot + "sql_rows.php", postParms);
	}

	public static JSONObject getJSObjectSQL(String sqlStr) {
		JSONArray jsArray = getJSArraySQL(sqlStr);

		if (jsArray == null) return null;
		JSONObject jsOb = null;

		try
		{
			// An empty array makes getJSONObject(0) throw, so that case also returns null.
			jsOb = jsArray.getJSONObject(0);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		return jsOb;
	}


	/*********************************************************************
	 *
	 * ' 를 '' 으로 바꾸어 반환.
	 * '\' 는 '\\' 로 교체
	 *
	 ********************************************************************/
	public static String addSlashes(String str) {
		// Quotes are doubled first and backslashes second, so neither step reprocesses the other's
		// output: a'b\c becomes a''b\\c.
		return str.replace("'", "''").replace("\\", "\\\\");
	}
	
	public static String addSlashes(CharSequence str) {
		return addSlashes(str.toString());
	}
	
	public static String addSlashes(EditText edit) {
		return addSlashes(edit.getText().toString());
	}


	/*********************************************************************
	 *
	 * 조회 결과 첫 행의 첫 컬럼 값을 반환.
	 *
	 ********************************************************************/
	
	public static Object getSqlResultObj(String sql, String types) {
		JSONArray jsArray = getJSArraySQL(sql);
		if (jsArray == null) return null;

		Object obRet = null;

		try {
			JSONObject jsOb = jsArray.getJSONObject(0);
			// Returns the value under the key that names() lists first, as whatever JSON type it
			// holds.
			obRet = jsOb.get(jsOb.names().getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return obRet;
	}

	public static String getSqlResultString(String sql) {
		JSONArray jsArray = getJSArraySQL(sql);
		if (jsArray == null) return null;

		try {
			JSONObject jsOb = jsArray.getJSONObject(0);
			// getString also converts a numeric value to text, so 12 becomes "12".
			return jsOb.getString(jsOb.names().getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}


	}
	public static int getSqlResultInt(String sql) {
		JSONArray jsArray = getJSArraySQL(sql);
		// A failed request and a real zero both return 0, so callers cannot tell them apart.
		if (jsArray == null) return 0;

		try {
			JSONObject jsOb = jsArray.getJSONObject(0);
			return jsOb.getInt(jsOb.names().getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static double getSqlResultDouble(String sql) {
		JSONArray jsArray = getJSArraySQL(sql);
		if (jsArray == null) return 0;

		try {
			JSONObject jsOb = jsArray.getJSONObject(0);
			return jsOb.getDouble(jsOb.names().getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Returns the raw response text, or null, without parsing it as JSON.
	 */
	public static String getSqlExec(String sqlStr) {
		ArrayList<NameValuePair> postParms =new ArrayList<NameValuePair>();
		postParms.addAll(defPostParms);
		postParms.add(new BasicNameValuePair("p_0", sqlStr));
		return getResposeToString(urlRoot + "sql_exec.php", postParms);
	}
}
