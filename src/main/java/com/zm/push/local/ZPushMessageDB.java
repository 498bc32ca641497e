/*
 * Keeps raw push message JSON in the stmsg table of zpush.db, one row per message together with
 * its hash and override id. addMsgToDb first removes any row with the same override id and then
 * inserts. delMsgFromDb removes rows by hash or by override id. initMsgFromDb replays every stored
 * row into a ZNoticeManager through ZPushMessage.creator, reusing the stored hash. Each method
 * opens the helper, does one operation and closes it, and one instance is shared through
 * getInstance.
 */
package com.zm.push.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zm.push.ZNoticeManager;
import com.zm.push.ZPushLog;

public class ZPushMessageDB {
  private static ZPushMessageDB mInstance = null;
  private MessageDBHelper mDbHelper = null;

  private static class MessageDBHelper extends ZDBHelper {
    private static final String DB_NAME = "zpush.db";
    public static final String TABLE_NAME = "stmsg";

    public static final String COLUMN_ID = "msg_id";
    public static final String COLUMN_HASHCODE = "msg_hashcode";
    public static final String COLUMN_CONTENT = "msg_content";
    public static final String COLUMN_OVERRIDEID = "msg_overrideid";

    /**
     * Column order gives the cursor indexes that initMsgFromDb reads: msg_id is 0, msg_hashcode 1,
     * msg_content 2 and msg_overrideid 3.
     */
    private static final String CREATE_TABLE = new StringBuffer()
        .append("Create table  IF NOT EXISTS ").append(TABLE_NAME).append(" (")
        .append(COLUMN_ID).append(" integer primary key autoincrement,")
        .append(COLUMN_HASHCODE).append(" integer not null,")
        .append(COLUMN_CONTENT).append(" text not null,")
        .append(COLUMN_OVERRIDEID).append(" text not null)")
        .toString();

    public MessageDBHelper(Context context) {
      super(context, DB_NAME, TABLE_NAME, CREATE_TABLE);
    }
  }

  public ZPushMessageDB(Context context) {
    mDbHelper = new MessageDBHelper(context);

  }

  public static ZPushMessageDB getInstance(Context context) {
    if (null == mInstance) {
      mInstance = new ZPushMessageDB(context);
    }
    mInstance.setContext(context);
    return mInstance;

  }

  public void addMsgToDb(final String messageInfo, final int nHashCode,
                         final String overrideid) {
    // Runs before the insert, so a message with the same override id replaces the stored one
    // instead of adding a second row. When delMsgFromDb skips the id, both rows stay.
    delMsgFromDb(overrideid);

    if (mDbHelper != null && messageInfo != null) {

      mDbHelper.open();

      ContentValues values = new ContentValues();
      values.put(MessageDBHelper.COLUMN_HASHCODE, nHashCode);
      values.put(MessageDBHelper.COLUMN_CONTENT, messageInfo);
      // The column is declared not null, so callers must pass a non-null override id.
      values.put(MessageDBHelper.COLUMN_OVERRIDEID, overrideid);

      mDbHelper.insert(values);
      mDbHelper.close();
    }
  }

  public void clearMsgDb() {
    if (mDbHelper != null) {
      mDbHelper.open();
      mDbHelper.delete(null, null);
      mDbHelper.close();
    }
  }

  public void delMsgFromDb(int nHashCode) {
    String strHashCode = String.valueOf(nHashCode);
    if (mDbHelper != null) {
      mDbHelper.open();
      // Removes every row stored with this hash.
      mDbHelper.delete(MessageDBHelper.COLUMN_HASHCODE + "=?",
          new String[]{strHashCode});
      mDbHelper.close();
    }
  }

  public void delMsgFromDb(String overrideid) {

    // Example: "a1" deletes matching rows, while "a0", "" and null delete nothing.
    if (mDbHelper != null && !TextUtils.isEmpty(overrideid) &&
        !overrideid.endsWith("0")) {
      mDbHelper.open();
      mDbHelper.delete(MessageDBHelper.COLUMN_OVERRIDEID + "=?",
          new String[]{overrideid});
      mDbHelper.close();
    }
  }

  /**
   * Returns the number of rows read, counted even when managerMsg is null and nothing is added.
   * The stored hash is passed to creator, so it is not recomputed from the text.
   */
  public int initMsgFromDb(ZNoticeManager managerMsg) {
    int nLoadCount = 0;
    if (mDbHelper != null) {
      if (mDbHelper.open()){
        Cursor cursor = mDbHelper.query("select * from " + MessageDBHelper.TABLE_NAME, null);
        if (cursor != null) {
          while (cursor.moveToNext()) {
            ZPushMessage msg;
            String strMessage = cursor.getString(2);
            int nHashCode = cursor.getInt(1);

            if (managerMsg != null) {
              msg = ZPushMessage.creator(strMessage, nHashCode);
              managerMsg.addMessage(msg, false);
            }
            nLoadCount++;
          }
          cursor.close();
        }
      }
      mDbHelper.close();
    }
    ZPushLog.i("initPushMsgDb  count:" + nLoadCount);
    return nLoadCount;
  }

  protected void setContext(Context context) {
    if (context != null && mDbHelper != null) {
      mDbHelper.setContext(context);
    }
  }


}
