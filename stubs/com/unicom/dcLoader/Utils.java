// Stand-in for the China Unicom offline-payment SDK, a billing service this project can't have.
// It answers every payment unpaid, unless a test's own call to setPaid makes it answer paid.
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {

	public interface UnipayPayResultListener {
		void PayResult(String pay_code, int ret, int flag, String desc);
	}

	public static final int PAID = 1;
	public static final int NOT_PAID = 2;

	private static final Utils s_instance = new Utils();
	private boolean paid;
	private String lastPayCode;

	public static Utils getInstances() {
		return s_instance;
	}

	/** For tests only: makes the following payments answer paid (true) or unpaid (false). */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** The pay code of the latest payment asked for, or null. */
	public String getLastPayCode() {
		return lastPayCode;
	}

	public void pay(Context context, String payCode, UnipayPayResultListener listener) {
		lastPayCode = payCode;
		Log.d("Utils", "pay " + payCode + " paid=" + paid);
		listener.PayResult(payCode, paid ? PAID : NOT_PAID, 0, paid ? "paid" : "not paid");
	}
}
