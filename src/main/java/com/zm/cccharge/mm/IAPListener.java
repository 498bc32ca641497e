/*
 * Receives purchase SDK callbacks and turns them into Android messages: init results are posted
 * through IAPHandler, while billing results are packed into a Bundle and handed straight to the
 * attached MMCharge. setMMCharge must be called before billing, or billing results are dropped.
 * Download, apply, query and unsubscribe callbacks do nothing.
 */
package com.zm.cccharge.mm;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements OnPurchaseListener {

	private final String TAG = "aee";
	private Context mCtx = null;
	private IAPHandler mIapHandler = null;
	private MMCharge mMMCharge = null; 

	public IAPListener(Context ctx, IAPHandler h) {
		mCtx = ctx;
		mIapHandler = h;
	}

	public MMCharge getMMCharge() {
		return mMMCharge;
	}

	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	@Override
	public void onBillingFinish(int resultCode, HashMap info) {
		Log.i(TAG, "billing finish, status code = " + resultCode);

		if (mIapHandler == null)
			return;

		String result = "";
		String orderid = "";
		String leftday = "";
		String paycode = "";

		String tradeid = null;
		String ordertype = null;
		
		Bundle data = new Bundle();

		Message m = mIapHandler.obtainMessage(IAPHandler.BILL_FINISH);

		// Codes 102 and 104 count as success (succcode 1) and copy the order details from info;
		// 401 gives succcode -2 and any other code gives 0, both with the SDK's reason text as the
		// result.
		switch (resultCode) {
		case 102:
		case 104:
			result = "\u7cfb\u7edf\u5df2\u63a5\u53d7\u652f\u4ed8\u8bf7\u6c42,\u8bf7\u7a0d\u540e\u67e5\u770b\u60a8\u7684\u8d26\u6237";
			// Without info the order fields stay empty strings, while tradeid and ordertype stay
			// null.
			if (info != null) {
				orderid = (String) info.get("OrderId");
				leftday = (String) info.get("LeftDay");
				paycode = (String) info.get("Paycode");
				
				tradeid = (String) info.get("TradeID");
				ordertype = (String) info.get("OrderType");
			}
			data.putInt("succcode", 1);
			data.putString("orderid", orderid);
			data.putString("leftday", leftday);
			data.putString("paycode", paycode);
			
			data.putString("tradeid", tradeid);
			data.putString("ordertype", ordertype);
			
			break;
		case 401:
			Log.i(TAG, "billing finish, status code = " + resultCode);
			data.putInt("succcode", -2);
			result = Purchase.getReason(resultCode);
			break;
		default:
			data.putInt("succcode", 0);
			result = Purchase.getReason(resultCode);
			break;
		}

		if (m != null) {
			m.obj = result;
			m.setData(data);

			if (mMMCharge != null) {
				mMMCharge.onPayFinishResp(m);
			}
		}
	}

	@Override
	public void onInitFinish(int code) {
		if (mIapHandler == null)
			return;

		Log.i(TAG, "Init finish, status code = " + code);

		// Unlike billing, init results go through the handler queue, where arg1 holds the raw code
		// and obj holds its reason text.
		Message m = mIapHandler.obtainMessage(IAPHandler.INIT_FINISH);
		m.obj = Purchase.getReason(code);
		m.arg1 = code;
		m.sendToTarget();
	}

	@Override
	public void onQueryFinish(int code, HashMap info) {
	}

	@Override
	public void onUnsubscribeFinish(int code) {
	}

	public void setMMCharge(MMCharge m) {
		mMMCharge = m;
	}
}
