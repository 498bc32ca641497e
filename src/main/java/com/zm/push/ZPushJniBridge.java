/*
 * Gathers static, string-and-int entry points over the lists kept in ZPushMemoryDB: promotions,
 * integral wall items, download tasks and custom key/value data. Items are matched by name, key or
 * index; single items are returned as "name|content", and "" or -1 means not found. Invalid or
 * reward flags on promotions and wall items are changed on the shared in-memory object and then
 * written through the matching DB class. Download starts and status checks go through
 * ZPushDownloadManager, and local messages go to ZNoticeManager or the memory store.
 */
package com.zm.push;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.zm.push.local.ZPushCustomData;
import com.zm.push.local.ZPushCustomDataDB;
import com.zm.push.local.ZPushDBItem;
import com.zm.push.local.ZPushDownloadTask;
import com.zm.push.local.ZPushImageManager;
import com.zm.push.local.ZPushIntegralWall;
import com.zm.push.local.ZPushIntegralWallDB;
import com.zm.push.local.ZPushMessage;
import com.zm.push.local.ZPushPromotion;
import com.zm.push.local.ZPushPromotionDB;

import java.util.ArrayList;
import java.util.Iterator;

public class ZPushJniBridge {
	/**
	 * Status codes returned by the integral wall status queries and accepted by
	 * setIntegralWallItemReward.
	 */
	public final static int IntegrallWallFinished = 1;
	public final static int IntegrallWallUnfinished = 0;
	static{
		// Runs when the class is first loaded, so any use of this class needs the zpushlib native
		// library; a missing library throws UnsatisfiedLinkError.
		System.loadLibrary("zpushlib");
	}
	public static native void nativeInit();
	
	public static void init(){
		nativeInit();
	}
	public static String mToastText = "";
	public static native void nativeOnCommMessage(int cmd, Object param1, Object param2);
	/**
	 * Records the text in mToastText, then posts the toast to the main looper so it can be called
	 * from any thread; without an application context only the text is stored.
	 */
	static void showToast(final String msg){
		final Context context = ZPushApplication.getAppContext();
		mToastText = msg;
		if(context!=null){
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
				
			});
		}
	}

	static String getImageAbsPath(String relpath){
		return ZPushImageManager.getInstance().getImagePath(relpath);
	}
	
	
	/**
	 * Counts every promotion, including those marked invalid, because setPromotionInvalid only
	 * flips a flag.
	 */
	static int getPromotionCount(){
		ArrayList<ZPushDBItem> plist = ZPushMemoryDB.getInstance().getListPromotion();
		return plist.size();
	}
	/**
	 * Returns the content of the first promotion whose name equals the keyword, or "" when the
	 * keyword is empty or nothing matches.
	 */
	static String getPromotionData(String keyword){
		String result = "";
		if(!TextUtils.isEmpty(keyword)){
			ArrayList<ZPushDBItem> list = ZPushMemoryDB.getInstance().getListPromotion();
			if(list!=null){
				Iterator<ZPushDBItem> iter = list.iterator();
				if(iter!=null){
					while(iter.hasNext()){
						ZPushPromotion item = (ZPushPromotion) iter.next();
						if(item.getName().equals(keyword)){
							result = item.getContent();
								break;
						}
					}
				}
			}
		} 
		return result;
	}
	/**
	 * A name "a" with content "b" gives "a|b"; an index out of range gives "".
	 */
	static String getPromotionData(int index){
		String result = "";
		ArrayList<ZPushDBItem> plist = ZPushMemoryDB.getInstance().getListPromotion();
		if(plist!=null&&index>=0&&index<plist.size()){
			ZPushPromotion item = (ZPushPromotion) plist.get(index);
			if(item!=null){
				result = item.getName()+"|"+item.getContent();
			}
			
		}
		return result;
	}

	/**
	 * The item stays in the list; only its valid flag changes, in memory and then in
	 * ZPushPromotionDB.
	 */
	static void setPromotionInvalid(String keyword){
		if(!TextUtils.isEmpty(keyword)){
			Iterator<ZPushDBItem> iter = ZPushMemoryDB.getInstance().getListPromotion().iterator();
			if(iter!=null){
				while(iter.hasNext()){
					ZPushDBItem item = iter.next();
					if(item!=null&&keyword.equals(item.getName())){
						item.setValid(false);
						ZPushPromotionDB.getInstance(ZPushApplication.getAppContext()).update(item);
						break;
					}
				}
			}
		}
	}
	
	static int getIntegralWallItemCount(){
		ArrayList<ZPushDBItem> wallList = ZPushMemoryDB.getInstance().getListIntegrallWall();
		return wallList.size();
	}
	/**
	 * Uses the same "name|content" format as getPromotionData(int), with "" for an index out of
	 * range.
	 */
	static String getIntegralWallItem(int index){
		String result = "";
		ArrayList<ZPushDBItem> wallList = ZPushMemoryDB.getInstance().getListIntegrallWall();
		if(index>=0&&index<wallList.size()){
			ZPushIntegralWall item = (ZPushIntegralWall)wallList.get(index);
			result = item.getName()+"|"+item.getContent();
		}
		return result;
	}
	static String getIntegralWallItem(String name){
		if(!TextUtils.isEmpty(name)){
			ArrayList<ZPushDBItem> wallList = ZPushMemoryDB.getInstance().getListIntegrallWall();
			Iterator<ZPushDBItem> iter = wallList.iterator();
			if(iter!=null){
				while(iter.hasNext()){
					ZPushIntegralWall item = (ZPushIntegralWall) iter.next();
					if(name.equals(item.getName())){
						return item.getContent();
					}
				}
			}
		}
		return "";
	}
	/**
	 * The award flag is true only when isfinish equals IntegrallWallFinished (1); any other value
	 * clears it. index follows the iterator so set writes the object back at its own position.
	 */
	static void setIntegralWallItemReward(String name, int isfinish){
		if(!TextUtils.isEmpty(name)){
			ArrayList<ZPushDBItem> wallList = ZPushMemoryDB.getInstance().getListIntegrallWall();
			Iterator<ZPushDBItem> iter = wallList.iterator();
			int index =0;
			if(iter!=null){
				while(iter.hasNext()){
					ZPushIntegralWall item = (ZPushIntegralWall) iter.next();
					if(name.equals(item.getName())){
						boolean finish = isfinish == IntegrallWallFinished;
						item.setAwardSent(finish);
						wallList.set(index, item);
						ZPushIntegralWallDB.getInstance(ZPushApplication.getAppContext()).update(item);
						break;
					}
					index++;
				}
			}
		}
	}
	/**
	 * Out-of-range indexes are ignored; otherwise the item is marked invalid and persisted, but
	 * stays in the list.
	 */
	static void setIntegralWallItemInvalid(int index){
		ArrayList<ZPushDBItem> wlist = ZPushMemoryDB.getInstance().getListIntegrallWall();
		if(index >=0 && index <wlist.size()){
			ZPushDBItem item = wlist.get(index);
			item.setValid(false);
			wlist.set(index, item);
			ZPushIntegralWallDB.getInstance(ZPushApplication.getAppContext()).update(item);
		}
	}
	
	static void setIntegralWallItemInvalid(String name){
		if(!TextUtils.isEmpty(name)){
			ArrayList<ZPushDBItem> wallList = ZPushMemoryDB.getInstance().getListIntegrallWall();
			Iterator<ZPushDBItem> iter = wallList.iterator();
			int index =0;
			if(iter!=null){
				while(iter.hasNext()){
					ZPushDBItem item = iter.next();
					if(name.equals(item.getName())){
						item.setValid(false);
						wallList.set(index, item);
						ZPushIntegralWallDB.getInstance(ZPushApplication.getAppContext()).update(item);
						break;
					}
					index++;
				}
			}
			
		}
		
	}
	
	/**
	 * The id comes back as a decimal string, so "-1" means the name was rejected or the download
	 * was not enqueued.
	 */
	static String startDownload(String downloadname, String downloadurl, String filename, String packagename){
		ZPushDownloadManager manager = ZPushDownloadManager.getInstance(ZPushApplication.getAppContext());
		long downloadid = manager.startDownload(downloadname, downloadurl, filename, packagename);
		return String.valueOf(downloadid);
	}
	
	/**
	 * A non-numeric id throws NumberFormatException. The result is finished only when the task's
	 * flag was set to 1 by setDownloadFinish and checkAppExist finds its package.
	 */
	static int queryIntegralWallItemStatus(String downloadid){
		int result = IntegrallWallUnfinished;
		Context context = ZPushApplication.getAppContext();
		if(!TextUtils.isEmpty(downloadid)&&context!=null){
			long dlid = Long.parseLong(downloadid);
			ZPushDownloadTask task = ZPushDownloadManager.getInstance(context).getDownloadTask(dlid);
			if(task!=null){
				int df = task.getDownloadFinish();
				if(df==1&&ZPushUtils.checkAppExist(context, task.getPackage())){
					result = IntegrallWallFinished;
				}
			}
		}
		return result;
	}
	
	/**
	 * Same test as queryIntegralWallItemStatus, but any task with the given package can satisfy
	 * it, whatever its download id.
	 */
	static int queryIntegralWallItemStatusEx(String packagename){
		int result = IntegrallWallUnfinished;
		Context context = ZPushApplication.getAppContext();
		if(!TextUtils.isEmpty(packagename)&&context!=null){
			ArrayList<ZPushDBItem> tasks = ZPushMemoryDB.getInstance().getListDownloadTask();
			if(tasks!=null){
				Iterator<ZPushDBItem> iterator = tasks.iterator();
				while(iterator!=null&&iterator.hasNext()){
					ZPushDownloadTask task = (ZPushDownloadTask) iterator.next();
					if(task!=null){
						int df = task.getDownloadFinish();
						if(df==1&&packagename.equals(task.getPackage())&&ZPushUtils.checkAppExist(context, task.getPackage())){
							result = IntegrallWallFinished;
							break;
						}
					}
				}
			}
		}
		ZPushLog.i("queryIntegralWallItemStatusEx  status:"+result+"  package:"+packagename);
		return result;
	}
	
	/**
	 * Messages that ZNoticeManager accepts as notifications go to it; all others are kept in the
	 * memory store.
	 */
	static void setLocalPush(String message){
		ZPushMessage msg = ZPushMessage.creator(message);
		ZNoticeManager nmanager = ZNoticeManager.getInstance(ZPushApplication.getAppContext());
		if(nmanager!=null&&nmanager.isNotificatonMsg(msg)){
			nmanager.addMessage(msg, true);
		}else{
			ZPushMemoryDB.getInstance().add2Memory(msg);
		}
	}
	
	/**
	 * Returns the value of the first entry with an equal key, or "".
	 */
	static String getCustemDataString(String key){
		if(!TextUtils.isEmpty(key)){
			ArrayList<ZPushDBItem> list =ZPushMemoryDB.getInstance().getListCustomData();
			if(list!=null){
				Iterator<ZPushDBItem> iter = list.iterator();
				while(iter.hasNext()){
					ZPushCustomData data = (ZPushCustomData) iter.next();
					if(data!=null&&key.equals(data.getKey())){
						return data.getValue();
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Replaces the first entry with an equal key, or appends a new one; only the memory list
	 * changes, and ZPushCustomDataDB is not written here.
	 */
	static void setCustemDataString(String key, String value){
		ZPushCustomData data = ZPushCustomData.creator("");
		data.setKey(key);
		data.setValue(value);
		ArrayList<ZPushDBItem> list =ZPushMemoryDB.getInstance().getListCustomData();
		for(int i = 0; i < list.size(); i++){
			if(data.getKey().equals(((ZPushCustomData) list.get(i)).getKey())){
				list.set(i, data);
				return;
			}
		}
		list.add(data);
	}

	/**
	 * Returns -1 for a missing or empty value, so a stored -1 cannot be told apart from a missing
	 * one; a non-numeric value throws NumberFormatException.
	 */
	static int getCustemDataInteger(String key){
		int result = -1;
		String value = getCustemDataString(key);
		if(!TextUtils.isEmpty(value)){
			result = Integer.parseInt(value);
		}
		return result;
	}
	
	static void setCustemDataInteger(String key, int value){
		setCustemDataString(key, String.valueOf(value));
	}
	/**
	 * The database row is deleted only when the memory removal succeeded, and the loop breaks at
	 * once so the iterator is never used after the list changes.
	 */
	static void delCustemData(String key){
		if(!TextUtils.isEmpty(key)){
			ArrayList<ZPushDBItem> list =ZPushMemoryDB.getInstance().getListCustomData();
			Iterator<ZPushDBItem> iter = list.iterator();
			while(iter!=null&&iter.hasNext()){
				ZPushCustomData data = (ZPushCustomData) iter.next();
				if(key.equals(data.getKey())){
					if(list.remove(data)){
						ZPushCustomDataDB.getInstance(ZPushApplication.getAppContext()).delete(data);
					}
					break;
				}
			}
		}
	}
}
