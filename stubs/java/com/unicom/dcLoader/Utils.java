// Stand-in for the Unipay SDK (not available here). It takes no money: a payment answers status 2
// (failed) unless a test's own call to setPaid makes it answer 1 (paid).
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {
	private static final String TAG = "Unipay";
	private static final Utils INSTANCE = new Utils();
	private static boolean sPaid = false;
	private String mNotifyUrl = "";

	public enum VacMode {
		single
	}

	public interface UnipayPayResultListener {
		void PayResult(String VacCode, int status, int messageCode, String message);
	}

	public static Utils getInstances() {
		return INSTANCE;
	}

	/** For tests only: whether the next payments answer paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public void init(Context ctx, String appid, String cpCode, String cpid, String company, String phone,
			String appName, UnipayPayResultListener listener) {
		Log.i(TAG, "init appid=" + appid + " cpcode=" + cpCode + " cpid=" + cpid + " company=" + company
				+ " phone=" + phone + " app=" + appName);
	}

	public void setBaseInfo(Context ctx, boolean vacPay, boolean otherPay, String notifyUrl) {
		mNotifyUrl = notifyUrl;
	}

	public void pay(Context ctx, String vacCode, String customCode, String itemName, String money,
			String orderId, String uid, VacMode mode, UnipayPayResultListener listener) {
		Log.i(TAG, "pay vac=" + vacCode + " custom=" + customCode + " item=" + itemName + " money=" + money
				+ " order=" + orderId + " uid=" + uid + " notify=" + mNotifyUrl + " paid=" + sPaid);
		if (sPaid) {
			listener.PayResult(vacCode, 1, 0, "paid");
		} else {
			listener.PayResult(vacCode, 2, 1, "not paid");
		}
	}
}
