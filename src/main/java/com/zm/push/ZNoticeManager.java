/*
 * Keeps the notice messages pushed to the app in an insertion-ordered map, each with a count of
 * shows left, and posts them as system notifications. addMessage fills the map, from a push or
 * from stored rows, and can also write the message to ZPushMessageDB. checkThread starts one
 * daemon thread that runs showNotices at once and then every minute. Each pass counts down, and a
 * message that reaches zero leaves the map and loses its row. The map is shared between the adding
 * callers and the notice thread, so every access locks on it.
 */
package com.zm.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zm.push.local.ZPushMessage;
import com.zm.push.local.ZPushMessageDB;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the notice messages (types 1 to 3) and shows them as notifications from its own thread:
 * a pass at once, then one every NOTIFY_INTERVAL.
 */
public class ZNoticeManager {
	/**
	 * 60 000 ms, one minute between passes.
	 */
	private static final long NOTIFY_INTERVAL = 60 * 1000;
	/**
	 * Serves as both the channel id and its visible name on Android 8 and later.
	 */
	private static final String CHANNEL_ID = "zpush";
	private static ZNoticeManager mInstance = null;
	private final Context mContext;
	/**
	 * Passed to setSmallIcon, so it must be a drawable resource; it starts as the system's default
	 * app icon.
	 */
	private int mNotificationID = android.R.drawable.sym_def_app_icon;
	/** Each held message with the shows it has left. */
	private final LinkedHashMap<ZPushMessage, Integer> mMessages = new LinkedHashMap<ZPushMessage, Integer>();
	private Thread mNotifyThread = null;

	private ZNoticeManager(Context context) {
		mContext = context;
	}

	/**
	 * Only the application context is kept, so the singleton does not hold an activity; calls
	 * after the first ignore their argument.
	 */
	public static synchronized ZNoticeManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ZNoticeManager(context.getApplicationContext());
		}
		return mInstance;
	}

	public void setNotificationID(int id) {
		mNotificationID = id;
	}

	public boolean isNotificatonMsg(ZPushMessage msg) {
		// Accepts types from ZPUSH_MSG_TYPE_TEXT through ZPUSH_MSG_DOWNLOAD_URL inclusive; null
		// gives false.
		return msg != null && msg.getType() >= ZPushMessage.ZPUSH_MSG_TYPE_TEXT
				&& msg.getType() <= ZPushMessage.ZPUSH_MSG_DOWNLOAD_URL;
	}

	/**
	 * A held message with the same hash code, or with the same override id by the rule of
	 * ZPushMessageDB.delMsgFromDb(String), is replaced. With save, the message is stored.
	 */
	public void addMessage(ZPushMessage msg, boolean save) {
		if (msg == null) {
			return;
		}
		String overrideid = msg.getOverrideid();
		// An empty override id, or one ending in "0", replaces nothing by id: "a1" replaces a held
		// "a1", but "a10" matches only by hash code.
		boolean overrides = !TextUtils.isEmpty(overrideid) && !overrideid.endsWith("0");
		synchronized (mMessages) {
			Iterator<ZPushMessage> iter = mMessages.keySet().iterator();
			while (iter.hasNext()) {
				ZPushMessage held = iter.next();
				if (held.getHashcode() == msg.getHashcode() || (overrides && overrideid.equals(held.getOverrideid()))) {
					// Removing through the iterator allows deleting while walking; removing from
					// the map directly would throw ConcurrentModificationException.
					iter.remove();
				}
			}
			// The new entry goes to the end of the order with its full show count, so a replaced
			// message starts counting again.
			mMessages.put(msg, msg.getShowcount());
		}
		if (save) {
			// The write happens after the lock is released, so the database call does not hold up
			// the notice thread.
			ZPushMessageDB.getInstance(mContext).addMsgToDb(msg.toString(), msg.getHashcode(), overrideid);
		}
	}

	public synchronized void checkThread() {
		// Because the method is synchronized, a second caller cannot start a second loop while one
		// is alive; a thread that has ended is replaced.
		if (mNotifyThread != null && mNotifyThread.isAlive()) {
			return;
		}
		mNotifyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						showNotices();
						// An interrupt during the sleep ends the loop, and nothing else stops it.
						Thread.sleep(NOTIFY_INTERVAL);
					}
				} catch (InterruptedException e) {
					ZPushLog.i("notice thread stopped");
				}
			}
		}, "ZNoticeManager");
		// As a daemon, the loop never keeps the process from exiting.
		mNotifyThread.setDaemon(true);
		mNotifyThread.start();
	}

	/**
	 * One pass: shows each valid message that is in its time window and has shows left, and
	 * drops each message that has none left.
	 */
	void showNotices() {
		synchronized (mMessages) {
			Iterator<Map.Entry<ZPushMessage, Integer>> iter = mMessages.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<ZPushMessage, Integer> entry = iter.next();
				ZPushMessage msg = entry.getKey();
				int left = entry.getValue();
				// Example: a message with show count 2 that stays in its window is shown in two
				// passes and removed in the second; a message outside its window keeps its count
				// and stays held.
				if (left > 0 && msg.getValid() && msg.isTimeforNotify()) {
					show(msg);
					entry.setValue(--left);
				}
				// A count of zero or less on entry means the message is dropped without being
				// shown.
				if (left <= 0) {
					iter.remove();
					// The stored row goes with it, so a later ZPushMemoryDB.load does not hand the
					// message back.
					ZPushMessageDB.getInstance(mContext).delMsgFromDb(msg.getHashcode());
				}
			}
		}
	}

	private void show(ZPushMessage msg) {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent;
		if (msg.getType() == ZPushMessage.ZPUSH_MSG_TYPE_TEXT) {
			// A text notice opens the app's launch activity, or a MAIN intent for the package if
			// it declares none; other types open their URL.
			intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
			if (intent == null) {
				intent = new Intent(Intent.ACTION_MAIN).setPackage(mContext.getPackageName());
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getUrl()));
		}
		// NEW_TASK is required to start an activity from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The message id is the request code, so each message keeps its own pending intent, and
		// UPDATE_CURRENT refreshes it when the message is shown again.
		PendingIntent tap = PendingIntent.getActivity(mContext, msg.getID(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(mNotificationID)
				.setContentTitle(msg.getTitle()).setContentText(msg.getContent()).setTicker(msg.getTitle())
				.setContentIntent(tap).setAutoCancel(true).setOngoing(!msg.getCanclear());
		// A vibrate value of 1 turns on the default vibration; the tone "default" adds the default
		// sound, and any other non-empty tone is parsed as a sound URI.
		int defaults = msg.getVibrate() == 1 ? Notification.DEFAULT_VIBRATE : 0;
		String tone = msg.getWarningTone();
		if ("default".equals(tone)) {
			defaults |= Notification.DEFAULT_SOUND;
		} else if (!TextUtils.isEmpty(tone)) {
			builder.setSound(Uri.parse(tone));
		}
		builder.setDefaults(defaults);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The platform allows creating the channel on every show; a channel that already
			// exists keeps its settings.
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		// Notifying again with the same id replaces the earlier notification instead of adding a
		// second one.
		manager.notify(msg.getID(), builder.build());
	}
}
