/*
 * Controls the push SDK's PushManager: starting and stopping work, setting tags, and checking
 * whether its process or service is running. detectWork first asks ZNoticeManager to check its
 * thread, then starts push work only when no running process name contains the "bdservice_v1"
 * marker. initWork runs the native init synchronously and then loads ZPushMemoryDB on an
 * AsyncTask. The singleton keeps the last non-null context, and every SDK call goes through that
 * context's application context.
 */
package com.zm.push;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.os.AsyncTask;

import com.baidu.android.pushservice.PushManager;
import com.zm.cccharge.CCChargeUtil;

import java.util.Iterator;
import java.util.List;

public class ZPushHelper {
	private static ZPushHelper mInstance = null;
	private Context mContext = null;
	private final String PUSH_SERVICE = "com.baidu.android.pushservice.PushService";

	// the push service runs in the bdservice_v1 process
	private boolean checkProcess() {
		// Stops at the first running process whose name contains the marker; without a context the
		// result is false.
		boolean result = false;
		if(mContext!=null){
			ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
			Iterator<RunningAppProcessInfo> iter = list.iterator();
			while ( iter.hasNext() ) {
				RunningAppProcessInfo info = iter.next();
				if ( info.processName.contains("bdservice_v1") ) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	/**
	 * Scans at most 60 running services and requires an exact class-name match with PUSH_SERVICE.
	 */
	private boolean checkServiceIsRun() {
		boolean result = false;
		if(mContext!=null){
			ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningServiceInfo> list = activityManager.getRunningServices(60);
			Iterator<RunningServiceInfo> iter = list.iterator();
			while ( iter.hasNext() ) {
				RunningServiceInfo info = iter.next();
				if ( info.service.getClassName().equals(PUSH_SERVICE) ) {
					result = true;
					ZPushLog.i("checkServiceIsRun:"+info.service.getClassName());
					break;
				}
			}
		}
		
		return result;
	}
	/**
	 * A null context leaves the previously stored one in place, because setContext ignores null.
	 */
	public static ZPushHelper getInstance(Context context){
		if(mInstance==null){
			mInstance = new ZPushHelper();
		}
		if(mInstance!=null){
			mInstance.setContext(context);
		}
		return mInstance;
	}
	
	public void setTag(Context context, List<String> list){
		PushManager.setTags(context, list);
	}
	public void setNotificaionIconID(int id){
		ZNoticeManager.getInstance(ZPushApplication.getAppContext()).setNotificationID(id);
	}
	
	/**
	 * When the process check finds nothing, startWork runs; it needs a context set through
	 * getInstance, or it does nothing.
	 */
	public void detectWork(){
		ZNoticeManager.getInstance(ZPushApplication.getAppContext()).checkThread();
		if(checkProcess()){
			ZPushLog.i("bdservice_v1 is running");
		}else{
			startWork();
		}
	}
	
	public void startWork(){
		if(mContext!=null){
			// The key is read with CCChargeUtil.getMetaValue under the name "api_key", and the
			// application context is handed to the SDK in place of the caller's context.
			String apiKey = CCChargeUtil.getMetaValue(mContext, "api_key");
			Context context = mContext.getApplicationContext();
			ZPushLog.i("ZPushHelper startWork : " + apiKey);
			// login type 0: api key
			PushManager.startWork(context, 0, apiKey);
			PushManager.enableLbs(context);
		}
	}
	
	public void stopWork(){
		if(mContext!=null){
			Context context = mContext.getApplicationContext();
			PushManager.stopWork(context);
		}
	}

	protected void setContext(Context context) {
		if(context!=null){
			mContext = context;
		}
	}
	
	/**
	 * Only the memory store is released; push work keeps running until stopWork is called.
	 */
	public void release(){
		ZPushMemoryDB.getInstance().release();
	}
	
    /**
     * InitTask has no completion callback, so nothing here waits for the memory load to finish.
     */
    public void initWork(){
		ZPushJniBridge.init();
		
		InitTask initTask = new InitTask();
		initTask.execute("");
    }
    
    public class InitTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			ZPushMemoryDB.getInstance().load();
			return null;
		}
		
		
    }
}
