/*
 * Bridges a Cocos2d-x native game layer to Android services: native code calls these static
 * methods, most of which post work onto the UI thread of the activity stored by prepare, and
 * results return to native code through onJavaCallback. It covers storage paths chosen by a cached
 * SD card probe, share and URL intents, one embedded WebView inside a layout built by initWebView,
 * a shared progress dialog, payment calls handed to the SDK helpers, and SIM operator detection.
 * All state is static, prepare must run before any method that touches m_mainActivity, and
 * initWebView must run before displayWebView.
 */
package com.dalnelia.tplatform;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sdk.andgame.IAPAndgameHelper;
import com.sdk.union.IAPChinaUnicomHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import m.framework.utils.Hashon;
import m.framework.utils.UIHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TPlatformUtils extends BroadcastReceiver
{
	public static final String TAG = "TPlatformUtils";
	private static final String CHINA_UNICOM_46001 = "46001";
	private static final String CHINA_UNICOM_46006 = "46006";
	private static final String CHINA_MOBILE_46000 = "46000";
	private static final String CHINA_MOBILE_46002 = "46002";
	private static final String CHINA_MOBILE_46007 = "46007";
	private static final String CHINA_189_46003 = "46003";
	private static final String CHINA_189_46005 = "46005";
	private static final String CHINA_189_46011 = "46011";
	/**
	 * Passes the JSON string carried in msg.obj on to native code; this is how the HashMap
	 * overload of onResponseToCpp reaches onJavaCallback.
	 */
	private static final Handler.Callback _cb = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.e("testMM", "sendMessage0");
			String resp = (String) msg.obj;
			Log.e("testMM", "sendMessage1");
			onJavaCallback(resp);
			Log.e("testMM", "sendMessage2");
			return false;
		}
	};
	/**
	 * Created by prepare; onResponseToCpp(HashMap) uses it, so calling that overload before
	 * prepare throws NullPointerException.
	 */
	private static Hashon hashon; // hashon object for convert params
	/**
	 * Set by the first prepare call and read by almost every method; a later prepare with another
	 * activity leaves the first one in place.
	 */
	static Cocos2dxActivity m_mainActivity = null;
	static WebView m_webView;

	private static LinearLayout m_layoutAd_320_50 = null;
	private static LinearLayout m_layoutAd_300_250 = null;
	private static ImageButton m_btnClose = null;
	static LinearLayout m_webLayout;
	private static ProgressDialog mProgressDialog = null;
	public static final String IS_LANDSCAPE = "is_landscape";
	private static boolean mIsLandScape = false;
	public static boolean isGaming;
	public static TelephonyManager telephonyManager;
	
	/**
	 * Cache flag pair: isSDCardAvailable probes only while sdcardAvailabilityDetected is false,
	 * and onReceive forces a new probe.
	 */
	private static boolean sdcardAvailabilityDetected;
	private static boolean sdcardAvailable;

	/**
	 * Probes by creating and then deleting a file under /sdcard/ named after the current
	 * millisecond timestamp; the result is what createNewFile returned, and any exception leaves
	 * it false.
	 */
	public static synchronized boolean detectSDCardAvailability() {
		boolean blnAvailable = false;
		try {
			File file = new File("/sdcard/" + new Date().getTime() + ".test");
			blnAvailable = file.createNewFile();
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sdcardAvailabilityDetected = true;
		sdcardAvailable = blnAvailable;
		return blnAvailable;
	}

	public static boolean isSDCardAvailable() {
		if (!sdcardAvailabilityDetected) {
			sdcardAvailable = detectSDCardAvailability();
			sdcardAvailabilityDetected = true;
		}
		return sdcardAvailable;
	}
	
	/**
	 * Any broadcast delivered to this receiver discards the cached result and probes again, so
	 * later path lookups follow the new state.
	 */
	public void onReceive(Context context, Intent intent) {
		sdcardAvailabilityDetected = false;
		sdcardAvailable = detectSDCardAvailability();
		sdcardAvailabilityDetected = true;
	}
	
	private static TPlatformUtils s_TPlatformUtils = null;
	
	public static TPlatformUtils getInstance()
	{
		if (s_TPlatformUtils == null)
		{
			s_TPlatformUtils = new TPlatformUtils();
		}
		return s_TPlatformUtils;
	}
	
	public static void prepare(Cocos2dxActivity act)
	{
		if (m_mainActivity == null)
		{
			m_mainActivity = act;
		}

		hashon = new Hashon();
	}
	
	/**
	 * Serializes the map with hashon and hands the string to UIHandler, whose callback _cb
	 * forwards it to native code.
	 */
	public static void onResponseToCpp(HashMap<String, Object> map)
	{
		Log.e("testMM", "sendMessage00");
		
		Message msg = new Message();
		msg.obj = hashon.fromHashMap(map);
		Log.e("testMM", "sendMessage01");
		UIHandler.sendMessage(msg, _cb);
	}
	/**
	 * Delivers an already serialized response to native code on the UI thread; both buyRespondse
	 * methods end here.
	 */
	public static void onResponseToCpp(final String resp)
	{
		m_mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				onJavaCallback(resp);
			}
		});
	}
	static native void onJavaCallback(final String resp);
	/**
	 * Returns a directory path ending in a slash so callers can append file names: the
	 * app-specific external cache when the probe succeeds, the internal cache otherwise.
	 */
	public static String getExternalCachePath() {
		if (isSDCardAvailable()) {
			return m_mainActivity.getExternalCacheDir().getAbsolutePath() + "/";
		}
		return m_mainActivity.getCacheDir().getAbsolutePath() + "/";
	}

	public static String getExternalPath() {
		if (isSDCardAvailable()) {
			return m_mainActivity.getExternalFilesDir(null).getAbsolutePath() + "/";
		}
		return m_mainActivity.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * With an SD card, builds a folder outside the app directories and creates it with any missing
	 * parents; for package com.example.game the path ends in /ice4game/com.example.gameBak/.
	 * Otherwise it falls back to the internal files directory.
	 */
	public static String getExternalStoragePath()
	{
		String path ="";
		if(isSDCardAvailable())
		{
			path=Environment.getExternalStorageDirectory() + "/ice4game/" + m_mainActivity.getApplicationInfo().packageName + "Bak/";
			File desfile = new File(path);
			if(!desfile.exists())
			{
				desfile.mkdirs();
			}
		}
		else
		{
			path=m_mainActivity.getFilesDir().getAbsolutePath() + "/";
		}
		
		return path;
	}

	public static void shareMsg(final String msg, final String imageUri) {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				if (imageUri != null && imageUri.length() > 0) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri)); // add image path
					shareIntent.putExtra("sms_body", msg);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setType("image/*");
				} else {
					shareIntent.setType("text/plain");
				}

				shareIntent.putExtra(Intent.EXTRA_TEXT, msg); // add message
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
				m_mainActivity.startActivity(shareIntent);
			}
		});
	}
	public static void show_320_50_Ad(boolean boolValue){
	}
	public static void show_300_250_Ad(boolean boolValue){
		
		m_mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
			}
			
		});
	}
	private static void requestNewInterstitial() {
	}
	public static void initAd(final String identify)
	{
		m_mainActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
			}
			
		});
	}

	public static void openUrl(final String url) {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any failure to start the view intent, such as no app for the URI, is caught and
				// dropped silently.
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					m_mainActivity.startActivity(i);
				} catch (Exception e) {
				}
			}
		});
	}
	
	public static void gotoRate(final String pkgName){
		m_mainActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                    try {
                            Uri uri = Uri.parse("market://details?id=" + pkgName);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            m_mainActivity.startActivity(intent);
                    } catch (Exception e) {
                            m_mainActivity.showDialog("", "您没有安装手机助手，请检查设备！");
                    }
            }                                               
    });
	}
	
	/**
	 * Sends native code the same message IAPChinaUnicomHelper.buyRespondse builds, action 102 with
	 * the given error_code, after closing the progress dialog.
	 */
	public static void buyRespondse(int error_code){
        Log.d("gamebase" , "IPayCallback "+ "action = "+ 102 +", error_code = "+error_code);
		HashMap<String,Object> map = new HashMap<String, Object>();
		map.put("action" , 102);
		map.put( "error_code" , error_code );

		TPlatformUtils.dismissProgressDialog();
		Hashon hashon = new Hashon();
		String msg = hashon.fromHashMap(map);
		Log.d("gamebase", "buyRespondse msg = " + msg);
		System.gc();
		TPlatformUtils.onResponseToCpp(msg);
		Log.d("gamebase", "buyRespondse end");
	}

	
	public static void requestIAPPurchase(final String identifier, final String p_cpProductName, final String p_cpOrderID) {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The helper parses identifier as an index into its pay code table, so it must be
				// a decimal string such as "3".
				IAPChinaUnicomHelper.onPay(identifier, p_cpProductName);
			}
		});
	}
	
	public static void CheckOnceOrder(final String order_id) {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAPAndgameHelper.CheckOnceOrder(order_id);
			}
		});
	}
	
	public static void CheckSignStatus(final String identifier, final String USER_ID) {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// identifier must parse as an int; otherwise NumberFormatException is thrown
				// inside this UI-thread runnable.
				IAPAndgameHelper.CheckSignStatus(Integer.parseInt(identifier), USER_ID);
			}
		});
	}
	
	public static void CancelSign(final String externer_agreement_no) {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAPAndgameHelper.CancelSign(externer_agreement_no);
			}
		});
	}

	public static void requestLoginPayPlatform(final String obj) {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doSdkLogin(mIsLandScape);
			}
		});
	}
	
	/**
	 * Adds an empty wrap-content LinearLayout over the activity content; displayWebView adds its
	 * WebView to this layout, so this must be called first.
	 */
	public static void initWebView()
	{
		m_mainActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run() 
			{
				m_webLayout = new LinearLayout(m_mainActivity);
				m_mainActivity.addContentView(m_webLayout,
						 new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
			}
		});
		
	}
	
	public static void displayWebView(final int x, final int y, final int width, final int height)
	{
		m_mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(m_webView == null)
				{
					// The WebView is built once and reused until removeWebView clears it;
					// JavaScript is on, and pages from file URLs may not reach other files or
					// other origins.
					m_webView = new WebView(m_mainActivity);
					m_webView.setHorizontalScrollBarEnabled(false);
					m_webView.setVerticalScrollBarEnabled(false);

			    	WebSettings webSettings = m_webView.getSettings();  
			        webSettings.setJavaScriptEnabled(true);  
			        webSettings.setSupportZoom(false);  
			        webSettings.setAllowFileAccess(true);  
					webSettings.setAllowFileAccessFromFileURLs(false);  
					webSettings.setAllowUniversalAccessFromFileURLs(false);
			        
			        m_webView.setWebViewClient(new WebViewClient()
			        {
						@Override
						public void onPageFinished(WebView view, String url) 
						{
							super.onPageFinished(view, url);
							if(url != null && url.startsWith("gamebase://close"))
							{
								removeWebView();
							}
						}
			        });
					m_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK );

					m_webLayout.addView(m_webView);
				}
				// Each call places the view at (x, y) with the given size.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				// Left and top margins inside m_webLayout give the position; e.g. (20, 40, 300,
				// 200) places a 300 by 200 view 20 px from the left and 40 px down.
				params.setMargins(x, y, 0, 0);
				m_webView.setLayoutParams(params);
				
			}
		});
	}
	
	public static void updateURL(final String url) {
		
		Log.e("Vincent", "updateURL" + url);
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// m_webView is non-null only between displayWebView and removeWebView; calling
				// this outside that window throws NullPointerException on the UI thread.
				m_webView.loadUrl(url);
			}
		});
	}

	public static void removeWebView() {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check lets repeated removes pass quietly, and clearing the field lets
				// the next displayWebView build a new view in the same layout.
				if (m_webView != null) {
					m_webLayout.removeView(m_webView);
					m_webView.destroy();
					m_webView = null;

				}
			}
		});
	}
	
	public static void showProgressDialog() {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// One dialog is shared: it is created on demand, shown only if not already
				// showing, and dismissProgressDialog drops it so the next call builds a new one.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(m_mainActivity);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setMessage("请稍候.....");
				}
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		});

	}

	
	public static void dismissProgressDialog() {
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		});
	}
		
	protected static void doSdkLogin(boolean isLandScape) {
	}
	
	public static String getUUID() {
        // Strips the four dashes from the 36-character UUID text, leaving 32 hex digits:
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
        String s = UUID.randomUUID().toString();
       
        return s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18)
                        + s.substring(19, 23) + s.substring(24);
		
	}
	
	public static int getCardTypeCpp(){
		// Native code receives the enum ordinal: ECT_Unknowed 0, ECT_ChinaMobile 1,
		// ECT_ChinaUnicom 2, ECT_China189 3, so reordering ECardType changes the values native
		// code sees.
		return getCardType(m_mainActivity).ordinal();
	}
	
	public static ECardType getCardType(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		int simState = telephonyManager.getSimState();
		Log.d(TAG,"simState="+simState);
		if(TelephonyManager.SIM_STATE_READY != simState)
		{
			return ECardType.ECT_Unknowed;
		}
		String operator = telephonyManager.getSimOperator();
		String subscribeId = telephonyManager.getSubscriberId();
		Log.d(TAG,"operator="+operator);
		Log.d(TAG,"subscribeId="+subscribeId);
		// Each group is tested by an exact operator match first, then by subscriber ID prefix, in
		// the order ECT_ChinaUnicom, ECT_ChinaMobile, ECT_China189; e.g. an empty operator with
		// subscriber ID 460021234567890 matches the 46002 prefix and gives ECT_ChinaMobile.
		if (!TextUtils.isEmpty(operator)
				&& (operator.equals(CHINA_UNICOM_46001) || operator
						.equals(CHINA_UNICOM_46006))) {
			return ECardType.ECT_ChinaUnicom;
		} else if (!TextUtils.isEmpty(subscribeId)
				&& (subscribeId.startsWith(CHINA_UNICOM_46001) || subscribeId
						.startsWith(CHINA_UNICOM_46006))) {
			return ECardType.ECT_ChinaUnicom;
		} else if (!TextUtils.isEmpty(operator)
				&& (operator.equals(CHINA_MOBILE_46000)
						|| operator.equals(CHINA_MOBILE_46002) || operator
							.equals(CHINA_MOBILE_46007))) {
			return ECardType.ECT_ChinaMobile;
		} else if (!TextUtils.isEmpty(subscribeId)
				&& (subscribeId.startsWith(CHINA_MOBILE_46000)
						|| subscribeId.startsWith(CHINA_MOBILE_46002) || subscribeId
							.startsWith(CHINA_MOBILE_46007))) {
			return ECardType.ECT_ChinaMobile;
		} else if (!TextUtils.isEmpty(operator)
				&& (operator.equals(CHINA_189_46003)
						|| operator.equals(CHINA_189_46005) || operator
							.equals(CHINA_189_46011))) {
			return ECardType.ECT_China189;
		} else if (!TextUtils.isEmpty(subscribeId)
				&& (subscribeId.startsWith(CHINA_189_46003)
						|| subscribeId.startsWith(CHINA_189_46005) || subscribeId
							.startsWith(CHINA_189_46011))) {
			return ECardType.ECT_China189;
		}
		return ECardType.ECT_Unknowed;
	}
	
	public enum ECardType {
		ECT_Unknowed, ECT_ChinaMobile, ECT_ChinaUnicom, ECT_China189
	}
	
	public static void localNotification(String message, int delaySeconds) {
	}
	
	public static void setIsGaming(boolean gamestate) {
		isGaming = gamestate;
	}
	
	public static String getNativePhoneNumber(){
		
		TelephonyManager telephonyManager = (TelephonyManager) m_mainActivity.getSystemService(Context.TELEPHONY_SERVICE);  
		return telephonyManager.getLine1Number();
	}
}
