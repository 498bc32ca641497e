/*
 * Stores ZPushDownloadTask records in table st_download_task of zpush.db, the same file as the
 * custom-data table, through one shared instance. Each call opens the helper, runs one statement
 * and closes it. Rows are keyed by the download id, which is written as decimal text and parsed
 * back to a long on load. load reads columns by index and does not call getContent.
 */
package com.zm.push.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zm.push.ZPushLog;

import java.util.ArrayList;
import java.util.Iterator;

public class ZPushDownloadTaskDB implements ZPushDBInteface {
	private static class DownloadDBHelper extends ZDBHelper {
		public static final String TABLE_NAME = "st_download_task";

		private static final String DB_NAME = "zpush.db";

		public static final String COLUMN_ID = "fid";
		public static final String COLUMN_DOWNLOADID = "fdownloadid";
		public static final String COLUMN_PACKAGENAME = "fpackagename";
		public static final String COLUMN_DOWNLOAD_FINISH = "fdownloadfinish";
		public static final String COLUMN_INSTALL_SUCC = "finstallsucc";

		/**
		 * The column order (id, download id, package, finish, install) is what load reads at
		 * indexes 1 to 4.
		 */
		private static final String CREATE_TABLE = new StringBuffer()
				.append("Create table  IF NOT EXISTS ").append(TABLE_NAME)
				.append(" (").append(COLUMN_ID)
				.append(" integer primary key autoincrement,")
				.append(COLUMN_DOWNLOADID).append(" text not null,")
				.append(COLUMN_PACKAGENAME).append(" text not null,")
				.append(COLUMN_DOWNLOAD_FINISH).append(" integer not null,")
				.append(COLUMN_INSTALL_SUCC).append(" integer not null)")
				.toString();

		public DownloadDBHelper(Context context) {
			super(context, DB_NAME, TABLE_NAME, CREATE_TABLE);
		}

		@Override
		public String getContent(Cursor cursor) {
			// load reads cursor columns directly and does not call this.
			return "";
		}
	}

	private DownloadDBHelper mDBHelper = null;
	private static ZPushDownloadTaskDB mInstance = null;

	protected ZPushDownloadTaskDB(Context context) {
		mDBHelper = new DownloadDBHelper(context);
	}

	/**
	 * The first call fixes the instance; later calls only pass a non-null context on to the helper
	 * for its next open.
	 */
	public static ZPushDownloadTaskDB getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ZPushDownloadTaskDB(context);
		}

		mInstance.setContext(context);

		return mInstance;
	}

	protected void setContext(Context context) {
		if (context != null && mDBHelper != null) {
			mDBHelper.setContext(context);
		}
	}

	public void delete(ZPushDBItem object) {
		if (object != null) {
			if (mDBHelper != null) {
				if (mDBHelper.open()) {
					ZPushDownloadTask taskData = (ZPushDownloadTask) object;
					// Deletes every row whose text id equals the decimal form of the task's id;
					// for example, id 42 matches "42".
					mDBHelper
							.delete(
									DownloadDBHelper.COLUMN_DOWNLOADID
											+ "=?",
									new String[] { String
											.valueOf(taskData
													.getDownloadid()) });
					mDBHelper.close();
				}
			}
		}
	}

	public void deleteAll() {
		if (mDBHelper != null) {
			if (mDBHelper.open()) {
				mDBHelper.delete(null, null);
				mDBHelper.close();
			}
		}
	}

	public void deleteExpired() {
	}

	public void insert(ZPushDBItem object) {
		if (object != null) {
			if (mDBHelper != null) {
				if (mDBHelper.open()) {

					ZPushDownloadTask taskData = (ZPushDownloadTask) object;
					ContentValues values = new ContentValues();
					values
							.put(DownloadDBHelper.COLUMN_DOWNLOADID,
									String.valueOf(taskData.getDownloadid()));
					values.put(DownloadDBHelper.COLUMN_PACKAGENAME, taskData
							.getPackage());
					values.put(DownloadDBHelper.COLUMN_DOWNLOAD_FINISH,
							taskData.getDownloadFinish());
					// New rows always start with the install flag at 0, whatever the task holds.
					values.put(DownloadDBHelper.COLUMN_INSTALL_SUCC, 0);
					mDBHelper.insert(values);
					mDBHelper.close();

				}
			}
		}
	}

	/**
	 * Returns the number of rows read, not the number added to the list; a null list returns 0
	 * without touching the database.
	 */
	public int load(ArrayList<ZPushDBItem> list) {
		int count = 0;
		if (list == null) {
			return count;
		}

		if (mDBHelper != null) {
			if (mDBHelper.open()) {

				String sql = "select * from " + DownloadDBHelper.TABLE_NAME;

				Cursor cursor = mDBHelper.query(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Rows that do not have this five-column layout are logged and skipped,
						// but still counted.
						if (cursor.getColumnCount() == 5) {
							long downloadid = 0;
							String strDownloadid = null;
							String mpackage = null;
							int downloadfinish = 0;
							int installsucc = 0;

							strDownloadid = cursor.getString(1);
							mpackage = cursor.getString(2);
							downloadfinish = cursor.getInt(3);
							installsucc = cursor.getInt(4);

							// Rows with an empty id are dropped but counted; for example, ids
							// "42", "" and "7" add two tasks and return 3.
							if (!TextUtils.isEmpty(strDownloadid)) {
								// Reverses the String.valueOf used on write, so "42" becomes 42.
								downloadid = Long.parseLong(strDownloadid);
								ZPushDownloadTask data = new ZPushDownloadTask();
								data.setDownloadid(downloadid);
								data.setPackage(mpackage);
								data.setInstallSucc(installsucc);
								data.setDownloadFinish(downloadfinish);
								list.add(data);
							}
						} else {
							ZPushLog
									.e("ZPushDownloadTask db Column:"
											+ cursor.getColumnCount());
						}
						count++;
					}
					cursor.close();
				}
				mDBHelper.close();
			}
		}
		return count;
	}

	public void update(ZPushDBItem object) {
		if (object != null) {
			if (null != mDBHelper) {
				if (mDBHelper.open()) {
					ZPushDownloadTask taskBody = (ZPushDownloadTask) object;
					ContentValues values = new ContentValues();
					values
							.put(DownloadDBHelper.COLUMN_DOWNLOADID,
									String.valueOf(taskBody.getDownloadid()));
					values.put(DownloadDBHelper.COLUMN_PACKAGENAME, taskBody
							.getPackage());
					values.put(DownloadDBHelper.COLUMN_DOWNLOAD_FINISH,
							taskBody.getDownloadFinish());
					values.put(DownloadDBHelper.COLUMN_INSTALL_SUCC,
							taskBody.getInstallSucc());

					// Matches by the task's current download id, so changing the id on a task
					// makes update miss its old row.
					mDBHelper
							.update(
									values,
									DownloadDBHelper.COLUMN_DOWNLOADID
											+ "=?",
									new String[] { String
											.valueOf(taskBody.getDownloadid()) });
					mDBHelper.close();
				}
			}
		}
	}

	/**
	 * Each item opens and closes the database on its own; update skips null items.
	 */
	public void updateAll(ArrayList<ZPushDBItem> list) {
		if (list == null)
			return;
		Iterator<ZPushDBItem> iter = list.iterator();
		while (iter.hasNext()) {
			ZPushDBItem obj = iter.next();
			update(obj);
		}
	}

}
