/*
 * Routes a payment request to one of several payment SDK wrappers. When the caller's "expand" JSON
 * carries no order ID, it first gets one from an HTTP order service. AddChargeTask stores the
 * request fields, then either pays at once or marks a request pending, arms a 30-second timer,
 * shows a progress dialog and starts ChargeAsyncTask on the main looper. The task posts the order
 * and, if its request number still matches mOrderReqNo, passes the returned ID to AddCharge. The
 * counter mOrderReqNo, guarded by mMutex, settles the race between timer and response: whichever
 * runs first increments it, and the other gives up. SDK results return through mChargeHandler,
 * which forwards them as MSGID_PAY_RESULT messages to the caller's Handler.
 */
package com.zm.cccharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zm.cccharge.aeepay.AEECharge;
import com.zm.cccharge.jsonrpc.JsonBean;
import com.zm.cccharge.mm.MMCharge;
import com.zm.cccharge.mmsms.MMSmsCharge;
import com.zm.cccharge.unipay.UnipayCharge;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CCChargeInter {
	/**
	 * Callback handed to each SDK wrapper; mChargeHandler forwards nCode and strMsg unchanged to
	 * the caller's Handler.
	 */
	public interface CCChargeInterHandler {
		public void result(int nCode, String strMsg);
	}
	
	public static final int PayResultSucc = 0;
	public static final int PayResultFailed = -1;
	public static final int PayResultCancel = -2;
	public static final int PayResultWait = 2;

	/**
	 * Created on the first GetInstance call; mCtx is static and is replaced by every GetInstance
	 * or SetContext call, so later dialogs, toasts and SDK calls use the most recent context.
	 */
	static CCChargeInter mExtendCharge = null;
	private static Context mCtx = null;
	private final String mGetOrderIDUrl = "https://order.example:8989/order/OrderReq";
	public static final int EXTEND_CHARGESDK_ZM = 0;
	public static final int EXTEND_CHARGESDK_MM = 1;
	public static final int EXTEND_CHARGESDK_CMG = 2;
	public static final int EXTEND_CHARGESDK_Baina = 3;
	public static final int EXTEND_CHARGESDK_Unipay = 4;
	public static final int EXTEND_CHARGESDK_SKY = 5;

	public static final int ChargeType_PhoneFee = 1; // 话费支付
	public static final int ChargeType_PhoneCard = 2; // 充值卡支付
	public static final int ChargeType_GameCard = 3; // 游戏点卡支付
	public static final int ChargeType_AliPay = 4; // 支付宝支付
	public static final int ChargeType_QuickSms = 9; // 快捷短信

	private MMCharge mMMCharge = null;
	private final Object mMutex = new Object();
	private final Object mDialogMutex = new Object();
	private ProgressDialog mProgressDialog = null;
	private String mOrderID = "";
	private String mMZPayConf = "";
	private int mSdkType = 0;
	private Bundle mBundleData = null;
	private String mChannel = "";
	/**
	 * Set only when an order ID must be fetched; it is cleared by ResetChargeTask or Release.
	 */
	private boolean mReqOrderIng = false; // 是否请求订单中
	/**
	 * Example: a request starts with the counter at 0 and takes 1; the response arrives carrying 1
	 * and bumps it to 2; the timer then sees 1 != 2 and returns.
	 */
	private int mOrderReqNo = 0; // 订单请求的序号，超时后该请求的应答不再支付
	private final int GET_ORDERID_TIMEOUT = 1000 * 30; // 超时

	private int mAppID 		= 0;
	private int mUID 			= 0;
	private int mChargeType 	= 0;
	private int mChargeID		= 0;
	private int mMoney 		= 0;

	private String mOrderStrJson = "";
	private Handler mPayResultHandler = null;
	private Timer mTimer = null;
	
	/**
	 * With no caller Handler set, a result is only logged and then dropped.
	 */
	private CCChargeInterHandler mChargeHandler = new CCChargeInterHandler() {
		
		@Override
		public void result(int nCode, String strMsg) {
			Log.i("aee","CCChargeInterHandler  type:"+nCode+"  msg:"+strMsg);
			if (null != mPayResultHandler) {
				Message m = mPayResultHandler.obtainMessage();
				m.what = AEECCCharge.MSGID_PAY_RESULT;
				m.arg1 = nCode;
				m.obj = strMsg;
				mPayResultHandler.sendMessage(m);
			}
		}
	};
	private CCChargeInter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Null data returns without paying. For MM, appid, appkey, count and leaypay are read from the
	 * "reserved" object inside "expand". A JSONException stops the reads at the failing key, so
	 * later fields keep their defaults.
	 */
	private void AddCharge(int Type, String channel, Bundle data) {
		if (null == data) {
			return;
		}

		if (Type == EXTEND_CHARGESDK_MM) {
			JSONObject jsonData = CCChargeUtil.getJsonValueObject(data
					.getString("expand"), "reserved");
			String APPID = "";
			String APPKEY = "";
			String paycode = CCChargeUtil.getJsonValueString(data
					.getString("expand"), "paycode");

			int num = 1; // 计费点数量
			// Defaults to the SMS path; only a non-null leaypay other than 1 selects MMCharge.
			boolean bLeasepay = true;
			if (null != jsonData) {
				try {
					APPID = jsonData.getString("appid");
					APPKEY = jsonData.getString("appkey");
					if (jsonData.has("count")) {
						num = jsonData.getInt("count");
					}
					if (!jsonData.isNull("leaypay")) {
						int leasepay = jsonData.getInt("leaypay");
						if (leasepay == 1) {
							bLeasepay = true;
						} else {
							bLeasepay = false;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (bLeasepay) {
				MMSmsCharge.getInstance(mCtx).pay(mMoney, paycode, mOrderID,
						mOrderStrJson, mChargeHandler);
			} else {

				// One MMCharge is kept across calls; later calls pass the current appid and appkey
				// to CheckAppInfo instead of rebuilding it.
				if (mMMCharge == null) {
					mMMCharge = new MMCharge(mCtx, APPID, APPKEY);

				} else {
					mMMCharge.CheckAppInfo(APPID, APPKEY);
				}

				String extra = mOrderID;
				if (null != mMMCharge) {
					mMMCharge.SetContext(mCtx);
					mMMCharge.SetAEEChargeHandler(mChargeHandler);
					MMCharge.MMPayTask task = mMMCharge.AddPayTask(mMoney, num,
							paycode, extra);
					if (null != task) {
						task.SetUID(mUID);
					}
				}
				
				Log.i("aee", "MMChargeTask   APPID:" + APPID
						+ "   paycode:" + paycode + "   money:"
						+ mMoney + "   extra" + extra + "bLeasepay"
						+ bLeasepay);
			}

		} else if (Type == EXTEND_CHARGESDK_Unipay) {
			UnipayCharge.SetAEEChargeHandler(mChargeHandler);
			UnipayCharge.AddPayTask(mCtx, mMoney, mOrderID, mBundleData);

		} else if (Type == EXTEND_CHARGESDK_SKY) {
			// nothing to do for SKY
		} else if (Type == EXTEND_CHARGESDK_ZM) {
			// The stored bundle is copied so that adding "orderid" does not change mBundleData for
			// later calls.
			AEECharge.setMZPayConfID(mMZPayConf);
			// pays through aee
			Bundle payBundle = new Bundle(mBundleData);
			payBundle.putString("orderid", mOrderID);
			AEECharge.GetInstance(mCtx).pay(payBundle, mChargeHandler);
		}

	}

	public static CCChargeInter GetInstance(Context ctx) {
		if (mExtendCharge == null)
			mExtendCharge = new CCChargeInter(ctx);

		mCtx = ctx;
		return mExtendCharge;
	}

	/**
	 * Cancels the timer and clears the pending flag, so the next AddChargeTask is accepted again.
	 */
	private void ResetChargeTask() {
		cancelTimeout();
		this.mReqOrderIng = false;
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so the field is nulled and setTimeOut
	 * creates a fresh Timer.
	 */
	private void cancelTimeout() {
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	// 此函数运行在一个子线程中
	private String getOrderId() {

		Log.i("aee", "getOrderId sdktype:" + mSdkType);
		return reqOrderId();
	}

	private JSONObject getSdkParam(int sType) {
		if (EXTEND_CHARGESDK_Unipay == sType) { // 联通支付的配置参数
			return UnipayCharge.getSdkParam(mCtx, mBundleData);
		}

		return null;
	}

	/**
	 * Runs on the AsyncTask worker thread. If OrderData.getOrderBase returns null, the body posted
	 * is the empty string. The order ID comes back only on HTTP 200 with "code" equal to 1;
	 * otherwise the result is "".
	 */
	private String reqOrderId() {
		String strOrderId = "";
		String returnid = "";

		JSONObject obj = OrderData.getOrderBase(mCtx);
		if (obj != null) {
			try {

				String ext = String.valueOf(CCChargeUtil.getGoldID(mBundleData));
				String strRefer = CCChargeUtil.getChargeRefer(mBundleData);
				if (TextUtils.isEmpty(strRefer)) {
					strRefer = "";
				}
				obj.put("uid", mUID);
				obj.put("chargetype", mChargeType);
				obj.put("chargeseq", mChargeID);

				// 计费单位是分
				int fee = mMoney * 100;
				obj.put("fee", fee);
				obj.put("ext", ext);
				obj.put("sdkindx", mSdkType);
				obj.put("appid", mAppID);
				obj.put("refer", strRefer);
				obj.put("sdkparam", getSdkParam(mSdkType));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			strOrderId = obj.toString();
			Log.i("aee", "getorderid post :" + strOrderId);
		}

		// request the order
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost(mGetOrderIDUrl);
			httpost.setEntity(new StringEntity(strOrderId, "UTF-8"));
			HttpResponse httpresponse = httpclient.execute(httpost);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 返回码 200 代表成功
				String strResult = EntityUtils
						.toString(httpresponse.getEntity());
				Log.i("aee", "getorderid rece:" + strResult);
				// 解析服务器返回的订单消息
				JsonBean json = new JsonBean(strResult);
				if (json != null) {
					// String.valueOf lets "code" parse whether it arrives as a number or a string;
					// a non-numeric value throws, and the catch below returns "".
					int ivalue = Integer.parseInt(String.valueOf(json
							.get("code")));
					if (ivalue == 1) { // 成功
						returnid = (String) json.get("orderid");
						String notiurl = (String) json.get("notiurl");
						if (notiurl != null && notiurl.length() > 0) {
							setNotifyUrl(notiurl);
						}
					}
				}

			} else {
				returnid = "";
			}
			httpclient.getConnectionManager().shutdown();

			// Any server answer, whatever its status, cancels the timer so the timeout toast is
			// not shown; the exception path does the same through ResetChargeTask.
			cancelTimeout();
		} catch (Exception e) {
			ResetChargeTask();
			returnid = "";
			e.printStackTrace();
		}
		return returnid;
	}

	/**
	 * Missing keys read as 0 through Bundle.getInt; null data leaves the previous request's values
	 * in place.
	 */
	private void setChargeParam(Bundle data) {
		if (null != data) {
			mBundleData = new Bundle(data);
			mMoney = data.getInt("money");
			mUID = data.getInt("userid");
			mAppID = data.getInt("appid");
			mChargeID = data.getInt("feeid");
		}
	}

	/**
	 * The URL is applied only for Unipay and ZM; other SDK types ignore it.
	 */
	private void setNotifyUrl(String url) {
		if (mSdkType == EXTEND_CHARGESDK_Unipay) {
			UnipayCharge.setServerUrl(0, url);
		} else if (mSdkType == EXTEND_CHARGESDK_ZM) {
			AEECharge.GetInstance(mCtx).setNotifyUrl(url);
		}
	}

	private void setTimeOut() {
		if (null == mTimer) {
			mTimer = new Timer();
		}

		// Captures the request number current when the timer is armed, which is the one
		// AddChargeTask just took.
		final int reqNo = mOrderReqNo;
		TimerTask task = new TimerTask() {
			public void run() {
				synchronized (mMutex) {
					if (reqNo != mOrderReqNo) { // 应答先到
						return;
					}
					// Claiming the request here makes the later doInBackground see a mismatch and
					// discard its order ID.
					mOrderReqNo++;
				}
				dismissWaitDlg();
				ResetChargeTask();
				CCChargeUtil.showToast(mCtx, "创建订单超时，请重试。");
			}
		};

		Log.i("aee", "setTimeOut ");
		mTimer.schedule(task, GET_ORDERID_TIMEOUT);
	}

	/**
	 * The dialog is built and shown on the main thread; mDialogMutex pairs this with
	 * dismissWaitDlg.
	 */
	private void showWaitDlg() {
		Handler mainHandler = new Handler(mCtx.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mDialogMutex) {
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(mCtx);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage("订单初始化");
						mProgressDialog.setCancelable(false);

					}
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
			}
		});
	}

	public void AddChargeTask(int type, String channel, Bundle data,
			Handler msgHandle) {
		if (mReqOrderIng) { // 请求订单中，忽略新的支付
			Log.i("aee", "AddChargeTask ignored, order pending  sdktype:" + type);
			return;
		}

		mPayResultHandler = msgHandle;
		this.mSdkType = type;
		this.mChannel = channel;
		setChargeParam(data);
		
		
		// 先会获取orderID再支付
		mOrderID = CCChargeUtil.getJsonValueString(data.getString("expand"),
				"orderid");

		mMZPayConf = CCChargeUtil.getJsonValueString(data.getString("expand"),
				"confid");

		// An empty orderid triggers a server request; otherwise payment starts at once with the
		// supplied ID.
		if (TextUtils.isEmpty(mOrderID)) {
			mReqOrderIng = true;
			final int reqNo = ++mOrderReqNo;
			setTimeOut();
			showWaitDlg();
			// execute is posted to the main looper, where AsyncTask is meant to be started.
			Handler mainHandler = new Handler(mCtx.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					new ChargeAsyncTask().execute(reqNo);
				}
			});
		} else {
			AddCharge(mSdkType, mChannel, mBundleData);
		}

	}

	/**
	 * Neither the timer nor mOrderReqNo is touched, so a request already in flight can still
	 * complete and pay.
	 */
	public void Release() {
		mMMCharge = null;
		mReqOrderIng = false;
	}

	public void SetContext(Context ctx) {
		mCtx = ctx;
	}

	public class ChargeAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			// Blocking network call, kept off the main thread.
			String orderID = getOrderId();
			synchronized (mMutex) {
				if (params[0] != mOrderReqNo) { // 已超时
					return null;
				}
				mOrderReqNo++;
				mOrderID = orderID;
			}
			Log.i("aee", "doInBackground  orderID:" + mOrderID);
			// onProgressUpdate then runs on the main thread, so AddCharge and the failure toast
			// run there.
			publishProgress(params);
			ResetChargeTask();
			dismissWaitDlg();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A timed-out request returns before publishProgress, so this branch never adds a
			// second toast after the timeout one.
			if (null != mOrderID && mOrderID.length() > 0) {

				Log.i("aee", "onProgressUpdate AddCharge  :" + mOrderID
						+ "  sdktype:" + mSdkType);
				AddCharge(mSdkType, mChannel, mBundleData);
			} else {
				CCChargeUtil.showToast(mCtx, "创建订单失败，请重试。");
			}
		}

	}

	/**
	 * The field is nulled so the next showWaitDlg builds a new dialog with the current mCtx.
	 */
	public void dismissWaitDlg() {
		Handler mainHandler = new Handler(mCtx.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mDialogMutex) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					mProgressDialog = null;
				}
			}
		});
	}
}
