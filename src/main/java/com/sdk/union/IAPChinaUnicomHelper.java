/*
 * Starts a per-use purchase through the Utils payment SDK and reports the outcome to native code.
 * init stores the activity, onPay maps an index string to a pay code, payOffLine posts the SDK
 * call to the main thread, and offLineListener turns the SDK result into an error code that
 * buyRespondse sends back through TPlatformUtils. init must run first because the posted call
 * passes s_context.
 */
package com.sdk.union;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalnelia.tplatform.TPlatformUtils;
import com.unicom.dcLoader.Utils;

import java.util.HashMap;

import m.framework.utils.Hashon;

import org.cocos2dx.lib.Cocos2dxActivity;

public class IAPChinaUnicomHelper {

    private static String cpOrderID;
    private static String cpProductName;
    private static String buy_string;

    public static final int s_IAP_ID_COUNT = 11;
    public static final String s_IAP_ID_ORI[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    public static final int s_IAP_PRICE[] = {0, 1, 2, 4, 6, 8, 10, 15, 0, 0, 0};

    public static final String[] s_IAP_NAME = {"0.1元按次","1元按次","2元按次", "4元按次", "6元按次", "8元按次", "10元按次","15元按次", "20元按次"};
    public static final String[] s_iap_pay_code = new String[] { "001", "002", "003", "004", "005", "006","007","008", "009"};


    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static IAPChinaUnicomHelper s_IAPChinaUnicomHelper = null;
    private static Cocos2dxActivity s_context;
    private static Utils.UnipayPayResultListener offLineListener;

    static {
        // Shared by every payment; pay_code, flag and desc are not forwarded, so native code
        // learns only success or failure.
        offLineListener = new Utils.UnipayPayResultListener() {
            @Override
            public void PayResult(String pay_code, int ret, int flag, String desc) {

        // 1 = success, everything else is reported as a failure
        switch (ret) {
            case 1:
                buyRespondse(0);
                break;
            case 2:
                buyRespondse(1);
                break;
            case 3:
                buyRespondse(1);
                break;
            default:
                buyRespondse(1);
                break;
        }

            }
        };
    }

    /**
     * Builds the message with action 102 and error_code for native code after asking
     * TPlatformUtils to close its progress dialog.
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

    public static IAPChinaUnicomHelper getInstance() {
        if (s_IAPChinaUnicomHelper == null) {
            s_IAPChinaUnicomHelper = new IAPChinaUnicomHelper();
        }
        return s_IAPChinaUnicomHelper;
    }

    public static void payOffLine(final String code) {
        // Posting through a main-looper Handler makes the SDK call on the UI thread, whichever
        // thread onPay was called from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Utils.getInstances().pay(s_context, code, offLineListener);
            }
        });
    }

    public static void init(Cocos2dxActivity context) {

        s_context = context;
    }
    public static void onPay(String iap_index, String user_data) {
        // The index selects a pay code, e.g. "3" gives s_iap_pay_code[3] = "004"; a non-numeric
        // string throws NumberFormatException.
        int index = Integer.parseInt(iap_index);
        final String pay_code = s_iap_pay_code[index];
        payOffLine(pay_code);

    }
    
}
