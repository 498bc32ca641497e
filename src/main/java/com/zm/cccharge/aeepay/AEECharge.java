/*
 * Payment backend that hands payments to ZmappSDK. GetInstance creates one instance on first use
 * and reuses it. Its app key and channel come from the constructor or, when both are empty, from
 * the mz_appkey resource and CCChargeUtil.getChannel, and initSDK passes them to the SDK.
 * pay(Bundle) keeps the handler, stores the order id encoded with AEEBase64 as the expand value,
 * and calls StartPay, which posts Pay to the main thread. Pay fills a PaymentInfo from the stored
 * fields and picks the fast or normal SDK call. The SDK callback maps its status to a
 * CCChargeInter result, shows a toast and passes the result to the stored handler.
 */
package com.zm.cccharge.aeepay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zm.cccharge.CCChargeInter;
import com.zm.cccharge.CCChargeUtil;
import com.zm.cccharge.ICharge3th;
import com.zmapp.sdk.CallbackListenerNullException;
import com.zmapp.sdk.OrderInfo;
import com.zmapp.sdk.PaymentInfo;
import com.zmapp.sdk.SDKCallbackListener;
import com.zmapp.sdk.SDKParam;
import com.zmapp.sdk.ZmappSDK;

public class AEECharge implements ICharge3th {
	public static AEECharge mInstance = null;
	/**
	 * Static, and replaced on every GetInstance call, so SDK calls and toasts use the context
	 * passed most recently.
	 */
	private static Context mActivityCtx = null;

	private static String mProductId = "2";
	private static String mPayConfID = "";
	/**
	 * Static, and replaced by every pay(Bundle) call, so SDK callbacks report to the handler
	 * stored last.
	 */
	private static CCChargeInter.CCChargeInterHandler mAEEHandler = null;

	private String mResultNotifyUrl = "http://pay.example:96/imoms/IMCharge";
	private String mPayExpand = "";

	private int mPayMoney = 0;

	/**
	 * Cleared at the start of initSDK and set again only when the asynchronous init callback
	 * reports code 0.
	 */
	private boolean mbInitSucc = true;
	private int mQuickPay = 0;
	private String mChargeTip = "";// SMS 短信计费提示
	private String mChannelID = "";
	private String mAppKey = "";


	/**
	 * 设置appkey和channelid，空值不覆盖原有设置
	 */
	public void setAppKeyChannel(String zmAppkey, String zmChannelID){
		if (!TextUtils.isEmpty(zmAppkey)) {
			mAppKey = zmAppkey;
		}
		if (!TextUtils.isEmpty(zmChannelID)) {
			mChannelID = zmChannelID;
		}
	}
	
	/**
	 * 如果你已经有密匙信息，则可以把密匙信息置入；两者都为空时从资源中读取
	 */
	protected AEECharge(Context activity, String zmAppkey, String zmChannelID) {
		mActivityCtx = activity;
		this.mAppKey = zmAppkey;
		this.mChannelID = zmChannelID;
		if (TextUtils.isEmpty(mAppKey) && TextUtils.isEmpty(mChannelID)) {
			initAppkeyChannel(activity);
		}
	}

	/**
	 * The first call creates the instance with an empty key and channel, so both are read from
	 * resources at that point; later calls only swap the context.
	 */
	public static AEECharge GetInstance(Context activity) {
		if (null == mInstance) {
			mInstance = new AEECharge(activity, "", "");
		}
		mActivityCtx = activity;
		return mInstance;
	}

	/**
	 * Each value is replaced only when the resource gives a non-empty string; otherwise the value
	 * set by the constructor stays.
	 */
	private void initAppkeyChannel(Context ctx) {
		String zmAppkey = CCChargeUtil.GetResourceString(ctx, "mz_appkey");
		if (!TextUtils.isEmpty(zmAppkey)) {
			mAppKey = zmAppkey;
		}
		String zmChannel = CCChargeUtil.getChannel(ctx);
		if (!TextUtils.isEmpty(zmChannel)) {
			mChannelID = zmChannel;
		}
	}

	/**
	 * Static, so it applies to every later Pay call.
	 */
	public static void setMZPayConfID(String mzPayConfID) {
		mPayConfID = mzPayConfID;
	}

	/**
	 * Always returns false. The outcome arrives later through mAEEHandler and a toast; an SDK call
	 * that throws is reported to mAEEHandler as -1 at once.
	 */
	public boolean Pay(final int payMoney, final int quickPay, String payTipTxt) {
		try {
			PaymentInfo paymentInfo = new PaymentInfo();
			paymentInfo.setAmount(Integer.toString(payMoney));
			paymentInfo.setExpand(mPayExpand);

			paymentInfo.setNotify(mResultNotifyUrl);
			paymentInfo.setFaster(String.valueOf(quickPay));
			paymentInfo.setPayTip(payTipTxt);
			paymentInfo.setMZPayConfID(mPayConfID);

			Log.i("aee", "pay money:" + payMoney + "Faster:" + quickPay);

			// Only quickPay 1 takes the fast SDK path, which also maps status -2 to a cancel; any
			// other value uses the normal path.
			if (quickPay == 1) {
				ZmappSDK.defaultSDK().payFaster(mActivityCtx, paymentInfo,
						new SDKCallbackListener<OrderInfo>() {
							@Override
							public void callback(int status, OrderInfo o) {
								int nHandResultType = CCChargeInter.PayResultFailed;
								String tip = "";
								if (status == 0) {
									tip = "支付请求已发送,请稍后查看您的账户";
									nHandResultType = CCChargeInter.PayResultSucc;
								} else if (status == -2) {
									tip = "支付被取消";
									nHandResultType = CCChargeInter.PayResultCancel;
								} else {
									tip = "支付失败，错误码" + status;
									nHandResultType = CCChargeInter.PayResultFailed;
								}
								CCChargeUtil.showToast(mActivityCtx, tip);
								if (mAEEHandler != null) {
									mAEEHandler.result(nHandResultType, tip);
								}
								Log.i("aee", "ZmappSDK.defaultSDK().payFaster:" + status);
							}
						});
			} else {
				ZmappSDK.defaultSDK().pay(mActivityCtx, paymentInfo, new SDKCallbackListener<OrderInfo>() {
					@Override
					public void callback(int status, OrderInfo o) {
						// On this path every non-zero status, -2 included, is reported as failed.
						int nHandResultType = CCChargeInter.PayResultSucc;
						String tip = "";
						if (status == 0) {
							tip = "支付请求已发送,请稍后查看您的账户";
						} else {
							nHandResultType = CCChargeInter.PayResultFailed;
							tip = "支付失败，错误码" + status;
						}
						CCChargeUtil.showToast(mActivityCtx, tip);
						if (mAEEHandler != null) {
							mAEEHandler.result(nHandResultType, tip);
						}
						Log.i("aee", "ZmappSDK.defaultSDK().pay:" + status);
					}
				});
			}
		} catch (CallbackListenerNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if (mAEEHandler != null) {
				mAEEHandler.result(CCChargeInter.PayResultFailed, "支付失败");
			}
		}
		return false;
	}

	public void SetPayExpand(String expandStr) {
		mPayExpand = expandStr;
	}

	public void StartPay(int payAmount, int quickPay, String tip) {
		mPayMoney = payAmount;
		mQuickPay = quickPay;
		mChargeTip = tip;
		// Pay runs later on the main looper and reads mPayMoney, mQuickPay and mChargeTip when it
		// runs, so it uses the values set by the latest StartPay before that moment. mActivityCtx
		// must already be set through GetInstance.
		Handler handler = new Handler(mActivityCtx.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.i("aee", "StartPay pay run  " + mPayMoney + "quick:" + mQuickPay);
				Pay(mPayMoney, mQuickPay, mChargeTip);
			}
		});
	}

	@Override
	public void initSDK(Context atx) {
		mbInitSucc = false;
		SDKParam sdkParam = new SDKParam();
		// The key and channel are taken at call time, so setAppKeyChannel must come before initSDK
		// to take effect.
		sdkParam.setAppKey(mAppKey);
		sdkParam.setChannelId(mChannelID);
		Log.i("aee", "ZMSDK Init  channel:" + mChannelID);
		ZmappSDK zmSDK = ZmappSDK.defaultSDK();

		try {
			zmSDK.initSDK(mActivityCtx, true, sdkParam, new SDKCallbackListener<String>() {
				@Override
				public void callback(int code, String para) {
					// 状态码，0为成功，其他为失败
					if (code == 0) {// 初始化成功
						mbInitSucc = true;
					}
				}
			}, false);
		} catch (CallbackListenerNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pay(int money, String orderid, String body, String params, CCChargeInter.CCChargeInterHandler aHandler) {

	}

	@Override
	public void pay(Bundle models, CCChargeInter.CCChargeInterHandler aHandler) {
		// A missing money or quickpay reads as 0, and a missing desc becomes "". orderid must be
		// present, because its bytes are encoded into the expand value.
		int payAmount = models.getInt("money");
		int quickPay = models.getInt("quickpay");
		String szOrderID = models.getString("orderid");

		String szPayTip = models.getString("desc");
		if (TextUtils.isEmpty(szPayTip)) {
			szPayTip = "";
		}
		mAEEHandler = aHandler;
		// Set before StartPay because the posted Pay reads mPayExpand only when it runs.
		SetPayExpand(AEEBase64.encode(szOrderID.getBytes()));
		StartPay(payAmount, quickPay, szPayTip);

	}
	@Override
	public void setNotifyUrl(String url) {
		// Replaces the default notify URL for all later Pay calls.
		mResultNotifyUrl = url;
	}
	@Override
	public void deInit(Context atx) {
	
	}
	
}
