// Stand-in for the ZM pay SDK (not available here). It takes no money: every purchase answers
// unpaid (-1) unless a test's own call to setPaid says otherwise. It keeps the last payment.
package com.zmapp.sdk;

import android.content.Context;
import android.util.Log;

public class ZmappSDK {
	private static final String TAG = "ZmappSDK";
	private static final ZmappSDK INSTANCE = new ZmappSDK();
	private static boolean sPaid = false;
	private static PaymentInfo sLastPayment = null;
	private SDKParam mParam = null;

	public static ZmappSDK defaultSDK() {
		return INSTANCE;
	}

	/** For tests only: whether the next purchases answer paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static PaymentInfo lastPayment() {
		return sLastPayment;
	}

	public void initSDK(Context ctx, boolean debug, SDKParam param, SDKCallbackListener<String> listener,
			boolean landscape) throws CallbackListenerNullException {
		if (listener == null) {
			throw new CallbackListenerNullException();
		}
		mParam = param;
		Log.i(TAG, "initSDK appkey=" + param.mAppKey + " channel=" + param.mChannelId);
		listener.callback(0, param.mChannelId);
	}

	public void pay(Context ctx, PaymentInfo info, SDKCallbackListener<OrderInfo> listener)
			throws CallbackListenerNullException {
		answer("pay", info, listener);
	}

	public void payFaster(Context ctx, PaymentInfo info, SDKCallbackListener<OrderInfo> listener)
			throws CallbackListenerNullException {
		answer("payFaster", info, listener);
	}

	private void answer(String call, PaymentInfo info, SDKCallbackListener<OrderInfo> listener)
			throws CallbackListenerNullException {
		if (listener == null) {
			throw new CallbackListenerNullException();
		}
		sLastPayment = info;
		Log.i(TAG, call + " " + info + " inited=" + (mParam != null) + " paid=" + sPaid);
		listener.callback(sPaid ? 0 : -1, new OrderInfo());
	}
}
