/*
 * Bridges native payment calls to the Java charge SDKs. Loading the class loads the CCharge native
 * library. chargeInit must run first: it stores the context, initialises the SDKs and creates the
 * result handler. startPay then routes a bundle to CCChargeInter, and results come back through
 * that handler on the main thread to be passed to native code.
 */
package com.zm.cccharge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zm.cccharge.aeepay.AEECharge;
import com.zm.cccharge.mmsms.MMSmsCharge;

public class AEECCCharge {

	private static Context mCtx = null;
	static 
	{
			System.loadLibrary("CCharge");
	} 

	public static void chargeInit(Context act) {
		mCtx = act;

		AEECharge charge = AEECharge.GetInstance(act);
		if (null != charge) {
			charge.initSDK(act);
		}

		MMSmsCharge.getInstance(act).initSDK(act);
		
		// Bound to the main looper, so payResult reaches native code on the UI thread whatever
		// thread posted the result.
		mResultHandler = new Handler(act.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSGID_PAY_RESULT: {
					payResult(msg.arg1, msg.obj);
					break;
				}
				}
			}
		};

	}

	public static Bundle obtainBundle() {
		return new Bundle();
	}

	public static void putBundleInt(Bundle bundle, String key, int value) {
		bundle.putInt(key, value);
	}

	public static void putBundleString(Bundle bundle, String key, String value) {
		// Null strings are skipped, leaving the key absent.
		if (null != value) {
			bundle.putString(key, value);
		}
	}

	public static final String TAG = "CocosChargeJava";
	public static final int MSGID_PAY_RESULT = 0;

	private static Handler mResultHandler = null;

	public static int startPay(Bundle b) {
		if (null != b && null != mCtx) {

			String str = b.getString("expand");
			String channel = CCChargeUtil.getChannel(mCtx);
			if (str == null)
				str = "";
			int id = CCChargeUtil.parsePaySdkType(str);
			Log.i(TAG, "startPay:" + str + "  channel:" + channel);
			if (id >= 0) {
				CCChargeInter.GetInstance(mCtx).AddChargeTask(id, channel, b,
						mResultHandler);
			}
		}

		return 0;
	}

	/*
	 * 将支付结果传给本地代码。
	 */
	static native boolean payResult(int result, Object bundleMsg);

	static native void init();
}
