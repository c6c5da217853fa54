/*
 * Captures a campaign identifier from an install referrer, stores it, and reports it over HTTP,
 * trying again at each app start until a report succeeds. onReceive parses the referrer query.
 * When its utm_source matches the expected source and utm_content is present, it stores that value
 * under PREF_EUCID and starts a TrackingAsyncTask. init reads the stored value back so that an
 * earlier report that failed is sent again. The task calls trackInstall off the main thread and
 * clears the preference file only after a request completes without an exception.
 */
package com.welnotec.dsp;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class DspLib {
	protected static final String ED_SHARED_PREF= "welnotec-dsp-data";
	protected static final String PREF_EUCID = "eucid";
	private static final String WELNOTEC_DSP_SOURCE = "eskimidsp";
	/**
	 * The base URL can be replaced through a system property, and the identifier is appended
	 * directly after it.
	 */
	private static final String WELNOTEC_DSP_URL = System.getProperty("welnotec.dsp.url", "https://dsp.adnet.example/pixel?eucid=");
	private static String TAG = "DspLib";
	/**
	 * Eagerly created singleton with no per-instance fields, so every caller shares the same
	 * preference file and task launching.
	 */
	private static DspLib instance = new DspLib();

	public static final String UTM_SOURCE = "utm_source";
	public static final String UTM_CONTENT = "utm_content";
	public static final String UTM_MEDIUM = "utm_medium";
	public static final String UTM_CAMPAIGN = "utm_campaign";
	public static final String UTM_TERM = "utm_term";
	public static final String REFERRER = "referrer";

	private DspLib() {

	}

	/**
	 * should be called from Application class. Need to read data from shared preferences and start async task from it
     */
	public void init(Application application) {
		Context context = application.getApplicationContext();
		// Nothing is sent when no identifier is stored, as on a fresh install before any referrer
		// arrived or after a successful report cleared it.
		String eucid = getStringFromSharedPreferences(context, PREF_EUCID);
		if (eucid != null) {
			processTracking(context, eucid);
		}
	}

	public static DspLib getInstance() {
		return instance;
	}

	public void onReceive(Context context, Intent intent) {
		try {
			String referrer = intent.getStringExtra(REFERRER);
			// The referrer extra is a URL-encoded query string such as
			// utm_source=x&utm_content=abc; any exception while parsing is caught and logged
			// below.
			Map<String, String> params = getHashMapFromQuery(referrer);
			String utmSource = params.get(UTM_SOURCE);
			String eucid = params.get(UTM_CONTENT);
			// The source comparison ignores case. The value is saved before tracking starts, so a
			// failed request leaves it in place for init to resend.
			if (utmSource != null && utmSource.equalsIgnoreCase(WELNOTEC_DSP_SOURCE) && eucid != null) {
				saveDataToSharedPreferences(context, PREF_EUCID, eucid);
				processTracking(context, eucid);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Start new tracking async task
     */
	private void processTracking(Context context, String eucid) {
		// From API 11, execute runs tasks one at a time on a serial executor, so the thread pool
		// is chosen explicitly; older versions already run execute in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TrackingAsyncTask(context, eucid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[0]);
		} else {
			new TrackingAsyncTask(context, eucid).execute(new Void[0]);
		}
	}
	
	/**
	 * method to open given url and do tracking. Returns false on error.
	 */
	private boolean trackInstall(String eucid) {
		Log.d(TAG, "Start tracking");
		HttpURLConnection connection = null;
		try {
			URL url = new URL(WELNOTEC_DSP_URL + eucid);
			connection = (HttpURLConnection) url.openConnection();
			// Connect timeout in milliseconds, so 10 seconds.
			connection.setConnectTimeout(10000);
			connection.connect();
			// getResponseMessage waits for the status line. An HTTP error status is not treated as
			// failure; only an exception makes this method return false.
			Log.d(TAG, "Tracking finished: " + connection.getResponseMessage());
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			if (connection != null) {
				connection.disconnect();
			}
			return false;
		}
		if (connection != null) {
			connection.disconnect();                           // free all resources
		}
		return true;
	}

	/**
	 * method for parsing referrer from utm campaign server
  	 */
	public static Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
		// Keeps parameters in query order. A repeated key keeps its last value, so "a=1&b&a=2"
		// gives {a=2} with b skipped. Only the first "=" splits, so "k=a=b" maps k to "a=b", and
		// "x%20y" decodes to "x y".
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			if (idx < 0) continue; // a parameter without "=" carries no value
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}

	/**
	 * clears data from shared preferences
	 */
	@SuppressLint("CommitPrefEdits")
    private void clearDataFromSharedPreferences(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(ED_SHARED_PREF, Context.MODE_PRIVATE);
		// clear() removes every key in this preference file, not only PREF_EUCID.
		SharedPreferences.Editor editor = preferences.edit().clear();
		editorCommit(editor);
	}

	/**
	 * stores data to shared preferences
	 */
	@SuppressLint("CommitPrefEdits")
    private void saveDataToSharedPreferences(Context context, String name, String value) {
		SharedPreferences preferences = context.getSharedPreferences(ED_SHARED_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(name, value);
		editorCommit(editor);
	}

	/**
	 * gets data from shared preferences
	 */
	private String getStringFromSharedPreferences(Context context, String name) {
		SharedPreferences preferences = context.getSharedPreferences(ED_SHARED_PREF, Context.MODE_PRIVATE);
		return preferences.getString(name, null);
	}

	/**
	 * Check system version, and call apply/commit depending ons situation
	 */
	private void editorCommit(SharedPreferences.Editor editor) {
		// apply() writes asynchronously and exists from API 9; older versions use the blocking
		// commit().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * Inner, not static, so it can call trackInstall and the preference helpers of the enclosing
	 * singleton.
	 */
	private class TrackingAsyncTask extends AsyncTask<Void, Void, Void> {

		private Context context = null;
		private String eucid = null;

		public TrackingAsyncTask(Context context, String eucid) {
			this.context = context;
			this.eucid = eucid;
		}

		protected Void doInBackground(Void... params) {
			try {
				// The preferences are cleared only on success, so a failure keeps the identifier
				// for the next init.
				if (trackInstall(eucid)) {
					clearDataFromSharedPreferences(context);
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage());
			}
			return null;
		}

		protected void onProgressUpdate(Void... progress) {
		}

		protected void onPostExecute(Void result) {
		}
	}
}
