/*
 * Holds in memory the promotions, integral wall items, custom data and download tasks kept in
 * zpush.db, one list per kind, in a process-wide singleton. load refills all the lists from their
 * tables after dropping expired rows. add2Memory adds one pushed item to both its list and its
 * table. The getters return the live lists, so a caller sees and shares every later change.
 */
package com.zm.push;

import android.content.Context;

import com.zm.push.local.ZPushCustomData;
import com.zm.push.local.ZPushCustomDataDB;
import com.zm.push.local.ZPushDBInteface;
import com.zm.push.local.ZPushDBItem;
import com.zm.push.local.ZPushDownloadTaskDB;
import com.zm.push.local.ZPushIntegralWall;
import com.zm.push.local.ZPushIntegralWallDB;
import com.zm.push.local.ZPushMessage;
import com.zm.push.local.ZPushMessageDB;
import com.zm.push.local.ZPushPromotion;
import com.zm.push.local.ZPushPromotionDB;

import java.util.ArrayList;

/**
 * The items that the game reads through ZPushJniBridge, held in memory and loaded from zpush.db.
 */
public class ZPushMemoryDB {
	private static ZPushMemoryDB mInstance = null;
	private final ArrayList<ZPushDBItem> mListPromotion = new ArrayList<ZPushDBItem>();
	private final ArrayList<ZPushDBItem> mListIntegrallWall = new ArrayList<ZPushDBItem>();
	private final ArrayList<ZPushDBItem> mListCustomData = new ArrayList<ZPushDBItem>();
	private final ArrayList<ZPushDBItem> mListDownloadTask = new ArrayList<ZPushDBItem>();

	public static synchronized ZPushMemoryDB getInstance() {
		if (mInstance == null) {
			mInstance = new ZPushMemoryDB();
		}
		return mInstance;
	}

	public ArrayList<ZPushDBItem> getListPromotion() {
		return mListPromotion;
	}

	public ArrayList<ZPushDBItem> getListIntegrallWall() {
		return mListIntegrallWall;
	}

	public ArrayList<ZPushDBItem> getListCustomData() {
		return mListCustomData;
	}

	public ArrayList<ZPushDBItem> getListDownloadTask() {
		return mListDownloadTask;
	}

	/**
	 * Drops expired rows, fills each list from its table, queues the integral wall's images and
	 * hands the stored messages to ZNoticeManager.
	 */
	public void load() {
		Context context = ZPushApplication.getAppContext();
		// Clearing first means a second load replaces the lists instead of appending duplicates.
		release();
		// Expired rows are deleted before loading, so they never reach the lists.
		ZPushPromotionDB.getInstance(context).deleteExpired();
		ZPushIntegralWallDB.getInstance(context).deleteExpired();
		ZPushPromotionDB.getInstance(context).load(mListPromotion);
		ZPushIntegralWallDB.getInstance(context).load(mListIntegrallWall);
		ZPushCustomDataDB.getInstance(context).load(mListCustomData);
		ZPushDownloadTaskDB.getInstance(context).load(mListDownloadTask);
		// Every item loaded from ZPushIntegralWallDB is cast to ZPushIntegralWall so that its
		// resources are queued for download.
		for (ZPushDBItem item : mListIntegrallWall) {
			((ZPushIntegralWall) item).setResDownload();
		}
		// Stored notice messages go back into the ZNoticeManager map; its thread is started
		// separately, by checkThread.
		ZPushMessageDB.getInstance(context).initMsgFromDb(ZNoticeManager.getInstance(context));
	}

	public void release() {
		mListPromotion.clear();
		mListIntegrallWall.clear();
		mListCustomData.clear();
		mListDownloadTask.clear();
	}

	/**
	 * Holds and stores a pushed message that is no notice: an integral wall item, a promotion or
	 * custom data.
	 */
	public void add2Memory(ZPushMessage msg) {
		if (msg == null) {
			return;
		}
		Context context = ZPushApplication.getAppContext();
		// Notice types and any other type fall to default and are ignored here.
		switch (msg.getType()) {
		case ZPushMessage.ZPUSH_MSG_INTEGRALWALL:
			ZPushIntegralWall wall = ZPushIntegralWall.creator(msg.getContent());
			wall.setResDownload();
			hold(mListIntegrallWall, wall, ZPushIntegralWallDB.getInstance(context));
			break;
		case ZPushMessage.ZPUSH_MSG_PROMOTION:
			hold(mListPromotion, ZPushPromotion.creator(msg.getContent()), ZPushPromotionDB.getInstance(context));
			break;
		case ZPushMessage.ZPUSH_MSG_CUSTOMDATA:
			hold(mListCustomData, ZPushCustomData.creator(msg.getContent()), ZPushCustomDataDB.getInstance(context));
			break;
		default:
			break;
		}
	}

	/**
	 * An item whose name is already held replaces it, in memory and in its table.
	 */
	private void hold(ArrayList<ZPushDBItem> list, ZPushDBItem item, ZPushDBInteface table) {
		for (int i = 0; i < list.size(); i++) {
			// Matching is by exact name: the first held item with that name is replaced in place,
			// keeping its position, and its row is updated.
			if (list.get(i).getName().equals(item.getName())) {
				list.set(i, item);
				table.update(item);
				return;
			}
		}
		// A new name is appended to the list and inserted as a new row.
		list.add(item);
		table.insert(item);
	}
}
