/*
 * Wraps the SMS purchase SDK behind ICharge3th as a lazily created singleton. initSDK reads the
 * app id and key from resources, registers MMSmsIAPListener and starts SDK init. The SDK's
 * callbacks reach that listener, which posts messages to SmsIAPHandler, and the handler either
 * sets mInitSucc or forwards a bill result. pay stores the caller's handler and orders only after
 * init has succeeded, so initSDK must run and its INIT_FINISH message must be handled first.
 */
package com.zm.cccharge.mmsms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zm.cccharge.CCChargeInter;
import com.zm.cccharge.CCChargeUtil;
import com.zm.cccharge.ICharge3th;

import mm.sms.purchasesdk.PurchaseCode;
import mm.sms.purchasesdk.SMSPurchase;

public class MMSmsCharge implements ICharge3th{
	//*****************	Inner class
	public class SmsIAPHandler extends Handler {
		public static final int MMSMSPayResultCodeCancel = -2;
		public static final int MMSMSPayResultCodeFailed = -1;
		public static final int MMSMSPayResultCodeSucc = 0;
		public static final int INIT_FINISH = 10000;
		public static final int BILL_FINISH = 10001;
		public static final int QUERY_FINISH = 10002;
		public static final int UNSUB_FINISH = 10003;
		public SmsIAPHandler(Context ctx) {
			mCtx = ctx;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_FINISH:
				onInitResult(msg);
				break;
			case BILL_FINISH:
				onPayResult(msg);
			default:
				break;
			}
		}
		
		private void onInitResult(Message msg){
			// Any code other than INIT_OK leaves mInitSucc false, which makes pay refuse to order.
			mInitSucc = msg.arg1 == PurchaseCode.INIT_OK;
		}

		private void onPayResult(Message msg) {
			// A null message is reported as a failure with an empty text.
			int what = MMSMSPayResultCodeFailed;
			String strResult = "";
			if(msg != null){
				what = msg.arg1;
				strResult  = (String)msg.obj;
			}
			
			onPayResult(what, strResult);		
		}
		
		public void onPayResult(int code,String msg) {
			// Clearing the handler after the first call means a second result for the same pay, or
			// a result with no pay pending, is dropped.
			if(mChargeHandler != null) {
				mChargeHandler.result(code, msg);
				mChargeHandler = null;
			}			
		}
	}//*****************	Inner class End
	
	//MMSms Config
	private String mAppID = "";
	private String mAppKey = "";
	
	private static MMSmsCharge mInstance = null;
	private Context mCtx = null;
	private SMSPurchase mPurchase = null;
	private SmsIAPHandler mIapHandler = null;
	private MMSmsIAPListener mListener = null;
	private boolean mInitSucc = false;
	
	/**
	 * Set by each pay call and consumed by SmsIAPHandler.onPayResult, so a new pay before the
	 * earlier result replaces the earlier caller's handler.
	 */
	private CCChargeInter.CCChargeInterHandler mChargeHandler = null;
	private int mSkinType = 2;
	
	public static MMSmsCharge getInstance(Context ctx) {
		if(mInstance== null) {
			mInstance = new MMSmsCharge(ctx);
		}
		return mInstance;
	}
	protected MMSmsCharge(Context ctx) {
		mCtx = ctx;
	}

	@Override
	public void initSDK(Context ctx) {
		mCtx = ctx;
		mIapHandler = new SmsIAPHandler(mCtx);
		getMMSmsConf(mCtx);
		mListener = new MMSmsIAPListener(mCtx, mIapHandler);
		mPurchase = SMSPurchase.getInstance();
		Log.i("aee","MMSms Init :"+mAppID);
		/**
		 * 设置应用信息
		 * 编号，应用秘钥， 皮肤(SMSPurchaseSkinClassicType,SMSPurchaseSkinPopWinType,SMSPurchaseSkinBottomType)
		 */
		try {
			mPurchase.setAppInfo(mAppID, mAppKey, mSkinType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			mPurchase.smsInit(mCtx, mListener);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void pay(int money, String strCode, String strOrderId, String strExt, CCChargeInter.CCChargeInterHandler listener) {
		mChargeHandler = listener;
		Log.i("aee", " MM Lease pay:" + strCode +" order:"+strOrderId);
		// The init result arrives asynchronously, so a pay issued before INIT_FINISH is handled
		// fails here with a toast and a failure result.
		if (!mInitSucc) {
			CCChargeUtil.showToast(mCtx, "支付初始化失败，请重试。");
			if (mIapHandler != null)
				mIapHandler.onPayResult(SmsIAPHandler.MMSMSPayResultCodeFailed, "支付初始化失败，请重试。");
		} else if (mPurchase != null) {
			/**
			 * @strPaycode 接入代码在mm申请
			 * @strOrderId 订单ID用于接入方查询
			 */
			mPurchase.smsOrder(mCtx, strCode, mListener, strOrderId);
		}
	}
	
	@Override
	public void pay(Bundle bundle, CCChargeInter.CCChargeInterHandler listener) {
		
	}
	@Override
	public void deInit(Context ctx) {
		
	}

	@Override
	public void setNotifyUrl(String url) {
		
	}

	private void getMMSmsConf(Context ctx) {
		mAppID = CCChargeUtil.GetResourceString(ctx, "mm_appid");
		mAppKey = CCChargeUtil.GetResourceString(ctx, "mm_appkey");		
	}
	/**
	 * 设置皮肤类型
	 */
	public void setSkinType(int type){
		// Values outside 1 to 3 are ignored and the previous type stays; the type is read only by
		// setAppInfo in initSDK, so it must be set before that call.
		if(type >= 1 && type <= 3){
			mSkinType = type;
		}
	}
}
