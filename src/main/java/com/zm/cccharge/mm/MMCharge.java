/*
 * A background thread queues pay tasks and passes them one at a time to the mm.purchasesdk
 * Purchase SDK. AddPayTask appends a task, asks the main-looper handler to initialise the SDK
 * once, and starts the thread. Every 100 ms, run checks whether init has succeeded and no payment
 * is running; if so, it makes the queue head the current task and posts a pay message, and doPay
 * places the order and arms a two-minute timeout. A payment response from onPayFinishResp, or the
 * timeout, removes the head, clears the current task and marks the queue idle. Successful payments
 * are also posted to a report server. mMutex guards the queue and current task across the polling,
 * timer and main threads, and mDialogMutex guards the progress dialog.
 */
package com.zm.cccharge.mm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zm.cccharge.CCChargeInter;
import com.zm.cccharge.CCChargeUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mm.purchasesdk.Purchase;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MMCharge extends Thread {
	/**
	 * OnInitResp treats only an init message whose arg1 equals this value as success, and run
	 * dispatches payments only while mInitStatus holds it.
	 */
	private final int MMSDK_SDK_STATUS_INIT_SUCC = 100;
	private final int MMSDK_SDK_STATUS_INIT_ING = 0;
	private final int MMSDK_SDK_STATUS_NO_INIT = -1;
	
	/**
	 * FIFO queue whose head is the task being paid; a response or timeout removes the head only
	 * while it is still the current task.
	 */
	private ArrayList<MMPayTask> mPayList = null;
	private final String mMMChargeReportUrl = "http://report.example:8989/imorder/sdkcb";
	private int mInitStatus = MMSDK_SDK_STATUS_NO_INIT;
	private boolean mStarted = false;
	/**
	 * Set to false from the moment run picks a task until a response or timeout arrives, so at
	 * most one order is outstanding.
	 */
	private boolean mPayIdle = true;
	private IAPListener mListener = null; 
	private Context mCtx = null;
	private IAPHandler mIAPHandler = null;
	private Purchase mPurchase = null;
	private String mAppid = "YOUR_MM_APP_ID";
	private String mAppKey = "YOUR_MM_APP_KEY";
	private Handler mHandler = null;
	
	private MMPayTask mCurPayTask = null;
	/**
	 * Holds the last task that timed out, so a late success response can still be reported with
	 * its uid and extra data.
	 */
	private MMPayTask mTimeoutTask = null;
	private ProgressDialog mProgressDialog;
	private Object mMutex = new Object();
	private Object mDialogMutex = new Object();
	
	private final int MMSDK_MSG_DO_INIT = 90000;
	private final int MMSDK_MSG_DO_PAY = 90001;
	private final int REPORT_SUCC_2SERVER = 90002;
	
	private CCChargeInter.CCChargeInterHandler mAEEHandler = null;
	public class MMPayTask
	{
		private String mExtraData = "";
		private String mPaycode = "";
		/**
		 * The constructor keeps this at 1 for counts below 1, so 0 becomes 1; SetCount stores any
		 * value unchanged.
		 */
		private int mPayCount = 1;
		private int mMoney = 0;
		private int mUid = 0;
		
		public void SetUID(int uid) {
			this.mUid = uid;
		}
		
		public int GetUID() {
			return this.mUid;
		}
		public MMPayTask(int money, int count, String paycode, String extraData)
		{
			mPaycode = paycode;
			mExtraData = extraData;
			mMoney = money;
			if (count >= 1) {
				mPayCount = count;
			}
		}
		
		public void SetCount(int count) {
			mPayCount = count;
		}
		
		public int GetCount() {
			return mPayCount;
		}
		
		public String GetPaycode() {
			return mPaycode;
		}
		
		public String GetExtraData() {
			return mExtraData;
		}
		
		public int GetMoney() {
			return mMoney;
		}
	}
	
	
	/**
	 * A task counts as existing when its money is equal and its extra data contains the given
	 * extraData as a substring. For example, a queued task (6, "ab12") matches a new (6, "b1"); an
	 * empty extraData matches any task with the same money.
	 */
	private boolean PayTaskIsExist(int money, String paycode, String extraData) {
		boolean isExist = false;
		
		for (int i=0; i<mPayList.size(); i++) {
			MMPayTask task = mPayList.get(i);
			if (task != null)
			{
				if (task.GetMoney() == money
					&& task.GetExtraData().contains(extraData)) {
					isExist = true;
					break;
				}
			}
		}
		return isExist;
	}
	
	/**
	 * 添加支付任务到队列
	 */
	public MMPayTask AddPayTask(int money, int count, String paycode, String extraData){
		MMPayTask payTask = null;
		// A duplicate returns null, but init and the thread start below still run.
		if (!PayTaskIsExist(money, paycode, extraData)) {
			payTask = new MMPayTask(money, count, paycode, extraData);
			mPayList.add(payTask);
		} else {
			Log.i("aee", "same paytask money:" + money + "  paycode:"
					+ paycode + " extra:" + extraData);
		}
		
		// Init is requested only from NO_INIT; a failed init resets to NO_INIT, so the next
		// AddPayTask retries it.
		if (mInitStatus == MMSDK_SDK_STATUS_NO_INIT) {
			mInitStatus = MMSDK_SDK_STATUS_INIT_ING;
			Message msg = Message.obtain();
			msg.what = MMSDK_MSG_DO_INIT;
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
		}
		
		// Thread.start may run only once per thread, and this flag keeps repeated AddPayTask calls
		// from starting it again.
		if (!mStarted) {
			mStarted = true;
			start();
		}
		
		return payTask;
	}
	
	/**
	 * Runs on the main looper through MMSDK_MSG_DO_INIT. It creates the handler and listener once,
	 * binds the app id and key, and calls init. The progress dialog stays up until OnInitResp
	 * dismisses it.
	 */
	private void Init(){
		if (mIAPHandler ==null) {
			mIAPHandler = new IAPHandler(mCtx, this);
		}
		if (mListener == null) {
			mListener = new IAPListener(mCtx, mIAPHandler);	
			mListener.setMMCharge(this);
		}
		
		mPurchase = Purchase.getInstance();
		if (mPurchase != null) {
			try {
				mPurchase.setAppInfo(mAppid, mAppKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mPurchase != null) {
			try {
				mPurchase.init(mCtx, mListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		showProgressDialog();
	}
	
	
	private boolean IsPayIdle(){
		return mPayIdle;
	}
	private void SetPayIdle(boolean idle){
		mPayIdle = idle;
	}
	
	private void OnInitResp(Message msg) {
		Log.i("aee", "OnInitResp arg1:" + msg.arg1 + "obj:" + msg.obj);
		if (msg != null) {
			// On failure the status drops back to NO_INIT unless an earlier init already
			// succeeded, and the caller's handler gets a failed result.
			if (msg.arg1 != MMSDK_SDK_STATUS_INIT_SUCC) {
				showToast((String) msg.obj);
				if (mInitStatus != MMSDK_SDK_STATUS_INIT_SUCC) {
					mInitStatus = MMSDK_SDK_STATUS_NO_INIT;
				}
				if (mAEEHandler != null) {
					mAEEHandler.result(CCChargeInter.PayResultFailed, "init failed");
				}
			} else {
				SetInitStatus(msg.arg1);
			}
		}
		dismissProgressDialog();
	}
	
	/**
	 * After a timeout, mCurPayTask is null, so the head comparison fails and a late response
	 * leaves the queue unchanged.
	 */
	private void OnPayResp(Object obj) {
		synchronized(mMutex) { 
			if (mPayList.size() >0 && mPayList.get(0) == mCurPayTask){
				mPayList.remove(0);
			}
			CancelTimerOut();
			dismissProgressDialog();
			mCurPayTask = null;
			SetPayIdle(true);
			Log.i("aee", "OnPayResp obj:" + obj);
		}
	}
	
	public void onPayFinishResp(Message msg) {
		if (msg != null) {
			int code = CCChargeInter.PayResultFailed;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// Only succcode 1 counts as success; any other value, or a missing bundle, reports
				// PayResultFailed to mAEEHandler.
				if (bundle.getInt("succcode") == 1) {
					Log.i("aee", "charge resp: " + bundle + "succcode:" + bundle.getInt("succcode"));
					// The report must be built before OnPayResp clears mCurPayTask, because
					// MakeReportContent reads it.
					String dataStr = MakeReportContent(bundle);
					if (dataStr!=null && dataStr.length()>0) {
						ReportSucc2ZmServer(dataStr);
					}
					code = CCChargeInter.PayResultSucc;
				}
			}
			OnPayResp(msg.obj);
			CCChargeUtil.showToast(mCtx, (String)msg.obj);
			
			String desc = (String) msg.obj;
			if (mAEEHandler != null) {
				mAEEHandler.result(code, desc);
			}
		}
	}
	
	/**
	 * Builds an ampersand-joined key=value string. With uid 7 and ext "a", it starts
	 * "type=MMarket&uid=7&ext=a&orderid=". With neither a current nor a timed-out task, only
	 * "type=MMarket&" is returned.
	 */
	private String MakeReportContent(Bundle data) {
		String orderid = "";
		String leftday = "";
		String paycode = "";
		String tradeid = "";
		String order_type = "";
		MMPayTask pay = mCurPayTask;
		if (pay == null) {
			pay = mTimeoutTask;
		}
		if (data != null) {
			orderid = data.getString("orderid");
			leftday = data.getString("leftday");
			paycode = data.getString("paycode");
			tradeid = data.getString("tradeid");
			order_type = data.getString("ordertype");
		}
		String uidString = "type=MMarket&";
		if (pay != null) {
			uidString += "uid=" + pay.GetUID() + "&";
			uidString += "ext=" + pay.GetExtraData() + "&";
			uidString += "orderid=" + orderid + "&";
			uidString += "leftday=" + leftday + "&";
			uidString += "paycode=" + paycode + "&";
			uidString += "tradeid=" + tradeid + "&";
			uidString += "ordertype=" + order_type;
		}
		return uidString;
	}
	
	/**
	 * This is a blocking HTTP POST with a UTF-8 body. The response body is read only on status
	 * 200, and any exception is printed and swallowed, so report failures never reach the payment
	 * result.
	 */
	private void ReportSucc2ZmServer(String dataStr) {
		try {
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpPost httppost = new HttpPost(mMMChargeReportUrl);
		    StringEntity se = new StringEntity(dataStr, "UTF-8"); 
		    httppost.setEntity(se);

		    HttpResponse response = httpclient.execute(httppost);
		    int resCode = response.getStatusLine().getStatusCode();
		    String resultString = "";
		    if (resCode == HttpStatus.SC_OK) {
				resultString = EntityUtils.toString(response.getEntity());
			}
		    
		    Log.i("aee", "ReportSucc2ZmServer send" + dataStr + "\ncode:" + resCode
		    		+ "\nresult:" + resultString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any earlier timer is cancelled first. Two minutes after the order, the timer thread drops
	 * the head if it is still current, moves the current task into mTimeoutTask and marks the
	 * queue idle, so the next queued task can be dispatched.
	 */
	private void SetTimeout() {
		if (mTimerOut != null) {
			mTimerOut.cancel();
			mTimerOut = null;
			
		}
		mTimerOut = new Timer();
		if (mTimerOut != null) {
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					synchronized(mMutex) {
						if (mPayList.size() >0 && mPayList.get(0) == mCurPayTask){
							mPayList.remove(0);
						}
						
						Log.i("aee", "mm pay timeout");
						dismissProgressDialog();
						mTimeoutTask = mCurPayTask;
						mCurPayTask = null;
						SetPayIdle(true);
					}
				}
			};

			//set time out
			int time = 2*60*1000;//2min
			mTimerOut.schedule(task, time);
		}
	}
	/**
	 * Called on every payment response and when the run loop ends, so a finished payment cannot
	 * later fire the timeout.
	 */
	private void CancelTimerOut() {
		if (mTimerOut != null) {
			mTimerOut.cancel();
			mTimerOut = null;
		}
	}
	
	private Timer mTimerOut = null;
	/**
	 * 移动支付活动入口
	 */
	public MMCharge(Context context, String appid, String appkey) {
		Log.i("aee", "MMCharge " + appid + "--" + appkey);
		if (appid != null && appid.length()>0) {
			mAppid = appid;
		}
		if(appkey != null && appkey.length()>0) {
			mAppKey = appkey;
		}
		mCtx = context;
		mPayList = new ArrayList<MMPayTask>();
		// All SDK calls and UI work run on this main-looper handler; the polling thread only posts
		// messages to it.
		mHandler = new Handler(mCtx.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("aee", "MMCharge msg handler:" + msg.what);
				if (msg.what == IAPHandler.INIT_FINISH) {
					OnInitResp(msg);
				} else if (msg.what == MMSDK_MSG_DO_INIT) {
					Init();
				} else if (msg.what == MMSDK_MSG_DO_PAY) {
					// Pays whichever task is current when the message is handled, not when it was
					// posted.
					doPay(mCurPayTask);
				} else if(msg.what == REPORT_SUCC_2SERVER) {
					String dataString = (String) msg.obj;
					if (dataString!=null && dataString.length()>0) {
						ReportSucc2ZmServer(dataString);
					}
				}
			}
		};
	}
	
	@Override
	public void run() {
		// Exits after StopPayTask clears mStarted, at most about 100 ms later, and then cancels
		// any pending timeout.
		while(mStarted) {
			synchronized(mMutex) {
				if (mPayList.size() >0 && mInitStatus == MMSDK_SDK_STATUS_INIT_SUCC) {
					if (IsPayIdle()) {
						mCurPayTask = mPayList.get(0);
						if (mCurPayTask != null) {
							Message msg = Message.obtain();
							msg.what = MMSDK_MSG_DO_PAY;
							mHandler.sendMessage(msg);
							// Marking the queue busy inside the lock stops the next poll from
							// posting the same task again before doPay runs.
							SetPayIdle(false);
						}
					}
				}
			}
			
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		CancelTimerOut();
	}
	
	private void doPay(MMPayTask task) {
		if (mPurchase != null && task != null) {
			SetPayIdle(false);
			try {
				if (mListener != null && mListener.getMMCharge() == null) {
					mListener.setMMCharge(this);
				}
				Log.i("aee", "dopaying money:" + task.GetMoney()
						+ "  paycount:" + task.GetCount()
						+ "  paycode:" + task.GetPaycode()
						+ " extra:" + task.GetExtraData());
				mPurchase.order(mCtx, task.GetPaycode(), task.GetCount(), task.GetExtraData(), false, mListener);
				// The timeout is armed only after order returns without throwing.
				SetTimeout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 停止支付队列
	 */
	public void StopPayTask() {
		mStarted = false;
	}

	public String GetCurAppID() {
		return mAppid;
	}
	
	public Handler GetNotifyHandler() {
		return mHandler;
	}
	
	/**
	 * When either value differs from the stored one, it replaces both and re-applies them to an
	 * existing Purchase instance.
	 */
	public void CheckAppInfo(String appid, String appkey) {
		if (appid != mAppid || appkey != mAppKey) {
			mAppid = appid;
			mAppKey = appkey;
			if (mPurchase != null) {
				try {
					mPurchase.setAppInfo(mAppid, mAppKey);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 移动支付初始化接口,无需调用
	 */
	public void SetInitStatus(int status) {
		// OnInitResp calls this with the success value, which lets run start dispatching.
		mInitStatus = status;
	}
	
	/**
	 * 设置回调
	 */
	public void SetAEEChargeHandler(CCChargeInter.CCChargeInterHandler ae) {
		mAEEHandler = ae;
	}
	
	/**
	 * 设置Context
	 */
	public void SetContext(Context ctx) {
		mCtx = ctx;
	}
	/**
	 * Posted to the main looper because dialogs need the UI thread; the dialog is created once and
	 * reused until it is dismissed.
	 */
	private void showProgressDialog() {
		Handler handler = new Handler(mCtx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            	
            	synchronized(mDialogMutex) {
            		if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(mCtx); 
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage("支付初始化");
						mProgressDialog.setCancelable(false);
					}
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
            	}
            
            }
        });
	}

	private String mDialogTip = null;
	private void updateProgressDialog(String message) {
		// The runnable reads mDialogTip when it runs, and the message is applied only when a new
		// dialog is created, not to one already showing.
		mDialogTip = message;
		Handler handler = new Handler(mCtx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            	
            	synchronized(mDialogMutex) {
            		if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(mCtx);
						mProgressDialog.setIndeterminate(true);
						mProgressDialog.setMessage(mDialogTip);
						mProgressDialog.setCancelable(false);
            		}
            		if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
            	}
            	
            }
        });
	}
	
	public void dismissProgressDialog() {
		Handler handler = new Handler(mCtx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            	synchronized(mDialogMutex) {
            		if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// The field is cleared so the next show builds a fresh dialog, even if this
					// dialog was never shown.
					mProgressDialog = null;
            	}
            }
        });
	}
	
	private String mToastTip = "";
	public void showToast(String tip) {
		// The posted runnable reads mToastTip when it runs, so it shows the latest value set
		// before then.
		mToastTip = tip;
		Handler handler = new Handler(mCtx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(mCtx, mToastTip, Toast.LENGTH_LONG).show();
            }
        });
	}
}
