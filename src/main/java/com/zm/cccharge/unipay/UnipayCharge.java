/*
 * Drives the carrier payment SDK through static state shared by all calls. getSdkParam parses the
 * order bundle's expand JSON into the static config fields and builds the request parameters.
 * AddPayTask then captures one UnipayTask and posts to the main thread a run that initializes the
 * SDK with the stored config and starts the payment. PayResultListener shows a toast for each SDK
 * result and forwards it to the handler set by SetAEEChargeHandler. Because config, context and
 * the pending task are static, calls must follow that order, and a later order overwrites an
 * earlier one's settings.
 */
package com.zm.cccharge.unipay;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.unicom.dcLoader.Utils;
import com.zm.cccharge.CCChargeInter;
import com.zm.cccharge.CCChargeUtil;
import com.zm.cccharge.util.PhoneUtils;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnipayCharge {
	
	//联通支付初始化参数
	static private String mUniPayAppid = "";
	static private String mUnipayCpid = "";
	static private String mUnipayCpCode = "";
	static private String mUnipayCompany = "";
	static private String mUnipayPhone = "";
	
	/**
	 * Read in pay, so setServerUrl must run before the posted payment run.
	 */
	static private String mUnipayNotifyServer="";
	
	/**
	 * Non-null only between AddPayTask and the end of its posted run.
	 */
	private static UnipayTask mPayTask = null;
	private static Context mCtx = null;
	private static boolean mSdkInited = false;
	
	//配置变量
	static private boolean mBVacPay = true;
	static private boolean mBOtherPay = false;
	
	//根据订单参数临时生成的
	static private String mUnipayItemname = "";	
	
	static private Timer mInitTimer = null;	
	static private CCChargeInter.CCChargeInterHandler mAEEHandler = null;	
	static private PayResultListener mUnipayListener = new PayResultListener();
	
	static public void setServerUrl(int type, String url){
		mUnipayNotifyServer = url;
	}
	
	static public void AddPayTask(Context ctx, int money, String orderId, Bundle bundle) {
		if (ctx == null) {
			return;
		}
		mCtx = ctx;
		// Only one task can wait for the posted run, so a second order arriving before the main
		// thread runs it is dropped without any result.
		if (mPayTask == null) {
			mPayTask = new UnipayTask(money, orderId, bundle);
			Handler handler = new Handler(mCtx.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The first run uses whatever config getSdkParam has parsed so far. Because of
					// mSdkInited, values parsed later do not reach init until deInit.
					initSDK(mCtx);
					if(mPayTask != null) {
						pay();
						mPayTask = null;
					}
				}
			});
		}
	}
	
	static private void pay() {
		if (mPayTask != null) {
			Log.i("aee", 
					"Unipay do pay"+
					"\nCtx:"+mCtx+
					"\nVacCode:"+mPayTask.getVacCode()+
					"\nCustomCode:"+mPayTask.getCustomCode()+
					"\nItemname:"+mPayTask.getItemname()+
					"\nMoney:"+mPayTask.getMoney()+
					"\nOrderID:"+mPayTask.getOrderID()+
					"\nUID:"+mPayTask.getUID()+
					"\nNotifyServer:"+mUnipayNotifyServer
				);
			// Base info is set before each payment, so a changed notify server takes effect
			// without a new init.
			Utils.getInstances().setBaseInfo(mCtx, mBVacPay,
					mBOtherPay, mUnipayNotifyServer);
			
			Utils.getInstances().pay(
					mCtx, 
					mPayTask.getVacCode(), 
					mPayTask.getCustomCode(),
					mPayTask.getItemname(),
					mPayTask.getMoney(), 
					mPayTask.getOrderID(),
					mPayTask.getUID(),
					Utils.VacMode.single,
					new PayResultListener());			
		}
	}
	
	/**
	 * 获取请求参数
	 * @param bundle 
	 * @return Json key:sdkappid value: 联通在CP平台的AppId
	 *         key:channelid value: assets/premessable.txt 的内容
	 *         key:macaddress value:
	 *         key:ipaddress value:
	 *         key:serviceid value: 请求Code 中的custom_code
	 */
	static public JSONObject getSdkParam(Context ctx, Bundle bundle) {
		parseSetUnipayConfig(ctx, bundle);
		JSONObject jExt = new JSONObject();
		
		String serviceId = "";
		// The paycode has the form vac|custom, so "123|45" gives service id "45"; with no bar or
		// no paycode, serviceid stays empty. The bundle must not be null, since its expand string
		// is read without a check.
		String paycode = CCChargeUtil.getJsonValueString(bundle.getString("expand"),"paycode");
		if (null != paycode){
			int pos = paycode.indexOf("|");
			if(pos >= 0){
				serviceId = paycode.substring(pos+1);
			}				
		}
		try {
			jExt.put("sdkappid", mUniPayAppid);
			// Without a context, only sdkappid and serviceid are filled.
			if (ctx != null) {
				String channelid = CCChargeUtil.getResFileContent("assets/premessable.txt", ctx);
				Log.i("aee","getSdkParam channel:"+channelid);
				jExt.put("channelid", channelid);

				PhoneUtils pu = PhoneUtils.getInfo(ctx);				
				jExt.put("macaddress", pu.getMacAddress());
				jExt.put("ipaddress", pu.getLocalIpAddress());
			}
			jExt.put("serviceid", serviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}		
			
		return jExt;
	}
	private static void parseSetUnipayConfig(Context ctx, Bundle bundle){
			JSONObject jExp = CCChargeUtil.getJsonValueObject(bundle.getString("expand"),"reserved" );
			// Only keys present in reserved overwrite their fields, so absent keys keep the values
			// from an earlier order; with no reserved object, nothing changes.
			if(null != jExp && jExp.length() > 0){
				try {
					if (jExp.has("uappid")){
						mUniPayAppid = jExp.getString("uappid");
					}
					if (jExp.has("ucpid")){
						mUnipayCpid = jExp.getString("ucpid");
					}					
					if (jExp.has("uprmcode")){
						mUnipayCpCode = jExp.getString("uprmcode");
					}
					if (jExp.has("ucompany")){
						mUnipayCompany = jExp.getString("ucompany");
					}
					if (jExp.has("uphone")){
						mUnipayPhone = jExp.getString("uphone");
					}	
					if (jExp.has("itemname")){
						mUnipayItemname = jExp.getString("itemname");
					}	
					Log.i("aee", "mUnipayItemname : "+mUnipayItemname);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}else {
				Log.i("aee", "parseSetUnipayConfig null : "+mUnipayItemname);
			}
	}
	static private ProgressDialog mProgressDialog = null;
	static private void showWait() {
		Handler handler = new Handler(mCtx.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog is created once and reused until dismissWait clears it, and showing
				// it again while it is visible is skipped.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mCtx);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setMessage("计费初始化");
					mProgressDialog.setCancelable(false);
				}
				
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		});
		
	}
	static public void dismissWait() {
		// Like showWait, this needs mCtx to be set already by AddPayTask.
		Handler handler = new Handler(mCtx.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Clearing the field makes the next showWait build a fresh dialog for the current
				// mCtx.
				mProgressDialog = null;
			}
		});
		
	}
	
	static public void initSDK(Context ctx) {
		
		// The flag is set before the SDK call, so any further call does nothing until deInit
		// resets it.
		if (!mSdkInited) {
			mSdkInited = true;
			Log.i("aee","begin Unipay init "+
					"UniPayAppid"+mUniPayAppid+"\n"+
					"UnipayCpCode"+mUnipayCpCode+"\n"+
					"UnipayCpid"+mUnipayCpid+"\n"+
					"UnipayCompany"+mUnipayCompany+"\n"+
					"UnipayPhone"+mUnipayPhone+"\n"+
					"AppName"+CCChargeUtil.getAppName(ctx));
			
			Utils.getInstances()
			.init(ctx, mUniPayAppid, mUnipayCpCode, mUnipayCpid,
			mUnipayCompany, mUnipayPhone, 
			CCChargeUtil.getAppName(ctx), 
			mUnipayListener);
		}
				
	}
	static public void deInit() {
		mSdkInited = false;
	}
	static public void SetAEEChargeHandler(CCChargeInter.CCChargeInterHandler mhd){
		mAEEHandler = mhd;
	}
	
	public static class PayResultListener implements Utils.UnipayPayResultListener {		
		/**
		 * @param status
		 * 1,支付成功
		 * 2,支付失败
		 * 3,支付取消
		 */
		@Override
		public void PayResult(String VacCode, int status, int messageCode, String message) {

			String msg = "";
			int ret = CCChargeInter.PayResultFailed;
			 
			// Status 1 is success, 2 is failure and 3 is cancel; any other status is reported as a
			// failure with the SDK's message.
			switch(status){
			case 1:
				ret = CCChargeInter.PayResultSucc;
				msg = "支付请求已发送，请稍后查询账户信息";
				
				break;
			case 2:
				ret = CCChargeInter.PayResultFailed;
				msg = message;
				
				break;
			case 3:
				ret = CCChargeInter.PayResultCancel;
				msg = "支付取消";
				break;
			default:
				msg = message;
				break;
			}
			
			// The toast is shown for every status, even when no handler is set.
			Toast.makeText(mCtx, msg, Toast.LENGTH_LONG).show();
			if(mAEEHandler!=null){
				mAEEHandler.result(ret, msg);
			}
		}
	}
	
	public static class UnipayTask {
		//订单相关
		private String mOrderID = "";
		private String mStrUID = "";
		private int mMoney = 0;
		/**
		 * Static, so every task shares the item name copied when the latest task was built. Run
		 * getSdkParam before AddPayTask.
		 */
		private static String mItemname= "";
		
		private String mVacCode = "";		
		private String mCustomCode = "";
		
		public UnipayTask(int money, String id, Bundle payInfo) {			
			// Bundle.getInt yields 0 when userid is absent, so the UID becomes "0".
			mStrUID = String.valueOf(payInfo.getInt("userid"));
			mMoney = money;
			mOrderID = id;
			mItemname = mUnipayItemname;
			
			// Splits the paycode at the first bar, so "123|45|6" gives vac code "123" and custom
			// code "45|6"; without a bar, both stay empty.
			String strPaycode = CCChargeUtil.getJsonValueString(payInfo.getString("expand"),"paycode");
			if (strPaycode != null){
				int pos = strPaycode.indexOf("|");
				if(pos >= 0){
					mVacCode = strPaycode.substring(0, pos);
					mCustomCode = strPaycode.substring(pos+1);
				}				
			}
		}
		
		public String getVacCode(){
			return mVacCode;
		}
		public String getCustomCode(){
			return mCustomCode;
		}
		public String getItemname(){
			return mItemname;
		}
		public String getUID() {
			return mStrUID;
		}
		
		public String getOrderID() {
			return mOrderID;
		}
		/**
		 * Money is passed to the SDK as a decimal string, so 600 becomes "600".
		 */
		public String getMoney() {
			return String.valueOf(mMoney);
		}
	}

}
